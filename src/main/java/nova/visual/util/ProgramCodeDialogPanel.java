/*
 * Lays out the body of ProgramCodeDialog's option pane and fills it from the owner's ChipDoc. It
 * holds the inputs, outputs and fields editors, the function and property lists, the shared
 * expression editor and the shared comment area. The scroll panes and title label it creates are
 * stored in the owner's fields, which setInputsEnabled reads later. The owner's two lists must
 * therefore exist before construction, as showDialog arranges. F1 on a function name opens its
 * help topic.
 */
package nova.visual.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import nova.common.Value;
import nova.help.HelpViewer;

class ProgramCodeDialogPanel extends JPanel
{

  private static final long serialVersionUID = 1L;
  final ProgramCodeDialog owner;

  ProgramCodeDialogPanel(
      ProgramCodeDialog codeDialog,
      JComponent extrasPanel,
      JPanel topPanel,
      JPanel rightPanel,
      String label)
  {
    owner = codeDialog;
    // Main Panel to pass dialog
    // Put label, explorer and text area into a panel.
    JPanel theContentPanel = new JPanel();
    theContentPanel.setLayout(new BorderLayout());
    JPanel explorerPanel = new JPanel();
    explorerPanel.setLayout(new BorderLayout());

    // Create lists panel that contains inputs, outputs and fields.
    JPanel listsPanel = new JPanel();
    listsPanel.setLayout(new GridLayout(3, 1, 0, 0));

    JPanel inputsPanel = new JPanel();
    JPanel outputsPanel = new JPanel();
    JPanel fieldsPanel = new JPanel();

    inputsPanel.setLayout(new BorderLayout());
    outputsPanel.setLayout(new BorderLayout());
    fieldsPanel.setLayout(new BorderLayout());

    // Create inputs label and text area.
    inputsPanel.add(new JLabel("Inputs"), BorderLayout.NORTH);
    // The owner's three editors are reused across builds, so each one's text is reset from the
    // chip here.
    owner.inputsArea.setText(owner.chipDoc.getInputs());
    owner.inputsScroll = new JScrollPane(owner.inputsArea);
    inputsPanel.add(owner.inputsScroll, BorderLayout.CENTER);

    // Create outputs label and text area.
    outputsPanel.add(new JLabel("Outputs"), BorderLayout.NORTH);
    owner.outputsArea.setText(owner.chipDoc.getOutputs());
    owner.outputsScroll = new JScrollPane(owner.outputsArea);
    outputsPanel.add(owner.outputsScroll, BorderLayout.CENTER);

    // Create fields label and text area.
    fieldsPanel.add(new JLabel("Fields"), BorderLayout.NORTH);
    owner.fieldsArea.setText(owner.chipDoc.getFields());
    owner.fieldsScroll = new JScrollPane(owner.fieldsArea);
    fieldsPanel.add(owner.fieldsScroll, BorderLayout.CENTER);

    listsPanel.add(inputsPanel);
    listsPanel.add(outputsPanel);
    listsPanel.add(fieldsPanel);

    owner.functionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    owner.propertyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // The flag tells the two handlers apart: true for the function list, false for the property
    // list.
    ListMouseHandler functionhandler =
        new ListMouseHandler(this, true);
    ListMouseHandler propHandler =
        new ListMouseHandler(this, false);
    owner.functionList.addMouseMotionListener(functionhandler);
    owner.functionList.addMouseListener(functionhandler);
    owner.propertyList.addMouseMotionListener(propHandler);
    owner.propertyList.addMouseListener(propHandler);

    // Create function and property list panel
    Box listPanel = Box.createVerticalBox();
    owner.functionsScroll = new JScrollPane(owner.functionList);
    owner.functionsScroll.setPreferredSize(
        new Dimension(ProgramCodeDialog.PANEL_WIDTH, ProgramCodeDialog.PANEL_HEIGHT));
    explorerPanel.add(listsPanel, BorderLayout.CENTER);
    listPanel.add(Box.createVerticalStrut(10));
    listPanel.add(owner.functionsScroll);
    owner.propsScroll = new JScrollPane(owner.propertyList);
    owner.propsScroll.setPreferredSize(
        new Dimension(ProgramCodeDialog.PANEL_WIDTH, ProgramCodeDialog.PANEL_HEIGHT));
    listPanel.add(owner.propsScroll);
    explorerPanel.add(listPanel, BorderLayout.SOUTH);

    // Set editor text
    Value expression = owner.chipDoc.getValue();
    // sharedTextArea is shared, so its text and colour are set for a chip with no value as well.
    // The text is drawn in ERROR_COLOR when the stored value has errors.
    ProgramCodeDialog.sharedTextArea.setForeground(expression != null && expression.hasErrors()
        ? ProgramCodeDialog.ERROR_COLOR
        : ProgramCodeDialog.TEXT_COLOR);
    // After OK, showDialog reads this area back as the chip's new expression and source text.
    ProgramCodeDialog.sharedTextArea.setText(
        owner.chipDoc.getDisplayText());

    String commentText = owner.chipDoc.getComment();
    // The comment area is static and shared, so a chip without a comment must clear it, or the
    // previous chip's comment would remain.
    ProgramCodeDialog.commentArea.setText(commentText == null ? "" : commentText);

    JPanel editorPanel = new JPanel();
    editorPanel.setLayout(new BorderLayout());
    owner.titleLabel = new JLabel(label);
    editorPanel.add(owner.titleLabel, BorderLayout.NORTH);
    // sharedPanel is a single static component. Adding it here moves it out of any panel built
    // earlier, since a Swing component has only one parent.
    editorPanel.add(ProgramCodeDialog.sharedPanel, BorderLayout.CENTER);

    theContentPanel.add(editorPanel, BorderLayout.CENTER);

    JPanel midPanel;
    // Without an extras or right panel, this panel itself becomes midPanel. Otherwise a nested
    // midPanel goes in the centre, with the extras below it and the right panel to the east.
    if (extrasPanel == null && rightPanel == null)
    {
      midPanel = this;
    }
    else
    {
      midPanel = new JPanel();
    }
    midPanel.setLayout(new BorderLayout());
    // When midPanel is this panel, this call replaces the layout just set, and the 5-pixel gap
    // below applies to the new layout.
    setLayout(new BorderLayout());

    JPanel comments = new JPanel();
    comments.setLayout(new BorderLayout());
    comments.add(new JLabel("Comment"), BorderLayout.NORTH);
    comments.add(ProgramCodeDialog.commentScroll, BorderLayout.CENTER);

    theContentPanel.add(comments, BorderLayout.SOUTH);

    ((BorderLayout) midPanel.getLayout()).setHgap(5);
    midPanel.add(explorerPanel, BorderLayout.WEST);
    midPanel.add(theContentPanel, BorderLayout.CENTER);
    if (topPanel != null)
    {
      add(topPanel, BorderLayout.NORTH);
    }
    if (extrasPanel == null && rightPanel == null)
    {
      return;
    }

    add(midPanel, BorderLayout.CENTER);
    if (extrasPanel != null)
    {
      add(extrasPanel, BorderLayout.SOUTH);
    }
    if (rightPanel != null)
    {
      add(rightPanel, BorderLayout.EAST);
    }
    // This line is reached only when an extras or right panel was given; F1 in the function list
    // then goes to handleKey.
    owner.functionList.addKeyListener(new FunctionKeyListener(this, codeDialog));

  }

  /**
   * Only F1 is handled. The event source must be a JList of strings, and its selected entry, which
   * may be null, becomes the help topic.
   */
  public void handleKey(KeyEvent evt)
  {
    switch (evt.getKeyCode())
    {
    case KeyEvent.VK_F1:
      {
        JList list = (JList) evt.getSource();
        String helpTopic = (String) list.getSelectedValue();
        showHelp(helpTopic);
      }
    }
  }

  public void showHelp(String helpTopic)
  {
    HelpViewer.showTopic(helpTopic, this);
  }

}
