/*
 * Gives the GUI tests one shared setup and a set of helpers. Loading the class makes a temporary
 * directory, points user.home at a folder inside it, deletes it all at JVM shutdown, and installs
 * a toolkit-wide listener that logs each modal dialog's title as it opens and then disposes the
 * dialog. Helpers build .nva project XML from stock, flow and term fragments, write it into TMP,
 * open it in an NVFrame, and drive the frame's console through Capture, Load and Exec. Every touch
 * of Swing state goes through edt, which runs the work on the event dispatch thread and blocks the
 * calling test thread until it is done.
 */
package nova.script;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import nova.script.host.Clock;
import nova.visual.NVFrame;

/** Drives project windows the way their users do; keeps ~/_Nova.properties out of reach. */
public final class Harness {

    /**
     * Made once per JVM. Every file the helpers write and the substitute home folder live here,
     * and the shutdown hook removes the whole tree.
     */
    public static final File TMP;

    /** Titles of the modal dialogs shown (each is closed at once, as if cancelled). */
    public static final List<String> DIALOGS = new CopyOnWriteArrayList<>();

    static {
        try {
            TMP = Files.createTempDirectory("nova-test").toFile();
            File home = new File(TMP, "home");
            home.mkdirs();
            // Affects only code that reads user.home after this point, so this class has to be
            // initialised before anything else looks up the home directory.
            System.setProperty("user.home", home.getPath());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(TMP)));
            // Registered on the default toolkit, so it sees the window events of every window in
            // the JVM, including dialogs opened deep inside menu actions.
            Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                // Only modal dialogs are closed. Non-modal windows such as tool palettes stay open
                // for tests to use.
                if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog
                        && ((Dialog) e.getSource()).isModal()) {
                    Dialog d = (Dialog) e.getSource();
                    // Written on the event dispatch thread and read from test threads, which is
                    // why DIALOGS is a copy-on-write list.
                    DIALOGS.add(d.getTitle());
                    // Disposal is queued rather than done here. Any other listener handling the
                    // same WINDOW_OPENED event can then set the dialog's answer first, and the
                    // code that showed the modal dialog resumes with that answer or with none.
                    SwingUtilities.invokeLater(d::dispose);
                }
            }, AWTEvent.WINDOW_EVENT_MASK);
        } catch (IOException e) {
            // Failing here fails class initialisation, so every later use of Harness in the same
            // JVM fails too.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so test bodies can be passed to edt
     * without wrapping.
     */
    public interface Job {
        void run() throws Exception;
    }

    private Harness() {
    }

    /**
     * Children are removed before their directory because File.delete cannot remove a directory
     * that still has entries. listFiles gives null for a plain file, which ends the recursion.
     * Failed deletions are ignored.
     */
    private static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File g : in) delete(g);
        f.delete();
    }

    /**
     * Runs the callable on the event dispatch thread with invokeAndWait, blocking until it
     * finishes, and hands its result back to the caller's thread. It must not be called from the
     * event dispatch thread itself, where invokeAndWait throws.
     */
    public static <T> T edt(Callable<T> c) throws Exception {
        // Slot 0 holds the result and slot 1 anything thrown. An array is used because the lambda
        // cannot assign the caller's locals.
        Object[] out = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = c.call();
            } catch (Throwable t) {
                out[1] = t;
            }
        });
        if (out[1] instanceof Exception) throw (Exception) out[1];
        // Errors such as AssertionError are not Exceptions, so they are rethrown wrapped, with the
        // original as cause. Either way the calling test fails.
        if (out[1] != null) throw new AssertionError(out[1]);
        // The cast is unchecked, so a wrong T shows up only where the caller uses the value.
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /**
     * Same as the callable form with a null result. Exceptions and assertion failures from the job
     * reach the caller the same way.
     */
    public static void edt(Job j) throws Exception {
        edt(() -> {
            j.run();
            return null;
        });
    }

    /**
     * Creates or overwrites TMP/name with the text in UTF-8, so writing the same name twice keeps
     * only the second text.
     */
    public static File write(String name, String text) throws IOException {
        File f = new File(TMP, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A project window opened on a file, as `nova.Nova project.nva` does. */
    public static NVFrame open(File nva) throws Exception {
        // The frame is built and shown on the event dispatch thread, and each frame gets its own
        // empty Properties object.
        return edt(() -> {
            NVFrame f = new NVFrame(nva, null, null, new Properties(), false);
            f.setVisible(true);
            return f;
        });
    }

    /**
     * Accepts null so cleanup code can call it even when opening failed. The simulation is stopped
     * before the window is disposed.
     */
    public static void close(NVFrame f) throws Exception {
        if (f != null) edt(() -> {
            f.getConsole().stopSim();
            f.dispose();
        });
    }

    /** The console's Capture action. */
    public static String capture(NVFrame f) throws Exception {
        return edt(() -> {
            f.getConsole().capture();
            return f.getConsole().getScript();
        });
    }

    /** Load, then Exec at full speed; waits for the clock to reach its end. */
    public static Clock loadAndExec(NVFrame f) throws Exception {
        NSConsole c = f.getConsole();
        edt(() -> {
            // Speed, Load and Exec run in one event-thread task, so Exec starts on the program
            // just loaded.
            f.getToolsPanel().setSpeed(1000);
            c.loadProgram();
            c.execProgram();
        });
        Clock clock = c.getClock();
        // A null clock means Exec never started a run. The console text is attached to the failure
        // to show what Load and Exec printed.
        if (clock == null) fail("no clock after Exec:\n" + f.getConsole().getFrameConsole().getText());
        // A twenty-second limit on the whole run, measured on the test thread.
        long end = System.currentTimeMillis() + 20000;
        // Keeps waiting while any of three things holds: the clock is running, it has not reached
        // its end, or the console's button has not yet reached END. The button state is Swing
        // state and is read on the event thread, while the clock is polled from the test thread
        // every 5 ms.
        while (clock.isRunning() || !clock.atEnd() || edt(() -> c.getButState()) != NSConsole.ButState.END) {
            if (System.currentTimeMillis() > end) fail("run did not end; console:\n" + c.getFrameConsole().getText());
            Thread.sleep(5);
        }
        return clock;
    }

    /** Opens a NovaScript file in the console (Open...), then Load and Exec. */
    public static Clock runScript(NVFrame f, String js) throws Exception {
        // System.nanoTime gives each script file its own name in TMP.
        File file = write("s" + System.nanoTime() + ".js", js);
        edt(() -> f.getConsole().loadNS(file));
        return loadAndExec(f);
    }

    public static Object eval(NVFrame f, String expr) throws Exception {
        // Evaluated on the event thread against the console's global scope, so expressions see the
        // model's names such as __master__.
        return edt(() -> Engine.eval(expr, f.getConsole().getGlobal()));
    }

    public static double num(NVFrame f, String expr) throws Exception {
        Object v = eval(f, expr);
        // A non-numeric result, null included, fails with the console text attached. Any Number
        // subtype is then widened to double.
        if (!(v instanceof Number)) fail(expr + " gave " + v + "; console:\n" + f.getConsole().getFrameConsole().getText());
        return ((Number) v).doubleValue();
    }

    /** A one-model project file; body holds the model's elements. */
    public static File project(String name, String method, int end, double dt, String body) throws IOException {
        // Times are written in thousandths. End 6 and dt 1 give top="6000" and delta="1000.0", and
        // dt 0.25 gives delta="250.0", since the double keeps its decimal point. The same name
        // becomes the project name, the main model's base and the file name, and bot is always 0.
        return write(name + ".nva", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project name=\"" + name + "\">\n"
                + " <model id=\"0\" base=\"" + name + "\" seqNo=\"0\" bot=\"0\" top=\"" + end * 1000 + "\" delta=\""
                + dt * 1000 + "\" speed=\"1000\" method=\"" + method + "\" mainmodel=\"true\">\n" + body
                + " </model>\n</project>\n");
    }

    /**
     * Only x varies; y is fixed at 100. init goes into the exp attribute unescaped, so it must
     * already be valid XML attribute text.
     */
    public static String stock(int id, String name, String init, boolean noNeg, int x) {
        return "  <Stock id=\"" + id + "\" name=\"" + name + "\" seqNo=\"0\" x=\"" + x
                + "\" y=\"100\" width=\"40\" height=\"30\" exp=\"" + init + "\" history=\"0\" noNeg=\"" + noNeg + "\"/>\n";
    }

    /**
     * src and tgt are element ids, and tests pass -1 for an end with no stock. x is 60 + 30·id, so
     * flow 1 sits at 90 and flow 3 at 150. exp is inserted unescaped, like a stock's initial
     * value.
     */
    public static String flow(int id, String name, int src, int tgt, boolean bi, String exp) {
        return "  <Flow id=\"" + id + "\" name=\"" + name + "\" seqNo=\"0\" x=\"" + (60 + id * 30)
                + "\" y=\"115\" width=\"20\" height=\"20\" sourceId=\"" + src + "\" targetId=\"" + tgt + "\" biflow=\"" + bi
                + "\" exp=\"" + exp + "\"/>\n";
    }

    /**
     * x is 40 + 40·id, so term 10 lands at 440. y is fixed at 200, and exp is inserted unescaped.
     */
    public static String term(int id, String name, String exp) {
        return "  <Term id=\"" + id + "\" name=\"" + name + "\" seqNo=\"0\" x=\"" + (40 + id * 40)
                + "\" y=\"200\" width=\"30\" height=\"20\" exp=\"" + exp + "\"/>\n";
    }
}
