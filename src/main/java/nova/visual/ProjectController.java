package nova.visual;

import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.undo.UndoManager;

import nova.common.DocumentComponent;
import nova.common.component.UndoAction;
import nova.exception.LoadException;
import nova.exception.ProjectException;
import nova.script.host.Clock;
import nova.util.NameValidator;
import nova.visual.doc.Chip;
import nova.visual.util.SimSettings;

/**
 * Holds the open project and the model shown on the canvas, switches between models, keeps the
 * model navigator tree, hands out the active model's undo and redo, and tells the runtime which
 * capsule is visible.
 */
public class ProjectController implements PropertyChangeListener {

    public static final String VISIBLE_CAPSULE = "visibleCapsule";
    public static final String MAIN = "main";

    private final NVFrame frame;
    private final JScrollPane navScroll;
    private final JScrollPane canvasScroll;

    private Document project;
    private Model activeModel;
    private String modelPath = MAIN;
    private Model takenModel;
    private String takenPath;

    private final Map scrollPositions = new HashMap();
    private final UndoManager idleUndoManager = new UndoManager();
    private final PropertyChangeSupport capsuleSupport = new PropertyChangeSupport(this);

    private JTree navTree;
    private DefaultTreeModel treeModel;
    private boolean updatingTree = false;

    public ProjectController(NVFrame frame, JScrollPane navScroll, JScrollPane canvasScroll) {
        this.frame = frame;
        this.navScroll = navScroll;
        this.canvasScroll = canvasScroll;
        if (navScroll != null) buildNavigator();
        if (navScroll != null && frame != null && frame.getConsole() != null) frame.getConsole().addPropertyChangeListener(this);
    }

    /**
     * A controller without views, for reading projects; it does not listen to the console.
     */
    public ProjectController(NVFrame frame) {
        this(frame, null, null);
    }

    public NVFrame getFrame() {
        return frame;
    }

    // ---- project

    public Document getProject() {
        return project;
    }

    public Document getDocument() {
        return project;
    }

    public String getDocumentName() {
        return project == null ? Document.UNTITLED : project.getName();
    }

    /**
     * The frame, which together with a model and the project's registry makes a one-model project.
     */
    public NVFrame getState() {
        return frame;
    }

    public void closeProject() {
        if (project == null) return;
        storeViewState();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(project.getKeyBindings());
        if (activeModel != null) activeModel.setActive(false);
        Model old = activeModel;
        activeModel = null;
        project = null;
        scrollPositions.clear();
        fireVisibleCapsule(old == null ? null : modelPath, null);
        modelPath = MAIN;
    }

    public void setProject(Document document) throws LoadException {
        if (document == null) throw new LoadException("No project to show");
        document.ensureMainModel();
        if (project != null && project != document) closeProject();
        project = document;
        document.setOwner(this);
    }

    /**
     * Shows the project's main model and fills the navigator.
     */
    public void showProject() throws LoadException {
        if (project == null) throw new LoadException("No project to show");
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(project.getKeyBindings());
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(project.getKeyBindings());
        refreshModels();
        openModel(project.getMainModel(), MAIN);
    }

    /**
     * Puts the document in as the project and shows it.
     */
    public void store(Document document) throws ProjectException {
        closeProject();
        setProject(document);
        showProject();
    }

    public void markModified() {
        if (project != null) project.setModified(true);
    }

    /**
     * Brings the views up to date after a script has run or a project was written.
     */
    public void refresh() {
        if (activeModel != null) activeModel.update();
        refreshModels();
        repaintCanvases();
        if (frame != null) frame.updateTitle();
    }

    /**
     * Adds a new empty sub-model and shows it.
     */
    public void addSubModel(String name) {
        if (project == null || name == null) return;
        name = name.trim();
        if (!NameValidator.isValid(name)) {
            JOptionPane.showMessageDialog(frame, "Illegal Name: " + name, "Name Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Model m = project.newModel(name);
        project.addModel(m);
        refreshModels();
        openModel(m);
    }

    /**
     * Takes the models and code models of another project into this one; its main model becomes a
     * sub-model. Models keep their contents; a clashing name gets a new number.
     */
    public void importProject(Document document) throws ProjectException {
        if (document == null) throw new ProjectException("No project to import");
        if (project == null) throw new ProjectException("No open project to import into");
        project.getRegistry().mergeFrom(document.getRegistry());
        for (Iterator i = new ArrayList(document.getModels()).iterator(); i.hasNext(); ) {
            Model m = (Model) i.next();
            Integer seq = project.registerSeqNo(m.getBaseName(), m.getSeqNo());
            m.setSeqNo(seq.intValue());
            m.setMainModel(false);
            project.addModel(m);
        }
        project.setModified(true);
        refreshModels();
    }

    /**
     * Imported models are merged into the project and not kept apart, so there is nothing to clear.
     */
    public void clearImports() {
    }

    // ---- models

    public Model getActiveModel() {
        return activeModel;
    }

    public String getModelPath() {
        return modelPath;
    }

    public String getVisibleCapsuleName() {
        return modelPath;
    }

    public void openModel(Model m) {
        openModel(m, pathOf(m));
    }

    /**
     * Capsule path of a model of the project (see Document.pathOf).
     */
    public String pathOf(Model m) {
        return m == null || project == null ? null : project.pathOf(m);
    }

    /**
     * Shows the model; path names the capsule it stands for ("main", or the chip names from the
     * main model down, joined by dots; null to work it out).
     */
    public void openModel(Model m, String path) {
        if (m == null) return;
        String oldPath = activeModel == null ? null : modelPath;
        if (activeModel != null && activeModel != m) {
            storeViewState();
            activeModel.setActive(false);
        }
        activeModel = m;
        modelPath = path == null ? pathOf(m) : path;
        m.setActive(true);
        if (frame != null) {
            if (m.getTiming() != null) frame.setToolSettings(m.getTiming());
            frame.setLocalScript(m.getScript());
            try {
                frame.setLeftDividerLocation(m.getActionPaneSplit());
            } catch (NullPointerException e) {
                // a model made without a divider position keeps the current one
            }
            frame.removeUndoItems();
            restoreViewState(m);
            m.updateCapturable();
            frame.updateTitle();
        }
        selectInTree(m);
        repaintCanvases();
        fireVisibleCapsule(oldPath, modelPath);
    }

    /**
     * Shows the sub-model of a chip of the active model.
     */
    public void openChip(Chip chip) throws ProjectException {
        Model sub = chip.getSubModel();
        if (sub == null) throw new ProjectException("Chip " + chip.getName() + " has no model");
        openModel(sub, MAIN.equals(modelPath) ? chip.getName() : modelPath + "." + chip.getName());
    }

    /**
     * Hands out the active model and shows the main model in its place until restoreModel.
     */
    public Model takeModel() throws ProjectException {
        if (project == null || activeModel == null) throw new ProjectException("No model is shown");
        takenModel = activeModel;
        takenPath = modelPath;
        openModel(project.getMainModel(), MAIN);
        return takenModel;
    }

    public void restoreModel(Model m) throws ProjectException {
        if (m == null) throw new ProjectException("No model to restore");
        openModel(m, m == takenModel ? takenPath : null);
        takenModel = null;
        takenPath = null;
    }

    /**
     * Keeps the shown model's view state in it: the simulation settings and local script of the
     * frame (when the settings all parse), and the canvas scroll position.
     */
    public void storeViewState() {
        if (activeModel == null) return;
        if (frame != null && frame.getConsole() != null) {
            SimSettings s = frame.getToolSettings();
            if (s != null && s.start != null && s.end != null && s.dt != null && s.speed != null && s.method != null) activeModel.init();
            else activeModel.setScript(frame.getLocalScript());
        }
        if (canvasScroll != null) scrollPositions.put(activeModel, canvasScroll.getViewport().getViewPosition());
    }

    void restoreViewState(Model m) {
        if (canvasScroll == null) return;
        Point p = (Point) scrollPositions.get(m);
        canvasScroll.getViewport().setViewPosition(p == null ? new Point(0, 0) : p);
    }

    /**
     * Keeps the navigator's selection on the shown model.
     */
    public void storeSelection() {
        if (activeModel != null) selectInTree(activeModel);
    }

    public void refreshModels() {
        if (treeModel == null) return;
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(project == null ? "" : project.getName());
        if (project != null) {
            List subs = new ArrayList(project.getModels());
            Model main = project.getMainModel();
            subs.remove(main);
            Collections.sort(subs, new Comparator() {
                public int compare(Object a, Object b) {
                    return ((Model) a).getDisplayName().compareToIgnoreCase(((Model) b).getDisplayName());
                }
            });
            if (main != null) root.add(new DefaultMutableTreeNode(main));
            for (Iterator i = subs.iterator(); i.hasNext(); ) root.add(new DefaultMutableTreeNode(i.next()));
        }
        updatingTree = true;
        try {
            treeModel.setRoot(root);
            navTree.expandRow(0);
        } finally {
            updatingTree = false;
        }
        if (activeModel != null) selectInTree(activeModel);
    }

    void buildNavigator() {
        treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(""));
        navTree = new JTree(treeModel);
        navTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        navTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                if (updatingTree) return;
                TreePath p = e.getNewLeadSelectionPath();
                if (p == null) return;
                Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
                if (o instanceof Model && o != activeModel) openModel((Model) o);
            }
        });
        navTree.setDragEnabled(true);
        navTree.setTransferHandler(new TransferHandler() {
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            protected Transferable createTransferable(JComponent c) {
                TreePath p = navTree.getSelectionPath();
                if (p == null) return null;
                Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
                return o instanceof Model ? new StringSelection(((Model) o).getDisplayName()) : null;
            }
        });
        navScroll.setViewportView(navTree);
    }

    void selectInTree(Model m) {
        if (navTree == null) return;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) root.getChildAt(i);
            if (n.getUserObject() == m) {
                updatingTree = true;
                try {
                    navTree.setSelectionPath(new TreePath(n.getPath()));
                } finally {
                    updatingTree = false;
                }
                return;
            }
        }
    }

    static String ScriptWriterName(Model m) {
        return m == null ? null : nova.xml.script.ScriptWriter.sanitizeName(m.getDisplayName());
    }

    void repaintCanvases() {
        if (frame == null) return;
        if (frame.getCanvas() != null) frame.getCanvas().repaint();
        if (frame.getNavCanvas() != null) frame.getNavCanvas().repaint();
    }

    // ---- undo

    public UndoManager getUndoManager() {
        return activeModel == null ? idleUndoManager : activeModel.getUndoManager();
    }

    public UndoAction getUndoAction() {
        return activeModel == null ? null : (UndoAction) activeModel.getUndoSupport();
    }

    public UndoAction getRedoAction() {
        return activeModel == null ? null : (UndoAction) activeModel.getRedoSupport();
    }

    public void undo() {
        UndoManager u = getUndoManager();
        if (u.canUndo()) u.undo();
        updateUndoActions();
    }

    public void redo() {
        UndoManager u = getUndoManager();
        if (u.canRedo()) u.redo();
        updateUndoActions();
    }

    void updateUndoActions() {
        if (getUndoAction() != null) getUndoAction().update();
        if (getRedoAction() != null) getRedoAction().update();
        if (activeModel != null) activeModel.markModified();
        repaintCanvases();
    }

    // ---- chips

    /**
     * The chip of that name in the shown model, else in any model of the project.
     */
    public Chip findChip(String name) throws ProjectException {
        if (project == null) throw new ProjectException("No project");
        List order = new ArrayList();
        if (activeModel != null) order.add(activeModel);
        order.addAll(project.getModels());
        for (Iterator i = order.iterator(); i.hasNext(); ) {
            Model m = (Model) i.next();
            for (Iterator c = m.getChipList().iterator(); c.hasNext(); ) {
                Object o = c.next();
                if (o instanceof Chip && (name.equals(((Chip) o).getName()) || name.equals(((Chip) o).getChipName()))) return (Chip) o;
            }
        }
        throw new ProjectException("No chip named " + name);
    }

    /**
     * The chip as the component that stands for its sub-model.
     */
    public DocumentComponent getComponent(Chip chip) throws ProjectException {
        if (chip == null) throw new ProjectException("No chip");
        if (chip.getSubModel() == null) throw new ProjectException("Chip " + chip.getName() + " has no model");
        return chip;
    }

    // ---- runtime

    public void addVisibleCapsuleChangeListener(PropertyChangeListener l) {
        capsuleSupport.addPropertyChangeListener(VISIBLE_CAPSULE, l);
    }

    void fireVisibleCapsule(String oldName, String newName) {
        if (oldName != null && oldName.equals(newName)) return;
        capsuleSupport.firePropertyChange(VISIBLE_CAPSULE, oldName, newName);
    }

    /**
     * Console events: cleared displays reset the tables of every model; interact mode switched on
     * (or fired again by a control the user moved) shows the stopped model's values anew.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if ("clearDisplays".equals(e.getPropertyName()) && project != null) {
            for (Iterator i = project.modelIterator(); i.hasNext(); ) ((Model) i.next()).reset();
        }
        if ("interactMode".equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getNewValue())) {
            Clock clock = frame.getConsole().getTopClock();
            if (clock != null) clock.interact();
        }
    }
}
