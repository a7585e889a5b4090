/*
 * Script-visible agent that keeps its position either in a spatial cell grid or in a network of
 * nodes. initEnvironment picks the home and sets inWorld, and initAgent then places the agent, so
 * it must be called second. Later moves, stay and die all go to homeCells or homeNodes according
 * to inWorld. setXY and setNode raise moveFlag, getX and getY floor the stored values when
 * integerCoords is set, and the jsGet_ methods expose these values to scripts.
 */
package nova.script.host;

import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.AgentDataProvider;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class AgentWrapper extends Capsule implements AgentDataProvider {
	
	/**
	 * Looked up once, when the class loads, by evaluating the global name newWrapper; every
	 * newWrapper call reuses this function object.
	 */
	static NativeFunction newWrapperFunction = (NativeFunction)Engine.evalGlobal("newWrapper");
	public static AgentWrapper newWrapper(String typeName, Object props,
		Object env, Object plc, Object speed, Object cell, Object row, Object col, String worldName, SimGen simGen, NSConsole console) {
		// The global scope is passed as both scope and this, and the eleven arguments are passed
		// by position. The cast requires the script function to return an AgentWrapper.
		return (AgentWrapper)newWrapperFunction.call(Context.getCurrentContext(), 
			Engine.globalScope, Engine.globalScope, new Object[] { typeName, props, env, 
			plc, speed, cell, row, col, worldName, simGen, console });
	}
	
	public AgentWrapper() {}
	public AgentWrapper(String typeName, Object props,
		Object env, Object plc, Object speed, Object cell, Object row, Object col, String worldName, SimGen simGen, NSConsole console) {
		super(typeName, props, env, plc, speed, cell, row, col, worldName, simGen, console);
	}

	// network items
	public void setNetAgentProperties(NetWorld homeNodes) {
		this.homeNodes = homeNodes;
		// inWorld decides which home stay, die and initAgent use.
		inWorld = false;
		super.setNetAgentProperties(homeNodes);
	}
	// spatial items
	public void setWorldAgentProperties(SimWorld homeCells) {
		this.homeCells = homeCells;
		inWorld = true;
		super.setWorldAgentProperties(homeCells);
	}

	/**
	 * A null env makes scope the cell home, a SimWorld becomes the grid home, and any other
	 * Simulator is cast to NetWorld. Self, self and Super are then published as script properties.
	 */
	public void initEnvironment(AgentVector scope, Simulator env, boolean freezeHeading, boolean integerCoords) {
		if (env == null) {
			homeCells = scope;
			inWorld = true;
		} else if (env instanceof SimWorld) {
			homeCells = (SimWorld)env;
			inWorld = true;
		} else {
			homeNodes = (NetWorld)env;
			inWorld = false;
		}
		this.headingLocked = freezeHeading;
		this.integerCoords = integerCoords;
		ScriptableObject.putProperty(this, "Self", selfScope);
		ScriptableObject.putProperty(this, "self", this);
		ScriptableObject.putProperty(this, "Super", scope);
	}
	/**
	 * birthTime takes the passed time, which age() subtracts from; the script-visible birth
	 * property records clock.time instead. Position, heading and value are reset to zero before
	 * any init_ script values override them.
	 */
	public void initAgent(Double time) {
		birthTime = time;
		this.put("birth", this, clock.time);
		this.selfScope.put("birth", selfScope, clock.time);
		initX(0.0);
		initY(0.0);
		initHeading(0.0);
		initValue(0.0);
		setCellRow(0);
		setCellCol(0);
		if (inWorld) {
			Object x, y, heading;
			x = this.selfScope.get("init_x");
			y = this.selfScope.get("init_y");
			heading = this.selfScope.get("init_heading");
			if (!NSUtil.nullValue(x))
				initX(NSUtil.toDouble(x));
			if (!NSUtil.nullValue(y))
				initY(NSUtil.toDouble(y));
			// A locked heading ignores init_heading and stays at 0.0.
			if (!headingLocked)
				if (!NSUtil.nullValue(heading))
					initHeading(((Number)heading).doubleValue());
			// The column comes from x wrapped against the column count and the row from y wrapped
			// against the row count, passed in column, row order.
			if (homeCells != null)
				homeCells.initAgentInCell(this, NSUtil.wrap(getX(), homeCells.getCols()).intValue(), NSUtil.wrap(getY(), homeCells.getRows()).intValue());
		} else {
			// Without init_node the agent is registered at whatever nodeIndex already holds.
			Object node = this.selfScope.get("init_node");
			if (!NSUtil.nullValue(node)) 
				initNode(NSUtil.toInteger(node));
			homeNodes.initAgentInNode(this, getNode());
		}
	}
	private void initHeading(Double d) {
		heading = d;
	}
	private void initY(Double d) {
		rawY = d;
	}
	private void initX(Double d) {
		rawX = d;
	}
	private void initNode(int n) {
		nodeIndex = n;
	}
	private void initValue(Double d) {
		this.value = d;
	}

	//
	// get the age of the agent
	//
	public Double age() {
		// Uses the container's current clock reading, not clock.time.
		return getContainer().getClock().getCurrent() - birthTime;
	}

	//
	// get the id of the agent
	//
	public int getAgentId() {
		return agentId;
	}
	
	//
	// get the node of the agent
	//
	public int getNode() {
		return nodeIndex;
	}

	public void setNode(int node) {
		nodeIndex = node;
		moveFlag = true;
	}

	public boolean isTrajChanged() {
		return trajChanged;
	}
	public void resetTrajChanged() {
		trajChanged = false;
	}

	public void setXY(Double x, Double y) {
		rawX = x;
		rawY = y;
		moveFlag = true;
	}

	public double getX() {
		// With integerCoords, 3.7 reads as 3.0 and -0.5 as -1.0. rawX keeps the fraction, so small
		// moves still add up.
		return integerCoords ? Math.floor(rawX) : rawX;
	}
	public double getY() {
		return integerCoords ? Math.floor(rawY) : rawY;
	}

	public Double getHeading() {
		return heading;
	}
	public void setHeading(Double h) {
		heading = h;
	}
	public Double getValue() {
		return value;
	}
	public void setValue(Double d) {
		value = d;
	}
	public Integer getCellRow() {
		return cellRow;
	}
	public void setCellRow(Integer i) {
		cellRow = i;
	}
	public Integer getCellCol() {
		return cellCol;
	}
	public void setCellCol(Integer i) {
		cellCol = i;
	}
	public Object[] getCoords() {
		return new Object[] { getX(), getY() };
	}
	public void setCoords(Double x, Double y) {
		// The home is told about the wrapped cell first, and then the unwrapped x and y are stored
		// as raw coordinates.
		homeCells.moveAgentToCell(this, NSUtil.wrap(x, homeCells.getCols()).intValue(), NSUtil.wrap(y, homeCells.getRows()).intValue());
		setXY(x, y);
	}
	public void setCurrentNode(int node) {
		homeNodes.moveAgentToNode(this, node);
		setNode(node);
	}
	public void stay() {
		if (inWorld) {
			// Re-setting the same values only raises moveFlag; setHeading leaves the flag
			// unchanged.
			setXY(rawX, rawY);
			setHeading(heading);
		} else {
			setNode(nodeIndex);
		}
	}

	//
	// moves a whole number of hex cells in the given direction,
	// carrying the fractional part of the speed over to the next step
	//
	public void setHexCoords(Double speed, CellMatrix.HexDir dir) {
		// For example, speed 1.6 with remainder 0.0 gives d 1.6: one step is taken and 0.6 is
		// carried. The next call at 1.6 gives d 2.2: two steps are taken and about 0.2 is carried.
		// A speed of zero or less calls stay and keeps the remainder.
		if (speed > 0.0) {
			Double d = speed + hexRemainder;
			int myrow, mycol;
			myrow = this.cellRow;
			mycol = this.cellCol;
			int quantizedSpeed = (int)Math.floor(d);
			hexRemainder = d - quantizedSpeed;
			for (int i=0; i<quantizedSpeed; i++) {
				myrow += dir.offset.row();
				mycol += dir.offset.col();
			}
			// Wrapping the summed offsets lets a path that runs off one edge re-enter on the
			// opposite edge.
			homeCells.moveAgentToCell(this, NSUtil.wrap(mycol, homeCells.getCols()), NSUtil.wrap(myrow, homeCells.getRows()));
			// The stored position is the target cell plus the carried remainder on both axes, so
			// fractional progress shows up in x and y.
			setXY(NSUtil.wrap(mycol + hexRemainder, homeCells.getCols()), NSUtil.wrap(myrow + hexRemainder, homeCells.getRows()));
		} else {
			stay();
		}
	}

	public void setMyCell(Simulator cellSim, NSScope cell) {
		myCell = cell;
		this.cellSim = cellSim;
	}
	/**
	 * Same body as setMyCell.
	 */
	public void initMyCell(Simulator cellSim, NSScope cell) {
		myCell = cell;
		this.cellSim = cellSim;
	}
	public NSScope getMyCell() {
		return myCell;
	}
	public Object getMyCellComp() {
		return cellSim;
	}

	public void setMyNode(Node nodeComp, NSScope node) {
		myNode = node;
		this.nodeComp = nodeComp;
	}
	public void initMyNode(Node nodeComp, NSScope node) {
		myNode = node;
		this.nodeComp = nodeComp;
	}
	public NSScope getMyNode() {
		return myNode;
	}
	public Object getMyNodeComp() {
		return nodeComp;
	}

	//
	// when the agent dies
	//
	public void die() {
		if (inWorld) {
			// Only removes the agent from its home; the fields are left as they are.
			homeCells.removeAgentFromCell(this);
		} else {
			homeNodes.removeAgentFromNode(this);
		}
	}

	//
	// java bindings
	//
	public String getClassName() {
		return "Agent";
	}
	public String toString() {
		return String.format("[Agent %s %x]", typeName, hashCode());
	}
	public Object getDefaultValue(Class typeHint) {
		// Every type hint gets the toString text, so scripts that convert an agent to a primitive
		// see "[Agent type hash]".
		return toString();
	}
	
	/*
	 *  
	 * fields
	 *
	 */

	public Simulator.AgentHomeCells homeCells;
	public Simulator.AgentHomeNodes homeNodes;

	// local
	public double rawX = 0.0;
	public double rawY = 0.0;
	public int nodeIndex;
	public double heading = 0.0;
	private boolean headingLocked = false;
	private boolean moveFlag = false;
	private boolean integerCoords = false;
	public double birthTime;
	public double value;
	private int cellRow, cellCol;
	/**
	 * Fraction of a hex step carried between setHexCoords calls, in the range 0 to below 1.
	 */
	public double hexRemainder = 0.0;
	public Simulator cellSim = null;
	public Node nodeComp = null;
	public NSScope myCell = null;
	public NSScope myNode = null;
	private boolean inWorld = true;
	/**
	 * Starts true; within this class only resetTrajChanged clears it.
	 */
	public boolean trajChanged = true;

	public boolean isMoveFlag() {
		return moveFlag;
	}
	public void setMoveFlag(boolean m) {
		moveFlag = m;
	}
	
	/*
	 *  
	 * NovaScript Agent API
	 *
	 */
	
	public Object jsGet_core() {
		return this;
	}
	
	public Object jsGet_id() {
		return agentId;
	}
	public Object jsGet_x() {
		return getX();
	}
	public Object jsGet_y() {
		return getY();
	}
	public Object jsGet_row() {
		return getCellRow();
	}
	public Object jsGet_col() {
		return getCellCol();
	}
	public Object jsGet_heading() {
		return getHeading();
	}
	public Object jsGet_value() {
		return getValue();
	}
	/**
	 * The capitalized names return the scope objects, while the lowercase ones return the owning
	 * component.
	 */
	public Object jsGet_MyCell() {
		return getMyCell();
	}
	public Object jsGet_myCell() {
		return getMyCellComp();
	}
	public Object jsGet_MyNode() {
		return getMyNode();
	}
	public Object jsGet_myNode() {
		return getMyNodeComp();
	}
	public Object jsGet_age() {
		return age();
	}
	public Object jsGet_coords() {
		// Each read builds a new two-element array, so a script that edits it does not move the
		// agent.
		return Context.getCurrentContext().newArray(this, getCoords());
	}
}
