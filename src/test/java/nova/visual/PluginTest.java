/*
 * Checks plug-ins on the Plugins palette: listing, insertion by click, wiring by drag, and running
 * the captured script. palette() clicks the window's "Plugins" button and returns the dialog with
 * that title among the windows the frame owns; button() finds a button by its label anywhere in a
 * component tree. One test compiles a plug-in at run time into a temporary install folder and
 * points the static Nova.installDir and Nova.useInstallDir there, restoring both afterwards; the
 * other uses the Probe class from the test class path.
 */
package nova.visual;

import static nova.script.Harness.edt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.tools.ToolProvider;

import nova.Nova;
import nova.script.Harness;
import nova.script.host.VPlugin;
import nova.visual.doc.DocComponent;
import nova.visual.doc.DocItem;

import org.junit.jupiter.api.Test;

import plugins.Probe;

/** The Plugins palette (J16). */
class PluginTest {

    /**
     * Depth-first search that returns the first button in component order whose text matches, or
     * null if none does.
     */
    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
            AbstractButton b = k instanceof Container ? button((Container) k, text) : null;
            if (b != null) return b;
        }
        return null;
    }

    /**
     * Only the press carries the left-button-down mask, matching what a real click produces.
     */
    static void mouse(DocumentCanvas c, int id, Point p) {
        c.dispatchEvent(new MouseEvent(c, id, 0, id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0,
                p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Returns null if clicking the button opened no dialog titled "Plugins".
     */
    static JDialog palette(NVFrame f) {
        button(f.getContentPane(), "Plugins").doClick();
        for (Window w : f.getOwnedWindows())
            if (w instanceof JDialog && "Plugins".equals(((JDialog) w).getTitle())) return (JDialog) w;
        return null;
    }

    /** A plug-in off the class path, compiled into the plugins folder, loads and sees the start value. */
    @Test
    void pluginInThePluginsFolderIsLoadedAndReceivesTheStartValue() throws Exception {
        // The source defines a component with one input whose strobe method appends "time=input "
        // to a string that it shows as its display value.
        File home = new File(Harness.TMP, "install"), src = Harness.write("Meter.java", "package plugins; public class Meter extends nova.visual.doc.DocComponent {"
                + " String seen = \"\"; public Meter(int i, String b, int n, nova.visual.SettingsStore s, nova.visual.NVFrame f)"
                + " { super(i, b, n, s, f); } public static String[] LABELS(Integer i, Integer o) { return new String[] {\"x\"}; }"
                + " public void strobe(double t) { seen += t + \"=\" + getInput(t, 0) + \" \"; }"
                + " public Object getDisplayValue() { return seen; } }");
        // The compiler returns 0 on success; the test class path lets the source see the nova
        // classes, and -d puts the class under the install folder in its package folder.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", home.getPath(), src.getPath()));
        // The statics are saved here and restored in finally so later tests see the normal install
        // folder.
        String installDir = Nova.installDir;
        boolean useInstallDir = Nova.useInstallDir;
        Nova.installDir = home.getPath() + "/";
        Nova.useInstallDir = true;
        NVFrame f = null;
        try {
            // Stock s starts at 100 and is wired to the plug-in's pin 0; the expected trace below
            // shows it read at t = 0, 1 and 2 as 100, 110 and 120, rising by 10 each step.
            f = Harness.open(Harness.project("Meter", "EULER", 2, 1, Harness.stock(1, "s", "100", false, 100)
                    + Harness.flow(2, "in", -1, 1, false, "10") + "<Plugin id=\"3\" base=\"Meter\" name=\"Meter\" seqNo=\"0\""
                    + " x=\"260\" y=\"170\" width=\"80\" height=\"60\" className=\"plugins.Meter\" inputs=\"1\" outputs=\"0\"/>"
                    + "<connection sourceId=\"1\" sPin=\"0\" targetId=\"3\" tPin=\"0\"/>"));
            NVFrame g = f;
            assertNotNull(edt(() -> button(palette(g).getContentPane(), "Meter")), "Meter is listed");
            // The model is captured as a script, which loadAndExec then runs.
            Harness.capture(f);
            Harness.loadAndExec(f);
            Object seen = null;
            // Keeps the display value of the last DocComponent found in the model.
            for (Object d : f.getActiveDocument().getContent().getDocuments())
                if (d instanceof DocComponent) seen = ((DocComponent) d).getDisplayValue();
            assertEquals("0.0=100.0 1.0=110.0 2.0=120.0 ", seen);
        } finally {
            Harness.close(f);
            Nova.installDir = installDir;
            Nova.useInstallDir = useInstallDir;
        }
    }

    @Test
    void pluginIsListedInsertedWiredAndRunsAsAVPlugin() throws Exception {
        // A single term k with the constant value 2.5, which the probe should end up showing.
        NVFrame f = Harness.open(Harness.project("Plug", "EULER", 5, 1, Harness.term(1, "k", "2.5")));
        try {
            Probe probe = edt(() -> {
                JDialog palette = palette(f);
                assertNotNull(palette, "the Plugins palette window");
                AbstractButton entry = button(palette.getContentPane(), "Probe");
                assertNotNull(entry, "Probe is listed");
                assertEquals("Shows its input", entry.getToolTipText());
                // Clicking the palette entry arms insertion; the press and release at (300, 200)
                // then place a Probe on the canvas.
                entry.doClick();
                DocumentCanvas c = f.getCanvas();
                mouse(c, MouseEvent.MOUSE_PRESSED, new Point(300, 200));
                mouse(c, MouseEvent.MOUSE_RELEASED, new Point(300, 200));
                Probe p = null;
                for (Object d : f.getActiveDocument().getContent().getDocuments()) if (d instanceof Probe) p = (Probe) d;
                assertNotNull(p, "a Probe was inserted");
                Point pin = p.getView().getPinLocation(0);
                DocItem k = f.getActiveDocument().getDocumentByName("k");
                // Dragging from the probe's pin 0 to the centre of k wires k into the probe as one
                // incoming connection.
                mouse(c, MouseEvent.MOUSE_PRESSED, pin);
                mouse(c, MouseEvent.MOUSE_RELEASED, k.getView().getCenter());
                assertEquals(1, f.getActiveDocument().getContent().getWires().getIncomingConnections(p).size());
                return p;
            });
            String script = Harness.capture(f);
            // The captured script names the plug-in class as the base and feeds its input x from
            // k.
            assertTrue(script.contains("base: 'plugins.Probe'") && script.contains("x: 'k'"), script);
            Harness.loadAndExec(f);
            // After the run the probe's runtime component is a VPlugin, and it shows k's value,
            // 2.5.
            assertTrue(probe.getComponent() instanceof VPlugin, "runtime component: " + probe.getComponent());
            assertEquals(2.5, ((Number) probe.getDisplayValue()).doubleValue());
        } finally {
            Harness.close(f);
        }
    }
}
