/*
 * Builds SimWorld simulators, each combining a cell matrix and a set of agents, from a scenario
 * read once at construction. Parsing records the agent count, the grid rows and cols, the
 * hexagonal and discrete flags, and one SimGen each for the cell and agent definitions.
 * newInstance calls the scripted SimWorld.simWorldFactory. It then gives the world's cells and
 * agents the id and pin number listed for their names in the scenario's aux map.
 */
package nova.script;

import java.util.Map;
import java.util.Vector;

import nova.script.host.NSComponent;
import nova.script.host.SimWorld;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

public class SimGen$SimWorldMaker extends Generator {

    Map params;

    Integer rows;

    Integer cols;

    Integer count;

    SimGen agentGen;

    SimGen cellGen;

    Map pinMap;

    Map auxMap;

    private boolean hexagonal;

    private boolean discrete;

    private Vector components;

    public SimGen$SimWorldMaker(SimGen parent, Map scenario) {
        this.parent = parent;
        this.params = scenario;
        simWorldParse();
    }

    @Override
    public String getClassName() {
        return "SimWorldMaker";
    }

    public void simWorldParse() {
        Map xpr = params;
        Object object = xpr.get("count");
        if (object != null)
            count = (Integer) Context.jsToJava(object, Integer.class);

        object = xpr.get("dimension");
        if (object instanceof Map) {
            Map dimensions = (Map) object;
            rows = (Integer) Context.jsToJava(dimensions.get("rows"),
                    Integer.class);
            cols = (Integer) Context.jsToJava(dimensions.get("cols"),
                    Integer.class);
        }

        object = xpr.get("layout");
        // hexagonal is set only by layout "hexagonal" and discrete only by motion "discrete", both
        // in any letter case; missing or non-string values give false.
        hexagonal = (object == null) ? false : (object instanceof String)
                && ((String) object).equalsIgnoreCase("hexagonal");

        object = xpr.get("motion");
        discrete = (object == null) ? false : (object instanceof String)
                && ((String) object).equalsIgnoreCase("discrete");

        object = xpr.get("cell");
        Object source = object;
        // Functions are kept so the SimGen takes the enfolded path; anything else is converted to
        // a scenario first, and a result that is already a SimGen is reused.
        if (!(object instanceof NativeFunction)) {
            object = NSUtil.toScenario(object, parent.project);
        }
        cellGen = (object instanceof SimGen) ? (SimGen) object : new SimGen(
                object, source, parent.project);

        object = xpr.get("agent");
        source = object;
        if (!(object instanceof NativeFunction)) {
            object = NSUtil.toScenario(object, parent.project);
        }
        agentGen = (object instanceof SimGen) ? (SimGen) object : new SimGen(
                object, source, parent.project);
    }

    @Override
    public Simulator newInstance(String name) {
        Context ctx = Context.getCurrentContext();
        // The factory takes name, cell generator, agent generator, rows, cols, count, hexagonal,
        // discrete, parent and console in that order.
        SimWorld world = (SimWorld) SimWorld.simWorldFactory.call(ctx, Engine.scope, Engine.scope,
                new Object[] { name, cellGen, agentGen, rows, cols, count,
                        hexagonal, discrete, parent, parent.project.getConsole() });
        // The aux entries name the world's parts: its cell matrix and its agent vector.
        components = new Vector();
        // Only parts the factory created are labelled; a world without agents skips that lookup.
        if (world.cells != null) components.add(world.cells);
        if (world.agents != null) components.add(world.agents);
        Map aux;
        Object item;
        for (Object o : components) {
            NSComponent comp = (NSComponent) o;
            // With no aux map no ids or pin numbers are set; a part whose aux entry is not a
            // JavaScript object is left untouched.
            if ((aux = (Map) params.get("aux")) == null)
                continue;
            item = aux.get(comp.name);
            if (item instanceof NativeObject) {
                comp.setId((Integer) Context.jsToJava(((NativeObject) item)
                        .get("id"), Integer.class));
                Object jsobj = ((NativeObject) item).get("pinNo");
                // A missing pinNo keeps the part's current pin number, while setId has already
                // been called.
                if (jsobj == null)
                    continue;
                comp.setPinNo((Integer) Context.jsToJava(jsobj, Integer.class));
            }
        }
        return world;
    }

    final SimGen parent;
}
