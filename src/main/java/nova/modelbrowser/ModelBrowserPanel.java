package nova.modelbrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nova.visual.Document;
import nova.visual.NVFrame;
import nova.visual.util.FileNameUtil;

/**
 * Shows model files under rootPath as a tree on the left, with a preview image and a description
 * pane on the right. Selecting a model file loads it through the frame and enables the Load
 * button.
 */
public class ModelBrowserPanel extends JPanel
{
    /**
     * This per-directory file supplies the description text shown when a directory node is
     * selected.
     */
    private static String infoFileName = ".info";

    private JSplitPane outerSplit;
    private JSplitPane rightSplit;
    private JScrollPane treeScroll;
    private JScrollPane descriptionScroll;
    private JPanel treePanel;
    private JPanel descriptionPanel;
    private ImagePanel imagePanel;
    private JEditorPane descriptionPane;

    JDialog dialog;
    JOptionPane optionPane;

    JButton loadButton;
    JButton refreshButton;

    NVFrame frame;
    Document model;

    final int previewWidth = 500;
    final int previewHeight = 500;

    String selectedName = null;
    private BufferedImage image = null;
    private Vector imageNames;

    JTree tree;
    String directoryPath;

    /**
     * rootPath identifies the root of the directory structure
     * modelExtension is the extension of the model files
     * imageExtension is the extension of the preview images
     */

    public String rootPath = "";
    public String modelExtension;
    public String imageExtension;

    public ModelBrowserPanel(NVFrame frame, String rootPath, String modelExtension, String imageExtension, JButton loadButton, JButton refreshButton)
    {
        //store frame reference
        this.frame = frame;

        this.rootPath = rootPath;
        this.modelExtension = modelExtension;
        this.imageExtension = imageExtension;

        this.loadButton = loadButton;
        loadButton.setEnabled(false);
        this.refreshButton = refreshButton;

        // This must be created before buildLayout, because buildTree records every image file name
        // it finds here.
        imageNames = new Vector();

        buildLayout();
    }

    /**
     * Builds layout
     */

    public void buildLayout()
    {
        // Creates scrollpanes for tree and description pane
        treeScroll = new JScrollPane();
        descriptionScroll = new JScrollPane();

        //Defines scrollpane dimensions
        treeScroll.setPreferredSize(new Dimension(300, previewHeight));
        treeScroll.setMaximumSize(new Dimension(300, previewHeight));
        descriptionScroll.setPreferredSize(new Dimension(previewWidth, 150));

        // creates the panel that holds the tree
        treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());
        treeScroll.setViewportView(treePanel);

        // Creates imagePanel
        imagePanel = new ImagePanel(this);
        imagePanel.setLayout(new BorderLayout());
        imagePanel.setPreferredSize(new Dimension(previewWidth, previewHeight));

        // Creates description Panel Components
        descriptionPanel = new JPanel();
        descriptionPanel.setLayout(new BorderLayout());

        descriptionPane = new JEditorPane();
        descriptionPane.setContentType("text/html");
        descriptionPanel.add(descriptionPane);
        descriptionScroll.setViewportView(descriptionPane);
        descriptionScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // creates a tree object
        tree = new JTree(buildTree(null, new File(rootPath)));

        //restore previous selection
        restoreSelection();

        //define the only one item that could be selected at one time and a listener
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionHandler(this));

        tree.addMouseListener(new TreeMouseHandler(this));
        refreshButton.addActionListener(new RefreshListener(this));
        loadButton.addActionListener(new LoadListener(this));

        treePanel.add(tree);

        // adds imagePanel and description pane to new rightSplit, then adds
        // rightSplit to the outerSplit
        rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, imagePanel, descriptionScroll);
        outerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, rightSplit);

        // adds the outerSplitPane to this panel
        setLayout(new BorderLayout());
        add(outerSplit, BorderLayout.NORTH);

    }

    /**
     * Directory node: disables Load, clears selectedName and shows the .info text, or a blank pane
     * if there is none. Model node: loads the model, then shows the first paragraph of its
     * description and the matching image. With no selection, nothing changes.
     */
    public void updateSelection()
    {
        ModelTreeNode node = (ModelTreeNode) tree.getLastSelectedPathComponent();

        if (node == null)
        {
            return;
        }

        String path = node.getFilePath();

        File f = new File(path);

        if (f.isDirectory())
        {
            // if a directory is selected, wipes out previous description,
            // model, image, etc for new description
            loadButton.setEnabled(false);
            selectedName = null;
            File directoryInfo = new File(f, ModelBrowserPanel.infoFileName);
            BufferedReader reader;
            if (directoryInfo.exists())
            {
                try
                {
                    reader = new BufferedReader(new FileReader(directoryInfo));
                    StringBuffer temp = new StringBuffer();
                    String current = null;
                    // Each line gets its newline back, so the text always ends with "\n".
                    do
                    {
                        current = reader.readLine();
                        if (current != null)
                        {
                            temp.append(current + "\n");
                        }
                    }
                    while (current != null);
                    descriptionPane.setText(temp.toString());
                    descriptionPane.setCaretPosition(0);

                    // If reading fails, the catch blocks below leave the previous description and
                    // image on screen.
                    imagePanel.setImage(null);
                }
                catch (FileNotFoundException fnfe)
                {
                }
                catch (IOException ioe)
                {
                }
            }
            else
            {
                descriptionPane.setText(null);
                imagePanel.setImage(null);
            }

        }
        else
        // if a file is selected, loads description, image, model, etc.
        {
            loadButton.setEnabled(true);

            // Loads description
            selectedName = path;

            // buildTree adds model leaves only under directory nodes, so the parent's path is the
            // directory the model lives in.
            directoryPath = ((ModelTreeNode) node.getParent()).getFilePath();

            // The console project is cleaned before the new model is loaded into the frame.
            frame.getConsole().cleanProject();
            model = frame.loadModel(directoryPath, selectedName + modelExtension);
            String modelDescription = model == null ? null : model.getContent().getDescription();

            descriptionPane.setText(firstParagraph(modelDescription));
            descriptionPane.setCaretPosition(0);
            // imageNames holds bare file names from every scanned directory, so a match doesn't
            // prove the image is in directoryPath. A failed read falls back to no image.
            if (imageNames.contains(selectedName + imageExtension))
            {
                try
                {
                    image = ImageIO.read(new File(directoryPath, selectedName + imageExtension));
                    imagePanel.setImage(image);
                }
                catch (IOException e)
                {
                    imagePanel.setImage(null);
                }
            }
            else
            {
                imagePanel.setImage(null);
            }
        }
    }

    // Add nodes from under "dir" into curTop. Highly recursive.
    DefaultMutableTreeNode buildTree(DefaultMutableTreeNode curTop, File dir)
    {
        String currentPath = dir.getPath();
        String dirname = dir.getName();
        ModelTreeNode currentDirectory = new ModelTreeNode(this, dirname);
        currentDirectory.setPath(currentPath);
        if (curTop != null)
        { // should only be null at top
            curTop.add(currentDirectory);
        }
        Vector ol = new Vector();
        String[] tmp = dir.list();
        // list() gives null when dir is not a readable directory. The node then stays an empty
        // leaf, which is also the whole tree if rootPath doesn't exist.
        if (tmp == null)
        {
            return currentDirectory;
        }
        for (int i = 0; i < tmp.length; i++)
        {
            ol.add(tmp[i]);
        }
        Collections.sort(ol, String.CASE_INSENSITIVE_ORDER);
        Vector files = new Vector();

        // Make two passes, one for Dirs and one for Files. This is #1.
        for (int i = 0; i < ol.size(); i++)
        {
            String thisObject = (String) ol.elementAt(i);
            // Sets fileName and prevents the root pathname of being displayed
            String filename;
            // When scanning ".", children get no "./" prefix, so "models" is used rather than
            // "./models".
            if (currentPath.equals("."))
            {
                filename = thisObject;
            }
            else
            {
                filename = currentPath + File.separator + thisObject;
            }

            File subDir;
            // Hidden directories fail this test and fall through to the file pass.
            if ((subDir = new File(filename)).isDirectory() && isVisibleFile(subDir))
            {
                buildTree(currentDirectory, subDir);
            }
            else
            {
                files.addElement(thisObject);
            }
        }

        // Make two passes, one for Dirs and one for Files. This is #2.
        for (int i = 0; i < files.size(); i++)
        {
            String fileName = (String) files.elementAt(i);
            // The extension must end the name, so backups such as "Pond.nva.bak" are left out.
            if (fileName.endsWith(modelExtension))
            {
                currentDirectory.add(new ModelTreeNode(this, FileNameUtil.stripExtension(fileName)));
            }
            else if (fileName.endsWith(imageExtension))
            {
                imageNames.add(fileName);
            }
        }
        return currentDirectory;
    }

    /**
     * Returns false if the file is hidden (and will therefore not be displayed
     * in the tree)
     */

    public boolean isVisibleFile(File file)
    {
        // getName() contains no separator, so start is always 0 and only a leading "." marks a
        // file as hidden.
        String path = file.getName();
        int separatorIndex = path.lastIndexOf(File.separator);
        int start = separatorIndex > -1 ? separatorIndex : 0;

        String name = (String) path.subSequence(start, path.length());
        if (name.startsWith("."))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Iterates through the model browser's tree and selects every node whose
     * path matches the active project's file, updating the view for it.
     */

    public void restoreSelection()
    {
        // Walks every node breadth-first. The model node whose file is the active project's file
        // is selected and passed to updateSelection.
        String activeProjectFileName = frame.getActiveProject().getFilePath();
        if (activeProjectFileName == null) return;
        activeProjectFileName = new File(activeProjectFileName).getAbsolutePath();

        Enumeration e = ((ModelTreeNode) tree.getModel().getRoot())
                .breadthFirstEnumeration();
        while (e.hasMoreElements())
        {
            ModelTreeNode node = (ModelTreeNode) e.nextElement();
            if (node.getParent() != null && new File(((ModelTreeNode) node.getParent()).getFilePath(),
                    node.getFilePath() + modelExtension).getAbsolutePath().equals(activeProjectFileName))
            {
                tree.setSelectionPath(new TreePath(node.getPath()));
                updateSelection();
            }
        }

    }

    /**
     * Isolates the first paragraph so that only the first paragraph of
     * description is displayed in the description pane
     */

    public String firstParagraph(String description)
    {
        // Paragraphs are separated by a blank line. "Intro\n\nDetails" gives "Intro". Text without
        // a blank line is returned whole, and "" or null gives "".
        if (description == null) return "";
        String[] fullDescription = description.split("\n\n");

        return fullDescription[0];
    }

    /**
     * returns selectedName variable
     */

    public String getSelectedName()
    {
        return selectedName;
    }

    /**
     * Null until a model file is selected. Selecting a directory afterwards leaves it unchanged.
     */
    public String getDirectoryPath()
    {
        return directoryPath;
    }

    /**
     * returns the current model
     */

    public Document getModel()
    {
        return model;
    }

    /**
     * Stores the JDialog that holds the model browser panel.
     */

    public void setDialog(JDialog dialog)
    {
        this.dialog = dialog;
    }

    public void setOptionPane(JOptionPane optionPane)
    {
        this.optionPane = optionPane;
    }
}
