// Script runtime of the console. Loaded into each new interpreter before underscore.js and
// jstat.min.js, and before the script classes are defined, so nothing here may use `_`, `jStat`
// or a script class at load time; __startup__() runs once the classes exist.
//
// Globals the shell provides: console (the NSConsole), __jconsole__ (the same console seen as a
// Java object), print, load.

var __primops__ = null;    // the console's Primops
var __project__ = null;    // the project being built or run
var __clock__ = null;      // its top clock
var __master__ = null;     // its main simulator

// Library schemas by name, for Generator, DisplayGen, ControlGen and NSUtil.toScenario.
var __classreg__ = new java.util.HashMap();

// What the console's Exec button runs.
var execCmd = "__exec__()";

// Written by the script generator for an unset cell, node or agent model.
var NONE = null;

var __global__ = this;

// Names of the globals defineSchema made, which a later definition may replace.
var __schemaGlobals__ = {};

function __startup__() {
    __primops__ = new Primops();
    if (__hasConsole__()) console.primops = __primops__;
    // A schema is also a global of its name (unless that name is taken), so initializers such as
    // `cell: Cell` can name it.
    var define = Project.prototype.defineSchema;
    Project.prototype.defineSchema = function(name, schema) {
        define.call(this, name, schema);
        name = String(name);
        if (__schemaGlobals__[name] || !(name in __global__)) {
            __global__[name] = schema;
            __schemaGlobals__[name] = true;
        }
    };
}

function __hasConsole__() {
    return typeof console != 'undefined' && console != null && typeof __jconsole__ != 'undefined';
}

function __errorText__(e) {
    if (e == null) return String(e);
    if (e.javaException) return String(e.javaException.getMessage() || e.javaException);
    if (e.message) return String(e.message);
    return String(e);
}

function __report__(msg) {
    if (__hasConsole__()) console.pushError(String(msg));
    else print(String(msg));
}

// Projects: var P = new Project('P'); beginProject(P, start, end, dt, 'euler'[, batched][, dri]);
// dri: the data recording interval, in steps (tables and graphs record every dri-th step)
// P.defineSchema(...); ... endProject();

function beginProject(project, start, end, dt, method, a, b) {
    var batched = (typeof a == 'boolean') ? a : false;
    var dri = (typeof a == 'boolean') ? b : a;
    if (__clock__ != null) __clock__.stop();
    __project__ = project;
    __master__ = null;
    if (__hasConsole__()) project.console = console;
    Generator.clear();
    var clock = new Clock(start, end, dt, method || 'euler', batched,
                          (typeof dri == 'number') ? dri : undefined);
    if (__hasConsole__()) clock.setConsole(console);
    __clock__ = clock;
    return clock;
}

function endProject() {
    var p = __project__;
    if (p == null) throw new Error("endProject() without beginProject()");
    var master = p.newInstance();
    if (master == null) {
        __report__("Cannot build the main schema of project " + p);
        return null;
    }
    try {
        p.setMaster(master);
    } catch (e) {
        __report__("Project " + p + ": " + __errorText__(e));
    }
    __clock__.setMaster(master);
    __master__ = master;
    return master;
}

// Console drivers (Init, Run, Step, Stop, Exec buttons)

function init() {
    if (__clock__ == null || __master__ == null) {
        __report__("Cannot init: no project is loaded");
        return false;
    }
    try {
        return __clock__.init();
    } catch (e) {
        __report__("Cannot init: " + __errorText__(e));
        return false;
    }
}

function run() {
    if (__clock__ == null || __master__ == null) {
        __report__("Cannot run: no project is loaded");
        return;
    }
    if (!__clock__.initialized && !init()) return;
    __clock__.run();
}

function step() {
    if (__clock__ == null || __master__ == null) {
        __report__("Cannot step: no project is loaded");
        return false;
    }
    if (!__clock__.initialized && !init()) return false;
    try {
        return __clock__.step();
    } catch (e) {
        __report__("Step failed: " + __errorText__(e));
        return false;
    }
}

function stepBack() {
    if (__clock__ != null) __clock__.stepBack();
}

function stop() {
    if (__clock__ != null) __clock__.stop();
}

function __exec__() {
    if (init()) run();
}

// Factories the host classes fetch when they load; each calls the class's script constructor.

function newNSScope(ext, local) {
    return new Packages.nova.script.NSScope(ext, (ext == null) ? local : ext.bindings);
}

function newCapsule(name, components, properties, methods, displays, controls, inputs, outputs,
                    source, gen, cons) {
    return new Capsule(name, components, properties, methods, displays, controls, inputs, outputs,
                       source, gen, cons);
}

function newCellMatrix(name, cellGen, rows, cols, hex, parentGen, cons) {
    return new CellMatrix(name, cellGen, rows, cols, hex, parentGen, cons);
}

function newCell(name, cellGen, rows, cols, hex) {
    return new CellMatrix(name, cellGen, rows, cols, hex, undefined, undefined);
}

function newTerm(name) {
    return new Term(name);
}

function newFlow(name) {
    return new Flow(name);
}

function newCommand(name, postProc) {
    return new Command(name, postProc);
}

function newCodeChip(name) {
    return new CodeChip(name);
}

function newGraph(name) {
    return new Graph(name);
}

function newTable(name) {
    return new Table(name);
}

function newSlider(id, lo, hi, dec, inc) {
    return new Slider(id, lo, hi, dec, inc);
}

function newSpinner(name, mlo, mhi, mdec, mvalue, ebase, elo, ehi, edec, evalue) {
    return new Spinner(name, mlo, mhi, mdec, mvalue, ebase, elo, ehi, edec, evalue);
}

function newVPlugin(moniker, className, flavor, ignore, value, pinIndex, pinCount, labels, share,
                    macro, pins) {
    return new VPlugin(moniker, className, flavor, ignore, value, pinIndex, pinCount, labels, share,
                       macro, pins);
}

function newNode(name, x, y, w, h, minw, minh, axis, model, gen, cons) {
    return new Node(name, x, y, w, h, minw, minh, axis, model, gen, cons);
}

function newNodeNetwork(name, gen, connector, count, parentGen, cons) {
    return new NodeNetwork(name, gen, connector, count, parentGen, cons);
}

function newAgentVector(name, agentGen, rows, cols, size, discrete, parentGen, cons) {
    return new AgentVector(name, agentGen, rows, cols, size, discrete, parentGen, cons);
}

function newNetWorld(name, nodeGen, agentGen, nodeCount, count, connector, parentGen, cons) {
    return new NetWorld(name, nodeGen, agentGen, nodeCount, count, connector, parentGen, cons);
}

function newSimWorld(name, cellGen, agentGen, rows, cols, count, hex, discrete, parentGen, cons) {
    return new SimWorld(name, cellGen, agentGen, rows, cols, count, hex, discrete, parentGen, cons);
}

function newWrapper(typeName, props, env, plc, speed, cell, row, col, worldName, gen, cons) {
    return new Agent(typeName, props, env, plc, speed, cell, row, col, worldName, gen, cons);
}

// A code chip's outputs as properties: chip.y is chip.__value__('y').
function buildGetters(chip, names) {
    for (var i = 0; i < names.length; i++) {
        (function(name) {
            Object.defineProperty(chip, name, {
                get: function() { return chip.__value__(name); },
                configurable: true, enumerable: true
            });
        })(String(names[i]));
    }
}

// A plugin pin as a property. Kind 1 (or 0) is a plain value, 2 a grid read as pin(x, y), 4 a
// vector read as pin(id); a combined kind gives a function whose plain value is the pin value.
function buildVPluginGetter(vp, index, label, flavor) {
    var kind = Number(flavor);
    var getter;
    if (kind <= 1) {
        getter = function() { return vp.__value__(index); };
    } else if (kind == 2) {
        getter = function() { return function(x, y) { return vp.__mvalue__(index, x, y); }; };
    } else if (kind == 4) {
        getter = function() { return function(id) { return vp.__vvalue__(index, id); }; };
    } else {
        getter = function() {
            var f = function(a, b) {
                if (arguments.length == 0) return vp.__value__(index);
                if (arguments.length == 1) return vp.__vvalue__(index, a);
                return vp.__mvalue__(index, a, b);
            };
            f.valueOf = function() { return vp.__value__(index); };
            return f;
        };
    }
    Object.defineProperty(vp, String(label), {get: getter, configurable: true, enumerable: true});
}

// An agent vector's output pin: pin(id) is that agent's value, pin() the values of all agents.
// The AData pin gives the agents themselves.
function outPinValueAgent(key, vec) {
    key = String(key);
    if (key == "AData") {
        return function(id) {
            return (arguments.length == 0) ? vec.AGENTS : vec.AGENT(id);
        };
    }
    return function(id) {
        if (arguments.length > 0) return vec.AGENT_VALUE(id, key);
        var ids = vec.AGENT_IDS, out = [];
        for (var i = 0; i < ids.length; i++) out.push(vec.AGENT_VALUE(ids[i], key));
        return out;
    };
}

// A node network's output pin: pin(id) is that node's value, pin() the values of all nodes.
function outPinValueNet(key, net) {
    key = String(key);
    return function(id) {
        if (arguments.length > 0) return net.NODE_VALUE(id, key);
        var out = [], n = Number(net.NODE_COUNT);
        for (var i = 0; i < n; i++) out.push(net.NODE_VALUE(i, key));
        return out;
    };
}

function agentDataGlobal(vec) {
    return vec.AGENTS;
}

// Neighbourhood helpers behind AGENTRING ... and CELLRING ... (W: the grid wraps around)

function __wrapIndex__(i, n) {
    return ((i % n) + n) % n;
}

// On a hexagonal grid (axial coordinates) the distance is (|dr| + |dc| + |dr + dc|) / 2.
function __cellsAround__(n, rows, cols, r0, c0, ring, wrap, hex) {
    var cells = [], seen = {};
    n = Math.max(0, Math.floor(Number(n)));
    for (var dr = -n; dr <= n; dr++) {
        for (var dc = -n; dc <= n; dc++) {
            var d = hex ? (Math.abs(dr) + Math.abs(dc) + Math.abs(dr + dc)) / 2
                        : Math.max(Math.abs(dr), Math.abs(dc));
            if (ring ? d != n : d > n) continue;
            var r = r0 + dr, c = c0 + dc;
            if (wrap) {
                r = __wrapIndex__(r, rows);
                c = __wrapIndex__(c, cols);
            } else if (r < 0 || r >= rows || c < 0 || c >= cols) continue;
            var key = r + "," + c;
            if (seen[key]) continue;
            seen[key] = true;
            cells.push({row: r, col: c, d2: dr * dr + dc * dc});
        }
    }
    return cells;
}

function __agentsAround__(n, world, agent, sort, ring, wrap) {
    var rows = Number(world.rows), cols = Number(world.cols);
    var me = agent.Self;
    var hex = !!(world.cell && world.cell.hexagonal);
    var cells = __cellsAround__(n, rows, cols, Number(agent.row), Number(agent.col), ring, wrap, hex);
    var found = [];
    for (var i = 0; i < cells.length; i++) {
        var there = world.AGENTS_AT(cells[i].row, cells[i].col);
        for (var k = 0; k < there.length; k++)
            if (there[k] !== me) found.push({agent: there[k], d2: cells[i].d2});
    }
    if (sort) found.sort(function(a, b) { return a.d2 - b.d2; });
    return found.map(function(x) { return x.agent; });
}

function __AGENTRING__(n, world, agent, sort) { return __agentsAround__(n, world, agent, sort, true, false); }
function __AGENTWRING__(n, world, agent, sort) { return __agentsAround__(n, world, agent, sort, true, true); }
function __AGENTBLOCK__(n, world, agent, sort) { return __agentsAround__(n, world, agent, sort, false, false); }
function __AGENTWBLOCK__(n, world, agent, sort) { return __agentsAround__(n, world, agent, sort, false, true); }

// The coordinates {row, col} of the cells around (row, col) of a matrix.
function __cellCoords__(n, matrix, row, col, ring, wrap) {
    var cells = __cellsAround__(n, Number(matrix.rows), Number(matrix.cols), Number(row), Number(col),
                                ring, wrap, !!matrix.hexagonal);
    return cells.map(function(c) { return {row: c.row, col: c.col}; });
}

function __CELLRING__(n, matrix, row, col) { return __cellCoords__(n, matrix, row, col, true, false); }
function __CELLWRING__(n, matrix, row, col) { return __cellCoords__(n, matrix, row, col, true, true); }
function __CELLBLOCK__(n, matrix, row, col) { return __cellCoords__(n, matrix, row, col, false, false); }
function __CELLWBLOCK__(n, matrix, row, col) { return __cellCoords__(n, matrix, row, col, false, true); }

// A random step of one cell from a location {x, y}: RANDOM_MOVE stays inside the grid, WRANDOM_MOVE
// wraps around it.
function __randomStep__(loc) {
    var dx = 0, dy = 0;
    while (dx == 0 && dy == 0) {
        dx = Math.floor(RANDOM() * 3) - 1;
        dy = Math.floor(RANDOM() * 3) - 1;
    }
    return {x: Number(loc.x) + dx, y: Number(loc.y) + dy};
}

function __RANDOM_MOVE__(loc, world) {
    for (var i = 0; i < 32; i++) {
        var to = __randomStep__(loc);
        if (world.INBOUNDS(to.x, to.y)) return to;
    }
    return {x: Number(loc.x), y: Number(loc.y)};
}

function __WRANDOM_MOVE__(loc, world) {
    var to = __randomStep__(loc);
    var w = world.LWRAP(to.x, to.y);
    return {x: Number(w[0]), y: Number(w[1])};
}

// Inside an agent RANDOM_MOVE() and WRANDOM_MOVE() are bound to it; elsewhere they take the
// location and the agent vector.
function RANDOM_MOVE(loc, world) { return __RANDOM_MOVE__(loc, world); }
function WRANDOM_MOVE(loc, world) { return __WRANDOM_MOVE__(loc, world); }

// Primitives offered by the equation editors (Primops.nameTable)

function TIME() { return __primops__.TIME_(); }
function DT() { return __primops__.DT_(); }
function SETDT(dt) { __primops__.SETDT_(dt); }
function SIMSTART() { return __primops__.SIMSTART_(); }
function SIMEND() { return __primops__.SIMEND_(); }
function SIMMETHOD() { return __primops__.SIMMETHOD_(); }
function TERMINATE() { return __primops__.TERMINATE_(); }
function CLOCK() { return __primops__.CLOCK_(); }
function SUPERCLOCK() { return __primops__.SUPERCLOCK_(); }
function SUPERTIME() { return __primops__.SUPERTIME_(); }
function GLOBALTIME() { return __primops__.GLOBALTIME_(); }
function STEP(x, t) { return __primops__.STEP_(x, t); }
function PULSE(value, first, interval) { return __primops__.PULSE_(value, first, interval || 0); }
function SINWAVE(a, period) { return __primops__.SINWAVE_(a, period); }
function COSWAVE(a, period) { return __primops__.COSWAVE_(a, period); }
function DELAY(x, delay, initial) { return __primops__.DELAY_(x, delay, initial); }
function SIN(x) { return Primops.SIN_(x); }
function COS(x) { return Primops.COS_(x); }
function DISTANCE(u, v, x, y) { return Primops.DISTANCE_(u, v, x, y); }
function RANDOM() { return __primops__.RANDOM_(); }
function UNIFORM(lo, hi) { return __primops__.UNIFORM_(lo, hi); }
function NORMAL(mean, sd) { return __primops__.NORMAL_(mean, sd); }
function BINOMIAL(n, p) { return __primops__.BINOMIAL_(n, p); }
function MULTINOMIAL(n, probs) { return __primops__.MULTINOMIAL_(n, probs); }
function POISSON(mu) { return __primops__.POISSON_(mu); }
function SEED(s) { __primops__.SEED_(s); }
function FLIP(p) { return RANDOM() < ((p == undefined) ? 0.5 : p); }

// One binomial count per probability.
function MULTIBINOMIAL(n, probs) {
    var out = [];
    for (var i = 0; i < probs.length; i++) out.push(BINOMIAL(n, probs[i]));
    return out;
}

// The n-th derivative of f at x by central differences of width h.
function DERIVN(f, x, n, h) {
    n = (n == undefined) ? 1 : n;
    h = h || 1e-3;
    if (n <= 0) return f(x);
    return (DERIVN(f, x + h, n - 1, h) - DERIVN(f, x - h, n - 1, h)) / (2 * h);
}

function ALERT(msg) {
    __primops__.ALERT_(String(msg), __hasConsole__() ? console : null);
}

// The folder relative paths start from: the project's folder when there is one.
function BASEDIR() {
    if (__hasConsole__()) {
        try {
            var d = __jconsole__.getBaseDir();
            if (d != null) return String(d);
        } catch (e) {
        }
        if (console.baseDir) return String(console.baseDir);
    }
    return String(java.lang.System.getProperty("user.dir"));
}

function __path__(path) {
    var f = new java.io.File(String(path));
    return String(f.isAbsolute() ? f.getPath() : new java.io.File(BASEDIR(), String(path)).getPath());
}

function READFILE(path) {
    var p = String(path);
    if (__hasConsole__() && console.frame) return __primops__.READFILE_(p, console);
    var bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(__path__(p)));
    return String(new java.lang.String(bytes, "UTF-8"));
}

function LOAD(path) {
    load(__path__(path));
}

function OPENREAD(path) {
    var r = new java.io.BufferedReader(new java.io.FileReader(__path__(path)));
    return {
        readLine: function() { var l = r.readLine(); return (l == null) ? null : String(l); },
        readAll: function() {
            var b = [], l;
            while ((l = r.readLine()) != null) b.push(String(l));
            return b.join("\n");
        },
        close: function() { r.close(); }
    };
}

function OPENWRITE(path, append) {
    var w = new java.io.PrintWriter(new java.io.FileWriter(__path__(path), !!append));
    return {
        write: function(s) { w.print(String(s)); },
        writeLine: function(s) { w.println((s == undefined) ? "" : String(s)); },
        println: function(s) { w.println((s == undefined) ? "" : String(s)); },
        flush: function() { w.flush(); },
        close: function() { w.close(); }
    };
}

function __cell__(s) {
    var t = String(s).trim();
    if (t.length >= 2 && t.charAt(0) == '"' && t.charAt(t.length - 1) == '"')
        t = t.substring(1, t.length - 1).replace(/""/g, '"');
    if (t != "" && !isNaN(Number(t))) return Number(t);
    return t;
}

// CSV text as a matrix (an array of rows); number-like cells become numbers.
function CSVTOMAT(text, sep) {
    sep = sep || ",";
    var lines = String(text).split(/\r?\n/), out = [];
    for (var i = 0; i < lines.length; i++) {
        if (lines[i].trim() == "") continue;
        out.push(lines[i].split(sep).map(__cell__));
    }
    return out;
}

function TRANSPOSE(m) {
    var out = [];
    for (var i = 0; i < m.length; i++)
        for (var j = 0; j < m[i].length; j++) {
            if (!out[j]) out[j] = [];
            out[j][i] = m[i][j];
        }
    return out;
}

// The rows after the first as objects keyed by the first row.
function ROWSTOOBJS(m) {
    var head = m[0], out = [];
    for (var i = 1; i < m.length; i++) {
        var o = {};
        for (var j = 0; j < head.length; j++) o[head[j]] = m[i][j];
        out.push(o);
    }
    return out;
}

// The columns of a matrix: keyed by the header when the first row is all names, else an array.
function COLUMNSPLIT(m, header) {
    if (typeof m == 'string') m = CSVTOMAT(m);
    if (m.length == 0) return [];
    if (header == undefined)
        header = m[0].every(function(x) { return typeof x == 'string' && x != ""; }) && m.length > 1;
    if (!header) return TRANSPOSE(m);
    var cols = TRANSPOSE(m.slice(1)), out = {};
    for (var j = 0; j < m[0].length; j++) out[m[0][j]] = cols[j] || [];
    return out;
}

function __list__(a) {
    if (a == null) return [];
    if (Array.isArray(a)) return a;
    if (a.length != undefined) return Array.prototype.slice.call(a);
    return [a];
}

function COUNT(a, pred) {
    a = __list__(a);
    if (pred == undefined) return a.length;
    var n = 0;
    for (var i = 0; i < a.length; i++) if (pred(a[i])) n++;
    return n;
}

function TOTAL(a, f) {
    a = __list__(a);
    var s = 0;
    for (var i = 0; i < a.length; i++) s += Number(f ? f(a[i]) : a[i]);
    return s;
}

// Changes the set-up of an agent vector, world or matrix while it runs (which: 'agent', 'cell' or
// 'node' for worlds).
function RECONFIGURE(target, config, which) {
    if (which == 'cell' && target.RECONFIGURE_CELL) return target.RECONFIGURE_CELL(config);
    if (which == 'node' && target.RECONFIGURE_NODE) return target.RECONFIGURE_NODE(config);
    if (target.RECONFIGURE) return target.RECONFIGURE(config);
    if (target.RECONFIGURE_AGENT) return target.RECONFIGURE_AGENT(config);
    throw new Error(target + " cannot be reconfigured");
}

// True on the steps whose values are recorded: every `every` steps (by default the clock's data
// recording interval, the steps its tables and graphs record).
function DATA_RECORDING(every) {
    var c = CLOCK();
    if (c == null) return true;
    if (every == undefined) every = c.dri;
    every = Math.max(1, Math.round(every));
    return c.ticker % every == 0;
}

// Aggregates over the cells or agents around the caller: the callback's own scope supplies CELLS
// or AGENTS, or the collection is passed as well (in either order).
function __collection__(a, b, name) {
    if (typeof a == 'function' && b == undefined) {
        var f = Packages.nova.script.Engine.lookup(a, name);
        if (f == null) throw new Error(name + " is not available here; pass the collection");
        return {items: __list__((typeof f == 'function') ? f() : f), pred: a};
    }
    if (typeof a == 'function') return {items: __list__(b), pred: a};
    return {items: __list__(a), pred: b || function(x) { return !!x; }};
}

function COUNT_CELLS(a, b) { var c = __collection__(a, b, "CELLS"); return c.items.filter(c.pred).length; }
function SOME_CELL(a, b) { var c = __collection__(a, b, "CELLS"); return c.items.some(c.pred); }
function ALL_CELLS(a, b) { var c = __collection__(a, b, "CELLS"); return c.items.every(c.pred); }
function NO_CELLS(a, b) { var c = __collection__(a, b, "CELLS"); return !c.items.some(c.pred); }
function COUNT_AGENTS(a, b) { var c = __collection__(a, b, "AGENTS"); return c.items.filter(c.pred).length; }
function SOME_AGENT(a, b) { var c = __collection__(a, b, "AGENTS"); return c.items.some(c.pred); }
function ALL_AGENTS(a, b) { var c = __collection__(a, b, "AGENTS"); return c.items.every(c.pred); }
function NO_AGENT(a, b) { var c = __collection__(a, b, "AGENTS"); return !c.items.some(c.pred); }

// R (console stats choice "Enable R")

function R_EVAL(code) { return Packages.nova.script.host.R.eval(String(code)); }
function R_ASSIGN(name, value) { return Packages.nova.script.host.R.assign(String(name), value); }
function R_JSON(code) {
    var text = Packages.nova.script.host.R.json(String(code));
    return (text == null) ? null : String(text);
}
