/*
 * Turns a parse tree made of nested maps into a tree of AstNode maps. Each node keeps its "type"
 * and its start and end line and column from "loc", and copies every other key. Nested maps that
 * have a "type" key become child AstNodes whose parent is the current node. Arrays are copied
 * element by element under the same rule.
 */
package nova.js;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;

/**
 * The first step is to convert a Javascript program into a data structure for Java
 */
public class AstNode extends HashMap {
    /**
     * Taken from the "type" key, which is skipped when the other keys are copied.
     */
    String type;
    AstNode parent = null;
    int startLine, endLine, startColumn, endColumn;

    public AstNode(Map n) { this(n, null); }

    /**
     * The map must hold "loc" with "start" and "end" maps, each giving "line" and "column", or a
     * NullPointerException follows; Context.jsToJava turns the script numbers into Integer values.
     */
    public AstNode(Map n, AstNode parent) {
        this.parent = parent;
        type = (String) n.get("type");

        // Read the source location of the node
        Map locations = (Map) n.get("loc");
        Map start = (Map) locations.get("start");
        Map end = (Map) locations.get("end");
        startLine = (Integer) Context.jsToJava(start.get("line"), Integer.class);
        endLine = (Integer) Context.jsToJava(end.get("line"), Integer.class);
        startColumn = (Integer) Context.jsToJava(start.get("column"), Integer.class);
        endColumn = (Integer) Context.jsToJava(end.get("column"), Integer.class);

        populate(n);
    }

    public void populate(Map n) {
        for (String key : (Set<String>) n.keySet()) {
            if (key.equals("type") || key.equals("loc"))
                continue;

            Object d = n.get(key);
            if (d instanceof Map) {
                Map m = (Map) d;
                // We only need to convert Maps that represent AstNodes
                d = (m.keySet().contains("type") ? new AstNode(m, this) : m);
                put(key, d);
            } else if (d instanceof Object[]) {
                put(key, wrapArray((Object[]) d));
            } else {
                put(key, d);
            }
        }
    }

    public AstNode getParent() { return parent; }

    public String getType() { return type; }

    /**
     * Builds a new array and leaves the input as it was; nested arrays are wrapped recursively,
     * and each converted node gets this node as its parent.
     */
    public Object[] wrapArray(Object[] a) {
        Object[] o = new Object[a.length];

        for (int i = 0; i < a.length; i++) {
            Object d = a[i];
            if (d instanceof Map) {
                Map m = (Map) d;
                // We only need to convert Maps that represent AstNodes
                o[i] = (m.keySet().contains("type") ? new AstNode(m, this) : m);
            } else if (d instanceof Object[]) {
                o[i] = wrapArray((Object[]) d);
            } else {
                o[i] = d;
            }
        }

        return o;
    }

    /**
     * Array values print one entry per element, so a two-element "params" gives "params[0]/...
     * params[1]/...". Keys come in HashMap iteration order.
     */
    public String toString() {
        StringBuffer output = new StringBuffer();
        output.append(String.format("[%s: ", type));
        for (Object key : this.keySet()) {
            Object d = get(key);
            if (d instanceof Object[]) {
                Object[] a = (Object[]) d;
                int index = 0;
                for (Object k : a) {
                    output.append(String.format("%s[%d]/%s ", key, index++, k));
                }
            } else {
                output.append(String.format("%s/%s ", key, d));
            }
        }
        output.append("]");
        return output.toString();
    }
}
