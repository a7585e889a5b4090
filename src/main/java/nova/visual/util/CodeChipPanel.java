/*
 * A side panel lists the code chips available for insertion, sorted by name. It has a toolbar
 * button for the chip action and a popup menu to delete, import and export chips. Every change to
 * chips and the list model in this class goes through setChips, so the two stay in the same sorted
 * order. A list pick stores selectedChip and enters insert mode; reset undoes that. Chips are read
 * from and written to .cmp XML files.
 */
package nova.visual.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

import nova.io.ProjectIO;
import nova.util.ComponentRegistry;
import nova.visual.NVFrame;
import nova.visual.SaveMode;
import nova.visual.doc.ChipDoc;
import nova.visual.doc.CodeModel;
import nova.xml.ChipXmlReader;
import nova.xml.ChipXmlWriter;

public class CodeChipPanel extends ChipPanelBase
{
  /**
   * The order matters: ChipMenuActionListener maps index 0 to delete, 1 to import and 2 to export.
   */
  static public String[] menuLabels = { "Delete Code Chips ...",
                                        "Import Code Chips ...",
                                        "Export Code Chips ..."};

  protected JList chipList;                 //  list of chip choices
  protected CodeModel selectedChip = null;  // the selected chip
  protected CodeModel[] chips;              // code chips
  protected PluginInfo chipAction;          // chip action
  protected DefaultListModel listModel;
  /**
   * Base name, without .cmp, of the last imported or exported file; exportChips offers it as the
   * default.
   */
  protected String fileName = NVFrame.UNTITLED_NAME;   // default file name

  public CodeChipPanel(
    NVFrame frame,
    String label,
    CodeModel[] values,
    JToggleButton toggle,
    PluginInfo action)
  {
    super(frame, label, values, toggle);
    this.chipAction = action;
    addToolbar();
  }

  /**
   * The labels array passed in must really be a CodeModel[]; an Object[] that holds CodeModels
   * would fail the cast at the end.
   */
  @Override
  protected void initComponents(Object[] labels)
  {
    saveMode = SaveMode.CODECHIP;
    title = null;
    docClass = ChipDoc.class;
    setMinimumSize(new Dimension(150, 280));
    contentPanel = new JPanel();
    contentPanel.setMinimumSize(new Dimension(150, 280));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
    contentPanel.setLayout(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);

    statusLabel.setPreferredSize(new Dimension(10, 18));
    statusLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    add(statusLabel, BorderLayout.SOUTH);

    listModel = new DefaultListModel();
    chipList = new JList(listModel);

    chipList.addFocusListener(this);
    // Enable Drag and Drop
    chipList.setDragEnabled(true);

    chipList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    chipList.addListSelectionListener(new ChipSelectionListener(this));
    

    contentPanel.add(new JScrollPane(chipList), BorderLayout.CENTER);
 
    CodeModel[] models = (CodeModel[]) labels;
    setChips(Arrays.asList(models));
  }

  /**
   * Adds a toggle button for chipAction at the top of the panel. The action is first told which
   * panel it serves, and the button's text is hidden.
   */
  public void addToolbar()
  {
    JPanel toolbar = new JPanel();
    // Load the icon resource of the chip type.
    if (saveMode.iconName != null)
    {
      new ImageIcon(
        frame.getClass().getResource(
          NVFrame.resourceDir + saveMode.iconName + ".gif"));
    }
    //Create and add the button.
    chipAction.setPanel(this);
    JToggleButton button = new JToggleButton(chipAction);
    button.setHideActionText(true);
    button.addFocusListener(this);
    toolbar.add(button);
    add(toolbar, BorderLayout.NORTH);
  }

  /*
   * Clears the chip selection and the cursor hint
   * 
   * (non-Javadoc)
   * 
   * @see nova.visual.util.ChipPanelBase#reset()
   */
  @Override
  public void reset()
  {
    // The selection is cleared so that picking the same chip again fires a new selection event.
    // The null check lets reset run while chipList is still unset.
    selectedChip = null;
    selectionList.clearSelection();
    statusLabel.setText("");
    setCursor(defaultCursor);
    if (chipList != null)
    {
      chipList.clearSelection();
    }
  }

  public CodeModel getSelectedChip()
  {
    return selectedChip;
  }

  @Override
  public MouseListener createMouseListener()
  {
    return new ChipPopupListener(this);
  }

  /**
   * The collection is copied to an array, sorted and loaded into the list model. The panel's
   * preferred height is then set to the list height plus 18, capped at 400: a list 120 pixels tall
   * gives 138, and one 500 tall gives 400.
   */
  public void setChips(Collection chipCollection)
  {
    chips = (CodeModel[]) chipCollection.toArray(new CodeModel[0]);
    Arrays.sort(chips, new ChipNameComparator(this));

    listModel.removeAllElements();
    for (int i = 0; i < chips.length; i++)
    {
      listModel.addElement(chips[i]);
    }

    Dimension dim = chipList.getPreferredSize();
    setPreferredSize(
      new Dimension(dim.width, Math.min(dim.height + 18, 400)));
    chipList.validate();
  }

  /**
   * Only chips that the active project's component registry reports as unused are offered for
   * deletion. Cancelling or closing the dialog changes nothing; with nothing selected, setChips
   * still runs on the same chips.
   */
  final void deleteChips()
  {
    Vector deleteableChips = new Vector();
    ComponentRegistry registry = frame.getActiveProject().getComponentRegistry();
    for (int i = 0; i < chips.length; i++)
    {
      if (!registry.isUsed(chips[i]))
        deleteableChips.add(chips[i]);
    }
    final JList listToDelete = new JList(deleteableChips);
    JPanel deletePanel = new JPanel();
    deletePanel.setLayout(new BoxLayout(deletePanel, BoxLayout.Y_AXIS));
    deletePanel.add(new JLabel("Select Code Chips For Deletion"));
    deletePanel.add(Box.createVerticalStrut(10));
    deletePanel.add(new JScrollPane(listToDelete));
    int answer =
      JOptionPane.showConfirmDialog(
        frame,
        deletePanel,
        "Delete Code Chips",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE);
    if (answer != JOptionPane.OK_OPTION)
      return;
    Object[] selectedChips = listToDelete.getSelectedValues();
    HashSet deleteList = new HashSet();
    for (int i = 0; i < selectedChips.length; ++i)
    {
      deleteList.add(selectedChips[i]);
    }
    // Removal goes through a HashSet, so it depends on CodeModel equality and hashing, and
    // duplicate chips collapse into one.
    HashSet chipSet = new HashSet();
    chipSet.addAll(Arrays.asList(chips));
    // Save and update the code chips.
    chipSet.removeAll(deleteList);
    setChips(chipSet);
  }

  /**
   * Merges chips from a chosen .cmp file into the current set. Any exception is printed and leaves
   * the chips as they were, because setChips runs only after parsing succeeds; fileName has
   * already changed by then.
   */
  final void importChips()
  {
    // Get user input for file name
    File file = ProjectIO.chooseFile(".cmp", frame);
    if (file == null)
      return;
    String chooserFileName = file.getName();
    int index = chooserFileName.lastIndexOf(".cmp");
    // Create file name (lopping off the extension)
    fileName = (index > 0 ? chooserFileName.substring(0, index) : chooserFileName);
    try
    {
      // Create input stream from the file
      BufferedReader is =
        new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      // Parse the file and create chips
      ChipXmlReader parser =
        new ChipXmlReader(frame.getActiveProject(), is);
      Vector parsedChips = parser.readChips();
      // Join sets of old chips and new chips.
      HashSet chipSet = new HashSet();
      // Existing chips are added first. HashSet keeps an element already present, so a parsed chip
      // equal to a current one does not replace it.
      chipSet.addAll(Arrays.asList(chips));
      chipSet.addAll(parsedChips);
      setChips(chipSet);
    }
    catch (Exception ex)
    {
      // !!! Notify User of Problem
      ex.printStackTrace();
    }
  }

  /**
   * Nothing is written if the dialog is cancelled, no chip is selected or the save prompt is
   * dismissed. An I/O failure is reported in an error dialog.
   */
  final void exportChips()
  {
    final JList listToExport = new JList(chips);
    JPanel exportPanel = new JPanel();
    exportPanel.setLayout(new BoxLayout(exportPanel, BoxLayout.Y_AXIS));
    exportPanel.add(new JLabel("Select Code Chips For Export"));
    exportPanel.add(Box.createVerticalStrut(10));
    exportPanel.add(new JScrollPane(listToExport));
    int answer =
      JOptionPane.showConfirmDialog(
        frame,
        exportPanel,
        "Export Code Chips",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE);
    if (answer != JOptionPane.OK_OPTION)
      return;
    Object[] selectedChips = listToExport.getSelectedValues();
    CodeModel[] exportList = new CodeModel[selectedChips.length];
    for (int i = 0; i < selectedChips.length; ++i)
      exportList[i] = (CodeModel) selectedChips[i];
    if (selectedChips.length == 0)
    {
      return;
    }
    // If no file has been imported or exported yet, the default name is the active project's name.
    if (fileName.equals(NVFrame.UNTITLED_NAME))
    {
      fileName = frame.getActiveProject().getName();
    }
    File file = ProjectIO.promptSaveFile(frame, fileName, null, SaveMode.EXPORT, ".cmp", "Export Code Chips");
    if (file == null)
      return;
    String chooserFileName = file.getName();
    int index = chooserFileName.lastIndexOf(".cmp");
    // Create file name (lopping off the extension)
    fileName = (index > 0 ? chooserFileName.substring(0, index) : chooserFileName);
    String xmlString = new ChipXmlWriter().write(fileName, exportList);
    try
    {
      PrintWriter out =
        new PrintWriter(new BufferedWriter(new FileWriter(file.getPath())));
      out.write(xmlString);
      out.close();
    }
    catch (IOException ex)
    {
      JOptionPane.showMessageDialog(
        frame,
        "I/O Error:  " + ex.getMessage(),
        "Error",
        JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * This is the panel's own sorted array, so changes made through it bypass the list model.
   */
  public CodeModel[] getChips()
  {
    return chips;
  }

}
