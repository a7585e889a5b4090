/*
 * Checks the project window opened on the Pond sample: start-up from the command line, loading,
 * saving, reloading, export and import, sub-models, renaming and the Edit actions with undo. Each
 * test gets a fresh window from the setup method, which the teardown closes, so no test sees
 * another's edits. Swing state is read and changed inside edt calls, which run the code on the
 * event thread and hand back its result. Dialogs are checked through Harness.DIALOGS, which tests
 * clear before an action and then compare against the expected titles in order.
 */
package nova.visual;

import static nova.script.Harness.edt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenuBar;

import nova.exception.ProjectException;
import nova.script.Harness;
import nova.script.host.Clock;
import nova.visual.doc.DocItem;
import nova.visual.doc.Flow;
import nova.visual.util.EquationPanel;
import nova.xml.DocumentWriter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The project window and its File and Edit menus (J1, J3, J4, J7, J8, J9, J10, J13, J14). */
class FrameTest {

    /**
     * Relative path, so the tests depend on the working directory being the project root.
     */
    static final String POND = "model library/System Dynamics/Pond.nva";
    /**
     * Kept in the order that names() produces: natural String order puts upper-case letters before
     * lower-case, so "Water" comes before "outflow".
     */
    static final List<String> POND_NAMES = List.of("Graph_0", "Sea", "Table_0", "Water", "outflow", "rate");

    NVFrame frame;

    @BeforeEach
    void open() throws Exception {
        frame = Harness.open(new File(POND));
    }

    @AfterEach
    void close() throws Exception {
        Harness.close(frame);
    }

    /**
     * Sorting with a null comparator uses natural order, so the result does not depend on the
     * order in which the model stores its items.
     */
    static List<String> names(Model m) {
        List<String> out = new ArrayList<>();
        for (Object d : m.getContent().getDocuments()) out.add(((DocItem) d).getName());
        out.sort(null);
        return out;
    }

    @Test
    void startOpensThePathGivenAsArgumentAndKeepsItInThePreferences() throws Exception {
        // Snapshot of the windows already open, including the fixture's own frame, so that the
        // window created by main can be told apart from it.
        List<java.awt.Frame> before = List.of(java.awt.Frame.getFrames());
        nova.Nova.main(new String[] {POND});
        // Yields null if main opened no new NVFrame, which the next assertion reports.
        NVFrame f = edt(() -> {
            for (java.awt.Frame w : java.awt.Frame.getFrames())
                if (w instanceof NVFrame && !before.contains(w)) return (NVFrame) w;
            return null;
        });
        assertNotNull(f, "no project window");
        try {
            edt(() -> {
                assertTrue(f.isShowing());
                // The title joins project and model names as "Nova - project:model".
                assertEquals("Nova - Pond:Pond", f.getTitle());
                JMenuBar bar = f.getJMenuBar();
                List<String> menus = new ArrayList<>();
                for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
                assertEquals(List.of("File", "Edit", "Tools", "Window", "Help"), menus);
                assertEquals(POND_NAMES, names(f.getActiveDocument()));
                assertEquals(6, DocumentCanvas.views(f.getActiveDocument()).size());
                assertSame(f.getActiveDocument(), f.getCanvas().model());
                assertEquals(10000, f.getEnd());
                assertEquals(Clock.Method.EULER, f.getMethod());
                assertSame(f, f.getConsole().getFrame());
                // Writes the preferences file that is read back below from the user's home folder.
                f.savePreferences();
            });
            Properties p = new Properties();
            try (java.io.FileInputStream in = new java.io.FileInputStream(new File(System.getProperty("user.home"), "_Nova.properties"))) {
                p.load(in);
            }
            File pond = new File(POND).getAbsoluteFile();
            assertTrue(p.getProperty("Recent Files", "").contains(pond.getPath()), p.toString());
            // Both sides go through canonical paths so that relative parts or links do not make
            // equal folders compare unequal.
            assertEquals(pond.getParentFile().getCanonicalPath(), new File(p.getProperty("user.dir")).getCanonicalPath());
        } finally {
            // Closed in finally so a failed assertion does not leave a second project window open
            // for later tests.
            Harness.close(f);
        }
    }

    @Test
    void brokenProjectFileIsReportedAndAnUntitledProjectShown() throws Exception {
        // The model element is never closed, so the XML cannot be parsed.
        File bad = Harness.write("Broken.nva", "<project name=\"Broken\"><model base=\"Broken\" seqNo=\"0\"");
        Harness.DIALOGS.clear();
        NVFrame f = Harness.open(bad);
        try {
            // Exactly one dialog, with this title, is expected for the failed load.
            assertEquals(List.of("Error Loading XML"), Harness.DIALOGS);
            assertEquals(NVFrame.UNTITLED_NAME, edt(() -> f.getActiveProject().getName()));
            assertTrue(edt(() -> names(f.getActiveDocument())).isEmpty());
        } finally {
            Harness.close(f);
        }
    }

    @Test
    void saveAsThenOpenAndReloadGiveTheSameProject() throws Exception {
        File saved = new File(Harness.TMP, "Saved.nva");
        String before = edt(() -> {
            // saveAs returns the project name, which comes from the file name without its
            // extension: "Saved.nva" gives "Saved".
            assertEquals("Saved", frame.getProjectIO().saveAs(saved));
            // The in-memory project is serialised the same way, so the file on disk must match it
            // character for character.
            return new DocumentWriter().write(frame.getActiveProject());
        });
        String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertEquals(before, text);
        assertTrue(text.contains("exp=\"rate*Water\""), text);
        NVFrame again = Harness.open(saved);
        try {
            // Reopening the file and writing it again must give the same text, proving a lossless
            // round trip.
            assertEquals(before, edt(() -> new DocumentWriter().write(again.getActiveProject())));
        } finally {
            Harness.close(again);
        }
        edt(() -> {
            frame.getCanvas().selectAll();
            // Deleting everything marks the project as changed, so the reload that follows has to
            // ask first.
            frame.handleAction(SaveMode.DELETE, null);
            assertTrue(names(frame.getActiveDocument()).isEmpty());
            Harness.DIALOGS.clear();
            frame.handleAction(SaveMode.RELOAD, null);
            assertEquals(List.of("Confirm Reload", "Message"), Harness.DIALOGS, "a changed project asks first");
            // The model is still empty after the two dialogs, so no reload happened.
            assertTrue(names(frame.getActiveDocument()).isEmpty());
            // Clearing the changed flag lets the second reload run without a question and restore
            // all six items from the saved file.
            frame.getActiveProject().markSaved();
            frame.handleAction(SaveMode.RELOAD, null);
            assertEquals(6, names(frame.getActiveDocument()).size());
            // After the reload the project is tied to the file it was saved to.
            assertEquals(saved.getAbsoluteFile(), frame.getActiveProject().getFile().getAbsoluteFile());
        });
    }

    @Test
    void batchedTermKeepsItsBatchOrderThroughOpenAndSave() throws Exception {
        // A batched term with its batch order set to 2; the test only requires that attribute to
        // survive a save.
        String term = "<Term id=\"0\" name=\"k\" seqNo=\"0\" x=\"40\" y=\"200\" width=\"30\" height=\"20\" exp=\"1\""
                + " batched=\"true\" bot=\"0\" top=\"2000\" delta=\"1000.0\" batchOrder=\"2\"/>";
        NVFrame f = Harness.open(Harness.project("Batch", "EULER", 2, 1, term + "\n"));
        File saved = new File(Harness.TMP, "BatchSaved.nva");
        try {
            edt(() -> f.getProjectIO().saveAs(saved));
            assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("batchOrder=\"2\""));
        } finally {
            Harness.close(f);
        }
    }

    @Test
    void saveToAFullDiskIsReportedAndLeavesTheProjectUnsaved() throws Exception {
        File full = new File(Harness.TMP, "Full.nva");
        // Every write to /dev/full fails with a "no space left" error, so the link makes any save
        // to Full.nva fail.
        Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
        edt(() -> {
            // Marking the model as modified first means a failed save must leave the project in
            // the changed state.
            frame.getActiveDocument().markModified();
            Harness.DIALOGS.clear();
            // saveAs returns null when the write fails.
            assertNull(frame.getProjectIO().saveAs(full));
            assertTrue(frame.getActiveProject().isChanged());
            frame.getProjectIO().writeText(full, "rate = 0.1");
            // One error dialog for the failed project save and one for the failed text write.
            assertEquals(List.of("Error", "Error"), Harness.DIALOGS);
        });
    }

    @Test
    void equationsAreExportedAsText() throws Exception {
        String eqs = edt(() -> EquationPanel.exportEquations(frame.getActiveProject()));
        // The heading is underlined with as many '=' signs as it has characters: "Capsule: Pond"
        // has 13, so 13 signs follow.
        assertTrue(eqs.contains("Capsule: Pond\n=============\n"), eqs);
        assertTrue(eqs.contains("outflow = rate*Water"), eqs);
        assertTrue(eqs.contains("rate = 0.1"), eqs);
    }

    @Test
    void exportedModelImportsAsASubModel() throws Exception {
        File out = new File(Harness.TMP, "Exported.nva");
        edt(() -> {
            // Wraps the active model together with the project's registry so it can be written out
            // as a project file of its own.
            Document d = new Document(frame.getActiveDocument(), frame.docManager.getProject().getRegistry(), frame);
            assertNotNull(frame.getProjectIO().writeProject(d, out));
            frame.finishExport();
            // Importing the same file twice makes both copies clash with the existing "Pond", so
            // they are numbered Pond_1 and Pond_2.
            frame.importProject(frame.getProjectIO().loadFile(out));
            frame.importProject(frame.getProjectIO().loadFile(out));
            List<String> models = new ArrayList<>();
            for (Object o : frame.getActiveProject().getModels()) models.add(((Model) o).getDisplayName());
            assertEquals(List.of("Pond", "Pond_1", "Pond_2"), models, "a clashing model name gets a new number");
            // Index 2 is the second import; it is a sub-model that must still hold all six Pond
            // items.
            Model sub = (Model) frame.getActiveProject().getModels().get(2);
            assertFalse(sub.isMainModel());
            assertEquals(POND_NAMES, names(sub));
            assertTrue(frame.getActiveProject().isModified());
        });
    }

    @Test
    void newSubModelBecomesActiveAndMainModelCanBeReopened() throws Exception {
        edt(() -> {
            Model main = frame.getActiveDocument();
            // Adding a sub-model also makes it the active model, which the title then shows.
            frame.docManager.addSubModel("Cell");
            Model sub = frame.getActiveDocument();
            assertNotSame(main, sub);
            assertEquals("Cell", sub.getDisplayName());
            assertEquals("Nova - Pond:Cell", frame.getTitle());
            assertTrue(names(sub).isEmpty());
            Harness.DIALOGS.clear();
            // A name that starts with a digit is refused with a "Name Error" dialog, and the
            // active model is left as it was.
            frame.docManager.addSubModel("2bad name");
            assertEquals(List.of("Name Error"), Harness.DIALOGS);
            assertSame(sub, frame.getActiveDocument());
        });
        // With top-level capture off, the script covers only the active model Cell; with it on, it
        // starts from Pond, defines Cell as a schema and includes Pond's own items such as Water.
        frame.getConsole().topLevelCaptureCheckBox.setSelected(false);
        String only = Harness.capture(frame);
        assertTrue(only.startsWith("var Cell = new Project('Cell');") && !only.contains("Water"), only);
        frame.getConsole().topLevelCaptureCheckBox.setSelected(true);
        String top = Harness.capture(frame);
        assertTrue(top.startsWith("var Pond = new Project('Pond');") && top.contains("defineSchema('Cell'") && top.contains("Water"), top);
        edt(() -> {
            assertEquals("Cell", frame.getActiveDocument().getDisplayName());
            Model main = frame.getActiveProject().getMainModel();
            // Opening the main model switches the canvas back to it.
            frame.docManager.openModel(main);
            assertSame(main, frame.getCanvas().model());
        });
    }

    @Test
    void renameReachesDependentEquationsAndRefusesATakenName() throws Exception {
        edt(() -> {
            DocItem rate = frame.getActiveDocument().getDocumentByName("rate");
            // "water" differs from the existing "Water" only in case and is refused, so name
            // clashes ignore case; the lookup of "water" further down relies on the same rule.
            assertThrows(ProjectException.class, () -> rate.rename("water"));
            // Names may not start with a digit, and after both refusals the old name is kept.
            assertThrows(ProjectException.class, () -> rate.rename("2fast"));
            assertEquals("rate", rate.getName());
            rate.rename("speed");
            assertSame(rate, frame.getActiveDocument().getDocumentByName("speed"));
            assertNull(frame.getActiveDocument().getDocumentByName("rate"));
            // The rename is carried into the equation of the flow that uses rate.
            assertTrue(EquationPanel.exportEquations(frame.getActiveProject()).contains("outflow = speed*Water"));
        });
    }

    @Test
    void deletingAStockDetachesItsFlowAndUndoPutsItBack() throws Exception {
        edt(() -> {
            Model m = frame.getActiveDocument();
            DocumentCanvas c = frame.getCanvas();
            Rectangle b = m.getDocumentByName("water").getView().getBounds();
            // Centre of the stock's bounds, so the click lands on it: bounds at x=100 with width
            // 40 give x=120.
            int x = b.x + b.width / 2, y = b.y + b.height / 2;
            // A press followed by a release at the same point acts as one left click that selects
            // the stock.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            assertEquals(1, c.getSelection().size());
            frame.handleAction(SaveMode.DELETE, null);
            Flow out = (Flow) m.getDocumentByName("outflow");
            assertNull(m.getDocumentByName("water"));
            // Deleting the stock keeps the flow but removes its source.
            assertNull(out.getSourceStock(), "the flow now starts at a cloud");
            frame.undoEdit();
            // Undo restores the stock and connects the flow to it again.
            assertSame(m.getDocumentByName("water"), out.getSourceStock());
        });
        // With (?s) the dot also matches line breaks, so the pattern can span the script; it
        // checks that outflow reads from Water again.
        assertTrue(Harness.capture(frame).matches("(?s).*outflow: \\{\\s*specifies: \"Flow\",\\s*input: 'Water',.*"));
    }

    @Test
    void copyPasteCutDeleteAndTheirUndo() throws Exception {
        edt(() -> {
            Model m = frame.getActiveDocument();
            DocumentCanvas canvas = frame.getCanvas();
            canvas.selectAll();
            // Copy then paste of all six items doubles the model to twelve, renaming the copies so
            // that no name repeats, and leaves only the pasted six selected.
            frame.handleAction(SaveMode.COPY, null);
            frame.handleAction(SaveMode.PASTE, null);
            List<String> after = names(m);
            assertEquals(12, after.size());
            assertEquals(12, new java.util.HashSet<>(after).size(), "pasted names are unique: " + after);
            assertEquals(6, canvas.getSelection().size());
            frame.undoEdit();
            assertEquals(6, names(m).size());
            frame.redoEdit();
            assertEquals(12, names(m).size());
            // Back to six items; cutting everything and pasting it into the empty model brings
            // back the original names and the single arrow.
            frame.undoEdit();
            canvas.selectAll();
            frame.handleAction(SaveMode.CUT, null);
            assertTrue(names(m).isEmpty());
            frame.handleAction(SaveMode.PASTE, null);
            assertEquals(POND_NAMES, names(m));
            assertEquals(1, m.getArrows().size());
        });
    }
}
