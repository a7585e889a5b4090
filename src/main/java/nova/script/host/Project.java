/*
 * Holds a project's schemas and its master simulator, and indexes the capsules of that master.
 * setMaster records the master and its sim type, then calls bind, which walks the simulator tree
 * through capsules, cell matrices, agent vectors, node networks and worlds. Along the way, every
 * capsule is counted by its instance key, and capsules whose model is found in the document are
 * grouped by model and moniker. recordNonUnique then flags capsules whose key was seen more than
 * once and empties the counts. The named constructor makes the project the static current one.
 */
package nova.script.host;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.rhino.RhinoShell;
import nova.visual.Document;
import nova.visual.Model;

import org.mozilla.javascript.ScriptableObject;

public class Project extends NSComponent {
	/**
	 * Set by the named constructor to the project built most recently.
	 */
	public static Project current;
	public Simulator.SimType simType = Simulator.SimType.CAPSULE;
	private NSConsole console;
	public Simulator master;
	public Simulator lastSimulator = null;
	/**
	 * schemas go from scheme name to schema; capsulesByModel goes from Model to a map of moniker
	 * to Capsule.
	 */
	public Map schemas = new HashMap(), capsulesByModel = new HashMap();
	/**
	 * Filled by bind and emptied by recordNonUnique, so they only hold data during setMaster.
	 */
	public Map instanceCounts = new HashMap();
	public Vector instances = new Vector();

	public String getClassName() {return "Project";}
     
    public Project() {}

	public Project(String name) {
		super(name);
		current = this;
	}

	public void defineSchema(String scheme, Object theSchema) {
		// A script object schema is tagged with its scheme name under __name__; only Map schemas
		// are stored.
		if (theSchema instanceof ScriptableObject) ((ScriptableObject)theSchema).put("__name__", (ScriptableObject)theSchema, scheme);
		if (theSchema instanceof Map) schemas.put(scheme, (Map)theSchema);
	}

	public void setMaster(Capsule master) {
		this.master = master;
		simType = master.getSimType();
		// Without a console there is no document, so capsules are counted but not grouped.
		bind(master, console == null ? null : console.getProject());
		// Must follow bind, which is what fills the counts it reads.
		recordNonUnique();
	}
	
	// Walks the simulator tree and groups every capsule under the model it was built from.
	public void bind(Simulator sim, Document document) {
		String currentModel;
		Model model;
		Map modelCapsules;
		
		if (sim instanceof Capsule) {
			Capsule capsule = (Capsule)sim;
			addInstance(capsule);
			
			// A capsule with no model name, or with no document to group by, is counted but
			// neither grouped nor descended into.
			if (document == null || (currentModel = capsule.getModelName()) == null) return;

			// The name main selects the document's main model; any other name is looked up by
			// name.
			model = currentModel.equals("main") ? document.getMainModel() : document.getModel(currentModel);
			// If the model is unknown, the capsule stays ungrouped and its sub-simulators are not
			// visited.
			if (model == null) return;
			if ((modelCapsules = (Map)capsulesByModel.get(model)) == null) {
				modelCapsules = new HashMap();
				capsulesByModel.put(model, modelCapsules);
			}
			
			modelCapsules.put(capsule.getMoniker(), capsule);
			for (Iterator it = capsule.subSimulators.keySet().iterator(); it.hasNext();) {
				// Recurses so that capsules nested at any depth are grouped too.
				bind((Simulator)capsule.subSimulators.get(it.next()), document);
			}
			
		} else if (sim instanceof CellMatrix) {
			Simulator[][] cap = ((CellMatrix)sim).cells;
			for (int i = 0; i < cap.length; i++) {
				for (int j = 0; j < cap[i].length; j++) {
					// Each cell is bound as a capsule.
					bind((Capsule)cap[i][j], document);
				}
			}
		} else if (sim instanceof AgentVector) {
			Vector agentList = ((AgentVector)sim).agentList;
			for (Iterator it = agentList.iterator(); it.hasNext();)
				bind((AgentWrapper)it.next(), document);
		} else if (sim instanceof NodeNetwork) {
			Vector nodes = ((NodeNetwork)sim).nodes;
			for (Iterator it = nodes.iterator(); it.hasNext();) bind((Node)it.next(), document);
		} else if (sim instanceof SimWorld) {
			bind(((SimWorld)sim).cells, document);
			bind(((SimWorld)sim).agents, document);
		} else if (sim instanceof NetWorld) {
			bind(((NetWorld)sim).nodes, document);
			bind(((NetWorld)sim).agents, document);			
		}
	}

	public void addInstance(Capsule instance) {
		instances.add(instance);
		String key = instance.instanceKey;
		Integer c = (Integer)instanceCounts.get(key);
		// Example: three capsules sharing key k leave a count of 3 under k.
		instanceCounts.put(key, c == null ? Integer.valueOf(1) : Integer.valueOf(c.intValue() + 1));
	}

	// Capsules whose key occurs more than once are flagged as not unique.
	public void recordNonUnique() {
		for (Iterator it = instances.iterator(); it.hasNext();) {
			Capsule instance = (Capsule)it.next();
			if (((Integer)instanceCounts.get(instance.instanceKey)).intValue() > 1) instance.setUnique(false);
		}
		
		// Cleared so that the next setMaster counts from zero.
		instances.clear();
		instanceCounts.clear();
	}

	public Map modelToCapsulesGet(Model model) {
		return (Map)capsulesByModel.get(model);
	}
	public Object newInstance() {
		// Builds a new object from the schema registered as main, with this project as its owner.
		return SimGen.newObjectInstance("main", schemas.get("main"), this);
	}
	
	public boolean reset(Clock parentClock, NSScope globalScope) {
		// Only the clock is passed on; the global scope is not used here.
		super.reset(parentClock);
		return true;
	}

	public Object getSchema(String scheme) {
		return schemas.get(scheme);
	}
	
	public void jsFunction_setMaster(Object master) {
		setMaster((Capsule)master);
	}
	
	public Object jsFunction_newInstance() {
		try {
			return newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			// The error message is pushed to the shell and null is returned to the script.
			RhinoShell.pushError(e.getMessage());
			return null;
		}
	}

	public void jsSet_console(Object console) {
		this.console = (NSConsole)console;
	}
	
	public Object jsGet_console() {
		return console;
	}

    public void jsFunction_defineSchema(String scheme, Object theSchema) {
        defineSchema(scheme, theSchema);
    }

	public void jsFunction_defineAux(String auxName, Object auxObject) {
	}
	
	public Object jsFunction_getSchema(String scheme) {
		return getSchema(scheme);
	}
	
	public Double currentValue() {
		return 0d;
	}
     
     public NSConsole getConsole() {
            return console;
     }
	
}
