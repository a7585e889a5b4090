package nova.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nova.util.ComponentRegistry;
import nova.visual.Document;
import nova.visual.Model;
import nova.visual.doc.CodeModel;

/**
 * Writes a project as the XML of a project file: the project element with its settings, the code
 * models, then the models, each model after every model it refers to. The same text is read back
 * by ProjectXmlHandler and compiled by ScriptParser, so it carries no DOCTYPE.
 */
public class DocumentWriter {

    static final Pattern MODEL_REF = Pattern.compile("\\s(?:model|cellmodel|agentmodel|nodemodel)=\"([^\"]*)\"");

    public String write(Document document) {
        // the shown model takes the frame's current settings and local script first
        if (document.getOwner() != null) document.getOwner().storeViewState();
        StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        List attrs = new ArrayList();
        attrs.add("name");
        attrs.add(document.getName());
        if (document.isLocked()) {
            attrs.add("locked");
            attrs.add("true");
        }
        if (document.isWebSited()) {
            attrs.add("webSited");
            attrs.add("true");
            attrs.add("includeDoc");
            attrs.add(Boolean.toString(document.isIncludeDoc()));
        }
        attrs.add("mainPaneSplit");
        attrs.add(Integer.toString(document.getMainPaneSplit()));
        openTag(buf, 0, "project", (String[]) attrs.toArray(new String[0]));
        closeOpenTag(buf);

        String script = document.getSavedScript();
        if (script != null && script.length() > 0) writeEmptyTag(buf, 3, "script", new String[]{"value", script});
        if (document.getWebRoot() != null) writeEmptyTag(buf, 3, "webroot", new String[]{"directory", document.getWebRoot()});
        if (document.getWebName() != null) writeEmptyTag(buf, 3, "webname", new String[]{"text", document.getWebName()});

        writeCodeModels(buf, 3, document.getRegistry());

        Iterator it = orderModels(document.getModels()).values().iterator();
        while (it.hasNext()) buf.append((String) it.next());

        closeTag(buf, 0, "project");
        return buf.toString();
    }

    /**
     * The code models of the registry inside a codemodelpallet element, sorted by name.
     */
    public static void writeCodeModels(StringBuffer buf, int indent, ComponentRegistry registry) {
        if (registry == null || registry.componentCount() == 0) return;
        List models = new ArrayList(registry.getComponents());
        models.sort((a, b) -> ((CodeModel) a).getName().compareToIgnoreCase(((CodeModel) b).getName()));
        openTag(buf, indent, "codemodelpallet");
        closeOpenTag(buf);
        for (Object m : models) ((CodeModel) m).writeXml(buf, indent + 3);
        closeTag(buf, indent, "codemodelpallet");
    }

    /**
     * Each model's XML by unique name, ordered so that a model comes after the models its
     * elements name (model, cellmodel, agentmodel, nodemodel attributes, by display name). Names
     * of models that are not in the collection are ignored; a reference cycle keeps the given
     * order.
     */
    public static LinkedHashMap orderModels(Collection models) {
        Map xmlByName = new LinkedHashMap();
        Map uniqueByDisplay = new HashMap();
        for (Object o : models) {
            Model m = (Model) o;
            StringBuffer b = new StringBuffer();
            m.writeXml(b, 3);
            xmlByName.put(m.getUniqueName(), b.toString());
            if (!uniqueByDisplay.containsKey(m.getDisplayName())) uniqueByDisplay.put(m.getDisplayName(), m.getUniqueName());
        }
        LinkedHashMap ordered = new LinkedHashMap();
        Set visiting = new HashSet();
        for (Object name : xmlByName.keySet()) visit((String) name, xmlByName, uniqueByDisplay, ordered, visiting);
        return ordered;
    }

    static void visit(String name, Map xmlByName, Map uniqueByDisplay, LinkedHashMap ordered, Set visiting) {
        if (ordered.containsKey(name) || visiting.contains(name) || !xmlByName.containsKey(name)) return;
        visiting.add(name);
        String xml = (String) xmlByName.get(name);
        for (Object ref : referencedNames(xml)) {
            Object unique = uniqueByDisplay.get(ref);
            if (unique != null) visit((String) unique, xmlByName, uniqueByDisplay, ordered, visiting);
        }
        visiting.remove(name);
        ordered.put(name, xml);
    }

    /**
     * Display names of the models a piece of model XML refers to.
     */
    public static Set referencedNames(String xml) {
        Set names = new HashSet();
        Matcher m = MODEL_REF.matcher(xml);
        while (m.find()) names.add(unescape(m.group(1)));
        return names;
    }

    /**
     * The models that model refers to, directly or through other models, found among candidates
     * by display name; model itself is not included.
     */
    public static List referencedModels(Model model, Collection candidates) {
        Map byName = new HashMap();
        for (Object o : candidates) byName.put(((Model) o).getDisplayName(), o);
        List found = new ArrayList();
        List todo = new ArrayList();
        todo.add(model);
        while (!todo.isEmpty()) {
            Model m = (Model) todo.remove(0);
            StringBuffer b = new StringBuffer();
            m.writeXml(b, 0);
            for (Object name : referencedNames(b.toString())) {
                Object ref = byName.get(name);
                if (ref != null && ref != model && !found.contains(ref)) {
                    found.add(ref);
                    todo.add(ref);
                }
            }
        }
        return found;
    }

    public static String indent(int n) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++) b.append(' ');
        return b.toString();
    }

    /**
     * Starts an element and leaves its start tag open for more attributes. Attributes come as
     * name, value pairs; a pair with a null value is left out.
     */
    public static void openTag(StringBuffer buf, int indent, String tag, String... nameValue) {
        buf.append(indent(indent)).append('<').append(tag);
        addAttributes(buf, nameValue);
    }

    public static void addAttributes(StringBuffer buf, String[] nameValue) {
        if (nameValue == null) return;
        for (int i = 0; i + 1 < nameValue.length; i += 2) {
            if (nameValue[i + 1] == null) continue;
            buf.append(' ').append(nameValue[i]).append("=\"").append(xmlEscape(nameValue[i + 1])).append('"');
        }
    }

    public static void closeOpenTag(StringBuffer buf) {
        buf.append(">\n");
    }

    public static void closeEmptyTag(StringBuffer buf) {
        buf.append("/>\n");
    }

    public static void writeEmptyTag(StringBuffer buf, int indent, String tag, String[] nameValue) {
        openTag(buf, indent, tag, nameValue);
        closeEmptyTag(buf);
    }

    public static void closeTag(StringBuffer buf, int indent, String tag) {
        buf.append(indent(indent)).append("</").append(tag).append(">\n");
    }

    /**
     * Attribute text: markup characters as entities, and line breaks and tabs as character
     * references so a parser gives them back instead of spaces.
     */
    public static String xmlEscape(String s) {
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\n': b.append("&#10;"); break;
                case '\r': b.append("&#13;"); break;
                case '\t': b.append("&#9;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#10;", "\n")
                .replace("&#13;", "\r").replace("&#9;", "\t").replace("&amp;", "&");
    }

    /**
     * Text for a single- or double-quoted script string: backslashes, quotes and line breaks
     * escaped.
     */
    public static String escape(String s) {
        if (s == null) return "";
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\'': b.append("\\'"); break;
                case '"': b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
