package nova.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import nova.exception.ProjectException;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;

/**
 * Checks element and project names, and indexes one model's documents by id and by lower-cased
 * name.
 */
public class NameValidator {

    static final Set RESERVED = new HashSet(Arrays.asList(new String[]{
        "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
        "do", "else", "enum", "export", "extends", "false", "finally", "for", "function", "if",
        "import", "in", "instanceof", "new", "null", "return", "super", "switch", "this", "throw",
        "true", "try", "typeof", "var", "void", "while", "with", "let", "static", "yield",
        "undefined", "NaN", "Infinity"}));

    private final Map byId = new TreeMap();
    private final Map byName = new LinkedHashMap();

    /**
     * A valid name becomes a script identifier once its spaces are turned into underscores: a
     * letter, '_' or '$', then letters, digits, '_', '$' or spaces, and not a reserved word.
     */
    public static boolean isValid(String name) {
        if (name == null) return false;
        String s = name.trim();
        if (s.length() == 0 || !s.equals(name)) return false;
        if (!s.matches("[A-Za-z_$][A-Za-z0-9_$ ]*")) return false;
        return !RESERVED.contains(s.replace(' ', '_'));
    }

    /**
     * The frame is not needed to check or index names.
     */
    public NameValidator(NVFrame frame) {
    }

    static String key(String name) {
        return name == null ? null : name.toLowerCase();
    }

    public void putId(int id, DocItem d) {
        byId.put(Integer.valueOf(id), d);
    }

    public DocItem getById(int id) {
        return (DocItem) byId.get(Integer.valueOf(id));
    }

    public void putName(String name, DocItem d) {
        byName.put(key(name), d);
    }

    public DocItem getByName(String name) {
        return name == null ? null : (DocItem) byName.get(key(name));
    }

    public boolean hasName(String name) {
        return name != null && byName.containsKey(key(name));
    }

    /**
     * Indexes a document under its own id and, if it has one, its name.
     */
    public void register(DocItem d) {
        if (d.getId() != null) putId(d.getId().intValue(), d);
        if (d.getName() != null) putName(d.getName(), d);
    }

    /**
     * Takes the document out of the index. Returns what its name pointed to: null if the name was
     * not indexed, another document if the name belongs to that one (which is then kept).
     */
    public DocItem remove(DocItem d) {
        if (d.getId() != null && byId.get(d.getId()) == d) byId.remove(d.getId());
        String k = key(d.getName());
        if (k == null) return null;
        DocItem found = (DocItem) byName.get(k);
        if (found == d) byName.remove(k);
        return found;
    }

    /**
     * Moves a document from oldName to newName. A newName held by another document is refused.
     */
    public void rename(String oldName, String newName, DocItem d) throws ProjectException {
        if (newName == null) throw new ProjectException("Empty name");
        DocItem other = getByName(newName);
        if (other != null && other != d) throw new ProjectException("Name already in use: " + newName);
        if (oldName != null && byName.get(key(oldName)) == d) byName.remove(key(oldName));
        putName(newName, d);
    }

    /**
     * Re-keys whatever is indexed under name to newName.
     */
    public void mapName(String name, String newName) {
        DocItem d = (DocItem) byName.remove(key(name));
        if (d != null) byName.put(key(newName), d);
    }

    /**
     * All indexed documents, named or not, in id order.
     */
    public Collection getDocuments() {
        return byId.values();
    }

    /**
     * Lowest index n >= 1 for which "name_n" is free.
     */
    public int lookupId(String id, String name) throws ProjectException {
        if (name == null) throw new ProjectException("No name to number: " + id);
        int n = 1;
        while (hasName(name + "_" + n)) n++;
        return n;
    }

    /**
     * Lowest index n >= 1 for which both "base_n" and "prefix_n" are free.
     */
    public int lookupIdWith(String id, String prefix, String base) throws ProjectException {
        if (base == null) throw new ProjectException("No name to number: " + id);
        int n = 1;
        while (hasName(base + "_" + n) || (prefix != null && hasName(prefix + "_" + n))) n++;
        return n;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        for (Iterator i = byName.keySet().iterator(); i.hasNext(); ) b.append(i.next()).append(i.hasNext() ? ", " : "");
        return b.toString();
    }
}
