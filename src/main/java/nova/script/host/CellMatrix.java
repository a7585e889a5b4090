/*
 * Builds a rows x cols grid of cells from one generator, runs them as one simulator and exposes
 * them to scripts. The constructor fills the grid and publishes each out pin as a script function.
 * reset re-seeds every cell and records a baseline of its outputs, iterate moves all cells one
 * stage in two passes, and postProcess gathers per-pin change lists that displays read through
 * getValue. Cells are addressed by (row, col) wrapped onto the grid, and by the row-major key row
 * * cols + col, which numbers agent ids, change lists and output baselines. Neighbourhood queries
 * return cell scopes, not cells.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import nova.common.AggregateType;
import nova.common.GridDimension;
import nova.common.GridPoint;
import nova.common.OutputChange;
import nova.common.ValueQuery;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;
import nova.script.util.ViewUpdater;
import nova.visual.Model;
import nova.visual.doc.DocumentView;
import nova.visual.doc.util.UtilItem;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * A rows x cols grid of cell capsules built from one generator, laid out cartesian or hexagonal.
 * Hexagonal grids use axial coordinates: every direction has the same (row, col) step in every
 * row. Pins are numbered as the first cell's: inputs, then outputs.
 */
public class CellMatrix extends Simulator implements PropertyChangeListener, Simulator.Aggregate {

    /**
     * Both are looked up once, when the class is initialized, from the global script environment.
     */
    public static NativeFunction newCellMatrixFn = (NativeFunction) Engine.evalGlobal("newCellMatrix");
    public static NativeFunction cellFactory = (NativeFunction) Engine.evalGlobal("newCell");

    public enum HexDir {
        /**
         * Axial offsets as (row, col): NE is one row up and one column right. Each has hex
         * distance 1 under hexDistance; for NE that is (1 + 1 + 0) / 2 = 1.
         */
        E(0, 1), W(0, -1), NE(-1, 1), NW(-1, 0), SE(1, 0), SW(1, -1);

        public final Offset offset;

        HexDir(int row, int col) {
            offset = new Offset(row, col);
        }
    }

    public static class Offset {
        private final int row, col;

        public Offset(int row, int col) {
            this.row = row;
            this.col = col;
        }

        public int row() {
            return row;
        }

        public int col() {
            return col;
        }
    }

    /**
     * One cell's position and scope, handed to displays as a snapshot.
     */
    public static class ScopeIJ {
        public final int i, j;
        public final NSScope scope;

        public ScopeIJ(int i, int j, NSScope scope) {
            this.i = i;
            this.j = j;
            this.scope = scope;
        }
    }

    /**
     * Script-visible sizes, each at least 1; rowCount and colCount hold the same numbers as ints
     * for the loops.
     */
    public Integer rows, cols;
    public int rowCount, colCount;
    /**
     * Cell scopes in grid order; every cell lookup and neighbourhood query returns entries from
     * here.
     */
    public Object[][] scopeGrid;
    public Simulator[][] cellGrid;
    /**
     * Refers to the same array object as cellGrid, assigned in populate.
     */
    public Simulator[][] cells;
    /**
     * Indexed [out pin][row][col] and holding each cell's own out pin objects, so value() reads
     * the live value.
     */
    public Term[][][] cellTerms = new Term[0][0][0];
    public int inPins, outPins;
    /**
     * Maps pin name to number: inputs take 0 .. inPins - 1, then outputs follow from inPins, so
     * with 2 inputs the first output is pin 2.
     */
    public Map pinIndex = new HashMap();
    private boolean hex;
    /**
     * Per out pin, maps the row-major key to the value last reported for that cell; collectOut
     * compares against it.
     */
    private HashMap[] lastOutValues = new HashMap[0];
    /**
     * Per out pin, the changes from the latest collectOut or blast; each of those calls empties
     * the list first.
     */
    private Vector[] outputChangeLists = new Vector[0];
    /**
     * Document view found by findAProxy; null when none is attached.
     */
    UtilItem proxy;

    public CellMatrix() {
    }

    public CellMatrix(String name, SimGen cellGen, Object rows, Object cols, Boolean hex, SimGen parent,
            NSConsole console) {
        super(name, parent, NSUtil.nullValue(console) ? NSConsole.currentConsole : console);
        // A matrix named "undefined" returns here with no grid, scope or pins, so nothing below
        // runs for it.
        if ("undefined".equals(name)) return;
        Integer r = (Integer) Context.jsToJava(rows, Integer.class);
        Integer c = (Integer) Context.jsToJava(cols, Integer.class);
        // Missing or non-positive sizes become 1, so the grid always has cell (0, 0), which
        // populate and initPins read.
        this.rows = (r == null || r < 1) ? 1 : r;
        this.cols = (c == null || c < 1) ? 1 : c;
        rowCount = this.rows;
        colCount = this.cols;
        this.hex = hex != null && hex.booleanValue();
        // The scope must exist before initPins puts the pin functions into it. populate must also
        // run first, because initPins reads the first cell's out pins.
        scope = NSScope.newNSScope(engine);
        populate(cellGen);
        initPins(scope);
    }

    public String getClassName() {
        return "CellMatrix";
    }

    public boolean isHex() {
        return hex;
    }

    public void populate(SimGen gen) {
        cellGrid = new Simulator[rowCount][colCount];
        cells = cellGrid;
        scopeGrid = new Object[rowCount][colCount];
        // Context.enter is needed for cx.newObject below; the finally exits the context even if a
        // cell fails to build.
        Context cx = Context.enter();
        try {
            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < colCount; c++) {
                    Capsule cell = (Capsule) gen.newInstance(String.format("%s_%d_%d", name, r, c), r, c);
                    cell.setContainer(this);
                    // Row-major id: in a 3-column grid, cell (2, 1) gets 7. The same key numbers
                    // the output changes and baselines.
                    cell.agentId = r * colCount + c;
                    Scriptable coords = cx.newObject(Engine.globalScope);
                    coords.put("row", coords, Integer.valueOf(r));
                    coords.put("col", coords, Integer.valueOf(c));
                    cell.setMatrixProperties(this, coords, rowCount, colCount, r, c);
                    // Each cell script sees Self as its own scope, self as the cell and Super as
                    // this matrix.
                    ScriptableObject.putProperty(cell, "Self", cell.scope);
                    ScriptableObject.putProperty(cell, "self", cell);
                    ScriptableObject.putProperty(cell, "Super", this);
                    cellGrid[r][c] = cell;
                    scopeGrid[r][c] = cell.scope;
                }
            }
        } finally {
            Context.exit();
        }
        // Pin counts and names come from cell (0, 0) alone; all cells are built by the one
        // generator.
        Capsule first = (Capsule) cellGrid[0][0];
        inPins = first.getInPinSize();
        outPins = first.getOutPinSize();
        for (int i = 0; i < inPins; i++) pinIndex.put(first.inPins[i].name, Integer.valueOf(i));
        cellTerms = new Term[outPins][rowCount][colCount];
        lastOutValues = new HashMap[outPins];
        outputChangeLists = new Vector[outPins];
        for (int k = 0; k < outPins; k++) {
            pinIndex.put(first.outPins[k].name, Integer.valueOf(inPins + k));
            lastOutValues[k] = new HashMap();
            outputChangeLists[k] = new Vector();
            for (int r = 0; r < rowCount; r++)
                for (int c = 0; c < colCount; c++) {
                    cellTerms[k][r][c] = ((Capsule) cellGrid[r][c]).outPins[k];
                    // Provisional baseline; reset2 replaces it with the cells' values after they
                    // reset.
                    lastOutValues[k].put(Integer.valueOf(r * colCount + c), 0.0);
                }
        }
    }

    /**
     * Publishes each out pin as a function: pin(row, col) gives that cell's value, pin() the whole
     * matrix as an array of rows.
     */
    void initPins(NSScope scope) {
        for (int k = 0; k < outPins; k++) {
            String key = ((Capsule) cellGrid[0][0]).outPins[k].name;
            Object value = new PinFunction(k);
            scope.putGlobal(key, value);
            ScriptableObject.putProperty(this, key, value);
        }
    }

    class PinFunction extends BaseFunction {
        private final int pin;

        PinFunction(int pin) {
            this.pin = pin;
            setupFunction(this);
        }

        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Two or more arguments select one wrapped cell, so pin(-1, 0) in a 4-row grid reads
            // cell (3, 0). Fewer arguments return every cell as nested arrays.
            if (args.length >= 2) {
                int[] rc = wrapped(args[0], args[1]);
                return cellTerms[pin][rc[0]][rc[1]].value();
            }
            Object[] rowsOut = new Object[rowCount];
            for (int r = 0; r < rowCount; r++) {
                Object[] row = new Object[colCount];
                for (int c = 0; c < colCount; c++) row[c] = cellTerms[pin][r][c].value();
                rowsOut[r] = cx.newArray(Engine.globalScope, row);
            }
            return cx.newArray(Engine.globalScope, rowsOut);
        }
    }

    private static void setupFunction(BaseFunction f) {
        // Gives the function the global scope as its parent and the standard function prototype,
        // as functions created by scripts have.
        f.setParentScope(Engine.globalScope);
        f.setPrototype(ScriptableObject.getFunctionPrototype(Engine.globalScope));
    }

    // reset

    public boolean reset(Clock clock, NSScope globalScope) {
        return reset(clock, globalScope, ResetType.HARD);
    }

    public boolean reset(Clock clock, NSScope globalScope, ResetType type) {
        // Order matters here. reset1 clears and refills the scope before the cells reset against
        // it in reset2, and the proxy is looked up only after the baseline has been blasted.
        reset1(clock, globalScope);
        if (capsule != null) addVisibleCapsuleChangeListener();
        reset2(type);
        findAProxy();
        return true;
    }

    public void reset1(Clock clock, NSScope superScope) {
        this.clock = clock;
        scope.setClock(clock);
        engine.put("c$$$$", clock);
        // The scope is cleared on every reset and the fixed names are put back. A Super scope
        // given here also becomes globalScope, which jsGet_Super returns.
        scope.clear();
        scope.put("rows", rows);
        scope.put("cols", cols);
        scope.put("self", this);
        scope.put("Self", scope);
        if (superScope != null) {
            scope.put("Super", superScope);
            globalScope = superScope;
        }
        for (int k = 0; k < outPins; k++) outputChangeLists[k].clear();
    }

    public void reset2() {
        reset2(ResetType.HARD);
    }

    public void reset2(ResetType type) {
        // Every cell resets with this matrix's scope as its super scope, before the baseline below
        // reads their values.
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) cellGrid[r][c].reset(clock, scope, type);
        for (int k = 0; k < outPins; k++)
            for (int r = 0; r < rowCount; r++)
                for (int c = 0; c < colCount; c++)
                    lastOutValues[k].put(Integer.valueOf(r * colCount + c), cellTerms[k][r][c].value());
        // Publishes every cell's baseline as a change, so a display starts with the full grid
        // rather than only what changes later.
        blast();
    }

    // stepping

    /**
     * Every cell takes its stage values before any cell computes, so neighbours read one state.
     */
    public void iterate() {
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) ((Capsule) cellGrid[r][c]).applyStage();
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) cellGrid[r][c].iterate();
    }

    public void postProcess() {
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) cellGrid[r][c].postProcess();
        // Runs after every cell's postProcess, so the change lists see the post-processed outputs.
        collectOut();
    }

    /**
     * Records per out pin the cells whose value changed since the last step, keyed by
     * row * cols + col.
     */
    public void collectOut() {
        for (int k = 0; k < outPins; k++) {
            outputChangeLists[k].clear();
            for (int r = 0; r < rowCount; r++)
                for (int c = 0; c < colCount; c++) {
                    Integer key = Integer.valueOf(r * colCount + c);
                    Object nv = cellTerms[k][r][c].value();
                    Object last = lastOutValues[k].get(key);
                    // A value equal to the baseline is skipped. For example, key 5 in a 3-column
                    // grid (cell (1, 2)) going from 0.0 to 1.0 at time 4 adds OutputChange(4.0, 5,
                    // 1.0), and 1.0 becomes the new baseline.
                    if (last == null || !last.equals(nv)) {
                        outputChangeLists[k].add(new OutputChange(clock.time.doubleValue(), key, nv));
                        lastOutValues[k].put(key, nv);
                    }
                }
        }
    }

    public void blast() {
        for (int k = 0; k < outPins; k++) {
            outputChangeLists[k].clear();
            for (int r = 0; r < rowCount; r++)
                for (int c = 0; c < colCount; c++) {
                    Integer key = Integer.valueOf(r * colCount + c);
                    outputChangeLists[k].add(new OutputChange(clock.time.doubleValue(), key, lastOutValues[k].get(key)));
                }
        }
    }

    public void cleanup() {
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) cellGrid[r][c].cleanup();
    }

    // structure

    public NSComponent getComponent(Vector path) {
        // Only cell (0, 0) is searched, since all cells come from one generator. The path is
        // cloned so the caller's vector is not handed on.
        return cellGrid[0][0].getComponent((Vector) path.clone());
    }

    public void pushDynamics(Vector path, String op, String value) {
        // The value is addressed two scope levels up from a cell, and each cell gets its own copy
        // of the path.
        String address = "Super.Super." + value;
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) cellGrid[r][c].pushDynamics((Vector) path.clone(), op, address);
    }

    public void initialize(Map map) {
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) cellGrid[r][c].initialize(map);
    }

    /**
     * Each entry maps a name to per-cell initial values: an array of rows, or one flat array in
     * row order. Cell (r, c) takes its element; entries that are not arrays are ignored.
     */
    void reConfigureCells(Map m) {
        HashMap argMap = new HashMap();
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) {
                // argMap is reused for every cell, so it is cleared first. A name with no element
                // for this cell is left out rather than passed as null.
                argMap.clear();
                for (Iterator it = m.keySet().iterator(); it.hasNext();) {
                    Object key = it.next();
                    Object val = m.get(key);
                    if (!(key instanceof String) || !(val instanceof NativeArray)) continue;
                    Object[] arr = ((NativeArray) val).toArray();
                    Object v = null;
                    // A row array at index r takes priority; otherwise the entry is read flat. In
                    // a 2 x 3 grid, a flat array of 6 gives cell (1, 2) element 1 * 3 + 2 = 5. If
                    // arr[r] is an array shorter than c + 1, the cell gets no value for that name.
                    if (arr.length > r && arr[r] instanceof NativeArray) {
                        Object[] row = ((NativeArray) arr[r]).toArray();
                        if (row.length > c) v = row[c];
                    } else if (arr.length > r * colCount + c) {
                        v = arr[r * colCount + c];
                    }
                    if (v != null) argMap.put(key, v);
                }
                // Each cell receives only its own elements, both as initial values and as its init
                // components.
                cellGrid[r][c].initialize(argMap);
                ((Capsule) cellGrid[r][c]).setInitComps(argMap);
            }
    }

    public void setWorldCellProperties(SimWorld sim) {
        world = sim;
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) cellGrid[r][c].setWorldCellProperties(sim);
    }

    Object myAgent(Integer i, Integer j) {
        // Null unless the owning simulator is a SimWorld.
        if (simulator instanceof SimWorld) return ((SimWorld) simulator).myagent(i, j);
        return null;
    }

    Object myAgentScope(Integer i, Integer j) {
        if (simulator instanceof SimWorld) return ((SimWorld) simulator).myagentscope(i, j);
        return null;
    }

    public int getInPinSize() {
        return inPins;
    }

    public int getOutPinSize() {
        return outPins;
    }

    public void doAllInteractive() {
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) cellGrid[r][c].doAllInteractive();
    }

    public boolean contains(String moniker) {
        // True for this matrix's own name or for any name a cell recognises.
        if (name.equals(moniker)) return true;
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) if (cellGrid[r][c].contains(moniker)) return true;
        return false;
    }

    public Double currentValue() {
        return 0.0;
    }

    // Aggregate

    public Object getValue(Double time, Integer pin, ValueQuery q) {
        switch (q.getType()) {
            case AGGTYPE:
                return AggregateType.CELL;
            case GRIDDIMENSION:
                return new GridDimension(rows, cols);
            case LAYOUT:
                return hex ? "hexagonal" : "cartesian";
            case CHANGES:
                return getChanges(pin.intValue());
            case DATA:
            case MATRIXDATA:
                // Out pin numbers start after the inputs, so an input pin or a number past the
                // outputs gives null.
                int k = pin.intValue() - inPins;
                if (k < 0 || k >= outPins) return null;
                GridPoint p = (GridPoint) q.getArgument();
                return cellTerms[k][p.getRow()][p.getCol()].value(time);
            case VIEWUPDATER:
                // The updater expects args[0] to be the pin number, and it does nothing while no
                // proxy is attached.
                return new ViewUpdater() {
                    public void updateView(Object... args) {
                        if (proxy == null) return;
                        ((DocumentView) proxy).setPin(((Integer) args[0]).intValue());
                        ((DocumentView) proxy).update(new Model[0]);
                    }
                };
            default:
                return null;
        }
    }

    public Object getValue(Double time, String name, ValueQuery q) {
        Integer pin = (Integer) pinIndex.get(name);
        // Unknown names give null rather than an error.
        if (pin == null) return null;
        return getValue(time, pin, q);
    }

    public Collection getChanges(int pin) {
        // Expects an out pin number, which is shifted by inPins to index the change lists.
        return outputChangeLists[pin - inPins];
    }

    public Object jsFunction_getValue(Object time, Object vname, Object dims, Object key) {
        Double t = (Double) Context.jsToJava(time, Double.class);
        String n = (String) Context.jsToJava(vname, String.class);
        String aggType = (String) Context.jsToJava(dims, String.class);
        // The same dims string decides how key is parsed into a query and how the answer is
        // converted back for the script.
        return ValueQuery.toResult(aggType, getValue(t, n, ValueQuery.parse(aggType, key)), scope);
    }

    // grid geometry

    private int wrapRow(int r) {
        // Wraps onto 0 .. rowCount - 1, negatives included: with 5 rows, -1 gives ((-1 % 5) + 5) %
        // 5 = 4 and 7 gives 2.
        return ((r % rowCount) + rowCount) % rowCount;
    }

    private int wrapCol(int c) {
        return ((c % colCount) + colCount) % colCount;
    }

    private static int toInt(Object o) {
        if (o instanceof Wrapper) o = ((Wrapper) o).unwrap();
        // Floors the number, so 2.7 gives 2 and -0.5 gives -1. Wrapped Java objects are unwrapped
        // first.
        return (int) Math.floor(Context.toNumber(o));
    }

    /**
     * Accepts (row, col) numbers or one {row, col} object; returns the wrapped position.
     */
    private int[] wrapped(Object a, Object b) {
        int r, c;
        // A script object that is not a wrapped Java object is read for its row and col
        // properties, and b is ignored.
        if (a instanceof Scriptable && !(a instanceof Wrapper)) {
            r = toInt(((Scriptable) a).get("row", (Scriptable) a));
            c = toInt(((Scriptable) a).get("col", (Scriptable) a));
        } else {
            r = toInt(a);
            c = toInt(b);
        }
        return new int[] {wrapRow(r), wrapCol(c)};
    }

    private static int distOrOne(Object dist) {
        // Undefined or null means a distance of 1.
        return Context.getUndefinedValue().equals(dist) || dist == null ? 1 : toInt(dist);
    }

    private Object cellList(Vector v) {
        return Context.getCurrentContext().newArray(Engine.globalScope, v.toArray());
    }

    private static int hexDistance(int dr, int dc) {
        // Axial hex distance. (dr, dc) = (1, 1) gives (1 + 1 + 2) / 2 = 2, so it is not a
        // neighbour, while (1, -1), which is SW, gives 1.
        return (Math.abs(dr) + Math.abs(dc) + Math.abs(dr + dc)) / 2;
    }

    /**
     * Cells with lo <= distance <= hi from (r, c), Chebyshev on cartesian grids and hex distance
     * on hexagonal ones. Bounded searches drop cells off the grid; others wrap around.
     */
    private Object neighbourhood(int r, int c, int lo, int hi, boolean bounded, boolean hexMetric) {
        Vector v = new Vector();
        // Scans the square of offsets -hi .. hi and filters by the metric, so hex searches skip
        // the corners that lie more than hi away.
        for (int dr = -hi; dr <= hi; dr++)
            for (int dc = -hi; dc <= hi; dc++) {
                int d = hexMetric ? hexDistance(dr, dc) : Math.max(Math.abs(dr), Math.abs(dc));
                if (d < lo || d > hi) continue;
                int rr = r + dr, cc = c + dc;
                // Bounded searches drop off-grid cells before wrapping, so the wrap below changes
                // nothing for them.
                if (bounded && (rr < 0 || rr >= rowCount || cc < 0 || cc >= colCount)) continue;
                rr = wrapRow(rr);
                cc = wrapCol(cc);
                // Wrapping can reach one cell from several offsets on a small grid. A wrapped
                // BLOCK of 2 on a 3 x 3 grid scans 25 offsets but lists each of the 9 cells once.
                if (!v.contains(scopeGrid[rr][cc])) v.add(scopeGrid[rr][cc]);
            }
        return cellList(v);
    }

    public Object jsFunction_CELL(Object row, Object col) {
        int[] rc = wrapped(row, col);
        return scopeGrid[rc[0]][rc[1]];
    }

    public Object jsFunction_CELLS() {
        Vector v = new Vector();
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++) v.add(scopeGrid[r][c]);
        return cellList(v);
    }

    public Object jsFunction_CELL_VALUE(Object row, Object col, Object key) {
        int[] rc = wrapped(row, col);
        return ((NSScope) scopeGrid[rc[0]][rc[1]]).get(Context.toString(key), (NSScope) scopeGrid[rc[0]][rc[1]]);
    }

    /**
     * Cells at distance exactly dist. RING passes bounded = true, WRING false (wrap around).
     */
    public Object jsFunction_RING(Object dist, Object row, Object col, Object bounded) {
        int[] rc = wrapped(row, col);
        int d = toInt(dist);
        // The metric follows the grid's layout, unlike the HEX functions, which always use hex
        // distance and always wrap.
        return neighbourhood(rc[0], rc[1], d, d, Context.toBoolean(bounded), hex);
    }

    /**
     * Cells within distance dist, the centre included.
     */
    public Object jsFunction_BLOCK(Object dist, Object row, Object col, Object bounded) {
        int[] rc = wrapped(row, col);
        return neighbourhood(rc[0], rc[1], 0, toInt(dist), Context.toBoolean(bounded), hex);
    }

    public Object jsFunction_HEXNEIGHBORS(Object row, Object col, Object dist) {
        int[] rc = wrapped(row, col);
        int d = distOrOne(dist);
        // Covers distances 1 .. d, so the centre is left out.
        return neighbourhood(rc[0], rc[1], 1, d, false, true);
    }

    public Object jsFunction_HEXRING(Object row, Object col, Object dist) {
        int[] rc = wrapped(row, col);
        int d = distOrOne(dist);
        return neighbourhood(rc[0], rc[1], d, d, false, true);
    }

    /**
     * The dist cells met going from (row, col) in direction dir (a HexDir name), the start
     * excluded.
     */
    public Object jsFunction_HEXPATH(Object row, Object col, Object dir, Object dist) {
        int[] rc = wrapped(row, col);
        // The name is upper-cased, so "ne" works; a name that is not a HexDir makes Enum.valueOf
        // throw.
        HexDir hd = HexDir.valueOf(Context.toString(dir).toUpperCase());
        int d = distOrOne(dist);
        Vector v = new Vector();
        int r = rc[0], c = rc[1];
        // Each step wraps and nothing is deduplicated. With 2 columns, going E for 3 from (0, 0)
        // lists (0, 1), (0, 0), (0, 1).
        for (int i = 0; i < d; i++) {
            r = wrapRow(r + hd.offset.row());
            c = wrapCol(c + hd.offset.col());
            v.add(scopeGrid[r][c]);
        }
        return cellList(v);
    }

    public Object jsFunction_WRAP(Object row, Object col) {
        int[] rc = wrapped(row, col);
        // Gives the wrapped position as a {row, col} script object, the same shape that wrapped
        // accepts.
        Scriptable so = Context.getCurrentContext().newObject(Engine.globalScope);
        so.put("row", so, Integer.valueOf(rc[0]));
        so.put("col", so, Integer.valueOf(rc[1]));
        return so;
    }

    public Object jsGet_rows() {
        return rows;
    }

    public Object jsGet_hexagonal() {
        return hex;
    }

    public Object jsGet_cols() {
        return cols;
    }

    public Object jsGet_Self() {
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

    // SHOWCASE SUPPORT

    private void findAProxy() {
        // There is nothing to look up before a reset has set the clock, or when there is no
        // capsule.
        if (capsule == null || clock == null) return;
        // A proxy is attached only once, and only when this capsule or one inside it is visible.
        if ((capsule.isVisible() || capsule.containsVisibleCapsule()) && proxy == null) {
            proxy = (UtilItem) ComponentProxy.findProxy(getMoniker(), simulator.getScenario(), DocumentView.class,
                    clock.getConsole().getProject());
            if (proxy != null) proxy.setComponent(this);
        }
    }

    private void dumpAProxy(String whoNeedsMe) {
        if (proxy == null) return;
        // The proxy stays while the moniker that now needs it is still inside this capsule.
        // Otherwise it is detached from this matrix and dropped.
        if (whoNeedsMe == null || !capsule.contains(whoNeedsMe)) {
            proxy.setComponent((NSComponent) null);
            proxy = null;
        }
    }

    public void delete() {
        if (capsule != null && capsule.isVisible()) dumpAProxy(null);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String oldMoniker = (String) evt.getOldValue();
        String newMoniker = (String) evt.getNewValue();
        // When this capsule held the old moniker the proxy may be dropped; when it takes the new
        // one, a proxy is looked up.
        if (capsule.isMe(oldMoniker)) dumpAProxy(newMoniker);
        else if (capsule.isMe(newMoniker)) findAProxy();
    }
}
