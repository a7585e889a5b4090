/*
 * Covers Capture, Load, Exec and the numbers runs produce. Several tests share the Pond library
 * model in frame, where a Water stock drains into Sea. Each such test captures again before
 * running, so it does not depend on what earlier tests left in the console. The other tests build
 * small projects with the Harness helpers, open them in their own window and close it in finally.
 * Results are read through the console's global scope, or from table, graph, slider and clock
 * objects on the event thread, and compared with closed-form numbers for the same steps.
 */
package nova.script;

import static nova.script.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import nova.script.host.Clock;
import nova.visual.NVFrame;
import nova.visual.doc.GraphDoc;
import nova.visual.doc.Table;
import nova.visual.doc.ValueControl;
import nova.visual.doc.display.GraphInfo;
import nova.visual.doc.util.UtilItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Capture, Load, Exec and the numbers a system-dynamics run gives (J30, J31, J32). */
class SimulationTest {

    /**
     * Opened from a path relative to the working directory, so the tests must run from the project
     * root.
     */
    static NVFrame frame;

    @BeforeAll
    static void open() throws Exception {
        frame = Harness.open(new File("model library/System Dynamics/Pond.nva"));
    }

    @AfterAll
    static void close() throws Exception {
        Harness.close(frame);
    }

    @Test
    void captureWritesTheActiveModelAsNovaScript() throws Exception {
        String js = capture(frame);
        // The captured script must show the project header, Water as a non-negative stock starting
        // at 100, the outflow from Water to Sea, and the closing call. The regexes use (?s) so .*
        // spans lines, and \\s* allows any layout between keys.
        assertTrue(js.contains("beginProject(Pond, 0.000, 10.000, 0.1, 'euler')"), js);
        assertTrue(js.matches("(?s).*Water: \\{\\s*specifies: 'Stock',\\s*initial: 100,\\s*nonNegative: true.*"), js);
        assertTrue(js.matches("(?s).*outflow: \\{\\s*specifies: \"Flow\",\\s*input: 'Water',\\s*output: 'Sea'.*"), js);
        assertTrue(js.contains("endProject()"), js);
        assertEquals(NSConsole.CaptureState.CAPTURED, frame.getConsole().getCaptured());
    }

    @Test
    void quarterStepIsCapturedAndRunWhole() throws Exception {
        // Runs to t = 1 with dt 0.25, so delta is written as 250.0 and four steps of a flow of 1
        // bring x to 1.
        NVFrame fr = Harness.open(project("Quarter", "EULER", 1, 0.25, stock(0, "x", "0", false, 100) + flow(1, "in", -1, 0, false, "1")));
        try {
            // dt must come through capture as 0.25, not cut to fewer digits.
            assertTrue(capture(fr).contains("beginProject(Quarter, 0.000, 1.000, 0.25, 'euler')"));
            assertEquals(0.25, loadAndExec(fr).dt, 1e-12);
            assertEquals(1.0, num(fr, "__master__.x"), 1e-9);
        } finally {
            Harness.close(fr);
        }
    }

    /** 33 stocks, three arrows between them: ordering the stocks by their links keeps the sort's contract. */
    @Test
    void manyStocksWithArrowsBetweenThemAreCaptured() throws Exception {
        StringBuilder b = new StringBuilder();
        // Stock ids run from 0 to 32, spaced 50 apart from x = 100.
        for (int i = 0; i < 33; i++) b.append(stock(i, "s" + i, "1", false, 100 + i * 50));
        // Arrows join stock ids 16→15, 31→15 and 17→1. Java's object sorts use their merging path,
        // which can reject a comparator that breaks its contract, only from 32 elements up, so 33
        // stocks reach it.
        for (int[] a : new int[][] {{16, 15}, {31, 15}, {17, 1}})
            b.append("  <Arrow sourceId=\"" + a[0] + "\" targetId=\"" + a[1] + "\" x=\"10\" y=\"10\"/>\n");
        NVFrame fr = Harness.open(project("Many", "EULER", 1, 1, b.toString()));
        try {
            String js = capture(fr);
            // Seeing the last stock and endProject shows that capture went through the whole
            // model.
            assertTrue(js.contains("s32: {") && js.contains("endProject()"), js);
        } finally {
            Harness.close(fr);
        }
    }

    /** A sub-model with a batched term writes its batch schemas under its own name, not as 'main'. */
    @Test
    void batchedSubModelLeavesTheMainSchemaToTheMainModel() throws Exception {
        // The main model Batch (id 0) has x fed by 1. The sub-model Cell (id 1, mainmodel false)
        // has a term k made batched by appending batch attributes before its closing '/>'.
        File f = Harness.write("Batch.nva", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project name=\"Batch\">\n"
                + " <model id=\"0\" base=\"Batch\" seqNo=\"0\" bot=\"0\" top=\"2000\" delta=\"1000.0\" speed=\"1000\" method=\"EULER\""
                + " mainmodel=\"true\">\n" + stock(0, "x", "0", false, 100) + flow(1, "in", -1, 0, false, "1") + " </model>\n"
                + " <model id=\"1\" base=\"Cell\" seqNo=\"0\" bot=\"0\" top=\"2000\" delta=\"1000.0\" speed=\"1000\" method=\"EULER\""
                + " mainmodel=\"false\">\n" + term(0, "k", "1").replace("/>", " batched=\"true\" bot=\"0\" top=\"2000\" delta=\"1000\""
                + " batchOrder=\"1\"/>") + " </model>\n</project>\n");
        NVFrame fr = Harness.open(f);
        try {
            edt(() -> fr.getConsole().topLevelCaptureCheckBox.setSelected(true));
            String js = capture(fr);
            // split with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
            // match count even when the text ends with a match. One defineSchema('main' gives two
            // pieces.
            assertEquals(1, js.split("defineSchema\\('main'", -1).length - 1, js);
            assertTrue(js.contains("defineSchema('Cell'"), js);
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void pondRunsToTheEndWithEulerSteps() throws Exception {
        // Captured again here so the run uses Pond's own script, whatever ran before.
        capture(frame);
        Clock clock = loadAndExec(frame);
        assertEquals(10.0, clock.currentTime, 1e-9);
        // Pond's outflow is rate * Water with rate 0.1, so each Euler step of dt 0.1 removes 1% of
        // Water. 100 steps to t = 10 leave 100 · 0.99^100, and Sea holds the rest.
        double water = 100 * Math.pow(0.99, 100);
        assertEquals(water, num(frame, "__master__.Water"), 1e-9);
        assertEquals(100 - water, num(frame, "__master__.Sea"), 1e-9);
        edt(() -> {
            // The time slider ends at its maximum after a full run.
            assertEquals(frame.getToolsPanel().timeSlider.getMaximum(), frame.getToolsPanel().timeSlider.getValue());
            Table t = (Table) frame.getActiveDocument().getDocumentByName("table_0");
            // One row per recorded step, t = 0, 0.1, … 10, gives 101 rows. Row 100 holds time,
            // Water and Sea in that order.
            assertEquals(101, t.getRowCount(0));
            Object[] last = t.getRow(0, 100);
            assertEquals(10.0, (Double) last[0], 1e-9);
            assertEquals(water, (Double) last[1], 1e-9);
            assertEquals(100 - water, (Double) last[2], 1e-9);
        });
    }

    @Test
    void dataRecordingIntervalThinsTheTableAndTheGraph() throws Exception {
        // X gains 1 per step for 20 steps. The table and the graph each show X with rate 1.
        NVFrame fr = Harness.open(project("Dri", "EULER", 20, 1, stock(0, "X", "0", false, 100) + flow(1, "in", -1, 0, false, "1")
                + "  <Table id=\"2\" name=\"Table\" seqNo=\"0\" x=\"50\" y=\"300\" width=\"200\" height=\"100\" pagesize=\"1\">"
                + "<displays><displayInfo title=\"X\" rate=\"1\"><tabledisplay id=\"0\" index=\"0\" precision=\"2\"/>"
                + "</displayInfo></displays></Table>\n  <Graph id=\"3\" name=\"Graph\" seqNo=\"0\" x=\"300\" y=\"300\" width=\"200\""
                + " height=\"150\" pagesize=\"1\"><displays><graphInfo title=\"X\" type=\"TIMESERIES\" xlo=\"0\" xhi=\"20\" rate=\"1\">"
                + "<graphDisplay id=\"0\" index=\"0\" scale=\"Self\" lo=\"0\" hi=\"20\"/></graphInfo></displays></Graph>\n"));
        try {
            // With an interval of 4, recording happens at t = 0, 4, 8, 12, 16 and 20. That is why
            // the table has 6 rows, row 4 is t = 16, and the graph holds those six times.
            edt(() -> fr.getActiveDocument().setDri(4));
            capture(fr);
            loadAndExec(fr);
            // 20 is a multiple of 4, so the last step is itself a recording point. The expression
            // turns that into 1 or 0.
            assertEquals(1.0, num(fr, "(TIME() == 20 && DATA_RECORDING()) ? 1 : 0"));
            edt(() -> {
                Table t = (Table) fr.getActiveDocument().getDocumentByName("table_0");
                assertEquals(6, t.getRowCount(0));
                assertEquals(16.0, (Double) t.getRow(0, 4)[0]);
                GraphDoc g = (GraphDoc) fr.getActiveDocument().getDocumentByName("graph_0");
                assertArrayEquals(new double[] {0, 4, 8, 12, 16, 20}, ((GraphInfo) g.getDisplays().getDisplay(0)).getTimes());
            });
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void wholeNumberTermShowsItsValueOnTheCanvas() throws Exception {
        // A constant term of 100 must show as 100.0 on its canvas item after the run.
        NVFrame fr = Harness.open(project("Whole", "EULER", 2, 1, term(0, "K", "100")));
        try {
            capture(fr);
            loadAndExec(fr);
            assertEquals(100.0, edt(() -> ((UtilItem) fr.getActiveDocument().getDocumentByName("k")).getCurrentValue()));
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void stepAdvancesOneDtAndInitGoesBackToTheStart() throws Exception {
        capture(frame);
        NSConsole c = frame.getConsole();
        // Two steps of dt 0.1 leave t = 0.2 and Water = 100 · 0.99² = 98.01. init then puts both
        // back to their starting values.
        edt(() -> {
            c.loadProgram();
            c.step();
            c.step();
        });
        assertEquals(0.2, c.getClock().currentTime, 1e-12);
        assertEquals(100 * 0.99 * 0.99, num(frame, "__master__.Water"), 1e-9);
        edt(c::init);
        assertEquals(0.0, c.getClock().currentTime);
        assertEquals(100.0, num(frame, "__master__.Water"));
    }

    /** x fed by a flow of k, where k is a slider from 0 to 10 at 3 with one decimal. */
    private static final String SLIDER_K = stock(0, "x", "0", false, 100) + flow(1, "in", -1, 0, false, "k")
                + "  <Slider id=\"2\" name=\"k\" seqNo=\"0\" x=\"50\" y=\"200\" width=\"120\" height=\"40\" lo=\"0\" hi=\"10\""
                + " value=\"3\" dec=\"1\"/>\n  <Arrow sourceId=\"2\" targetId=\"1\" x=\"60\" y=\"160\"/>\n";

    @Test
    void sliderMovedDuringARunFeedsTheNextStep() throws Exception {
        // A four-step run where k starts at 3, so the first step leaves x = 3.
        NVFrame fr = Harness.open(project("Slide", "EULER", 4, 1, SLIDER_K));
        try {
            capture(fr);
            NSConsole c = fr.getConsole();
            ValueControl k = edt(() -> (ValueControl) fr.getActiveDocument().getDocumentByName("k"));
            edt(() -> {
                c.loadProgram();
                c.step();
            });
            assertEquals(3.0, num(fr, "__master__.x"));
            edt(() -> {
                // 12.34 is past hi = 10 and is held at 10. The next step adds 10, giving x = 13.
                k.setValue(12.34);
                assertEquals(10.0, k.getValue().doubleValue(), "kept within lo..hi");
                c.step();
            });
            assertEquals(13.0, num(fr, "__master__.x"));
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void sliderTakesTheRangeAndDecimalsTheScriptGives() throws Exception {
        NVFrame fr = Harness.open(project("Range", "EULER", 2, 1, SLIDER_K));
        try {
            // Capture writes lo and hi with three decimals and dec as an integer. The edited
            // script is run through Open, Load and Exec, and the slider must then take lo 1, hi 5
            // and no decimals.
            String js = capture(fr);
            assertTrue(js.contains("lo: 0.000") && js.contains("hi: 10.000") && js.contains("dec: 1,"), js);
            runScript(fr, js.replace("lo: 0.000", "lo: 1.000").replace("hi: 10.000", "hi: 5.000").replace("dec: 1,", "dec: 0,"));
            ValueControl k = edt(() -> (ValueControl) fr.getActiveDocument().getDocumentByName("k"));
            // getLo and getHi print as doubles (1.0, 5.0), and getDec prints as an integer.
            assertEquals("1.0 5.0 0", k.getLo() + " " + k.getHi() + " " + k.getDec());
        } finally {
            Harness.close(fr);
        }
    }

    /** dx/dt = -x from 1 and dy/dt = t, h = 0.5, to t = 2: each method has its own numbers. */
    @Test
    void methodChosenOnTheControlStripGivesItsOwnNumbers() throws Exception {
        // Stock n is made discrete by inserting discrete="true" in front of its history attribute,
        // and its flow gives 3n. Stock y is fed by TIME(), so its value shows which times the
        // solver's stages used.
        File f = project("Decay", "EULER", 2, 0.5, stock(0, "x", "1", false, 100) + flow(1, "out", 0, -1, false, "k*x")
                + term(2, "k", "1")
                + stock(3, "n", "1", false, 300).replace("history", "discrete=\"true\" history") + flow(4, "next", -1, 3, false, "n*3")
                + stock(5, "y", "0", false, 500) + flow(6, "clock", -1, 5, false, "TIME()"));
        NVFrame fr = Harness.open(f);
        try {
            double z = 0.5;
            // Per step, dx/dt = -x multiplies x by the method's factor with z = h = 0.5: Euler 1 -
            // z = 0.5, RK2 1 - z + z²/2 = 0.625, and RK4 the series to z⁴ ≈ 0.60677. Four steps
            // reach t = 2, hence the fourth powers. DISCRETE is expected to match Euler.
            double[] expect = {Math.pow(1 - z, 4), Math.pow(1 - z + z * z / 2, 4),
                Math.pow(1 - z + z * z / 2 - z * z * z / 6 + z * z * z * z / 24, 4), Math.pow(1 - z, 4)};
            Clock.Method[] ms = {Clock.Method.EULER, Clock.Method.RK2, Clock.Method.RK4, Clock.Method.DISCRETE};
            for (int i = 0; i < ms.length; i++) {
                Clock.Method m = ms[i];
                // Captured again on each pass so every method starts from the initial values. The
                // method is set after capture, and the clock must still report it.
                capture(fr);
                edt(() -> fr.setMethod(m));
                Clock c = loadAndExec(fr);
                assertEquals(m, c.method);
                assertEquals(expect[i], num(fr, "__master__.x"), 1e-12, m.toString());
                // Euler-like stepping sums TIME() at t = 0, 0.5, 1 and 1.5 times 0.5, giving 1.5.
                // RK2 and RK4 integrate the linear TIME() exactly, giving 2²/2 = 2.
                assertEquals(m == Clock.Method.RK2 || m == Clock.Method.RK4 ? 2.0 : 1.5, num(fr, "__master__.y"), 1e-12,
                        "stages see their own time, " + m);
                // For a discrete stock the flow value becomes the next value: 1, 3, 9, 27, 81 over
                // four steps.
                if (m == Clock.Method.DISCRETE) assertEquals(81.0, num(fr, "__master__.n"), "a sequence takes its next value");
            }
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void equationErrorIsReportedAndTheRunStops() throws Exception {
        // nosuch names nothing in the model, so evaluating the flow fails.
        NVFrame fr = Harness.open(project("Oops", "EULER", 5, 1, stock(0, "x", "1", false, 100)
                + flow(1, "in", -1, 0, false, "nosuch * 2")));
        try {
            capture(fr);
            NSConsole c = fr.getConsole();
            // Load and Exec are called directly, not through loadAndExec, because that helper
            // waits for the clock to reach its end, which this run never does.
            edt(() -> {
                c.loadProgram();
                c.execProgram();
            });
            long end = System.currentTimeMillis() + 10000;
            String text;
            // The error may be printed after execProgram returns, so the console text is polled on
            // the event thread for up to ten seconds.
            while (!(text = edt(() -> c.getFrameConsole().getText())).contains("nosuch")) {
                if (System.currentTimeMillis() > end) fail("no error shown:\n" + text);
                Thread.sleep(5);
            }
            Clock clock = c.getClock();
            while (clock.isRunning()) Thread.sleep(5);
            // The run stops on its first step, so the clock is not at its end and time is still 0.
            assertFalse(clock.atEnd(), text);
            assertEquals(0.0, clock.currentTime, text);
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void nonNegativeStockLimitsItsOutflowAndBiflowRunsBackwards() throws Exception {
        // Five Euler steps, t = 0 to 4. Pond (non-negative, 100) drains 30 per step: 30, 30, 30,
        // then only the 10 left, then nothing, so Sea gets exactly 100. Bi-flow back at -2 runs
        // backwards, moving 2 per step from B to A, so A ends at 20 and B at -10. Uni-flow uni at
        // -2 moves nothing, leaving C at 10. Flow free drains 30 per step from D: 10 - 150 = -140.
        File f = project("Tanks", "EULER", 5, 1, stock(0, "Pond", "100", true, 100) + stock(1, "Sea", "0", false, 300)
                + flow(2, "drain", 0, 1, false, "30") + stock(3, "A", "10", false, 100) + stock(4, "B", "0", false, 300)
                + flow(5, "back", 3, 4, true, "-2") + stock(6, "C", "10", false, 100) + flow(7, "uni", 6, -1, false, "-2")
                + stock(8, "D", "10", false, 100) + flow(9, "free", 8, -1, false, "30"));
        NVFrame fr = Harness.open(f);
        try {
            capture(fr);
            loadAndExec(fr);
            double pond = num(fr, "__master__.Pond"), sea = num(fr, "__master__.Sea"), a = num(fr, "__master__.A"),
                    b = num(fr, "__master__.B"), c = num(fr, "__master__.C"), d = num(fr, "__master__.D");
            assertAll(() -> assertEquals(0.0, pond, 1e-9, "non-negative Pond"),
                      () -> assertEquals(100.0, sea, 1e-9, "Sea gets only what left Pond"),
                      () -> assertEquals(20.0, a, 1e-9, "bi-flow A"), () -> assertEquals(-10.0, b, 1e-9, "bi-flow B"),
                      () -> assertEquals(10.0, c, 1e-9, "uni-flow C"), () -> assertEquals(-140.0, d, 1e-9, "free D"));
        } finally {
            Harness.close(fr);
        }
    }
}
