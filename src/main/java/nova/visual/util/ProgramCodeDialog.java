package nova.visual.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nova.common.Expression;
import nova.common.Value;
import nova.common.component.EditorTextArea;
import nova.common.component.TextAreaPanel;
import nova.script.Primops;
import nova.visual.doc.ChipDoc;

/**
 * This class is a dialog for creating and editing expressions and custom code
 * chips.
 * 
 */
public class ProgramCodeDialog
{
  // Constants

  public static final Color ERROR_COLOR = Color.red.brighter().brighter();
  public static final Color TEXT_COLOR = Color.black;
  public static final int PANEL_WIDTH = 150;
  public static final int PANEL_HEIGHT = 50;

  private static final String[] primopNames = Primops.getNames();
  private static final String[] propNames = Primops.getPropNames();

  /*
   * The editor components are shared by every ProgramCodeDialog, through a TextAreaPanel
   */
  private static final TextAreaPanel sharedComponents = new TextAreaPanel();
  /**
   * The editor area and panel are static and shared by every dialog. The dialog panel sets
   * their text from the chip each time it is built.
   */
  static final JTextArea sharedTextArea = sharedComponents.textArea;

  /**
   * The comment area is shared too. It is reset from chipDoc each time a dialog panel is built.
   */
  static final JTextArea commentArea = new EditorTextArea();
  static final JScrollPane commentScroll;

  static
  {
    commentArea.setLineWrap(true);
    commentArea.setWrapStyleWord(true);
    commentScroll = new JScrollPane(commentArea);
    commentScroll.setPreferredSize(new Dimension(600, 60));
  }

  static final JPanel sharedPanel = sharedComponents.panel;
  static
  {
    sharedPanel.setPreferredSize(new Dimension(600, 250));
  }

  // Value used when the chip has no expression text.
  public static final Value emptyAction = new DefaultValue();

  private Component parent;
  /**
   * Set only by the two-argument constructor. Embedded dialogs skip the error message box after
   * OK.
   */
  private boolean embedded = false;

  // the three labelled editors
  JTextArea inputsArea = new EditorTextArea();
  JTextArea outputsArea = new EditorTextArea();
  JTextArea fieldsArea = new EditorTextArea();

  // five scroll panes, for the two lists and the three editors
  JScrollPane functionsScroll;
  JScrollPane propsScroll;
  JScrollPane inputsScroll;
  JScrollPane outputsScroll;
  JScrollPane fieldsScroll;
  JLabel titleLabel;

  ChipDoc chipDoc;
  JList functionList;
  JList propertyList;
  private JCheckBox cacheBox = new JCheckBox("Cacheable");
  JRadioButton preUpdateButton = new JRadioButton("PreUpdate");
  JRadioButton postUpdateButton = new JRadioButton("PostUpdate");
  ButtonGroup updateGroup = new ButtonGroup();

  // Constructors
  public ProgramCodeDialog(ChipDoc doc, Component c)
  {
    this.chipDoc = doc;
    this.parent = c;
    embedded = true;
  }

  public ProgramCodeDialog(ChipDoc doc)
  {
    this.chipDoc = doc;
    this.parent = doc.getEditor().getParentComponent();
  }

  /**
   * A null source text maps to emptyAction. Otherwise the source is compiled into an Expression,
   * which is stored even if it has errors.
   */
  public void applyExpression()
  {
    if (chipDoc.getSourceText() == null)
      chipDoc.setValue(emptyAction);
    else
    {
      Expression expression = new Expression(
          chipDoc.getSourceText(), chipDoc.getName());
    
        chipDoc.setValue(expression);
    }
  }

  /**
   * Call only after showDialog, because the lists, scroll panes and title label are created there
   * and are null before.
   */
  public void setInputsEnabled(boolean enable)
  {
    sharedTextArea.setEnabled(enable);
    functionList.setEnabled(enable);
    sharedPanel.setEnabled(enable);
    functionsScroll.setEnabled(enable);
    propsScroll.setEnabled(enable);
    inputsScroll.setEnabled(enable);
    outputsScroll.setEnabled(enable);
    titleLabel.setEnabled(enable);
  }

  /**
   * Shows the dialog with a label at the top.
   */
 
  public boolean showDialog(String label)
  {
    // A new checkbox is made on each call, so the one passed in the extras box is the one read
    // after OK.
    cacheBox = new JCheckBox("Cacheable");
    cacheBox.setSelected(chipDoc.isCacheable());
    updateGroup.add(preUpdateButton);
    updateGroup.add(postUpdateButton);
    // Exactly one of the update buttons ends up selected.
    if (chipDoc.isPostUpdate())
      postUpdateButton.setSelected(true);
    else
      preUpdateButton.setSelected(true);
    Box buttonBox = Box.createHorizontalBox();
    buttonBox.add(cacheBox);
    buttonBox.add(preUpdateButton);
    buttonBox.add(postUpdateButton);
    return showDialog(buttonBox, label, null, null, null);
  }

  /**
   * Shows the dialog.
   */
  public boolean showDialog(
      JComponent extrasPanel,
      String label,
      JPanel topPanel)
  {
    return showDialog(extrasPanel, label, topPanel, null, null);
  }

  public boolean showDialog(
      JComponent extrasPanel,
      String label,
      JPanel topPanel,
      DialogConfigurer opener)
  {
    return showDialog(
        extrasPanel, label, topPanel, null, opener);
  }

  public boolean showDialog(
      JComponent extrasPanel,
      String label,
      JPanel topPanel,
      JPanel rightPanel)
  {
    return showDialog(
        extrasPanel, label, topPanel, rightPanel, null);
  }

  /**
   * Every other showDialog overload ends here. The dialog from createDialog is modal, so
   * setVisible blocks until the user closes it.
   */
  public boolean showDialog(
      JComponent extrasPanel,
      String label,
      JPanel topPanel,
      JPanel rightPanel,
      DialogConfigurer opener)
  {
    // The flags are read back after OK, so they start from the chip whichever overload was used.
    cacheBox.setSelected(chipDoc.isCacheable());
    postUpdateButton.setSelected(chipDoc.isPostUpdate());

    String[] functionNames = getFunctionNames();
    // getFunctionNames returns a fresh array, so this sort leaves primopNames in its original
    // order.
    Arrays.sort(functionNames);
    functionList = new JList(functionNames);

    propertyList = new JList(propNames);

    ProgramCodeDialogPanel panel = new ProgramCodeDialogPanel(
        this,
        extrasPanel,
        topPanel,
        rightPanel,
        label);
    // Selecting all text means typing replaces the current expression.
    sharedTextArea.selectAll();
    JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    JDialog dialog = optionPane.createDialog(parent, "Program Code");

    // Allow the dialog to be resized.
    dialog.setResizable(true);
    if (opener != null)
      opener.configure(optionPane, dialog);
    dialog.addWindowFocusListener(new DialogFocusListener(this));
    dialog.setVisible(true);

    // Make sure the display gets a chance to update.
    chipDoc.getEditor().getCanvas().repaint();
    // getValue is null when the window is closed without a button. Anything other than OK leaves
    // chipDoc unchanged and returns false.
    if (optionPane.getValue() == null
        || ((Integer) optionPane.getValue()).intValue() != JOptionPane.OK_OPTION)
    {
      // User decided to cancel
     
      return false;
    }

    // User decided to make changes or accept changes
    Expression expression = new Expression(sharedTextArea.getText(), chipDoc.getName());
    // The value is stored even when it has errors. The declarations, comment and flags below are
    // still saved, and the result reports false.
    chipDoc.setValue(expression);

    if (expression.hasErrors() && !embedded)
    {
      StringBuffer errorMessages =
        new StringBuffer("Expression Error(s):\n");
      errorMessages.append(expression.getErrors());
      Toolkit.getDefaultToolkit().beep();
      JOptionPane.showMessageDialog(
          chipDoc.getFrame(),
          errorMessages.toString(),
          "Expression Error",
          JOptionPane.ERROR_MESSAGE);
      // Make sure the display gets a chance to update.
      chipDoc.getEditor().getCanvas().repaint();
    }

    // Update expression.
    chipDoc.setSourceText(sharedTextArea.getText());

    // Update additional lists for focused code chips.
    chipDoc.setDeclarations(inputsArea.getText(),
        outputsArea.getText(), fieldsArea.getText());

    // Surrounding whitespace is trimmed, so a comment of only blanks is stored as an empty string.
    chipDoc.setComment(commentArea.getText().trim());
    chipDoc.setCacheable(cacheBox.isSelected());
    chipDoc.setPostUpdate(postUpdateButton.isSelected());

    // Listeners are notified only after all the fields are set, so they see a consistent chip.
    chipDoc.getChipModel().fireChanged();
    chipDoc.getChipView().refresh();

    return !expression.hasErrors();
  }

  public String getExpression()
  {
    return sharedTextArea.getText();
  }

  public String[] getFunctionNames()
  {
    // Collect primop names.
    Vector vec = new Vector();
    vec.addAll(Arrays.asList(primopNames));
    return (String[]) vec.toArray(new String[0]);
  }
}
