/*
 * Reads a node-network scenario once, at construction, into a node count, a node generator and a
 * connector, and builds NodeNetwork simulators by calling the scripted
 * NodeNetwork.newNetworkFunction in the Engine scope. The node definition becomes a SimGen that is
 * shared by every network this maker creates.
 */
package nova.script;

import java.util.Map;

import nova.script.host.NodeNetwork;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

class SimGen$NodeNetworkMaker extends Generator {

	private Map params;

	private Integer count;

	private SimGen nodeGen;

	private Object connector;

	public SimGen$NodeNetworkMaker(SimGen parent, Map scenario) {
		this.parent = parent;
		this.params = scenario;
		nodeNetworkParse();
	}

	@Override
	public String getClassName() {
		return "NodeNetworkMaker";
	}

	public void nodeNetworkParse() {
		Map scenario = params;
		Object jsobj;
		jsobj = scenario.get("count");
		count = (Integer) Context.jsToJava(jsobj, Integer.class);
		jsobj = scenario.get("node");
		Object source = jsobj;
		// A function stays as it is so the SimGen treats it as enfolded; other values are
		// converted to a scenario, and an existing SimGen is reused.
		if (!(jsobj instanceof NativeFunction)) {
			jsobj = NSUtil.toScenario(jsobj, parent.project);
		}
		nodeGen = (jsobj instanceof SimGen) ? (SimGen) jsobj : new SimGen(jsobj,
				source, parent.project);
		jsobj = scenario.get("connector");
		connector = jsobj;
	}

	@Override
	public Simulator newInstance(String name) {
		NSConsole console = parent.project.getConsole();
		// Arguments go in the order name, node generator, connector, count, parent and console.
		return (Simulator) NodeNetwork.newNetworkFunction.call(Context
				.getCurrentContext(), Engine.scope, Engine.scope, new Object[] { name,
				nodeGen, connector, count, parent, console });
	}

	final SimGen parent;
}
