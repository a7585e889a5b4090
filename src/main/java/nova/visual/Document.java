package nova.visual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import nova.exception.ProjectException;
import nova.util.ComponentRegistry;
import nova.util.UniqueIdPool;
import nova.visual.doc.Chip;
import nova.visual.doc.CodeModel;
import nova.visual.doc.DocFlowItem;
import nova.visual.doc.Graphic;
import nova.visual.doc.SliderItem;
import nova.visual.util.SimSettings;
import nova.xml.DocumentWriter;
import nova.xml.script.ScriptWriter;

/**
 * A project: its models (one of them the main model), the code models of its code chips, its file
 * and its settings. Gives the models their sequence numbers and carries the changed flag.
 */
public class Document {

    public static final String UNTITLED = "Untitled";

    private String name;
    private File file;
    private ProjectController owner;
    private NVFrame frame;
    private int mainPaneSplit;

    private final Vector models = new Vector();
    private Model mainModel;
    private ComponentRegistry registry;
    private final UniqueIdPool seqNumbers = new UniqueIdPool();

    private boolean modified = false;
    private boolean locked = false;
    private boolean webSited = false;
    private boolean includeDoc = false;
    private String script = "";
    private String webRoot;
    private String webName;
    private ArrowMode arrowMode = ArrowMode.ON;

    private final Session session = new Session();
    private final KeyBindings keyBindings = new KeyBindings();
    private final GraphicLayer graphicLayer = new GraphicLayer();

    /**
     * A new project with an empty main model of the given name.
     */
    public Document(String name, ProjectController owner, int mainPaneSplit) {
        this(name, owner, mainPaneSplit, true);
    }

    /**
     * A project; with createMainModel an empty main model named after it is made, otherwise the
     * models come later through loadModels.
     */
    public Document(String name, ProjectController owner, int mainPaneSplit, boolean createMainModel) {
        this.name = name == null ? UNTITLED : name;
        this.owner = owner;
        this.frame = owner == null ? null : owner.getFrame();
        this.mainPaneSplit = mainPaneSplit;
        this.registry = new ComponentRegistry(this, frame);
        if (createMainModel) {
            Model m = newModel(this.name);
            m.setMainModel(true);
            addModel(m);
            mainModel = m;
            modified = false;
        }
    }

    /**
     * A project around one model of another project (export, capture): the model is its main
     * model, and the models it uses come along. The registry is shared.
     */
    public Document(Model model, ComponentRegistry registry, NVFrame frame) {
        this.frame = frame;
        this.owner = frame == null ? null : frame.getDocManager();
        this.registry = registry == null ? new ComponentRegistry(this, frame) : registry;
        this.name = model.getDisplayName();
        Document source = model.getDocumentOwner();
        if (source != null) {
            this.mainPaneSplit = source.getMainPaneSplit();
            this.script = source.getSavedScript();
            models.addAll(DocumentWriter.referencedModels(model, source.getModels()));
        }
        models.add(model);
        mainModel = model;
    }

    /**
     * A new empty model owned by this project, timed like the frame's simulation controls.
     */
    public Model newModel(String baseName) {
        SimSettings s = frame == null ? null : frame.getToolSettings();
        if (s != null && s.start != null && s.end != null && s.dt != null && s.method != null) {
            return new Model(this, baseName, null, s.start, s.end, s.dt, s.speed == null ? 1000 : s.speed, s.method.name(),
                    s.steps == null ? 1 : s.steps.intValue());
        }
        return new Model(this, baseName, null, 0, 10000, 1000.0, 1000, "EULER", 1);
    }

    // ---- models

    public void addModel(Model m) {
        if (!models.contains(m)) models.add(m);
        m.setOwner(this);
        setModified(true);
    }

    public Vector getModels() {
        return models;
    }

    public Iterator modelIterator() {
        return models.iterator();
    }

    public Model getMainModel() {
        return mainModel;
    }

    public void setMainModel(Model m) {
        if (mainModel != null) mainModel.setMainModel(false);
        mainModel = m;
        if (m != null) m.setMainModel(true);
    }

    /**
     * The model with this name: its display name or unique name, also in the form the script
     * uses (spaces as underscores), case ignored.
     */
    public Model getModel(String modelName) {
        if (modelName == null) return null;
        String wanted = ScriptWriter.sanitizeName(modelName);
        for (Iterator i = models.iterator(); i.hasNext(); ) {
            Model m = (Model) i.next();
            if (modelName.equals(m.getDisplayName()) || modelName.equals(m.getUniqueName())) return m;
        }
        for (Iterator i = models.iterator(); i.hasNext(); ) {
            Model m = (Model) i.next();
            if (wanted.equalsIgnoreCase(ScriptWriter.sanitizeName(m.getDisplayName()))
                    || wanted.equalsIgnoreCase(ScriptWriter.sanitizeName(m.getUniqueName()))) return m;
        }
        return null;
    }

    public Integer getModelId(Model m) {
        int i = models.indexOf(m);
        return i < 0 ? null : Integer.valueOf(i);
    }

    public boolean isEmpty() {
        for (Iterator i = models.iterator(); i.hasNext(); ) {
            if (((Model) i.next()).getDocumentCount() > 0) return false;
        }
        return models.size() <= 1;
    }

    /**
     * Renames the main model (and an untitled project with it).
     */
    public void renameMainModel(String oldName, String newName) {
        if (mainModel == null || newName == null || newName.trim().length() == 0) return;
        newName = newName.trim();
        if (newName.equals(mainModel.getDisplayName())) return;
        seqNumbers.releaseId(mainModel.getBaseName(), mainModel.getSeqNo());
        mainModel.setBaseName(newName);
        if (UNTITLED.equals(name) || name.equals(oldName)) name = mainModel.getDisplayName();
        mainModel.markModified();
    }

    /**
     * Takes the models read from a file: the one marked main (else the last, which the writer
     * puts after the models it uses) becomes the main model; the code models join the registry.
     */
    public void loadModels(Vector loaded, Hashtable codeModels) throws ProjectException {
        models.clear();
        mainModel = null;
        for (Iterator i = loaded.iterator(); i.hasNext(); ) {
            Model m = (Model) i.next();
            m.setOwner(this);
            models.add(m);
            if (m.isMainModel() && mainModel == null) mainModel = m;
        }
        if (mainModel == null && !models.isEmpty()) mainModel = (Model) models.lastElement();
        if (mainModel == null) throw new ProjectException("The project has no model");
        mainModel.setMainModel(true);
        StringBuffer problems = new StringBuffer();
        if (codeModels != null) {
            for (Enumeration e = codeModels.elements(); e.hasMoreElements(); ) {
                CodeModel cm = (CodeModel) e.nextElement();
                try {
                    registry.register(cm);
                } catch (ProjectException ex) {
                    problems.append(ex.getMessage()).append('\n');
                }
            }
        }
        for (Iterator i = models.iterator(); i.hasNext(); ) {
            Model m = (Model) i.next();
            m.clearModified();
            if (!m.getContent().isCapturable()) problems.append("Model ").append(m.getDisplayName()).append(" uses a missing sub-model\n");
        }
        modified = false;
        if (problems.length() > 0) throw new ProjectException(problems.toString().trim());
    }

    /**
     * Gives a project read without models an empty main model named after it.
     */
    public Model ensureMainModel() {
        if (mainModel != null) return mainModel;
        if (!models.isEmpty()) {
            setMainModel((Model) models.lastElement());
        } else {
            Model m = newModel(name);
            addModel(m);
            setMainModel(m);
        }
        return mainModel;
    }

    public ModelContent getContent() {
        return mainModel == null ? null : mainModel.getContent();
    }

    // ---- sequence numbers of model base names

    public Integer registerSeqNo(String baseName, Integer seqNo) {
        return seqNumbers.reserveId(baseName, seqNo == null ? Integer.valueOf(0) : seqNo);
    }

    public Integer nextSeqNo(String baseName) {
        return seqNumbers.allocate(baseName);
    }

    /**
     * A code model name may not be a model's name.
     */
    public boolean isNameAvailable(String n) {
        if (n == null) return false;
        for (Iterator i = models.iterator(); i.hasNext(); ) {
            Model m = (Model) i.next();
            if (n.equalsIgnoreCase(m.getDisplayName()) || n.equalsIgnoreCase(m.getUniqueName())) return false;
        }
        return true;
    }

    // ---- registry

    public ComponentRegistry getRegistry() {
        return registry;
    }

    public ComponentRegistry getComponentRegistry() {
        return registry;
    }

    public ComponentRegistry getCodeRegistry() {
        return registry;
    }

    /**
     * The settings a one-model copy of this project shares with it: the code registry.
     */
    public ComponentRegistry getSettings() {
        return registry;
    }

    // ---- name, file, changed flag

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setNameAndFile(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getFilePath() {
        return file == null ? null : file.getPath();
    }

    /**
     * The file name without extension, or null while the project has no file.
     */
    public String getBaseName() {
        if (file == null) return null;
        String n = file.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isChanged() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
        if (!modified) {
            for (Iterator i = models.iterator(); i.hasNext(); ) ((Model) i.next()).clearModified();
        }
    }

    public void markSaved() {
        setModified(false);
    }

    public NVFrame getFrame() {
        if (frame == null && owner != null) frame = owner.getFrame();
        return frame;
    }

    public ProjectController getOwner() {
        return owner;
    }

    public void setOwner(ProjectController owner) {
        this.owner = owner;
        if (owner != null && owner.getFrame() != null) frame = owner.getFrame();
    }

    // ---- project settings

    public int getMainPaneSplit() {
        return mainPaneSplit;
    }

    public void setMainPaneSplit(int mainPaneSplit) {
        this.mainPaneSplit = mainPaneSplit;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isWebSited() {
        return webSited;
    }

    public void setWebSited(boolean webSited) {
        this.webSited = webSited;
    }

    public boolean isIncludeDoc() {
        return includeDoc;
    }

    public void setIncludeDoc(boolean includeDoc) {
        this.includeDoc = includeDoc;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getSavedScript() {
        return script;
    }

    public String getWebRoot() {
        return webRoot;
    }

    public void setWebRoot(String webRoot) {
        this.webRoot = webRoot;
    }

    public String getWebName() {
        return webName;
    }

    public void setWebName(String webName) {
        this.webName = webName;
    }

    public ArrowMode getArrowMode() {
        return arrowMode;
    }

    public void setArrowMode(ArrowMode arrowMode) {
        this.arrowMode = arrowMode;
        NVFrame f = getFrame();
        if (f != null && f.getCanvas() != null) f.getCanvas().repaint();
    }

    // ---- editor services

    public Session getSession() {
        return session;
    }

    public KeyBindings getKeyBindings() {
        return keyBindings;
    }

    public GraphicLayer getGraphicLayer() {
        return graphicLayer;
    }

    /**
     * Name of the capsule whose model the canvas shows: "main" for the main model, else its
     * capsule path (see pathOf); "" when the canvas shows a model of another project.
     */
    public String getVisibleCapsuleName() {
        if (owner == null) return "main";
        if (owner.getProject() == this) return owner.getVisibleCapsuleName();
        Model shown = owner.getActiveModel();
        String path = shown == null ? "main" : pathOf(shown);
        return path == null ? "" : path;
    }

    /**
     * Capsule path of a model: "main" for the main model, else the chip names leading to the
     * first chip (searched breadth first from the main model) that uses it, joined by dots like
     * the runtime's qualified names ("sub", "sub.inner"); a model of this project no chip uses
     * gets its script name, and a model of another project null.
     */
    public String pathOf(Model m) {
        if (m == null || !models.contains(m)) return null;
        if (m == mainModel) return "main";
        if (mainModel == null) return ScriptWriter.sanitizeName(m.getDisplayName());
        List queue = new ArrayList();
        List paths = new ArrayList();
        queue.add(mainModel);
        paths.add(null);
        for (int k = 0; k < queue.size(); k++) {
            Model at = (Model) queue.get(k);
            for (Iterator c = at.getChipList().iterator(); c.hasNext(); ) {
                Object o = c.next();
                if (!(o instanceof Chip) || ((Chip) o).getSubModel() == null) continue;
                Model sub = ((Chip) o).getSubModel();
                String path = paths.get(k) == null ? ((Chip) o).getName() : paths.get(k) + "." + ((Chip) o).getName();
                if (sub == m) return path;
                if (!queue.contains(sub)) {
                    queue.add(sub);
                    paths.add(path);
                }
            }
        }
        return ScriptWriter.sanitizeName(m.getDisplayName());
    }

    public String toString() {
        return name;
    }

    /**
     * Keys that step sliders and spinners down and up. Installed as a key dispatcher while the
     * project is shown; keys typed into text fields are left alone.
     */
    public class KeyBindings implements KeyEventDispatcher {

        private final Map down = new HashMap();
        private final Map up = new HashMap();

        public void bindSlider(SliderItem item, int downKey, int upKey) {
            bind(item, downKey, upKey);
        }

        public void bindSpinner(DocFlowItem item, int downKey, int upKey) {
            bind((SliderItem) item, downKey, upKey);
        }

        void bind(SliderItem item, int downKey, int upKey) {
            unbind(item);
            down.put(Integer.valueOf(downKey), item);
            up.put(Integer.valueOf(upKey), item);
        }

        public void unbind(SliderItem item) {
            down.values().remove(item);
            up.values().remove(item);
        }

        public boolean isEmpty() {
            return down.isEmpty() && up.isEmpty();
        }

        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() != KeyEvent.KEY_PRESSED || e.isConsumed()) return false;
            Component c = e.getComponent();
            if (c instanceof JTextComponent) return false;
            NVFrame f = getFrame();
            if (f == null || c == null || SwingUtilities.getWindowAncestor(c) != f && c != f) return false;
            Integer code = Integer.valueOf(e.getKeyCode());
            SliderItem item = (SliderItem) down.get(code);
            if (item != null) {
                item.decrement();
                return true;
            }
            item = (SliderItem) up.get(code);
            if (item != null) {
                item.increment();
                return true;
            }
            return false;
        }
    }

    /**
     * Overlay graphics painted over and under the diagram; a graphic may carry a position.
     */
    public class GraphicLayer {

        private final List graphics = new ArrayList();
        private final Map positions = new HashMap();

        public void add(Graphic g) {
            if (!graphics.contains(g)) graphics.add(g);
            repaint();
        }

        public void add(Graphic g, Integer x, Integer y) {
            add(g);
            if (x != null && y != null) positions.put(g, new java.awt.Point(x.intValue(), y.intValue()));
        }

        public void remove(Graphic g) {
            graphics.remove(g);
            positions.remove(g);
            repaint();
        }

        public Collection getGraphics() {
            return graphics;
        }

        public java.awt.Point getPosition(Graphic g) {
            return (java.awt.Point) positions.get(g);
        }

        public void paintUnder(Graphics g, Color selectColour) {
            for (Object o : new ArrayList(graphics)) paintAt((Graphic) o, g, selectColour, false);
        }

        public void paintOver(Graphics g, Color selectColour) {
            for (Object o : new ArrayList(graphics)) paintAt((Graphic) o, g, selectColour, true);
        }

        void paintAt(Graphic gr, Graphics g, Color c, boolean over) {
            java.awt.Point p = getPosition(gr);
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                if (p != null) g2.translate(p.x, p.y);
                if (over) gr.paintOver(g2, c);
                else gr.paintUnder(g2, c);
            } finally {
                g2.dispose();
            }
        }

        void repaint() {
            NVFrame f = getFrame();
            if (f != null && f.getCanvas() != null) f.getCanvas().repaint();
        }
    }
}
