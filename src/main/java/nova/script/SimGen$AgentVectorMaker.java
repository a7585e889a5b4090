/*
 * Reads an agent-vector scenario map into fields once, at construction, and later builds
 * AgentVector simulators from them by calling the scripted AgentVector.newAgentFn in the shared
 * Engine scope. Parsing picks up count, the rows and cols of the dimension entry, the motion mode
 * and the agent definition. The agent definition becomes its own SimGen, which is passed to every
 * vector this maker creates.
 */
package nova.script;

import java.util.Map;

import nova.script.host.AgentVector;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

class SimGen$AgentVectorMaker extends Generator {

    public SimGen$AgentVectorMaker(SimGen parent, Map scenario) {
        this.parent = parent;
        this.params = scenario;
        agentVectorParse();
    }

    @Override
    public String getClassName() {
        return "AgentVectorMaker";
    }

    public void agentVectorParse() {
        Map scenario = params;
        Object jsobj = scenario.get("count");
        if (jsobj != null)
            count = (Integer) Context.jsToJava(jsobj, Integer.class);
        jsobj = scenario.get("dimension");
        if (jsobj instanceof Map) {
            Map dimensions = (Map) jsobj;
            rows = (Integer) Context.jsToJava(dimensions.get("rows"),
                    Integer.class);
            cols = (Integer) Context.jsToJava(dimensions.get("cols"),
                    Integer.class);
        }
        jsobj = scenario.get("motion");
        // discrete is true only when motion is a string equal to "discrete" in any letter case; a
        // missing or non-string value gives false.
        discrete = (jsobj == null) ? false : (jsobj instanceof String)
                && ((String) jsobj).equalsIgnoreCase("discrete");
        jsobj = scenario.get("agent");
        Object source = jsobj;
        // With no agent entry, agentGen stays null and is handed to newAgentFn as null.
        if (jsobj == null)
            return;
        // A JavaScript function is kept as it is, so the SimGen built from it takes the enfolded
        // path; anything else is converted to a scenario, and a result that is already a SimGen is
        // reused rather than wrapped.
        if (!(jsobj instanceof NativeFunction)) {
            jsobj = NSUtil.toScenario(jsobj, parent.project);
        }
        agentGen = (jsobj instanceof SimGen) ? (SimGen) jsobj : new SimGen(
                jsobj, source, parent.project);
    }

    @Override
    public Simulator newInstance(String name) {
        // size is worked out on each call: an explicit size entry wins, otherwise count is used,
        // which is null when the scenario had no count.
        Object jsobj = params.get("size");
        if (jsobj == null)
            size = count;
        else
            size = Context.jsToJava(jsobj, Integer.class);
        NSConsole console = parent.project.getConsole();
        return (AgentVector) AgentVector.newAgentFn.call(Context
                .getCurrentContext(), Engine.scope, Engine.scope, new Object[] { name,
                agentGen, rows, cols, size, discrete, parent, console });
    }

    private Map params;
    private Integer rows;
    private Integer cols;
    private Integer count;
    private Boolean discrete;
    private SimGen agentGen;
    private Object size = null;
    final SimGen parent;
}
