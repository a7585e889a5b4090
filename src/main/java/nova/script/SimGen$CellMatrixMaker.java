/*
 * Reads a cell-matrix scenario once, at construction, into grid size, layout and a cell generator,
 * and builds CellMatrix simulators by calling the scripted CellMatrix.newCellMatrixFn in the
 * Engine scope. The cell definition becomes its own SimGen, or is reused if it already is one, and
 * is passed to every matrix this maker creates.
 */
package nova.script;

import java.util.Map;

import nova.script.host.CellMatrix;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

class SimGen$CellMatrixMaker extends Generator {

	private Map params;

	private Integer rows;

	private Integer cols;

	private boolean hexagonal;

	private SimGen cellGen;

	public SimGen$CellMatrixMaker(SimGen parent, Map scenario) {
		this.parent = parent;
		this.params = scenario;
		cellMatrixParse();
	}

	@Override
	public String getClassName() {
		return "CellMatrixMaker";
	}

	public void cellMatrixParse() {
		Map scenario = params;
		Object jsobj;
		jsobj = scenario.get("dimension");
		if (jsobj instanceof Map) {
			Map dimensions = (Map) jsobj;
			rows = (Integer) Context.jsToJava(dimensions.get("rows"),
					Integer.class);
			cols = (Integer) Context.jsToJava(dimensions.get("cols"),
					Integer.class);
		}
		jsobj = scenario.get("layout");
		// hexagonal is true only when layout is a string equal to "hexagonal" in any letter case;
		// anything else gives the default grid layout.
		hexagonal = (jsobj == null) ? false : (jsobj instanceof String)
				&& ((String) jsobj).equalsIgnoreCase("hexagonal");
		jsobj = scenario.get("cell");
		Object source = jsobj;
		// Functions are left alone so the new SimGen treats them as enfolded generators; other
		// values are converted to a scenario first.
		if (!(jsobj instanceof NativeFunction)) {
			jsobj = NSUtil.toScenario(jsobj, parent.project);
		}
		cellGen = (jsobj instanceof SimGen) ? (SimGen) jsobj : new SimGen(jsobj,
				source, parent.project);
	}

	@Override
	public Simulator newInstance(String name) {
		NSConsole console = parent.project.getConsole();
		// Sequence: name, cellGen, rows, cols, hexagonal, parent, console
		return (Simulator) CellMatrix.newCellMatrixFn.call(Context.getCurrentContext(),
				Engine.scope, Engine.scope, new Object[] { name, cellGen, rows, cols,
						hexagonal, parent, console });
	}

	final SimGen parent;
}
