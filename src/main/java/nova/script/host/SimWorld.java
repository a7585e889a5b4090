/*
 * Joins a cell grid (CellMatrix) and an agent population (AgentVector) into one scriptable world.
 * The constructor builds both parts through their script factories, and init links them to this
 * world and to a shared NSScope. A reset runs reset1 to rebind the clock and globals, then reset2
 * to reset the cells and then the agents. On each step, iterate applies the agents' stage values,
 * steps the cells and then the agents, and strobes the displays. The pins of both parts share one
 * numbering, which pinNameToNum, getValue and getChanges all rely on.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import nova.common.ValueQuery;
import nova.common.GridPoint;
import nova.common.GridDimension;
import nova.common.AggregateType;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;
import nova.visual.doc.SimWorldView;
import nova.visual.doc.util.UtilItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

public class SimWorld extends Simulator implements PropertyChangeListener, SimManagers.DisplayManager,
      Simulator.AgentHomeCells, Simulator.Aggregate {

   /**
    * Set by init together with agents; most methods delegate to both parts and expect them to be
    * non-null.
    */
   public CellMatrix          cells;

   public AgentVector          agents;

   /**
    * Cached from cells.scopeGrid at each reset2 and indexed [row][col]; mycell and the agent cell
    * moves read it, so they need a reset2 first.
    */
   private Object[][]          cellScopes;

   /**
    * Agent table keyed by integer id and cached at reset2; while it is still null, the AData
    * queries report 0 or an empty set.
    */
   private Hashtable           agentLookup;

   private Integer             rows;

   private Integer             cols;

   UtilItem                     proxy;

   private boolean             hex;

   private boolean             discrete;

   /**
    * Script-side constructor function, resolved once from the global scope when the class loads.
    */
   public static NativeFunction simWorldFactory      = (NativeFunction) Engine
         .evalGlobal("newSimWorld");

   /**
    * Holds one SimGen per population tag, shared by every newSimWorld call with an equal tag until
    * clear empties it.
    */
   private static HashMap      simGens               = new HashMap();

   public SimWorld() {
   }

   /**
    * Takes the generator cached for the tag, or creates and caches one on first use, then asks it
    * for a new instance under keyId.
    */
   public static SimWorld newSimWorld(String keyId, Object populationTag) {
      SimGen simgen = (SimGen) simGens.get(populationTag);
      if (simgen == null) {
         simgen = new SimGen(populationTag, null);
         simGens.put(populationTag, simgen);
      }
      return (SimWorld) simgen.newInstance(keyId);
   }

   /**
    * Forgets the cached generators so that the next simWorld created with
    * the same population tag gets a new generator.
    */
   public static void clear() {
      simGens.clear();
   }

   /**
    * Builds the agent vector and the cell matrix by calling their script factories with keyID plus
    * "_Agent" and "_Cell", then links them through init. A null console falls back to the current
    * one, and hexagonal and discrete are unboxed, so neither may be null.
    */
   public SimWorld(String keyID, SimGen cellSimGen, SimGen agentSimGen, Object rows,
         Object cols, Object capacity, Boolean hexagonal, Boolean discrete, 
         SimGen worldSimGen, NSConsole console) {
      super(keyID, worldSimGen, NSUtil.nullValue(console) ? NSConsole.currentConsole : console);
      // With this key the world gets no cells or agents, and get then falls back to the plain
      // property lookup.
      if ("undefined".equals(keyID)) return;
      this.hex = hexagonal.booleanValue();
      this.discrete = discrete.booleanValue();
      NativeFunction agentFact = AgentVector.newAgentFn;
      Context cx = Context.getCurrentContext();
      AgentVector agents = (AgentVector)agentFact.call(cx, Engine.topScope, Engine.topScope,
                 new Object[]{keyID + "_Agent", agentSimGen, rows, cols, capacity, discrete});
      CellMatrix cells = (CellMatrix)CellMatrix.cellFactory.call(cx, Engine.topScope, Engine.topScope,
                 new Object[]{keyID + "_Cell", cellSimGen, rows, cols, hexagonal});
      
      init(cells, agents);
   }

   public String getClassName() {
      return "SimWorld";
   }

   /**
    * Lets "world.pin" read an out pin of its agents or cells, as a wire from the world's pin reads it.
    */
   public Object get(String id, Scriptable start) {
      // Own properties win. Only a miss is looked up among the agent pins and then the cell pins,
      // so a pin name that both parts use resolves to the agent one.
      Object v = super.get(id, start);
      if (v != NOT_FOUND || agents == null) return v;
      if (agents.pinIndex.containsKey(id)) return agents.get(id, agents);
      return cells.pinIndex.containsKey(id) ? cells.get(id, cells) : v;
   }

   public void init(CellMatrix cells, AgentVector agents) {

      // The world's rows and cols come from the cell matrix, so the grid size is always the cells'
      // size.
      this.cells = cells;
      this.cells.setContainer(this);
      this.agents = agents;
      this.agents.setContainer(this);

      rows = this.cells.rows;
      cols = this.cells.cols;

      // Each init makes a fresh scope, so bindings from an earlier init are not carried over.
      scope = NSScope.newNSScope(engine);

      scope.putGlobal("cell", this.cells.scope);
      scope.putGlobal("agent", this.agents.scope);

      this.cells.setWorldCellProperties(this);
      this.agents.setWorldAgentProperties(this);
      setSimWorldProperties();
      this.cells.initPins(scope);
      this.agents.initPins(scope);
   }

   public boolean reset(Clock clock, NSScope global) {
      return reset(clock, global, ResetType.HARD);
   }
   
   public boolean reset(Clock clock, NSScope global, ResetType rt) {
      // Rebinds the clock and globals first, registers for capsule changes, resets the cells and
      // agents, then attaches a view proxy; it always returns true.
      reset1(clock, global);

      addVisibleCapsuleChangeListener();
      reset2(rt);
      
      findAProxy();

      return true;
   }
   
   public void reset1(Clock clock, NSScope global) {
      this.clock = clock;
      scope.setClock(clock);
      engine.put("c$$$$", this.clock);
      // Clearing drops every global, which is why rows, cols and self are bound again right after
      // it.
      scope.clear();
      scope.putGlobal("rows", rows);
      scope.putGlobal("cols", cols);
      scope.putGlobal("self", this);

      // A null global keeps the globalScope from the previous reset, and Super is bound to it.
      if (global != null) {
         scope.putGlobal("Super", global);
         globalScope = global;
      }
      else if (globalScope != null) scope.putGlobal("Super", globalScope);
   }


   public void reset2() {
      reset2(ResetType.HARD);
   }
   
   public void reset2(ResetType rt) {
      // Caches the cells' scope grid and the agents' table before either part is reset. Both parts
      // then get the clock and globalScope left by reset1, so reset1 must run first.
      cellScopes = cells.scopeGrid;

      agentLookup = agents.agentTable;

      cells.reset1(clock, globalScope);
      cells.reset2(rt);

      // cells are reset before agents
      agents.reset(clock, globalScope, rt);
   }

   /** Called on every step to do seperate cell and agent iteration.
    */
   public void iterate() {
      // Give the displays a snapshot before the simulation begins.
      if (clock.ticker == clock.startTicker) {
         // Sends every cell, row by row, to each display other than tables and graphs; a 2x3 grid
         // gives six strobes per such display.
         for (int i = 0; i < rows.intValue(); i++) {
            for (int j = 0; j < cols.intValue(); j++) {
               for (Display dpy : displayArray) {
                  if (!(dpy instanceof Table) && !(dpy instanceof Graph)) {
                     dpy.strobe(new CellMatrix.ScopeIJ(i, j, cells.cellGrid[i][j].scope));
                  }
               }
            }
         }
         // Each display then shows that first snapshot once.
         for (Display dpy : displayArray)
            dpy.show();
      }

      // Cells step before agents, so agents see this step's cell values. The agents take their
      // stage values first, so cells read them too.
      for (Object a : agents.agentList) ((Capsule) a).applyStage();
      cells.iterate();
      agents.iterate();
      // Tables and graphs get a single null strobe per step instead of one snapshot per cell;
      // every display then shows.
      for (Display dpy : displayArray) {
         if (dpy instanceof Table || dpy instanceof Graph) 
            dpy.strobe(null);
         dpy.show();
      }
   }

   public void postProcess() {
      cells.postProcess();
      agents.postProcess();
   }

   public void moveAgentToCell(AgentWrapper agent, int col, int row) {
      // The agent vector records the move first, and then the agent is pointed at the new cell
      // object and its scope from the cached grid.
      agents.moveAgentToCell(agent, col, row);
      // The cell grid is indexed row first, while the agent vector takes the column first.
      agent.setMyCell(cells.cellGrid[row][col], (NSScope) cellScopes[row][col]);
   }

   public void initAgentInCell(AgentWrapper agent, int col, int row) {
      // Same as moveAgentToCell, but for first placement, through the agents' init path.
      agents.initAgentInCell(agent, col, row);
      agent.initMyCell(cells.cellGrid[row][col], (NSScope) cellScopes[row][col]);
   }

   /**
    * Returns the cell of the given agent, or the first cell's scope when
    * no agent is given.
    */
   public Object mycell(AgentWrapper agent) {
      // Passing null returns cellScopes[0][0], so it fails if reset2 has not yet filled the grid.
      return null == agent ? cellScopes[0][0] : agent.getMyCell();
   }

   public Object myagentscope(int i, int j) {
      // Turns the collection that agents keeps for cell (i, j) into a script array created in the
      // world scope.
      Object[] agentsArray = agents.cellScopes[i][j].toArray();
      return NSUtil.javaToJSArray(scope, agentsArray);
   }

   public Object myagentcount(Integer i, Integer j) {
      // Both indices are unboxed, so a null index throws.
      return agents.cellScopes[i.intValue()][j.intValue()].size();
   }

   public Object myagent(int i, int j) {
      // Like myagentscope, but reads cellAgents rather than cellScopes.
      Object[] agentsArray = agents.cellAgents[i][j].toArray();
      return NSUtil.javaToJSArray(scope, agentsArray);
   }

   public void initialize(Map inits) {
      cells.initialize(inits);
      agents.initialize(inits);
   }

   // need to set simWorld properties after scope is set up
   public void setSimWorldProperties() {
      // Each primop factory is called with no arguments and with agents, cells or this world as
      // its this object, and its result is bound under the name. AGENT_COUNT comes from the
      // AGENT_COUNT_WORLD factory, and AGENT_IDS is the only one called on the world itself.
      Object[] arguments = new Object[0];
      putProperty(this,"rows", rows);
      putProperty(this,"cols", cols);
      bindPrimop("AGENT", ((NativeFunction) primops.get("AGENT")).call(
            Context.getCurrentContext(), agents, agents, arguments));
      bindPrimop("AGENT_IDS", ((NativeFunction) primops.get("AGENT_IDS"))
            .call(Context.getCurrentContext(), this, this, arguments));
      bindPrimop("AGENTS", ((NativeFunction) primops.get("AGENTS")).call(
            Context.getCurrentContext(), agents, agents, arguments));
      bindPrimop("AGENT_COUNT",
            ((NativeFunction) primops.get("AGENT_COUNT_WORLD")).call(Context
                  .getCurrentContext(), agents, agents, arguments));
      bindPrimop("AGENT_VALUE",
            ((NativeFunction) primops.get("AGENT_VALUE")).call(Context
                  .getCurrentContext(), agents, agents, arguments));
      bindPrimop("AGENTS_AT", ((NativeFunction) primops.get("AGENTS_AT"))
            .call(Context.getCurrentContext(), agents, agents, arguments));
      bindPrimop("INBOUNDS", ((NativeFunction) primops.get("INBOUNDS")).call(
            Context.getCurrentContext(), agents, agents, arguments));
      bindPrimop("LOCATION", ((NativeFunction) primops.get("LOCATION")).call(
            Context.getCurrentContext(), agents, agents, arguments));
      bindPrimop("CWRAP", ((NativeFunction) primops.get("CWRAP")).call(
            Context.getCurrentContext(), agents, agents, arguments));
      bindPrimop("LWRAP", ((NativeFunction) primops.get("LWRAP")).call(
            Context.getCurrentContext(), agents, agents, arguments));
      bindPrimop("CELL", ((NativeFunction) primops.get("CELL")).call(Context
            .getCurrentContext(), cells, cells, arguments));
      bindPrimop("CELLS", ((NativeFunction) primops.get("CELLS")).call(Context
            .getCurrentContext(), cells, cells, arguments));
      bindPrimop("CELL_VALUE",
            ((NativeFunction) primops.get("CELL_VALUE")).call(Context
                  .getCurrentContext(), cells, cells, arguments));

   }

   public boolean isHex() {
      return hex;
   }

   public boolean isDiscrete() {
      return discrete;
   }

   public int getRows() {
      return rows.intValue();
   }

   public int getCols() {
      return cols.intValue();
   }

   // Simulator interface
   public Vector getAgentList() {
      return agents.getAgentList();
   }

   public Hashtable getAgentTable() {
      return agents.getAgentTable();
   }

   public Vector getBirths() {
      return agents.getBirths();
   }

   public Vector getDeaths() {
      return agents.getDeaths();
   }

   public NSComponent getComponent(Vector locator) {
      // Always returns null, whatever the locator.
      return null;
   }

   public void removeAgentFromCell(AgentWrapper agent) {
      agents.removeAgentFromCell(agent);
   }

   public void pushDynamics(Vector locator, String type, String value) {
      // Both parts receive the same locator, type and value.
      cells.pushDynamics(locator, type, value);
      agents.pushDynamics(locator, type, value);
   }

   public Object getDefaultValue(Class ignored) {
      return toString();
   }

   public Object jsFunction_MYCELL(Object agentORid) {
      AgentWrapper agent;
      try {
         // An argument that converts to Integer is looked up as an id; if conversion throws, the
         // argument is cast to AgentWrapper instead. An unknown id gives null, which mycell turns
         // into the first cell's scope.
         Integer intId = (Integer) Context.jsToJava(agentORid, Integer.class);
         agent = (AgentWrapper) agentLookup.get(intId);
      } catch (EvaluatorException e) {
         // ID didn't work, so assume it's a real AgentWrapper
         agent = (AgentWrapper) agentORid;
      }
      return mycell(agent);
   }

   public Object jsFunction_AGENTS_AT(Object o0, Object o1) {
      // NSUtil.coordsOrInts turns the two arguments into a pair of indices.
      Integer[] ij = NSUtil.coordsOrInts(o0, o1, "CELL");
      return myagentscope(ij[0], ij[1]);
   }

   public Object jsFunction_MYAGENT_COUNT(Object o0, Object o1) {
      Integer[] ij = NSUtil.coordsOrInts(o0, o1, "CELL");
      return myagentcount(ij[0], ij[1]);
   }

   public void jsFunction_RECONFIGURE_AGENT(Object cfgF) {
      // Any argument that is not a Map is ignored without error; the same holds for
      // RECONFIGURE_CELL.
      if (!(cfgF instanceof Map))
         return;
      agents.reConfigureAgents((Map) cfgF);
   }

   public void jsFunction_RECONFIGURE_CELL(Object cfgF) {
      if (!(cfgF instanceof Map))
         return;
      cells.reConfigureCells((Map) cfgF);
   }

   public Object jsGet_agent() {
      return agents;
   }

   public Object jsGet_Self() {
      // Self is the world's own scope and self is this object; Super is the scope kept from reset
      // and super is the containing simulator.
      return scope;
   }

   public Object jsGet_Super() {
      return globalScope;
   }

   public Object jsGet_self() {
      return this;
   }

   public Object jsGet_super() {
      return simulator;
   }

   public Object jsGet_cell() {
      return cells;
   }

   public Object jsGet_rows() {
      return rows;
   }

   public Object jsGet_cols() {
      return cols;
   }
   
   public static void jsStaticFunction_clear() {
      // Script-visible static form of clear.
      clear();
   }

   /** Pin methods from Aggregate interface  */
   public int getInPinSize() {
      return cells.getInPinSize() + agents.getInPinSize();
   }

   public int getOutPinSize() {
      // AGENT output pins are mixed with CELL output pins.
      // First agent inputs, then cell inputs, then agent outputs, then
      // cell outputs.
      return cells.getOutPinSize() + agents.getOutPinSize();
   }

   public Integer pinNameToNum(String pinName) {
      // Agent pins are checked before cell pins. With 2 agent inputs, 3 agent outputs and 4 cell
      // inputs, agent index 2 maps to 6, cell index 1 maps to 3 and cell index 4 maps to 9. A name
      // in neither part gives null.
      Integer index = (Integer) agents.pinIndex.get(pinName);
      if (index != null) {
         if (index.intValue() < agents.inPins)
            return index;
         else
            return index.intValue() + cells.inPins;
      }

      index = (Integer) cells.pinIndex.get(pinName);
      if (index != null) {
         if (index.intValue() < cells.inPins)
            return index.intValue() + agents.inPins;
         else
            return index.intValue() + agents.inPins + agents.outPins;
      }
      return null;
   }
   
   

   public Object getValue(Double time, Integer pinNum, ValueQuery query) {
      // pinNum uses the combined numbering that pinNameToNum produces; query types not listed
      // return null.
      int index;
      switch (query.getType()) {
      case AGGTYPE:
         // Pins below all inputs plus the agent outputs are reported as AGENT, and the rest as
         // CELL.
         index = agents.getInPinSize() + cells.getInPinSize();
         return pinNum < index + agents.outPins ? AggregateType.AGENT : AggregateType.CELL;
      case GRIDDIMENSION:
         return new GridDimension(rows, cols);
      case CHANGES:
         return getChanges(pinNum);
      case MATRIXDATA:
         GridPoint coord = (GridPoint) query.getArgument();
         // The offset of a cell output is found by subtracting agent inputs, agent outputs and
         // cell inputs; with sizes 2, 3 and 4, pin 9 gives cell term 0.
         index = pinNum - agents.getInPinSize() - agents.getOutPinSize() - cells.getInPinSize();
         if (index< 0) throw new RuntimeException("Bad output connection from SimWorld " + getName() + 
               " cell area.\nYou appear to be requesting agent data from a cell output.\n" + 
                       "Please check your connections");
         // Terms are indexed by output, then by the row and column of the requested GridPoint.
         Term cellTerm = cells.cellTerms[index][coord.getRow()][coord.getCol()];
         if (cellTerm == null) throw new RuntimeException("Bad output connection from SimWorld " + getName() + 
               " cell area.\nYou appear to be requesting agent data from a cell output.\n" + 
                       "Please check your connections");
         return cellTerm.value(time);
      case VIEWUPDATER:
         return new VisibleCapsuleCoverUpdater() {
            public String update(VisibleCapsuleCover cover, 
                     ValueQuery query, Simulator firstSim) {
               return capsule.getReflectedHtml();
            }
         };
      case VECTORDATA:
         Integer queryId = (Integer) query.getArgument();
         index = pinNum - cells.getInPinSize() - agents.getInPinSize() - 1;
         if (index < 0) throw new RuntimeException("Bad output connection from SimWorld " + 
               getName() + " agent area.\nYou appear to be requesting cell data from an agent " + 
                       "output.\nPlease check your connections");
         // The agent's term is looked up by its id in that output's table.
         Term agentTerm = (Term) agents.valueTerms[index].get(queryId);
         if (agentTerm == null) throw new RuntimeException("Bad output connection from SimWorld " +
               getName() +  " agent area.\nYou appear to be requesting cell " + 
               "data from an agent output.\nPlease check your connections");
         return agentTerm.value(time);
      case LAYOUT:
         return cells.isHex() ? "hexagonal" : "cartesian";
         default: return null;
      }
   }
   public Object getValue(Double time, String pinName, ValueQuery query) {
      // The name "AData" is answered directly from the agent table and lists. Any other name goes
      // through pinNameToNum, and an unknown one yields null.
      if (pinName.equals("AData")) {
         switch (query.getType()) {
         case VECTORDATA:
         case DATA:
            return agentLookup == null ? 0 : new Integer(agentLookup.size());
         case AGENTCOUNT:
            return agentLookup == null ? 0 : new Integer(agentLookup.size());
         case AGENTIDS:
            return agentLookup == null ? new HashSet() : agentLookup.keySet();
         case AGENTLIST:
            return getAgentList();
         case AGENTBIRTHS:
            return getBirths();
         case AGENTDEATHS:
            return getDeaths();
         case VIEWUPDATER:
            return new VisibleCapsuleCoverUpdater() {
               public String update(VisibleCapsuleCover cover, 
                           ValueQuery query, Simulator firstSim) {
                  return capsule.getReflectedHtml();
               }
            };
         case VECTORCOMPONENT:
            Integer agtId = (Integer) query.getArgument();
            return agentLookup.get(agtId);
            default: return null;
         }
      }
      Integer pinNum = pinNameToNum(pinName);
      if (pinNum == null) return null;
      return getValue(time, pinNum, query);
   }

   public Collection getChanges(int pinNum) {
      // Picks agents or cells using the same boundary as AGGTYPE, subtracts that part's base
      // offset, and delegates to it.
      Aggregate a =  pinNum < agents.getInPinSize() + cells.getInPinSize() + agents.outPins 
         ? agents : cells;
      int baseIndex = a == cells ? (agents.getInPinSize() + agents.getOutPinSize()) 
                                 : (cells.getInPinSize());
      return a.getChanges(pinNum - baseIndex);
   }

   public void cleanup() {
      agents.cleanup();
   }

   public Double currentValue() {
      return 0.0;
   }

   public void doAllInteractive() {
      cells.doAllInteractive();
      agents.doAllInteractive();
   }
   
   // Visible Capsule methods
   
   private void findAProxy() {
      // Only a visible capsule, or one that contains a visible capsule, looks up a SimWorldView
      // proxy, and only while none is attached; a proxy that is found is pointed at this world.
      if ((capsule.isVisible() || capsule.containsVisibleCapsule())
               && proxy == null) {
         proxy = (UtilItem) ComponentProxy.findProxy(getMoniker(), simulator.getScenario(),
                  SimWorldView.class, clock.getConsole().getProject());
         if (proxy == null) return;
         proxy.setComponent(this);
      }
   }
   
   private void dumpAProxy(String monikerName) {
      // Detaches and forgets the proxy unless the new moniker is still inside this capsule; a null
      // moniker always detaches it.
      if (monikerName == null || !capsule.contains(monikerName)) {
         if (proxy != null)
            proxy.setComponent(null);
         proxy = null;
      }
   }

   public void delete() { 
      if (capsule.isVisible()) dumpAProxy(null);
   }

   public void propertyChange(PropertyChangeEvent evt) {
      String oldMoniker = (String) evt.getOldValue();
      String newMoniker = (String) evt.getNewValue();
      // A moniker change away from this capsule may drop the proxy, and a change onto it looks one
      // up.
      if (capsule.isMe(oldMoniker)) dumpAProxy(newMoniker);
      else if (capsule.isMe(newMoniker)) findAProxy();
   }

   public boolean contains(String id) {
      // True for the world's own name or for any id that the cells or agents contain.
      return name.equals(id) || cells.contains(id) || agents.contains(id);
   }
}
