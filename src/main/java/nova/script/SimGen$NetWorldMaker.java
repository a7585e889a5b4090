/*
 * Builds NetWorld simulators, each combining a node network and a set of agents, from a scenario
 * read once at construction. Parsing records the agent count, the node count, a SimGen for the
 * node definition, a SimGen for the agent definition, and the connector as given. newInstance
 * calls the scripted NetWorld.constructor. It then gives the world's nodes and agents the id and
 * pin number listed for their names in the scenario's aux map.
 */
package nova.script;

import java.util.Map;
import java.util.Vector;

import nova.script.host.NSComponent;
import nova.script.host.NetWorld;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

public class SimGen$NetWorldMaker extends Generator {

    Map params;

    Integer nodeCount;

    Integer count;

    SimGen agentGen;

    SimGen nodeGen;

    Map pinMap;

    Map auxMap;

    private Vector components;

    private Object connector;

    public SimGen$NetWorldMaker(SimGen parent, Map scenario) {
        this.parent = parent;
        this.params = scenario;
        netWorldParse();
    }

    @Override
    public String getClassName() {
        return "NetWorldMaker";
    }

    public void netWorldParse() {
        Map xpr = params;
        // count is the number of agents and nodes the number of network nodes; each stays null
        // when its entry is missing.
        Object object = xpr.get("count");
        if (object != null)
            count = (Integer) Context.jsToJava(object, Integer.class);

        object = xpr.get("nodes");
        if (object != null)
            nodeCount = (Integer) Context.jsToJava(object, Integer.class);

        object = xpr.get("node");
        Object source = object;
        // A function is kept so the SimGen takes the enfolded path; otherwise the value is
        // converted to a scenario, and an existing SimGen is reused as it is.
        if (!(object instanceof NativeFunction)) {
            object = NSUtil.toScenario(object, parent.project);
        }
        nodeGen = (object instanceof SimGen) ? (SimGen) object : new SimGen(
                object, source, parent.project);

        object = xpr.get("agent");
        source = object;
        if (!(object instanceof NativeFunction)) {
            object = NSUtil.toScenario(object, parent.project);
        }
        agentGen = (object instanceof SimGen) ? (SimGen) object : new SimGen(
                object, source, parent.project);

        object = xpr.get("connector");
        // The connector is passed unchanged to the NetWorld constructor.
        connector = object;
    }

    @Override
    public Simulator newInstance(String name) {
        Context ctx = Context.getCurrentContext();
        NetWorld world = (NetWorld) NetWorld.constructor.call(ctx, Engine.scope, Engine.scope,
                new Object[] { name, nodeGen, agentGen, nodeCount, count,
                        connector, parent, parent.project.getConsole() });
        // The aux entries name the world's parts: its node network and its agent vector.
        components = new Vector();
        // Only parts the constructor actually created are considered, so a world without agents
        // skips that lookup.
        if (world.nodes != null) components.add(world.nodes);
        if (world.agents != null) components.add(world.agents);
        Map aux;
        Object item;
        for (Object o : components) {
            NSComponent comp = (NSComponent) o;
            // Without an aux map no ids or pin numbers are set. An aux entry that is not a
            // JavaScript object leaves that part untouched.
            if ((aux = (Map) params.get("aux")) == null)
                continue;
            item = aux.get(comp.name);
            if (item instanceof NativeObject) {
                comp.setId((Integer) Context.jsToJava(((NativeObject) item)
                        .get("id"), Integer.class));
                Object jsobj = ((NativeObject) item).get("pinNo");
                // A missing pinNo leaves the part's pin number as it was, while setId is still
                // called.
                if (jsobj == null)
                    continue;
                comp.setPinNo((Integer) Context.jsToJava(jsobj, Integer.class));
            }
        }
        return world;
    }

    final SimGen parent;
}
