package nova.modelbrowser;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the model library tree: a folder (its path is the folder's path) or a model (its path
 * is the model's base name, the folder being the parent node's path).
 */
public class ModelTreeNode extends DefaultMutableTreeNode {

    private String filePath;

    public ModelTreeNode(ModelBrowserPanel browser, String name) {
        super(name);
        this.filePath = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setPath(String path) {
        this.filePath = path;
    }
}
