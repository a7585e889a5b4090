package nova.visual;

import static nova.script.Harness.edt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import nova.script.Harness;
import nova.script.host.VPlugin;
import nova.visual.doc.DocItem;

import org.junit.jupiter.api.Test;

import plugins.Probe;

/** The Plugins palette (J16). */
class PluginTest {

    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
            AbstractButton b = k instanceof Container ? button((Container) k, text) : null;
            if (b != null) return b;
        }
        return null;
    }

    static void mouse(DocumentCanvas c, int id, Point p) {
        c.dispatchEvent(new MouseEvent(c, id, 0, id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0,
                p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void pluginIsListedInsertedWiredAndRunsAsAVPlugin() throws Exception {
        NVFrame f = Harness.open(Harness.project("Plug", "EULER", 5, 1, Harness.term(1, "k", "2.5")));
        try {
            Probe probe = edt(() -> {
                button(f.getContentPane(), "Plugins").doClick();
                JDialog palette = null;
                for (Window w : f.getOwnedWindows())
                    if (w instanceof JDialog && "Plugins".equals(((JDialog) w).getTitle())) palette = (JDialog) w;
                assertNotNull(palette, "the Plugins palette window");
                AbstractButton entry = button(palette.getContentPane(), "Probe");
                assertNotNull(entry, "Probe is listed");
                assertEquals("Shows its input", entry.getToolTipText());
                entry.doClick();
                DocumentCanvas c = f.getCanvas();
                mouse(c, MouseEvent.MOUSE_PRESSED, new Point(300, 200));
                mouse(c, MouseEvent.MOUSE_RELEASED, new Point(300, 200));
                Probe p = null;
                for (Object d : f.getActiveDocument().getContent().getDocuments()) if (d instanceof Probe) p = (Probe) d;
                assertNotNull(p, "a Probe was inserted");
                Point pin = p.getView().getPinLocation(0);
                DocItem k = f.getActiveDocument().getDocumentByName("k");
                mouse(c, MouseEvent.MOUSE_PRESSED, pin);
                mouse(c, MouseEvent.MOUSE_RELEASED, k.getView().getCenter());
                assertEquals(1, f.getActiveDocument().getContent().getWires().getIncomingConnections(p).size());
                return p;
            });
            String script = Harness.capture(f);
            assertTrue(script.contains("base: 'plugins.Probe'") && script.contains("x: 'k'"), script);
            Harness.loadAndExec(f);
            assertTrue(probe.getComponent() instanceof VPlugin, "runtime component: " + probe.getComponent());
            assertEquals(2.5, ((Number) probe.getDisplayValue()).doubleValue());
        } finally {
            Harness.close(f);
        }
    }
}
