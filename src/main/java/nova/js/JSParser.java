package nova.js;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

/**
 * Loads parse-js into Rhino. Its result is a tree of nested arrays, which is turned into JsNode
 * trees.
 */
public class JSParser {

    static String sampleScript = "var tot = 0," +
                                 " foob = function hurdygirdy(baz,boz,bizze,booze)" +
                                 "{var biz = 8; return biz+baz*bizze-booze};" +
                                 " var agents = antworld.AGENTS(biz); var key; for (var key in agents)" +
                                 " tot += agents[key].food;tot/agents.length;";

    /**
     * Shared by every instance and loaded once, when the class is initialised.
     */
    static NativeFunction parseFunction;
    static Scriptable scope;

    static {
        // Initial setup uses Rhino to load the parse-js parser
        // parse-js must be loaded as a Javascript program
        Context context = Context.enter();
        scope = context.initStandardObjects();
        BufferedReader br = new BufferedReader(
            new InputStreamReader(JSParser.class.getResourceAsStream("resources/parse-js.js")));
        String line;
        StringBuffer script = new StringBuffer();
        // Newlines are put back so // comments in the script end at their own line.
        try { do {
                line = br.readLine();
                if (line != null)
                    script.append(line).append("\n");
            } while (line != null);
        } catch (IOException ex) { ex.printStackTrace(); }
        context.evaluateString(scope, script.toString(), "<cmd>", 1, null);
        // Extract the function used for parsing
        parseFunction = (NativeFunction) context.evaluateString(scope, "parse", "<cmd>", 1, null);
        Context.exit();
    }

    public JSParser() { }

    public JsNode parseToNode(String js) {
        // Use the parser on the Javascript program
        Context context = Context.enter();
        NativeArray result;
        try {
            result = (NativeArray) parseFunction.call(context, scope, scope, new Object[]{js});
        } finally {
            // Don't need this once the parsing is complete, or once it has failed
            Context.exit();
        }

        return JsNode.build(convertArray(result));
    }

    /**
     * The conversion from NativeArrays to Object[] does not happen at every level
     * JsNode.build will convert any Object[] to appropriate JsNodes
     */
    private Object[] convertArray(NativeArray array) {
        // Only nested NativeArrays are converted. Other values, including NativeObjects, are kept
        // as they are.
        Object[] o = array.toArray();
        for (int i = 0; i < o.length; i++) {
            Object item = o[i];
            if (item instanceof NativeArray)
                o[i] = convertArray((NativeArray) item);
        }
        return o;
    }

    public static Vector collectNames(JsNode node) {
        Vector found = new Vector();
        node.accept(new NameCollector(found));
        return found;
    }

    public static Vector collectVarNames(JsNode node) {
        Vector vars = new Vector();
        node.accept(new VarCollector(vars));
        return vars;
    }

    public static Vector collectSeqNames(JsNode node) {
        Vector nodes = new Vector();
        node.accept(new SeqVisitor(nodes));
        return nodes;
    }

    /**
     * Builds the dotted pathname of a "dot" node, following nested "dot" nodes on the left side
     */
    static String dottedName(OpNode node) {
        node.visited = true;
        StringBuffer name = new StringBuffer();
        // args[0] must be an OpNode and args[1] a ValueNode, or the cast throws
        // ClassCastException.
        OpNode leftOp = (OpNode) node.args[0];
        ValueNode right = (ValueNode) node.args[1];

        String left = "";
        if (leftOp.op.equals("dot")) {
            left = dottedName(leftOp);
        } else if (leftOp.op.equals("name")) {
            left = (String) ((ValueNode) leftOp.args[0]).value;
        }
        name.append(left).append(".").append(right.value);

        return name.toString();
    }

    public String[] freeNames(String js) {
        return (String[]) collectNames(parseToNode(js)).toArray(new String[0]);
    }

    public Collection findFreeNames(String js, Collection excluded) {
        JsNode root = parseToNode(js);
        // Excluded paths are cut down to their root names by FreeNameFinder.
        return new FreeNameFinder(root, excluded).findFree();
    }

    public static void main(String[] args) {
        JSParser p = new JSParser();
        JsNode node = p.parseToNode(sampleScript);
        node.print(0);  // 0 is used as the indent level for the output
        for (String s : (String[]) collectNames(node).toArray(new String[0])) {
            System.out.println(s);
        }
        System.out.println();
        // No exclusions, so every free root name is printed.
        FreeNameFinder finder = new FreeNameFinder(node, new Vector());
        for (String s : (HashSet<String>) finder.findFree()) {
            System.out.println(s);
        }
    }
}
