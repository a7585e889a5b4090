/*
 * Drives editing work through an NVFrame the way a user would: menu actions through handleAction,
 * synthetic mouse presses and drags on the DocumentCanvas, and dialogs answered in code. Before
 * each test a fresh Pond window opens and Harness.DIALOGS is emptied, so the recorded titles are
 * only those this test caused. To answer a dialog, a test calls answer, edit or saveAs before the
 * action that opens it. The one-shot listener acts inside the WINDOW_OPENED event, ahead of the
 * Harness listener's queued dispose, and a modal dialog nobody answers is simply closed and its
 * title logged. Answers that never fire are removed after the test.
 */
package nova.visual;

import static nova.script.Harness.edt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import nova.modelbrowser.ModelBrowserPanel;
import nova.script.Harness;
import nova.visual.doc.ChipDoc;
import nova.visual.doc.DataInput;
import nova.visual.doc.DocItem;
import nova.visual.doc.Flow;
import nova.visual.doc.util.UtilItem;
import nova.visual.util.ChipPanelBase;
import nova.visual.util.EquationPanel;
import nova.visual.view.ArrowEdge;
import nova.visual.view.PhantomNode;
import nova.visual.view.ViewNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** File menu, drawing, dialogs and Tools menu jobs (J2, J5, J6, J11, J12, J15, J18-J24). */
class EditingJobsTest {

    static {
        // Set in the class's static block, so it precedes any file dialog this class opens.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true"); // the AWT file dialog, answered in Java
    }

    /**
     * Every listener registered by answer, kept so close() can take off any whose dialog never
     * opened. One that already fired has removed itself from the toolkit but still sits here.
     */
    static final List<AWTEventListener> PENDING = new ArrayList<>();

    NVFrame frame;

    @BeforeEach
    void open() throws Exception {
        frame = Harness.open(new File(FrameTest.POND));
        // Cleared after opening, so the list holds only the dialogs the test itself raises.
        Harness.DIALOGS.clear();
    }

    @AfterEach
    void close() throws Exception {
        // Unfired answers are taken off the toolkit here. Left on, they would answer a same-titled
        // dialog in a later test.
        for (AWTEventListener l : PENDING) Toolkit.getDefaultToolkit().removeAWTEventListener(l);
        PENDING.clear();
        Harness.close(frame);
    }

    /** Answers the next modal dialog with this title (a file dialog has none) before the Harness closes it. */
    static void answer(String title, Consumer<Dialog> act) {
        // A one-slot array so the lambda can refer to itself and unregister.
        AWTEventListener[] l = new AWTEventListener[1];
        l[0] = e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog
                    && title.equals(((Dialog) e.getSource()).getTitle())) {
                // Removed before act runs, so each answer handles one dialog only, even if act
                // opens another with the same title.
                Toolkit.getDefaultToolkit().removeAWTEventListener(l[0]);
                // Runs synchronously within the WINDOW_OPENED dispatch, before the Harness's
                // deferred dispose, so whatever act sets is what the dialog hands back.
                act.accept((Dialog) e.getSource());
            }
        };
        PENDING.add(l[0]);
        Toolkit.getDefaultToolkit().addAWTEventListener(l[0], AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Depth-first over c's children in component order, returning the first match, which may lie
     * in a nested container. Returns null when nothing matches.
     */
    static <T> T find(Container c, Class<T> cls, Predicate<T> p) {
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k) && p.test(cls.cast(k))) return cls.cast(k);
            T t = k instanceof Container ? find((Container) k, cls, p) : null;
            if (t != null) return t;
        }
        return null;
    }

    /** Puts text into the dialog's field that shows `old`, then presses OK. */
    static void edit(String title, String old, String text) {
        answer(title, d -> {
            // The field is chosen by its current text, so old must match exactly what the dialog
            // shows. OK is given by setting the option pane's value.
            find(d, JTextComponent.class, t -> t.getText().equals(old)).setText(text);
            find(d, JOptionPane.class, p -> true).setValue(JOptionPane.OK_OPTION);
        });
    }

    /**
     * Presses at p, sends one drag event straight to `to` when the two differ, then releases at
     * `to`. The release carries no button-down modifier because the button is up by then. A clicks
     * value of 2 makes the press and release a double-click.
     */
    static void mouse(DocumentCanvas c, Point p, Point to, int clicks) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
        if (!p.equals(to))
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, to.x, to.y, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, to.x, to.y, clicks, false, MouseEvent.BUTTON1));
    }

    /**
     * The center of the named element's view on the active model's canvas.
     */
    Point center(String name) {
        return frame.getActiveDocument().getDocumentByName(name).getView().getCenter();
    }

    @Test
    void newProjectAsksFirstWhenChangedThenStartsEmpty() throws Exception {
        edt(() -> {
            // With the model marked changed, New raises the Close save prompt, which the Harness
            // cancels, so Pond's six elements stay. After markSaved the second New is not stopped,
            // and it leaves an empty untitled model that the canvas must now show.
            frame.getActiveDocument().markModified();
            frame.handleAction(SaveMode.NEW, null);
            assertEquals(List.of("Close"), Harness.DIALOGS);
            assertEquals(6, FrameTest.names(frame.getActiveDocument()).size(), "Cancel keeps the project");
            frame.getActiveProject().markSaved();
            frame.handleAction(SaveMode.NEW, null);
            assertEquals(NVFrame.UNTITLED_NAME, frame.getActiveProject().getName());
            assertTrue(FrameTest.names(frame.getActiveDocument()).isEmpty());
            assertSame(frame.getActiveDocument(), frame.getCanvas().model());
        });
    }

    @Test
    void modelLibraryListsPondAndLoadsIt() throws Exception {
        String[] seen = new String[1];
        // Expands every row, re-reading the row count on each pass so rows revealed by an
        // expansion get expanded too. It then selects the row named Pond (the last one if
        // several), records the browser's selected name and presses the enabled Load button.
        Consumer<Dialog> load = d -> {
            ModelBrowserPanel mp = find(d, ModelBrowserPanel.class, p -> true);
            JTree tree = find(mp, JTree.class, t -> true);
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
            for (int i = 0; i < tree.getRowCount(); i++)
                if ("Pond".equals(tree.getPathForRow(i).getLastPathComponent().toString())) tree.setSelectionRow(i);
            seen[0] = mp.getSelectedName();
            find(d, AbstractButton.class, b -> "Load".equals(b.getText()) && b.isEnabled()).doClick();
        };
        // Registered before the action, since the Model Library dialog opens and closes inside
        // handleAction.
        answer("Model Library", load);
        edt(() -> {
            frame.handleAction(SaveMode.NEW, null);
            frame.handleAction(SaveMode.MODELBROWSER, null);
            assertEquals("Pond", seen[0]);
            assertEquals(FrameTest.POND_NAMES, FrameTest.names(frame.getActiveDocument()));
            assertEquals("Nova - Pond:Pond", frame.getTitle());
        });
        // This second answer never fires. After everything is deleted the model counts as changed,
        // so the Close save prompt comes first and is cancelled, and the library is not opened;
        // close() removes the leftover listener.
        answer("Model Library", load);
        edt(() -> {
            frame.getCanvas().selectAll();
            frame.handleAction(SaveMode.DELETE, null);
            Harness.DIALOGS.clear();
            frame.handleAction(SaveMode.MODELBROWSER, null);
            assertEquals(List.of("Close"), Harness.DIALOGS);
            assertTrue(FrameTest.names(frame.getActiveDocument()).isEmpty(), "closing the save prompt keeps the changed project");
        });
    }

    @Test
    void newWindowIsListedInTheWindowMenuAndPicked() throws Exception {
        NVFrame other = edt(() -> {
            // LAUNCH adds exactly one frame, which is taken as the newest element of openFrames.
            int n = NVFrame.openFrames.size();
            frame.handleAction(SaveMode.LAUNCH, null);
            assertEquals(n + 1, NVFrame.openFrames.size());
            return (NVFrame) NVFrame.openFrames.lastElement();
        });
        try {
            edt(() -> {
                assertTrue(other.isShowing());
                assertEquals(NVFrame.UNTITLED_NAME, other.getActiveProject().getName());
                // The Window menu is the fourth menu. It holds the two commands and one more
                // entry, then one item per open frame from index 3 in openFrames order, hence size
                // + 3.
                JMenu window = frame.getJMenuBar().getMenu(3);
                assertEquals("Cycle Through Windows", window.getItem(0).getText());
                assertEquals("Bring All to Front", window.getItem(1).getText());
                assertEquals(NVFrame.openFrames.size() + 3, window.getItemCount());
                // Each pick is checked by hiding the other window first: choosing its item, or
                // cycling from frame, must make it visible again.
                other.setVisible(false);
                window.getItem(3 + NVFrame.openFrames.indexOf(other)).doClick();
                assertTrue(other.isVisible());
                other.setVisible(false);
                window.getItem(0).doClick();
                assertTrue(other.isVisible(), "the window after this one comes next");
            });
        } finally {
            // Closed in finally so the second window does not outlive a failed assertion.
            Harness.close(other);
        }
    }

    /** A stock with a flow in from a cloud and a flow out to a cloud, both clouds beyond the other elements. */
    static File cloudModel() throws java.io.IOException {
        // rain adds 2 per step from a cloud at (20, 260), and drain takes rate·Water to a cloud at
        // (400, 125), with rate 0.1.
        return Harness.project("Clouds", "EULER", 10, 1, Harness.stock(0, "Water", "100", false, 100)
                + "  <Flow id=\"1\" name=\"drain\" seqNo=\"0\" x=\"250\" y=\"115\" width=\"20\" height=\"20\" sourceId=\"0\""
                + " targetId=\"-1\" biflow=\"false\" exp=\"rate*Water\"><targetCloud x=\"400\" y=\"125\"/></Flow>\n"
                + "  <Flow id=\"2\" name=\"rain\" seqNo=\"0\" x=\"100\" y=\"250\" width=\"20\" height=\"20\" sourceId=\"-1\""
                + " targetId=\"0\" biflow=\"false\" exp=\"2\"><sourceCloud x=\"20\" y=\"260\"/></Flow>\n"
                + Harness.term(3, "rate", "0.1"));
    }

    /** Answers the next file dialog with this file and presses Save. */
    static void saveAs(File out) {
        // A file dialog has an empty title. The directory and file name are set directly, then the
        // Save button is found by its label and sent an ActionEvent, since an AWT Button has no
        // doClick.
        answer("", d -> {
            FileDialog fd = (FileDialog) d;
            fd.setDirectory(out.getParent());
            fd.setFile(out.getName());
            java.awt.Button save = find(fd, java.awt.Button.class, b -> "Save".equals(b.getLabel()));
            save.dispatchEvent(new java.awt.event.ActionEvent(save, java.awt.event.ActionEvent.ACTION_PERFORMED, "Save"));
        });
    }

    @Test
    void printWritesAJpegOfTheActiveModelWithItsClouds() throws Exception {
        // The print action opens a save dialog, which is answered with Shot.jpg in TMP.
        File out = new File(Harness.TMP, "Shot.jpg");
        NVFrame f = Harness.open(cloudModel());
        saveAs(out);
        edt(() -> f.handleAction(SaveMode.PRINT, null));
        Harness.close(f);
        assertTrue(out.isFile(), "no image; dialogs " + Harness.DIALOGS);
        java.awt.image.BufferedImage img = ImageIO.read(out);
        // The image spans the full canvas width.
        assertEquals(NVFrame.CANVAS_WIDTH, img.getWidth());
        // Every pixel in the first and last columns must be light. The low byte of getRGB is blue,
        // and a threshold above 200 leaves room for JPEG noise; a dark pixel there means the
        // drawing, clouds included, reached the edge.
        for (int y = 0; y < img.getHeight(); y++)
            for (int x : new int[] { 0, img.getWidth() - 1 })
                assertTrue((img.getRGB(x, y) & 0xff) > 200, "drawing cut at the edge x=" + x + ", y=" + y);
    }

    @Test
    void saveOfANewProjectNamedByNewMainModelAsksForAFile() throws Exception {
        File out = new File(Harness.TMP, "Pipe.nva");
        // The answer gives the new main model the name Pipe, which the project then takes.
        answer("New Main Model", d -> {
            JOptionPane p = find(d, JOptionPane.class, x -> true);
            p.setInputValue("Pipe");
            p.setValue(JOptionPane.OK_OPTION);
        });
        edt(() -> {
            // Marked saved so New clears the window without a prompt. After New Model, the model
            // is marked changed so Save has work to do.
            frame.getActiveProject().markSaved();
            frame.handleAction(SaveMode.NEW, null);
            frame.handleAction(SaveMode.NEW_MODEL, null);
            frame.getActiveDocument().markModified();
            assertEquals("Pipe", frame.getActiveProject().getName());
        });
        // Saving this new project asks for a file, and saveAs answers with Pipe.nva in TMP.
        saveAs(out);
        edt(() -> frame.handleAction(SaveMode.SAVE, null));
        assertTrue(out.isFile(), "not saved; dialogs " + Harness.DIALOGS);
        // Reopened from disk to show that the name was stored in the file.
        NVFrame f = Harness.open(out);
        assertEquals("Pipe", edt(() -> f.getActiveProject().getName()));
        Harness.close(f);
    }

    @Test
    void closeAndExitAskToSaveAndCancelKeepsTheWindow() throws Exception {
        edt(() -> {
            // A WINDOW_CLOSING event and the Exit action each raise a Close save prompt. Both are
            // cancelled by the Harness, so the frame stays showing and listed.
            frame.getActiveDocument().markModified();
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            frame.handleAction(SaveMode.EXIT, null);
            assertEquals(List.of("Close", "Close"), Harness.DIALOGS);
            assertTrue(frame.isShowing());
            assertTrue(NVFrame.openFrames.contains(frame));
        });
    }

    @Test
    void closeWhoseSaveWritesNothingIsCancelled() throws Exception {
        // Pond is copied into its own folder and opened, then the file and the folder are deleted.
        // The file goes first, since File.delete cannot remove a folder with entries, and a later
        // save then has nowhere to write.
        File dir = new File(Harness.TMP, "Gone");
        dir.mkdirs();
        File nva = new File(dir, "Pond.nva");
        java.nio.file.Files.copy(new File(FrameTest.POND).toPath(), nva.toPath());
        NVFrame f = Harness.open(nva);
        nva.delete();
        dir.delete();
        // Answers the Close prompt with Yes, so a save is attempted; it ends in an Error dialog,
        // and the close reports CANCEL.
        answer("Close", d -> find(d, JOptionPane.class, p -> true).setValue(JOptionPane.YES_OPTION));
        try {
            edt(() -> {
                f.getActiveDocument().markModified();
                Harness.DIALOGS.clear();
                assertEquals(SaveChoice.CANCEL, f.checkSaveBeforeClose());
                assertEquals(List.of("Close", "Error"), Harness.DIALOGS);
            });
        } finally {
            Harness.close(f);
        }
    }

    @Test
    void everyComponentIsInsertedAndConnected() throws Exception {
        // STOCK comes first and last, so the flow drawn later can run from one stock to another.
        SaveMode[] kinds = { SaveMode.STOCK, SaveMode.TERM, SaveMode.COMMAND, SaveMode.DINPUT, SaveMode.DOUTPUT,
                SaveMode.CELLMATRIX, SaveMode.NODENETWORK, SaveMode.AGENTVECTOR, SaveMode.SIMWORLD, SaveMode.NETWORLD,
                SaveMode.TABLE, SaveMode.GRAPH, SaveMode.SLIDER, SaveMode.SPINNER, SaveMode.LABEL, SaveMode.STOCK };
        edt(() -> {
            frame.handleAction(SaveMode.NEW, null);
            // Clicking Components opens the palette, which is then found among the frame's owned
            // windows by its title.
            PluginTest.button(frame.getContentPane(), "Components").doClick();
            JDialog palette = null;
            for (Window w : frame.getOwnedWindows())
                if (w instanceof JDialog && "Components".equals(((JDialog) w).getTitle())) palette = (JDialog) w;
            Model m = frame.getActiveDocument();
            DocumentCanvas c = frame.getCanvas();
            List<ViewNode> added = new ArrayList<>();
            for (int i = 0; i < kinds.length; i++) {
                SaveMode k = kinds[i];
                // Placing a label asks for its text in a Label dialog with an empty field, so the
                // answer is set up before the click.
                if (k == SaveMode.LABEL) edit("Label", "", "A note");
                PluginTest.button(palette.getContentPane(), k.info).doClick();
                int before = DocumentCanvas.views(m).size();
                // Four per row, 220 apart across and 180 down, so i = 5 lands at (320, 280).
                Point p = new Point(100 + (i % 4) * 220, 100 + (i / 4) * 180);
                // One click with the tool armed must add exactly one view and leave it selected.
                mouse(c, p, p, 1);
                assertEquals(before + 1, DocumentCanvas.views(m).size(), k + " inserted");
                ViewNode v = (ViewNode) c.getSelection().iterator().next();
                // classOf can give null, and then only the count is checked.
                Class<?> cls = ChipPanelBase.classOf(k);
                if (cls != null) assertTrue(cls.isInstance(v.getDocItem()), k + " gave " + v.getDocItem());
                added.add(v);
            }
            DocItem a = added.iterator().next().getDocItem(), b = added.get(kinds.length - 1).getDocItem();
            PluginTest.button(palette.getContentPane(), SaveMode.FLOW.info).doClick();
            // Dragging with the flow tool from the first stock's center to the last's must connect
            // them as source and target.
            mouse(c, a.getView().getCenter(), b.getView().getCenter(), 1);
            Flow f = (Flow) ((ViewNode) c.getSelection().iterator().next()).getDocItem();
            assertSame(a, f.getSourceStock());
            assertSame(b, f.getTargetStock());
            PluginTest.button(palette.getContentPane(), SaveMode.ARROW.info).doClick();
            // An arrow from the second element placed (the term) to the flow. The new model had no
            // arrows, so exactly one now exists.
            mouse(c, added.get(1).getCenter(), f.getView().getCenter(), 1);
            assertEquals(1, m.getArrows().size());
            ArrowEdge arrow = (ArrowEdge) m.getArrows().iterator().next();
            assertSame(added.get(1), arrow.getSource());
            assertSame(f.getView(), arrow.getTarget());
        });
    }

    @Test
    void propertyDialogReportsErrorsAndUpdatesDependencies() throws Exception {
        edt(() -> {
            Model m = frame.getActiveDocument();
            // Before editing, outflow depends on water.
            UtilItem rate = (UtilItem) m.getDocumentByName("rate"), out = (UtilItem) m.getDocumentByName("outflow");
            DocItem water = m.getDocumentByName("water");
            assertTrue(out.getDependencies().contains(water));
            // The expression 0.1*( is incomplete, so after the double-click on rate the Set
            // Properties dialog is followed by an Expression Error dialog, and rate is flagged.
            edit("Set Properties", "0.1", "0.1*(");
            mouse(frame.getCanvas(), center("rate"), center("rate"), 2);
            assertEquals(List.of("Set Properties", "Expression Error"), Harness.DIALOGS);
            assertTrue(rate.hasErrors());
            // Rewriting outflow as 2*rate leaves rate as its only dependency and removes outflow
            // from water's dependents.
            edit("Set Properties", "rate*Water", "2*rate");
            mouse(frame.getCanvas(), center("outflow"), center("outflow"), 2);
            assertEquals("2*rate", out.getExpressionText());
            assertEquals(List.of(rate), new ArrayList<>(out.getDependencies()));
            assertFalse(((UtilItem) water).getDependents().contains(out));
        });
    }

    @Test
    void propertyDialogAndEquationEditorOpenOnAModelWithClouds() throws Exception {
        NVFrame f = Harness.open(cloudModel());
        // Both answers are queued up front, and each waits for its own title. Double-clicking rain
        // opens Set Properties showing 2, and BINDING opens the equation editor showing rate's
        // 0.1.
        edit("Set Properties", "2", "Water/50");
        edit("Edit Component Equations", "0.1", "0.05");
        edt(() -> {
            Model m = f.getActiveDocument();
            Point p = m.getDocumentByName("rain").getView().getCenter();
            mouse(f.getCanvas(), p, p, 2);
            UtilItem rain = (UtilItem) m.getDocumentByName("rain");
            assertEquals("Water/50", rain.getExpressionText());
            assertEquals(List.of(m.getDocumentByName("Water")), new ArrayList<>(rain.getDependencies()));
            f.handleAction(SaveMode.BINDING, null);
        });
        Harness.capture(f);
        Harness.loadAndExec(f);
        // After the edits, Water changes by Water/50 - 0.05·Water = -0.03·Water per unit step, so
        // ten Euler steps give 100 · 0.97^10.
        assertEquals(100 * Math.pow(0.97, 10), Harness.num(f, "__master__.Water"), 1e-9);
        Harness.close(f);
    }

    @Test
    void programCodeDialogEditsACodeChip() throws Exception {
        // The palette entry decay has one argument x, one result y and the body y = x/2. The code
        // chip on the model refers to it by name.
        NVFrame f = Harness.open(Harness.write("Code.nva", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project name=\"Code\">\n"
                + "  <codemodelpallet>\n   <CodeModel name=\"decay\" args=\"x\" results=\"y\" statics=\"\" body=\"y = x/2;\""
                + " cacheable=\"false\" postProc=\"false\"/>\n  </codemodelpallet>\n <model id=\"0\" base=\"Code\" seqNo=\"0\""
                + " bot=\"0\" top=\"1000\" delta=\"1000\" speed=\"1000\" method=\"EULER\" mainmodel=\"true\">\n"
                + "  <CodeChip id=\"3\" name=\"decay\" seqNo=\"0\" x=\"200\" y=\"200\" width=\"60\" height=\"40\"/>\n"
                + " </model>\n</project>\n"));
        try {
            edt(() -> {
                ChipDoc chip = (ChipDoc) f.getActiveDocument().getDocumentByName("decay");
                // Double-clicking the chip opens Program Code, whose body field is changed to y =
                // x/4.
                edit("Program Code", "y = x/2;", "y = x/4;");
                Point p = chip.getView().getCenter();
                mouse(f.getCanvas(), p, p, 2);
                assertEquals(List.of("Program Code"), Harness.DIALOGS);
                assertEquals("y = x/4;", chip.getSourceText());
            });
            // Capture picks up the new body.
            assertTrue(Harness.capture(f).contains("y = x/4;"));
            edt(() -> {
                ChipDoc chip = (ChipDoc) f.getActiveDocument().getDocumentByName("decay");
                // Both flags are turned on before the dialog is shown directly, without a
                // double-click.
                chip.setCacheable(true);
                chip.setPostUpdate(true);
                edit("Program Code", "y = x/4;", "y = x/8;");
                new nova.visual.util.ProgramCodeDialog(chip, f.getCanvas()).showDialog(null, "decay", null);
                assertEquals("y = x/8;", chip.getSourceText());
                assertTrue(chip.isCacheable() && chip.isPostUpdate(), "OK keeps the flags this dialog does not show");
            });
        } finally {
            Harness.close(f);
        }
    }

    @Test
    void programCodeDialogKeepsTheWiresOfPinsThatMove() throws Exception {
        // Pins number arguments first, then results: a=0, b=1, y=2, z=3. The wires run q→b, p→a,
        // z→sink.0 and y→sink.1.
        NVFrame f = Harness.open(Harness.write("Pins.nva", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project name=\"Pins\">\n"
                + "  <codemodelpallet>\n   <CodeModel name=\"mix\" args=\"a,b\" results=\"y,z\" statics=\"\" body=\"y = b; z = b;\""
                + " cacheable=\"false\" postProc=\"false\"/>\n   <CodeModel name=\"sink\" args=\"u,v\" results=\"\" statics=\"\""
                + " body=\"\" cacheable=\"false\" postProc=\"false\"/>\n  </codemodelpallet>\n <model id=\"0\" base=\"Pins\""
                + " seqNo=\"0\" bot=\"0\" top=\"1000\" delta=\"1000\" speed=\"1000\" method=\"EULER\" mainmodel=\"true\">\n"
                + Harness.term(1, "p", "1") + Harness.term(2, "q", "2")
                + "  <CodeChip id=\"3\" name=\"mix\" seqNo=\"0\" x=\"200\" y=\"300\" width=\"60\" height=\"40\"/>\n"
                + "  <CodeChip id=\"4\" name=\"sink\" seqNo=\"0\" x=\"400\" y=\"300\" width=\"60\" height=\"40\"/>\n"
                + "  <connection sourceId=\"2\" sPin=\"0\" targetId=\"3\" tPin=\"1\"/>\n"
                + "  <connection sourceId=\"1\" sPin=\"0\" targetId=\"3\" tPin=\"0\"/>\n"
                + "  <connection sourceId=\"3\" sPin=\"3\" targetId=\"4\" tPin=\"0\"/>\n"
                + "  <connection sourceId=\"3\" sPin=\"2\" targetId=\"4\" tPin=\"1\"/>\n"
                + " </model>\n</project>\n"));
        // The arguments become b, c and the results become z, so the new numbering is b=0, c=1,
        // z=2. q's wire moves to pin 0 and z's to pin 2, while the wires of the dropped a and y go
        // away.
        answer("Program Code", d -> {
            // Lists are shown separated by a comma and a space, so the field is found by the text
            // a, b.
            find(d, JTextComponent.class, t -> t.getText().equals("a, b")).setText("b, c");
            find(d, JTextComponent.class, t -> t.getText().equals("y, z")).setText("z");
            find(d, JOptionPane.class, p -> true).setValue(JOptionPane.OK_OPTION);
        });
        try {
            edt(() -> {
                Model m = f.getActiveDocument();
                DocItem mix = m.getDocumentByName("mix");
                nova.util.WireSet w = m.getContent().getWires();
                mouse(f.getCanvas(), mix.getView().getCenter(), mix.getView().getCenter(), 2);
                assertEquals("[q.0 -> mix.0]", w.getIncomingConnections(mix).toString(), "b moved to pin 0, a was dropped");
                assertEquals("[mix.2 -> sink.0]", w.getOutgoingConnections(mix).toString(), "z moved to pin 2, y was dropped");
            });
        } finally {
            Harness.close(f);
        }
    }

    @Test
    void gridSnapPutsDraggedElementsOnTheGrid() throws Exception {
        edt(() -> {
            DocumentCanvas c = frame.getCanvas();
            // GRID_SNAP toggles snapping. While it is on, a drag by (33, 17) must end on grid
            // multiples.
            frame.handleAction(SaveMode.GRID_SNAP, null);
            assertTrue(c.isGridSnap());
            Point p = center("rate");
            mouse(c, p, new Point(p.x + 33, p.y + 17), 1);
            ViewNode v = frame.getActiveDocument().getDocumentByName("rate").getView();
            assertEquals(0, v.getX() % DocumentCanvas.GRID);
            assertEquals(0, v.getY() % DocumentCanvas.GRID);
            // Toggled off, a 3-pixel drag moves the element exactly 3 pixels.
            frame.handleAction(SaveMode.GRID_SNAP, null);
            assertFalse(c.isGridSnap());
            int x = v.getX();
            mouse(c, v.getCenter(), new Point(v.getCenter().x + 3, v.getCenter().y), 1);
            assertEquals(x + 3, v.getX());
        });
    }

    @Test
    void convertToInOutAndPhantomify() throws Exception {
        edt(() -> {
            Model m = frame.getActiveDocument();
            DocumentCanvas c = frame.getCanvas();
            // Converting the selected rate to an in/out keeps its expression and the one arrow
            // Pond has.
            mouse(c, center("rate"), center("rate"), 1);
            frame.handleAction(SaveMode.CONVTOINOUT, null);
            DocItem rate = m.getDocumentByName("rate");
            assertTrue(rate instanceof DataInput, "rate is now " + rate);
            assertEquals("0.1", ((UtilItem) rate).getExpressionText());
            assertEquals(1, m.getArrows().size());
            // Phantomify on the selected water leaves a new phantom view selected, pointing at the
            // same item.
            mouse(c, center("water"), center("water"), 1);
            frame.handleAction(SaveMode.PHANTOMIFY, null);
            ViewNode ph = (ViewNode) c.getSelection().iterator().next();
            assertTrue(ph instanceof PhantomNode);
            assertSame(m.getDocumentByName("water"), ph.getDocItem());
        });
    }

    @Test
    void dataRecordingIntervalIsStoredOnTheModel() throws Exception {
        // The interval dialog shows 1 and is answered with 5. The value lands on the model, and
        // DocumentWriter writes it as a dri attribute.
        edit("Data Recording Interval", "1", "5");
        edt(() -> {
            frame.handleAction(SaveMode.DRI, null);
            assertEquals(5, frame.getActiveDocument().getDri());
            assertTrue(new nova.xml.DocumentWriter().write(frame.getActiveProject()).contains("dri=\"5\""));
        });
    }

    @Test
    void equationPanelEditChangesTheEquation() throws Exception {
        // BINDING opens the equation editor, answered by changing rate from 0.1 to 0.25. The
        // exported equations show the new value.
        edit("Edit Component Equations", "0.1", "0.25");
        edt(() -> {
            frame.handleAction(SaveMode.BINDING, null);
            assertEquals("0.25", ((UtilItem) frame.getActiveDocument().getDocumentByName("rate")).getExpressionText());
            assertTrue(EquationPanel.exportEquations(frame.getActiveProject()).contains("rate = 0.25"));
        });
    }

    @Test
    void arrowsOnHighlightOff() throws Exception {
        edt(() -> {
            DocumentCanvas c = frame.getCanvas();
            ArrowEdge a = (ArrowEdge) frame.getActiveDocument().getArrows().iterator().next();
            // The arrow's bend point is clicked in each mode, and only ON lets the click select
            // it.
            Point bend = a.getBend();
            for (SaveMode k : new SaveMode[] { SaveMode.ARROWOFF, SaveMode.ARROWHL, SaveMode.ARROWON }) {
                frame.handleAction(k, null);
                c.clearSelection();
                mouse(c, bend, bend, 1);
                assertEquals(k == SaveMode.ARROWON, a.isSelected(), k + ": arrow picked");
                assertEquals(frame.getArrowMode(), frame.getActiveProject().getArrowMode());
                // Tools is the third menu. Entries starting "Arrows " act as a radio group whose
                // ticked item's text equals the mode's info, and null entries are skipped.
                JMenu tools = frame.getJMenuBar().getMenu(2);
                for (int i = 0; i < tools.getItemCount(); i++)
                    if (tools.getItem(i) != null && tools.getItem(i).getText().startsWith("Arrows "))
                        assertEquals(tools.getItem(i).getText().equals(k.info), tools.getItem(i).isSelected());
            }
            // The last mode chosen, ON, stays in force.
            assertEquals(ArrowMode.ON, frame.getArrowMode());
        });
    }
}
