package nova.visual.doc;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ImageIcon;

import nova.common.NamedObject;
import nova.common.WireEndpoint;
import nova.exception.ProjectException;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.util.ElementProxy;
import nova.visual.view.PhantomNode;
import nova.visual.view.ViewNode;
import nova.xml.DocumentWriter;

/**
 * Base of every element document of a diagram: id, name (base name plus sequence number),
 * comment, the link to its view and to its model, phantom views, wire callbacks, copying and the
 * XML element it writes. The subclass constructors take (id, base, seqNo, settings, frame) and
 * read their own keys from the settings (null settings = defaults of a fresh insert).
 */
public abstract class DocItem implements NamedObject, ElementProxy, DocEntry {

    protected Integer id;
    protected String baseName;
    protected int seqNo;
    protected String comment = "";
    protected ViewNode view;
    protected Model model;
    protected final NVFrame frame;

    private final TreeMap phantoms = new TreeMap();
    // input pin -> {source item, source pin} for wires linked from WireEndpoints
    private final Map linkedWires = new HashMap();

    protected DocItem(int id, String base, int seqNo, NVFrame frame) {
        this.id = Integer.valueOf(id);
        this.baseName = base;
        this.seqNo = seqNo;
        this.frame = frame;
    }

    /** The XML tag (the DocType label) of this item. */
    public abstract String getTag();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The base name, with "_seqNo" when the number is not 0 or when the base equals the script type
     * name (the same rule the script compiler uses for full names). Null for unnamed items.
     */
    public String getName() {
        return standardName();
    }

    protected String standardName() {
        String base = getBaseName();
        if (base == null) return null;
        if (seqNo != 0 || base.equalsIgnoreCase(getScriptType())) return base + "_" + seqNo;
        return base;
    }

    /** The type name the script compiler gives this element (a base equal to it gets "_seqNo"). */
    protected String getScriptType() {
        return getTag();
    }

    public String getBaseName() {
        return baseName;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setNameIndex(int index) {
        seqNo = index;
    }

    /** The name used to number clashing names (the code model's name for code chips). */
    public String getChipName() {
        return baseName;
    }

    /**
     * Renames the item to the given name and re-indexes it in its model. The name is split into
     * base and number when it ends in "_n".
     */
    public void rename(String newName) throws ProjectException {
        if (newName == null || !nova.util.NameValidator.isValid(newName))
            throw new ProjectException("Invalid name: " + newName);
        String old = getName();
        if (newName.equals(old)) return;
        String oldBase = baseName;
        int oldSeq = seqNo;
        int us = newName.lastIndexOf('_');
        if (us > 0 && us < newName.length() - 1 && newName.substring(us + 1).matches("[0-9]+")) {
            baseName = newName.substring(0, us);
            seqNo = Integer.parseInt(newName.substring(us + 1));
        } else {
            baseName = newName;
            seqNo = 0;
        }
        Model m = getModel();
        if (m != null && old != null) {
            try {
                m.replaceDocument(old.toLowerCase(), getName().toLowerCase(), this);
            } catch (ProjectException e) {
                baseName = oldBase;
                seqNo = oldSeq;
                throw e;
            }
        }
        if (old != null && this instanceof nova.visual.doc.util.DependencySource) {
            for (Object d : ((nova.visual.doc.util.DependencySource) this).getDependents())
                ((nova.visual.doc.util.UtilItem) d).renameDependency(old, getName());
        }
        refresh();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    public ViewNode getView() {
        return view;
    }

    public void setView(ViewNode view) {
        this.view = view;
    }

    /** The model that holds this item (falls back to the frame's active model). */
    public Model getModel() {
        if (model != null) return model;
        return frame == null ? null : frame.getActiveDocument();
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public NVFrame getFrame() {
        return frame;
    }

    public Component getParentComponent() {
        if (frame == null) return null;
        return frame.getCanvas() != null ? (Component) frame.getCanvas() : frame;
    }

    public NamedObject getTarget() {
        return this;
    }

    /** Text drawn as the item's label on the canvas. */
    public String getLabelText() {
        String n = getName();
        return n == null ? "" : n;
    }

    public String toString() {
        String n = getName();
        return n == null ? getTag() : n;
    }

    /** Resolves links to other items once a whole model is loaded or pasted. */
    public void initialize() throws Exception {
    }

    public void markModified() {
        Model m = getModel();
        if (m != null) m.markModified();
    }

    /** Repaints the canvases showing this item; safe from any thread. */
    public void refresh() {
        if (frame == null) return;
        if (frame.getCanvas() != null) frame.getCanvas().repaint();
        if (frame.getNavCanvas() != null) frame.getNavCanvas().repaint();
    }

    /** Named items of the same model, other than this one, sorted by name (expression symbols). */
    public Collection getElements() {
        List list = new ArrayList();
        Model m = getModel();
        if (m != null) {
            for (Iterator i = m.getDocuments().iterator(); i.hasNext();) {
                Object o = i.next();
                if (o != this && o instanceof DocItem && ((DocItem) o).getName() != null && !list.contains(o))
                    list.add(o);
            }
        }
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                return ((DocItem) a).getName().compareToIgnoreCase(((DocItem) b).getName());
            }
        });
        return list;
    }

    public String getIconName() {
        return getTag().toLowerCase();
    }

    public ImageIcon getIcon() {
        URL u = NVFrame.class.getResource(NVFrame.resourceDir + getIconName() + ".gif");
        return u == null ? null : new ImageIcon(u);
    }

    // ---- ports (wire index: inputs 0..n-1, outputs n..n+m-1)

    public String[] getInputLabels() {
        return new String[0];
    }

    public String[] getOutputLabels() {
        return new String[0];
    }

    /** Names of a model's data inputs (or outputs), ordered by pin number. */
    public static String[] pinLabels(Model m, boolean inputs) {
        if (m == null) return new String[0];
        List pins = new ArrayList();
        for (Iterator i = m.getDocuments().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof DocElement && ((DocElement) o).isInput() == inputs && !pins.contains(o)) pins.add(o);
        }
        Collections.sort(pins, new Comparator() {
            public int compare(Object a, Object b) {
                return ((DocElement) a).getPinNo() - ((DocElement) b).getPinNo();
            }
        });
        String[] names = new String[pins.size()];
        for (int i = 0; i < names.length; i++) names[i] = ((DocElement) pins.get(i)).getName();
        return names;
    }

    protected static String[] concat(String[]... parts) {
        List l = new ArrayList();
        for (String[] p : parts) l.addAll(java.util.Arrays.asList(p));
        return (String[]) l.toArray(new String[0]);
    }

    // ---- wires

    public void onConnected(DocItem source, int sourcePin, DocItem target, int targetPin) {
        markModified();
        refresh();
    }

    public void onDisconnected(DocItem source, int sourcePin, DocItem target, int targetPin) {
        markModified();
        refresh();
    }

    public void linkWire(WireEndpoint source, int sourcePin, int targetPin) {
        linkedWires.put(Integer.valueOf(targetPin), new Object[] {source, Integer.valueOf(sourcePin)});
    }

    public void unlinkWire(WireEndpoint source, int sourcePin, int targetPin) {
        Object[] l = (Object[]) linkedWires.get(Integer.valueOf(targetPin));
        if (l != null && l[0] == source && ((Integer) l[1]).intValue() == sourcePin)
            linkedWires.remove(Integer.valueOf(targetPin));
    }

    // ---- phantoms (used by the ConnectableItem subclasses)

    public ViewNode getPhantom(Integer phantomId) {
        return (ViewNode) phantoms.get(phantomId);
    }

    public ViewNode addPhantom(int x, int y, Integer phantomId) {
        if (phantomId == null)
            phantomId = Integer.valueOf(phantoms.isEmpty() ? 1 : ((Integer) phantoms.lastKey()).intValue() + 1);
        PhantomNode p = new PhantomNode((ConnectableItem) this, x, y, phantomId);
        phantoms.put(phantomId, p);
        return p;
    }

    public Collection getPhantoms() {
        return new Vector(phantoms.values());
    }

    public void removePhantom(ViewNode phantom) {
        phantoms.values().remove(phantom);
    }

    public Integer getPhantomId(ViewNode phantom) {
        for (Iterator i = phantoms.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() == phantom) return (Integer) e.getKey();
        }
        return null;
    }

    // ---- settings and copies

    /** Puts this item's settings under the keys its constructor reads. */
    protected void writeSettings(SettingsStore s) {
    }

    /**
     * A new item of the same class made from this item's settings; its id is this id until the
     * model gives it a new one. With keepName false the copy gets sequence number 0, so that the
     * model numbers it when the name clashes.
     */
    public DocItem copy(boolean keepName) {
        SettingsStore s = new SettingsStore();
        writeSettings(s);
        try {
            Constructor c = getClass().getConstructor(int.class, String.class, int.class,
                    SettingsStore.class, NVFrame.class);
            DocItem d = (DocItem) c.newInstance(id == null ? 0 : id.intValue(), baseName,
                    keepName ? seqNo : 0, s, frame);
            d.copyFrom(this);
            return d;
        } catch (Exception e) {
            throw new IllegalStateException("cannot copy " + getClass().getName() + ": " + e, e);
        }
    }

    /** Takes over the comment (subclasses also take their state). */
    public void copyFrom(DocItem other) {
        comment = other.comment;
    }

    // ---- XML

    /** Attributes after the common ones (name, value pairs; null values are skipped). */
    protected void addAttributes(List attrs) {
    }

    /** Child elements; the default writes phantoms and the comment. */
    protected void writeChildren(StringBuffer buf, int indent) {
        if (!childrenReadBack()) return;
        for (Iterator i = phantoms.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            ViewNode p = (ViewNode) e.getValue();
            DocumentWriter.writeEmptyTag(buf, indent, "phantom", new String[] {
                "x", Integer.toString(p.getX()), "y", Integer.toString(p.getY()),
                "phantomId", e.getKey().toString()});
        }
        if (comment != null && comment.length() > 0)
            DocumentWriter.writeEmptyTag(buf, indent, "comment", new String[] {"value", comment});
    }

    /**
     * Whether the project reader gives the following phantom and comment elements to this item
     * (it does for the elements after which it sets its current item).
     */
    protected boolean childrenReadBack() {
        return true;
    }

    protected boolean hasChildren() {
        return childrenReadBack() && (!phantoms.isEmpty() || (comment != null && comment.length() > 0));
    }

    /** The common attributes: id, base, seqNo and the view's geometry. */
    protected void addCommonAttributes(List a) {
        a.add("id");
        a.add(String.valueOf(id));
        if (baseName != null) {
            a.add("base");
            a.add(baseName);
            a.add("name");
            a.add(baseName);
        }
        a.add("seqNo");
        a.add(Integer.toString(seqNo));
        a.add("x");
        a.add(Integer.toString(view == null ? 0 : view.getX()));
        a.add("y");
        a.add(Integer.toString(view == null ? 0 : view.getY()));
        a.add("width");
        a.add(Integer.toString(view == null ? 0 : view.getWidth()));
        a.add("height");
        a.add(Integer.toString(view == null ? 0 : view.getHeight()));
    }

    /** Writes this item's whole element. */
    public void writeXml(StringBuffer buf, int indent) {
        writeItemXml(buf, indent);
    }

    /** The element with the common attributes, addAttributes and writeChildren. */
    protected final void writeItemXml(StringBuffer buf, int indent) {
        List a = new ArrayList();
        addCommonAttributes(a);
        addAttributes(a);
        List clean = new ArrayList();
        for (int i = 0; i + 1 < a.size(); i += 2) {
            if (a.get(i + 1) == null) continue;
            clean.add(String.valueOf(a.get(i)));
            clean.add(String.valueOf(a.get(i + 1)));
        }
        String[] attrs = (String[]) clean.toArray(new String[0]);
        if (!hasChildren()) {
            DocumentWriter.writeEmptyTag(buf, indent, getTag(), attrs);
        } else {
            DocumentWriter.openTag(buf, indent, getTag(), attrs);
            DocumentWriter.closeOpenTag(buf);
            writeChildren(buf, indent + 3);
            DocumentWriter.closeTag(buf, indent, getTag());
        }
    }

    // ---- settings readers (values may be Boolean, Number or String; null gives the default)

    protected static Object get(SettingsStore s, String key) {
        return s == null ? null : s.get(key);
    }

    protected static int intSetting(SettingsStore s, String key, int def) {
        Object o = get(s, key);
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String && ((String) o).trim().length() > 0) {
            try {
                return (int) Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    protected static double doubleSetting(SettingsStore s, String key, double def) {
        Object o = get(s, key);
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String && ((String) o).trim().length() > 0) {
            try {
                return Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    protected static boolean boolSetting(SettingsStore s, String key, boolean def) {
        Object o = get(s, key);
        if (o instanceof Boolean) return ((Boolean) o).booleanValue();
        if (o instanceof String) return Boolean.parseBoolean((String) o);
        return def;
    }

    protected static String stringSetting(SettingsStore s, String key, String def) {
        Object o = get(s, key);
        return o == null ? def : o.toString();
    }

    protected static Integer integerSetting(SettingsStore s, String key) {
        Object o = get(s, key);
        if (o instanceof Number) return Integer.valueOf(((Number) o).intValue());
        if (o instanceof String) {
            try {
                return Integer.valueOf(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Adds name/value pairs to an attribute list. */
    protected static void put(List a, String name, Object value) {
        a.add(name);
        a.add(value == null ? null : value.toString());
    }
}
