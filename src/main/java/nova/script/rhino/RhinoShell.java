/*
 * Runs a JavaScript read-eval-print loop on its own daemon thread over one Global scope, with
 * every byte of output queued and written to the real stream by a second daemon thread. The
 * constructor starts the output pump, builds the Global, publishes the console into it and starts
 * the loop. readFiles is then called to load the startup scripts and define the script classes,
 * and readScript runs further scripts on the caller's thread. The loop, readFiles and readScript
 * all evaluate under evalLock, so only one of them runs code in the Global at a time. Another
 * thread can wait for each prompt through getPrompt, and pushError reaches whichever shell is
 * current.
 */
package nova.script.rhino;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.Primops;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

// A JavaScript REPL over a Global, fed through a pipe: each line read from the input is evaluated
// (lines are gathered until they form a complete statement), its value printed, and the prompt
// ">>> " written. readScript evaluates on the caller's thread. All output goes through one pump
// thread, so the console's pipe always has a live writer.
public class RhinoShell implements Runnable {

    /**
     * Written and also queued for getPrompt each time a complete statement has been handled.
     */
    public static final String PROMPT = ">>> ";

    /**
     * Printed instead of the prompt while the gathered lines still do not form a complete
     * statement, as after a line "function f() {".
     */
    static final String CONTINUE = "... ";

    // The script classes, defined after nova2.js in this order (a subclass defines its concrete
    // superclasses).
    static final String[] SCRIPT_CLASSES = {
        "nova.script.Primops", "nova.script.NSConsole", "nova.script.NSScope", "nova.script.Generator",
        "nova.script.host.Clock", "nova.script.host.Project",
        "nova.script.host.Term", "nova.script.host.Flow", "nova.script.host.Command",
        "nova.script.host.CodeChip", "nova.script.host.Stock", "nova.script.host.Variable",
        "nova.script.host.Sequence", "nova.script.host.Capsule", "nova.script.host.CellMatrix",
        "nova.script.host.AgentVector", "nova.script.host.AgentWrapper", "nova.script.host.NodeNetwork",
        "nova.script.host.Node", "nova.script.host.SimWorld", "nova.script.host.NetWorld",
        "nova.script.host.Graph", "nova.script.host.Table", "nova.script.host.Slider",
        "nova.script.host.Spinner", "nova.script.host.VPlugin"};

    /**
     * Marker for the end of input in the prompts queue.
     */
    private static final Object EOF = new Object();

    /**
     * The pump stops on this exact array. Identity is compared, so no copied write can match it.
     */
    private static final byte[] END = new byte[0];

    /**
     * The shell that pushError prints to. The constructor and setCurrent set it, and other threads
     * read it.
     */
    private static volatile RhinoShell current = null;

    /**
     * Shared by every shell, and each new shell overwrites it. configure gives it to each Context:
     * -1 runs interpreted, 0 compiled.
     */
    private static volatile int optimization = 0;

    static {
        // Done once, before any shell makes a Context.
        installFactory();
    }

    private final Global global;

    private final InputStream in;

    private final PrintStream out;

    private final NSConsole console;

    private final boolean debug;

    /**
     * Holds prompt strings, "Cannot init:" lines and the EOF marker.
     */
    private final LinkedBlockingQueue prompts = new LinkedBlockingQueue();

    /**
     * Each write becomes one array here, in order, for the pump to drain.
     */
    private final LinkedBlockingQueue<byte[]> output = new LinkedBlockingQueue<byte[]>();

    /**
     * Keeps the loop's evaluation apart from readFiles and readScript on other threads.
     */
    private final Object evalLock = new Object();

    public RhinoShell(InputStream in, PrintStream out, boolean debug, int memoryMode, NSConsole console) {
        this.in = in;
        this.console = console;
        this.debug = debug;
        // Memory mode 1 gives -1 (interpreted). Any other mode gives 0.
        optimization = memoryMode == 1 ? -1 : 0;
        // The pump has to be running before anything is written to out.
        startPump(out);
        this.out = new PrintStream(new OutputStream() {
            public void write(int b) {
                output.offer(new byte[] {(byte) b});
            }

            public void write(byte[] b, int off, int len) {
                // The bytes are copied because the caller may reuse its buffer once write returns.
                // Empty writes are dropped.
                if (len > 0) output.offer(java.util.Arrays.copyOfRange(b, off, off + len));
            }
        }, true);
        // enter configures the Context itself, which matters when installFactory found another
        // global factory already in place.
        Context cx = enter();
        try {
            global = new Global(cx);
            global.shell = this;
            global.setOut(this.out);
            global.setErr(this.out);
            // Shell functions that read input see its end at once.
            global.setIn(new ByteArrayInputStream(new byte[0]));
            Engine.setScopes(global);
            if (console != null) {
                // DONTENUM keeps both names out of for-in loops over the global object.
                global.defineProperty("console", console, ScriptableObject.DONTENUM);
                global.defineProperty("__jconsole__", new NativeJavaObject(global, console, NSConsole.class),
                                      ScriptableObject.DONTENUM);
            }
        } finally {
            Context.exit();
        }
        // The building thread (the event thread) keeps a Context, for host code that runs from
        // Swing events and expects one.
        if (Context.getCurrentContext() == null) enter();
        current = this;
        Thread repl = new Thread(this, "Script shell");
        // As a daemon, the loop thread does not keep the JVM alive.
        repl.setDaemon(true);
        repl.start();
    }

    // Every Context made from now on speaks ES6, runs compiled ("Speed") or interpreted ("Memory"),
    // and gives Java strings, numbers and booleans to scripts as plain values.
    public static synchronized void installFactory() {
        // Keeps an existing global factory. Contexts made through enter are still configured.
        if (ContextFactory.hasExplicitGlobal()) return;
        try {
            // If another caller installs a factory first, initGlobal throws and the empty catch
            // leaves that factory in place.
            ContextFactory.initGlobal(new ContextFactory() {
                protected Context makeContext() {
                    Context cx = super.makeContext();
                    configure(cx);
                    return cx;
                }
            });
        } catch (IllegalStateException e) {
        }
    }

    static void configure(Context cx) {
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(optimization);
        // Java strings, numbers and booleans reach scripts as plain JavaScript values, not as
        // wrapped Java objects.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
    }

    static Context enter() {
        Context cx = Context.enter();
        configure(cx);
        return cx;
    }

    private void startPump(final PrintStream sink) {
        Thread pump = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        byte[] b = output.take();
                        if (b == END) break;
                        sink.write(b, 0, b.length);
                        // Flushing only once the queue is empty writes a burst of small writes in
                        // one go.
                        if (output.isEmpty()) sink.flush();
                    }
                } catch (InterruptedException e) {
                }
                // Bytes already written by the loop to sink are flushed once END has arrived or
                // the pump was interrupted.
                sink.flush();
            }
        }, "Script shell output");
        pump.setDaemon(true);
        pump.start();
    }

    public Global getGlobal() {
        return global;
    }

    public static void setCurrent(RhinoShell shell) {
        current = shell;
        // Engine's scopes follow whichever shell last started an evaluation.
        Engine.setScopes(shell.global);
    }

    // Loads the class-path scripts (null entries are skipped), defines the script classes, then
    // calls the script function __startup__ if there is one.
    public void readFiles(URL[] urls) {
        Context cx = enter();
        setCurrent(this);
        try {
            synchronized (evalLock) {
                for (URL url : urls) {
                    if (url == null) {
                        println("A script resource is missing from the class path");
                        continue;
                    }
                    try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        // The error text shows the file name, so "/scripts/nova2.js" is named
                        // "nova2.js".
                        String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
                        cx.evaluateReader(global, r, name, 1, null);
                    } catch (IOException | RhinoException e) {
                        println("Cannot load " + url + ": " + errorText(e));
                    }
                }
                defineClasses();
                if (console != null) {
                    // The console now gets the NSConsole prototype and the global parent, so
                    // scripts can use the NSConsole members on it.
                    Scriptable proto = ScriptableObject.getClassPrototype(global, "NSConsole");
                    if (proto != null) console.setPrototype(proto);
                    console.setParentScope(global);
                }
                try {
                    cx.evaluateString(global, "if (typeof __startup__ == 'function') __startup__();",
                                      "<startup>", 1, null);
                } catch (RhinoException e) {
                    println("Startup error: " + errorText(e));
                }
                // Installs a default Primops unless the startup code already gave the console one.
                if (console != null && !(ScriptableObject.getProperty(console, "primops") instanceof Primops))
                    console.setPrimops(new Primops());
            }
        } finally {
            Context.exit();
        }
    }

    private void defineClasses() {
        for (String name : SCRIPT_CLASSES) {
            try {
                Class c = Class.forName(name);
                // Defining with mapInheritance also defines superclasses, so a class already
                // defined that way, or by an earlier readFiles, is skipped.
                if (ScriptableObject.getClassPrototype(global, className(c)) == null)
                    ScriptableObject.defineClass(global, c, false, true);
            } catch (ClassNotFoundException e) {
                if (debug) println("No class " + name);
            } catch (Throwable e) {
                // Errors thrown inside reflection arrive wrapped, so the real cause is reported.
                Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                println("Cannot define " + name + ": " + errorText(t));
                if (debug) t.printStackTrace();
            }
        }
    }

    private static String className(Class c) {
        // Gives the name the class's prototype is looked up by, so nova.script.host.Table gives
        // "Table".
        return c.getSimpleName().substring(c.getSimpleName().lastIndexOf('$') + 1);
    }

    // Evaluates a script on the caller's thread. Errors are printed to the console.
    public void readScript(String script) {
        if (script == null) return;
        Context cx = enter();
        setCurrent(this);
        try {
            synchronized (evalLock) {
                cx.evaluateString(global, script, "<script>", 1, null);
            }
        } catch (RhinoException e) {
            println(errorText(e));
            if (debug) println(e.getScriptStackTrace());
        } catch (RuntimeException e) {
            println("Error: " + e);
            if (debug) e.printStackTrace();
        } finally {
            Context.exit();
        }
    }

    // The next prompt the shell prints (">>> ") or status line ("Cannot init: ..."); null once the
    // shell's input has ended.
    public String getPrompt() {
        try {
            // Blocks until the loop prints a prompt, a status line is pushed, or input ends.
            Object p = prompts.take();
            if (p == EOF) {
                // EOF is put back, so every later call also returns null instead of blocking.
                prompts.offer(EOF);
                return null;
            }
            return (String) p;
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void run() {
        Context cx = enter();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder buf = new StringBuilder();
            int lineNo = 1, startLine = 1;
            prompt();
            String line;
            while ((line = reader.readLine()) != null) {
                if (buf.length() == 0) startLine = lineNo;
                lineNo++;
                buf.append(line).append('\n');
                String src = buf.toString();
                // False while the input is incomplete. The line is kept, and the next one is
                // appended to it.
                if (!cx.stringIsCompilableUnit(src)) {
                    out.print(CONTINUE);
                    continue;
                }
                buf.setLength(0);
                // A blank line gets a new prompt and is not evaluated.
                if (src.trim().length() > 0) evalLine(cx, src, startLine);
                prompt();
            }
        } catch (IOException e) {
        } finally {
            Context.exit();
            // Callers waiting in getPrompt are woken with null.
            prompts.offer(EOF);
            out.flush();
            // END is queued after all remaining output, so the pump writes that output before
            // stopping.
            output.offer(END);
        }
    }

    private void evalLine(Context cx, String src, int line) {
        setCurrent(this);
        try {
            Object result;
            synchronized (evalLock) {
                result = cx.evaluateString(global, src, "<stdin>", line, null);
            }
            // Results that are null or undefined, such as that of "var x = 1", print nothing.
            if (result != null && !(result instanceof Undefined)) println(Context.toString(result));
        } catch (RhinoException e) {
            println(errorText(e));
            if (debug) println(e.getScriptStackTrace());
        } catch (RuntimeException e) {
            println("Error: " + e);
        }
    }

    private void prompt() {
        out.print(PROMPT);
        out.flush();
        // Queued after the flush, so a getPrompt caller learns of the prompt only once it has been
        // sent to the pump.
        prompts.offer(PROMPT);
    }

    public void println(String s) {
        out.println(s);
        out.flush();
    }

    // Prints an error (or a status line) on the console of the current shell. Lines starting with
    // "Cannot init:" are also handed to getPrompt().
    public static void pushError(String error) {
        // current is read once, so a setCurrent on another thread cannot switch shells in the
        // middle of the call.
        RhinoShell shell = current;
        if (error == null) error = "null";
        if (shell == null) {
            System.err.println(error);
            return;
        }
        // One trailing newline is removed because println adds its own.
        shell.println(error.endsWith("\n") ? error.substring(0, error.length() - 1) : error);
        // The trimmed line also wakes a caller of getPrompt, which returns it as a status line.
        if (error.startsWith("Cannot init:")) shell.prompts.offer(error.trim());
    }

    public static String errorText(Throwable e) {
        // Reports the Java exception thrown by host code a script called, with the script
        // position, as in "Error: boom (<stdin>#3)".
        if (e instanceof WrappedException) {
            Throwable w = ((WrappedException) e).getWrappedException();
            return "Error: " + (w.getMessage() == null ? w.toString() : w.getMessage()) + " ("
                    + ((RhinoException) e).sourceName() + "#" + ((RhinoException) e).lineNumber() + ")";
        }
        if (e instanceof RhinoException) return "Error: " + e.getMessage();
        return "Error: " + (e.getMessage() == null ? e.toString() : e.getMessage());
    }
}
