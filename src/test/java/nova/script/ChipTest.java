/*
 * Builds a two-model project on disk before each test, then checks several things about it. A
 * sub-model chip and a palette code chip must compute from the terms wired into their pins.
 * Rewiring a code chip's input must change its result. The project must survive save and reopen
 * unchanged, and code chips must move between projects as .cmp text. Most tests first capture the
 * model as script, then load and run it through the harness, and read values by their dotted
 * script names.
 */
package nova.script;

import static nova.script.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import nova.script.host.CodeChip;
import nova.util.WireSet;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.doc.CodeModel;
import nova.visual.doc.DocItem;
import nova.xml.ChipXmlReader;
import nova.xml.ChipXmlWriter;
import nova.xml.DocumentWriter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sub-model chips with data pins, code chips, their wires and .cmp files (J17, J34). */
class ChipTest {

    NVFrame frame;

    @BeforeEach
    void open() throws Exception {
        // The palette defines decay as y = x*(1-k). Sub-model Twice feeds its x input into the
        // flow that fills food (start 10) and outputs y = 2*food. The master model wires a (8) to
        // pin 0 of both decay and the sub chip, and k (0.25) to decay's pin 1.
        File f = write("Chips.nva", AggregateTest.HEAD.replace("World", "Chips")
                + "  <codemodelpallet>\n   <CodeModel name=\"decay\" args=\"x,k\" results=\"y\" statics=\"\" body=\"y = x*(1-k);\""
                + " cacheable=\"true\" postProc=\"false\"/>\n  </codemodelpallet>\n"
                + AggregateTest.model(1, "Twice", false, 1,
                        "  <DataInput id=\"0\" name=\"x\" seqNo=\"0\" x=\"20\" y=\"20\" pinNo=\"0\" exp=\"0\"/>\n"
                        + stock(1, "food", "10", true, 100) + flow(3, "grow", -1, 1, false, "x")
                        + "  <DataOutput id=\"2\" name=\"y\" seqNo=\"0\" x=\"200\" y=\"20\" pinNo=\"1\" exp=\"2*food\"/>\n")
                + AggregateTest.model(0, "Chips", true, 3, term(2, "k", "0.25") + term(7, "a", "8")
                        + "  <CodeChip id=\"3\" name=\"decay\" seqNo=\"0\" x=\"200\" y=\"200\" width=\"60\" height=\"40\"/>\n"
                        + "  <connection sourceId=\"7\" sPin=\"0\" targetId=\"3\" tPin=\"0\"/>\n"
                        + "  <connection sourceId=\"2\" sPin=\"0\" targetId=\"3\" tPin=\"1\"/>\n"
                        + "  <Chip id=\"6\" name=\"sub\" seqNo=\"0\" x=\"400\" y=\"50\" width=\"60\" height=\"60\" model=\"Twice\"/>\n"
                        + "  <connection sourceId=\"7\" sPin=\"0\" targetId=\"6\" tPin=\"0\"/>\n")
                + "</project>\n");
        frame = Harness.open(f);
    }

    @AfterEach
    void close() throws Exception {
        Harness.close(frame);
    }

    @Test
    void chipAndCodeChipComputeFromTheirWiredInputs() throws Exception {
        capture(frame);
        loadAndExec(frame);
        // The expected value is food's start of 10 plus three times a = 8, doubled by the output's
        // 2*food. decay gives 8*(1-0.25) = 6.
        assertEquals(2 * (10 + 3 * 8.0), num(frame, "__master__.sub.y"));
        assertEquals(8 * 0.75, num(frame, "__master__.decay.y"));
    }

    @Test
    void codeChipGivesItsStatusLineAfterARun() throws Exception {
        capture(frame);
        loadAndExec(frame);
        CodeChip chip = (CodeChip) eval(frame, "__master__.decay");
        // info is called on the event thread with the indent to prefix, so the line starts with
        // that indent followed by the chip's dotted name.
        String line = edt(() -> chip.info("  "));
        assertTrue(line.startsWith("  .decay "), line);
    }

    @Test
    void codeChipMethodWithoutResultsStillLoads() throws Exception {
        String js = capture(frame);
        assertTrue(js.contains("results: "), js);
        // The pattern removes each results: line together with its leading newline and indent, so
        // the script must still load and the sub chip still compute without them.
        runScript(frame, js.replaceAll("\\n\\s*results: [^\\n]*", ""));
        assertEquals(2 * (10 + 3 * 8.0), num(frame, "__master__.sub.y"));
    }

    @Test
    void rewiringACodeChipInputChangesWhatItComputes() throws Exception {
        edt(() -> {
            Model m = frame.getActiveDocument();
            WireSet w = m.getContent().getWires();
            DocItem a = m.getDocumentByName("a"), k = m.getDocumentByName("k"), chip = m.getDocumentByName("decay");
            // Both pins of decay are fed at the start: a on pin 0 and k on pin 1.
            assertEquals(2, w.getIncomingConnections(chip).size());
            w.disconnect(a, 0, chip, 0);
            assertEquals(0, w.getSourceWires(chip, 0).length);
            // a also feeds the sub chip, so cutting one of its wires must leave the other in
            // place.
            assertEquals(1, w.getOutgoingConnections(a).size(), "the wire from a to the sub chip stays");
            // After this k feeds both pins, so decay computes k*(1-k).
            w.connect(k, 0, chip, 0);
            assertSame(k, w.getSourceWires(chip, 0)[0].getObject());
        });
        String js = capture(frame);
        // Cuts the captured script down to the CodeChip block, up to its first closing brace, so
        // the check for 'a' does not see the sub chip's wiring.
        String decay = js.substring(js.indexOf("specifies: \"CodeChip\""));
        decay = decay.substring(0, decay.indexOf('}'));
        assertTrue(decay.contains("x: 'k'") && !decay.contains("'a'"), decay);
        loadAndExec(frame);
        // 0.25*(1-0.25) = 0.1875 once k drives x.
        assertEquals(0.25 * 0.75, num(frame, "__master__.decay.y"));
    }

    @Test
    void projectWithChipsAndWiresSurvivesSaveAndOpen() throws Exception {
        File saved = new File(TMP, "Chips2.nva");
        String before = edt(() -> {
            frame.getProjectIO().saveAs(saved);
            return new DocumentWriter().write(frame.getActiveProject());
        });
        NVFrame again = Harness.open(saved);
        try {
            // The document written from the reopened project must match the one written before
            // saving, character for character.
            assertEquals(before, edt(() -> new DocumentWriter().write(again.getActiveProject())));
            edt(() -> assertEquals(2, again.getActiveProject().getModels().size()));
            capture(again);
            loadAndExec(again);
            assertEquals(2 * (10 + 3 * 8.0), num(again, "__master__.sub.y"));
            assertEquals(8 * 0.75, num(again, "__master__.decay.y"));
        } finally {
            Harness.close(again);
        }
    }

    @Test
    void codeChipsExportToACmpFileAndImportIntoAnotherProject() throws Exception {
        CodeModel[] chips = edt(() -> frame.getChipPalette().getChips());
        assertEquals(1, chips.length);
        // The export is written to a string in memory under the library name lib.
        String cmp = new ChipXmlWriter().write("lib", chips);
        NVFrame pond = Harness.open(new File("model library/System Dynamics/Pond.nva"));
        try {
            edt(() -> {
                assertEquals(0, pond.getChipPalette().getChips().length);
                // Reads the same cmp text twice and merges each read into the palette through a
                // set, so a second chip appears only if the read copy is not equal to the one
                // already there.
                for (int round = 0; round < 2; round++) {
                    Vector read = new ChipXmlReader(pond.getActiveProject(), new BufferedReader(new StringReader(cmp))).readChips();
                    Set all = new HashSet(Arrays.asList(pond.getChipPalette().getChips()));
                    all.addAll(read);
                    pond.getChipPalette().setChips(all);
                }
                CodeModel[] in = pond.getChipPalette().getChips();
                assertEquals(1, in.length, "importing the same file twice adds the chip once");
                assertEquals("decay", in[0].getName());
                // Spaces are removed from args, and results and body are trimmed, so whitespace
                // changed by the round trip does not fail the check.
                assertEquals("x,k", in[0].getArgs().replace(" ", ""));
                assertEquals("y", in[0].getResults().trim());
                assertEquals("y = x*(1-k);", in[0].getBody().trim());
                assertTrue(in[0].isCacheable());
            });
        } finally {
            Harness.close(pond);
        }
    }
}
