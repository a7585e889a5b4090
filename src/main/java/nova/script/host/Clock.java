/*
 * Provides the script-facing Clock object that times a master simulator. configure sets start,
 * end, dt and method, init resets the master at the start time, and step, runToEnd or run advance
 * it; run does so in a daemon thread paced by the console and reported to the run manager.
 * replayTo and stepBack rewind to recorded times, and terminate moves the effective end, top.
 * Random draws come from one clock-wide generator or from per-object streams that init discards. A
 * top-level clock can take its timing from the frame's control strip before init.
 */
package nova.script.host;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

import javax.swing.SwingUtilities;

import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.Primops;
import nova.script.rhino.RhinoShell;
import nova.visual.NVFrame;
import nova.visual.util.RunManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

// The simulation clock. A step from t runs the master simulator's iterate() once per stage of the
// method (1 for EULER and DISCRETE, 2 for RK2, 4 for RK4). Before each pass, stage is set and time
// is the stage time (RK2: t, t+dt; RK4: t, t+dt/2, t+dt/2, t+dt) and marker() changes, so every
// stage reads the values the one before wrote; it changes once more when the step is committed, so
// postProcess() sees the new values. currentTime stays t during the stages; complete() is true
// in the last one. After the passes, time and currentTime are t+dt, ticker counts the step and the
// master's postProcess() runs.
// A clock made with a parent is a sub-clock: its times are local, getSuperTime() is the parent's
// time and getGlobalTime() the outermost clock's.
public class Clock extends ScriptableObject {

    public static enum Method {
        EULER(1), RK4(4), RK2(2), DISCRETE(1);

        public final int stages;

        Method(int stages) {
            this.stages = stages;
        }

        /**
         * Accepts a Method, a wrapped Method, or a name in any case with spaces trimmed. Null or
         * undefined means EULER, and an unknown name makes Enum.valueOf throw.
         */
        static Method parse(Object m) {
            if (m instanceof Wrapper) m = ((Wrapper) m).unwrap();
            if (m instanceof Method) return (Method) m;
            if (m == null || m instanceof Undefined) return EULER;
            return Enum.valueOf(Method.class, Context.toString(m).trim().toUpperCase());
        }
    }

    /**
     * reverseTime holds the time of the last replay.
     */
    public Double time = 0.0, currentTime = 0.0, reverseTime = 0.0, dt = 1.0;

    public double startTime = 0.0, endTime = 10.0, stepSize = 1.0;

    public Method method = Method.EULER;

    public int stage = 0, stages = 1, ticker = 0, startTicker = 0;

    // The data recording interval: tables and graphs record the steps whose ticker it divides.
    public int dri = 1;

    public Clock parent = null;

    /**
     * The effective end. configure and init set it to the end time, terminate can lower it, and
     * atEnd tests against it.
     */
    private double top = 10.0;

    /**
     * Bumped at each stage, at each commit, and in init, replay and interact; it is only ever
     * incremented.
     */
    private double mark = 0.0;

    /**
     * Written by stop from other threads and read by the run thread, hence volatile.
     */
    private volatile boolean stopping = false;

    /**
     * setMaster clears initialized. Until it is set again, configure also moves the current times
     * to the start.
     */
    private boolean reverse = false, batching = false, inStep = false, initialized = false;

    /**
     * When set, init re-seeds random from it, so every run draws the same sequence.
     */
    private Long seed = null;

    private Random random = new Random();

    /**
     * Keyed by object identity: streams holds each caller's Random, and seeds holds the seed that
     * stream was last built from.
     */
    private final Map streams = new IdentityHashMap(), seeds = new IdentityHashMap();

    private Simulator master;

    private NSConsole console;

    private RunManager runManager;

    /**
     * The background run thread, set to null when its loop ends.
     */
    private volatile Thread runner;

    /**
     * Time in ms of the last progress report, used to send at most one report every 40 ms.
     */
    private long lastReport = 0;

    /**
     * The control strip values as of the last setConsole or applied strip, compared in applyStrip.
     */
    private Object[] strip = null;

    public Clock() {
    }

    public Clock(Clock parent, double start, double end, double dt, Method method) {
        this.parent = parent;
        configure(start, end, dt, method);
        if (parent != null) {
            console = parent.console;
            batching = parent.batching;
            // A sub-clock's generator is seeded from the parent's, so its draws are fixed by the
            // parent's sequence.
            random = new Random(parent.random.nextLong());
        }
        adopt();
    }

    // Script constructor: new Clock(start, end, dt, method[, batched][, dri]).
    public void jsConstructor(Object start, Object end, Object dt, Object method, Object batched, Object dri) {
        configure(Context.toNumber(start), Context.toNumber(end), Context.toNumber(dt), Method.parse(method));
        // Only a real Boolean true turns batching on, and dri is taken only when a number is
        // passed, truncated to an int.
        batching = batched instanceof Boolean && (Boolean) batched;
        if (dri instanceof Number) this.dri = ((Number) dri).intValue();
    }

    public String getClassName() {
        return "Clock";
    }

    private void adopt() {
        // A clock made from Java gets the script Clock prototype, when one is registered in the
        // top scope, so scripts can call its methods.
        Scriptable top = Engine.topScope;
        if (top == null) return;
        Scriptable proto = ScriptableObject.getClassPrototype(top, "Clock");
        if (proto != null) {
            setPrototype(proto);
            setParentScope(top);
        }
    }

    public synchronized void configure(double start, double end, double dt, Method method) {
        // The negated test also rejects NaN. An end equal to start is allowed and gives no steps.
        if (!(dt > 0.0)) throw Context.reportRuntimeError("Clock: dt must be positive, not " + dt);
        if (end < start) throw Context.reportRuntimeError("Clock: end " + end + " is before start " + start);
        startTime = start;
        endTime = end;
        this.dt = dt;
        stepSize = dt;
        this.method = method == null ? Method.EULER : method;
        stages = this.method.stages;
        // Resetting top undoes any earlier terminate.
        top = end;
        // After init the current times stay put, so a mid-run configure changes only dt, method
        // and the end.
        if (!initialized) time = currentTime = reverseTime = start;
    }

    public void setSeed(long s) {
        seed = s;
        random = new Random(s);
    }

    public void setMaster(Simulator master) {
        this.master = master;
        // The next step, run or runToEnd will call init for the new master.
        initialized = false;
    }

    public NSConsole getConsole() {
        if (console != null) return console;
        // Falls back through the parent chain and then to the current console.
        if (parent != null) return parent.getConsole();
        return NSConsole.currentConsole;
    }

    private Primops primops() {
        NSConsole c = getConsole();
        if (c == null) return null;
        Object p = ScriptableObject.getProperty(c, "primops");
        // Null when there is no console or it holds no Primops; push and pop then do nothing.
        return p instanceof Primops ? (Primops) p : null;
    }

    public void setRunManager(RunManager rm) {
        runManager = rm;
    }

    public boolean isBatching() {
        return batching;
    }

    public boolean isReverse() {
        return reverse;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public double marker() {
        return mark;
    }

    public boolean complete() {
        // With EULER or DISCRETE, stages is 1, so this is true in every pass.
        return stage == stages - 1;
    }

    public Double getCurrent() {
        return currentTime;
    }

    public Double getTop() {
        return top;
    }

    public Double getSuperTime() {
        return parent == null ? time : parent.time;
    }

    public Double getGlobalTime() {
        Clock c = this;
        while (c.parent != null) c = c.parent;
        return c.time;
    }

    public void setDt(Double d) {
        if (d == null || !(d > 0.0)) return;
        // Null, zero, negative or NaN values are ignored. time is not touched, and stepSize
        // follows dt.
        dt = d;
        stepSize = d;
    }

    // Ends the run at the end of the step under way (or now, between steps) and gives that time.
    public Double terminate() {
        // With currentTime 3 and dt 1 during a step, top becomes 4, so atEnd turns true when that
        // step commits.
        top = inStep ? currentTime + dt : currentTime;
        return top;
    }

    // Interact mode: a stopped clock's values are computed again from what the controls now hold
    // (a new marker empties every cache) and the main model's components show them.
    public void interact() {
        if (isRunning() || master == null) return;
        mark++;
        master.doAllInteractive();
    }

    public boolean atEnd() {
        // The tolerance of a millionth of dt keeps rounding from adding an extra step: a
        // currentTime a hair under top already counts as the end.
        return currentTime >= top - dt * 1e-6;
    }

    public boolean isRunning() {
        Thread t = runner;
        return t != null && t.isAlive();
    }

    // Back to the start: the master is reset (HARD) at the start time.
    public boolean init() {
        // Waits for a run thread before taking the lock, which the run thread holds inside step.
        stopAndWait();
        synchronized (this) {
            if (master == null) throw Context.reportRuntimeError("Clock: nothing to run");
            Context.enter();
            try {
                stage = 0;
                reverse = false;
                inStep = false;
                ticker = startTicker = 0;
                top = endTime;
                time = currentTime = reverseTime = startTime;
                streams.clear();
                seeds.clear();
                if (seed != null) random = new Random(seed);
                // The marker moves before and after the master's reset, so nothing computed before
                // or during it is reused.
                mark++;
                // push makes this clock current in Primops for the reset; pop runs even if the
                // reset throws.
                push();
                try {
                    master.reset(this, null, Simulator.ResetType.HARD);
                } finally {
                    pop();
                }
                mark++;
                initialized = true;
            } finally {
                Context.exit();
            }
        }
        // Only a top-level clock with a run manager reports its range and progress.
        if (runManager != null && parent == null) {
            runManager.setRange(startTime, endTime);
            report(true);
        }
        return true;
    }

    // One step, on the calling thread. False when the clock is already at its end.
    public synchronized boolean step() {
        // A fresh clock initializes itself here without reading the control strip; jsFunction_step
        // goes through jsFunction_init instead.
        if (!initialized) init();
        if (atEnd()) return false;
        Context.enter();
        push();
        try {
            double t0 = currentTime;
            double[] offsets = offsets();
            inStep = true;
            for (int k = 0; k < stages; k++) {
                stage = k;
                double st = t0 + offsets[k] * dt;
                // A stage time within a millionth of dt of top is snapped to top.
                time = Math.abs(st - top) < dt * 1e-6 ? top : st;
                mark++;
                master.iterate();
            }
            ticker++;
            // The committed time snaps to startTime + ticker * dt when within tolerance, so it
            // does not drift from the exact multiple. After setDt changes dt mid-run the multiple
            // no longer matches, and t0 + dt is used instead.
            double t1 = Math.abs(t0 + dt - (startTime + ticker * dt)) < dt * 1e-6 ? startTime + ticker * dt : t0 + dt;
            time = currentTime = t1;
            mark++;
            inStep = false;
            master.postProcess();
            stage = 0;
        } finally {
            // Cleared again so that a throwing stage does not leave terminate treating a step as
            // under way.
            inStep = false;
            pop();
            Context.exit();
        }
        return true;
    }

    private double[] offsets() {
        // Multiples of dt for each stage's time; the array length equals the method's stages.
        switch (method) {
        case RK2:
            return new double[] {0.0, 1.0};
        case RK4:
            return new double[] {0.0, 0.5, 0.5, 1.0};
        default:
            return new double[] {0.0};
        }
    }

    // Runs to the end on the calling thread; a sub-clock runs this way inside its parent's step.
    public void runToEnd() {
        if (!initialized) init();
        // Each call clears any earlier stop request before looping.
        stopping = false;
        while (!stopping && step())
            ;
    }

    // Runs to the end in a thread of its own, paced by the console's delay and reported to the
    // run manager. When the end is reached the console goes to its END state.
    public void run() {
        // A second run while one is alive is ignored.
        if (isRunning()) return;
        if (!initialized) init();
        stopping = false;
        Thread t = new Thread(new Runnable() {
            public void run() {
                loop();
            }
        }, "Clock run");
        // As a daemon thread it does not keep the JVM alive.
        t.setDaemon(true);
        runner = t;
        t.start();
    }

    private void loop() {
        // The new thread needs its own Rhino context for the steps it runs.
        Context.enter();
        boolean ended = false, failed = false;
        try {
            while (!stopping) {
                if (!step()) {
                    ended = true;
                    break;
                }
                report(false);
                pace();
            }
        } catch (Throwable e) {
            failed = true;
            // Any Throwable ends the run and is pushed as a script error along with the time it
            // stopped.
            RhinoShell.pushError("Run stopped at time " + currentTime + ": " + RhinoShell.errorText(e));
        } finally {
            Context.exit();
            runner = null;
            report(true);
            if (runManager != null) runManager.stopped();
            final NSConsole c = getConsole();
            final boolean end = ended, fail = failed;
            // Only a top-level clock changes the console, and it does so on the Swing thread:
            // reset after reaching the end, pause after a failure, and nothing after a stop
            // request.
            if (c != null && parent == null && (end || fail)) SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        if (end) c.reset();
                        else c.pause();
                    } catch (RuntimeException e) {
                    }
                }
            });
        }
    }

    private void pace() {
        NSConsole c = getConsole();
        double delay = c == null ? 0.0 : c.getDelay();
        // A delay of 0 gives 0 ms, so the thread only yields; 1 gives 10 * (10 - 1) = 90 ms, and 2
        // gives 990 ms.
        long ms = (long) (10.0 * (Math.pow(10.0, delay) - 1.0));
        try {
            if (ms > 0) Thread.sleep(ms);
            else Thread.yield();
        } catch (InterruptedException e) {
            // An interrupt ends the run after this step.
            stopping = true;
        }
    }

    private void report(boolean always) {
        if (parent != null) return;
        long now = System.currentTimeMillis();
        // Unforced reports are throttled to one per 40 ms; sub-clocks never report.
        if (!always && now - lastReport < 40) return;
        lastReport = now;
        final double t = currentTime;
        if (runManager != null) runManager.progress(t);
        final NSConsole c = getConsole();
        if (c != null && c.getFrame() != null) SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // %.4g shows four significant digits, so 12.5 appears as 12.50.
                    c.getFrame().getToolsPanel().setMessage(String.format("%.4g", t));
                } catch (RuntimeException e) {
                }
            }
        });
    }

    // Asks a running clock to stop after the step under way; waits for it unless called from the
    // run itself.
    public void stop() {
        stopping = true;
        stopAndWait();
    }

    private void stopAndWait() {
        Thread t = runner;
        // There is no wait when called from the run thread, which would be joining itself, and
        // joining gives up after 5 seconds.
        if (t == null || t == Thread.currentThread()) return;
        stopping = true;
        try {
            t.join(5000);
        } catch (InterruptedException e) {
        }
    }

    // Shows the recorded state at time t (the timeline): every state variable takes its value at t.
    public void replayTo(double t) {
        // Ignored while running.
        if (isRunning()) return;
        synchronized (this) {
            replay(t);
        }
        if (runManager != null && parent == null) report(true);
    }

    private void replay(double t) {
        if (!initialized || master == null) return;
        // Clamped to the recorded range: with start 0 and currentTime 8, t 12 gives 8 and t -3
        // gives 0.
        double d = Math.max(startTime, Math.min(t, currentTime));
        Context.enter();
        push();
        try {
            // reverse is on only for this one iterate pass and is cleared in the finally.
            reverse = true;
            reverseTime = time = d;
            mark++;
            master.iterate();
            mark++;
            // currentTime moves to d, so a later replay cannot go past it: after replaying from 8
            // to 3, replayTo(8) stays at 3.
            currentTime = time = d;
            // ticker is recomputed from the time: d 2.5 with start 0 and dt 0.5 gives 5.
            ticker = (int) Math.round((d - startTime) / dt);
        } finally {
            reverse = false;
            pop();
            Context.exit();
        }
    }

    public void stepBack() {
        replayTo(currentTime - dt);
    }

    private void push() {
        Primops p = primops();
        if (p == null) return;
        // The first top-level clock pushed becomes the main clock if none is set.
        if (parent == null && p.getMainClock() == null) p.setMainClock(this);
        p.push(this);
    }

    private void pop() {
        Primops p = primops();
        if (p != null) p.pop();
    }

    private Random stream(Object that, Object seedArg) {
        // Calls without an owner share the clock's generator.
        if (that == null || that instanceof Undefined) return random;
        Random r = (Random) streams.get(that);
        if (seedArg instanceof Number) {
            long s = ((Number) seedArg).longValue();
            // A numeric seed keeps the stream while the same seed is passed, so draws continue its
            // sequence; a different seed rebuilds it.
            if (r == null || !Long.valueOf(s).equals(seeds.get(that))) {
                r = new Random(s);
                streams.put(that, r);
                seeds.put(that, s);
            }
        } else if (r == null) {
            String name = that instanceof NSComponent ? String.valueOf(((NSComponent) that).name) : "";
            // Without a seed, the stream is made once, from the clock seed (or the next draw of
            // random) mixed with the component's name hash.
            r = new Random((seed == null ? random.nextLong() : seed) ^ name.hashCode());
            streams.put(that, r);
        }
        return r;
    }

    public double uniform(Random r, double lo, double hi) {
        return lo + r.nextDouble() * (hi - lo);
    }

    public double normal(Random r, double mean, double sd) {
        return mean + r.nextGaussian() * sd;
    }

    public double binomial(Random r, double n, double p) {
        int count = 0;
        // n is truncated, so 3.9 gives 3 trials, and an n of 0 or less gives 0.
        for (int i = 0; i < (int) n; i++) if (r.nextDouble() < p) count++;
        return count;
    }

    public double jsFunction_uniform(Object that, Object lo, Object hi) {
        // Ignores the owner and draws from the shared generator; the defaults are 0 and 1.
        return uniform(random, num(lo, 0.0), num(hi, 1.0));
    }

    public double jsFunction_uniform_seed(Object that, Object lo, Object hi, Object seed) {
        return uniform(stream(that, seed), num(lo, 0.0), num(hi, 1.0));
    }

    public double jsFunction_normal(Object that, Object mean, Object sd) {
        return normal(random, num(mean, 0.0), num(sd, 1.0));
    }

    public double jsFunction_normal_seed(Object that, Object mean, Object sd, Object seed) {
        return normal(stream(that, seed), num(mean, 0.0), num(sd, 1.0));
    }

    public double jsFunction_binomial(Object that, Object n, Object p) {
        return binomial(random, num(n, 1.0), num(p, 0.5));
    }

    public double jsFunction_binomial_seed(Object that, Object n, Object p, Object seed) {
        return binomial(stream(that, seed), num(n, 1.0), num(p, 0.5));
    }

    private static double num(Object o, double dflt) {
        return (o == null || o instanceof Undefined) ? dflt : Context.toNumber(o);
    }

    public void jsFunction_setConsole(Object c) {
        if (c instanceof Wrapper) c = ((Wrapper) c).unwrap();
        // Anything but a console is ignored.
        if (!(c instanceof NSConsole)) return;
        console = (NSConsole) c;
        Primops p = primops();
        // A top-level clock resets Primops and makes itself main and current. It also becomes the
        // console's top clock and records the strip, the reference that applyStrip compares
        // against.
        if (parent == null) {
            if (p != null) {
                p.reset();
                p.setMainClock(this);
                p.push(this);
            }
            console.setTopClock(this);
            snapshotStrip();
        }
    }

    public void jsFunction_setMaster(Object m) {
        if (m instanceof Wrapper) m = ((Wrapper) m).unwrap();
        // Anything that is not a Simulator clears the master, so init then throws.
        setMaster(m instanceof Simulator ? (Simulator) m : null);
    }

    public Object jsFunction_getMaster() {
        return master;
    }

    public void jsFunction_configure(Object start, Object end, Object dt, Object method) {
        configure(Context.toNumber(start), Context.toNumber(end), Context.toNumber(dt), Method.parse(method));
    }

    public void jsFunction_setSeed(Object s) {
        // Truncated to a long.
        setSeed((long) Context.toNumber(s));
    }

    // The script's init(): the control strip's start, end, dt and method are taken when the run
    // was captured from the frame or the strip was edited since the script was loaded (not while
    // batching, where the strip shows the inner model's timing).
    public boolean jsFunction_init() {
        applyStrip();
        return init();
    }

    private Object[] readStrip() {
        NSConsole c = getConsole();
        NVFrame f = c == null ? null : c.getFrame();
        // Sub-clocks, and consoles without a frame, never read the strip.
        if (f == null || parent != null) return null;
        try {
            Integer s = f.getStart(), e = f.getEnd();
            Double d = f.getDt();
            Method m = f.getMethod();
            if (s == null || e == null || d == null || m == null) return null;
            // The frame holds thousandths, so a start of 2500 becomes 2.5.
            return new Object[] {s / 1000.0, e / 1000.0, d / 1000.0, m};
        } catch (RuntimeException x) {
            return null;
        }
    }

    private void snapshotStrip() {
        strip = readStrip();
    }

    private boolean applyStrip() {
        Object[] now = readStrip();
        if (now == null || batching) return false;
        boolean captured = getConsole().getCaptured() != NSConsole.CaptureState.UNCAPTURED;
        // Arrays.equals compares element by element, so an unchanged strip leaves the script's own
        // timing in place.
        if (!captured && Arrays.equals(now, strip)) return false;
        configure((Double) now[0], (Double) now[1], (Double) now[2], (Method) now[3]);
        strip = now;
        return true;
    }

    public boolean jsFunction_step() {
        if (!initialized) jsFunction_init();
        boolean stepped = step();
        // Always reports, so a single step shows its time at once.
        report(true);
        return stepped;
    }

    public void jsFunction_run() {
        if (!initialized) jsFunction_init();
        run();
    }

    public void jsFunction_runToEnd() {
        // runToEnd initializes through init, without reading the strip.
        runToEnd();
    }

    public void jsFunction_stop() {
        stop();
    }

    public void jsFunction_stepBack() {
        stepBack();
    }

    public void jsFunction_replayTo(Object t) {
        replayTo(Context.toNumber(t));
    }

    public Object jsFunction_terminate() {
        return terminate();
    }

    public boolean jsFunction_isRunning() {
        return isRunning();
    }

    public boolean jsFunction_atEnd() {
        return atEnd();
    }

    public Object jsGet_time() {
        return time;
    }

    public Object jsGet_currentTime() {
        return currentTime;
    }

    public Object jsGet_dt() {
        return dt;
    }

    public Object jsGet_start() {
        return startTime;
    }

    public Object jsGet_end() {
        return endTime;
    }

    public Object jsGet_top() {
        return top;
    }

    public Object jsGet_method() {
        return method.toString();
    }

    public Object jsGet_stage() {
        return stage;
    }

    public Object jsGet_ticker() {
        return ticker;
    }

    public Object jsGet_dri() {
        return dri;
    }

    public Object jsGet_initialized() {
        return initialized;
    }

    public Object jsGet_running() {
        return isRunning();
    }

    public Object jsGet_batching() {
        return batching;
    }

    public Object getDefaultValue(Class hint) {
        // As a number the clock gives its time, so scripts can use it in arithmetic; otherwise it
        // gives its text.
        if (hint == Number.class || hint == Double.class) return time;
        return toString();
    }

    public String toString() {
        // For example: [Clock EULER 0.00000..10.0000 by 1.00000 at 0.00000].
        return String.format("[Clock %s %g..%g by %g at %g]", method, startTime, endTime, dt, time);
    }
}
