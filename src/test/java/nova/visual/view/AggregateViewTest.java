/*
 * Builds small project files as XML strings, opens them through the test harness, runs them, and
 * checks what the aggregate document's view shows: cell values, agent positions, world places and
 * network links. The helpers model and out compose the XML. run writes the project, opens it,
 * captures the frame and executes it. agg then fetches the document named "agg" on the event
 * thread. Each test closes its frame in a finally block.
 */
package nova.visual.view;

import static nova.script.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import nova.script.host.Clock;
import nova.visual.DocumentCanvas;
import nova.visual.NVFrame;
import nova.visual.doc.DocumentView;

import org.junit.jupiter.api.Test;

/** What the canvas shows of the aggregates during and after a run (J33). */
class AggregateViewTest {

    /**
     * top is end * 1000 against a delta of 1000.0, so an end of 5 gives top 5000, five deltas; the
     * first test expects the clock to reach 5.0 for that end.
     */
    static String model(int id, String base, boolean main, int end, String body) {
        return " <model id=\"" + id + "\" base=\"" + base + "\" seqNo=\"0\" bot=\"0\" top=\"" + end * 1000
                + "\" delta=\"1000.0\" speed=\"1000\" method=\"EULER\" mainmodel=\"" + main + "\">\n" + body + " </model>\n";
    }

    /**
     * exp is spliced into the attribute unescaped, so the expressions passed here contain no
     * double quotes.
     */
    static String out(int id, String name, String exp) {
        return "  <DataOutput id=\"" + id + "\" name=\"" + name + "\" seqNo=\"0\" x=\"200\" y=\"100\" pinNo=\"0\" exp=\"" + exp + "\"/>\n";
    }

    /**
     * main is spliced in as tag name plus attributes, so "CellMatrix rows=\"2\" cols=\"3\""
     * becomes a CellMatrix element with id 0, named Agg, whose model and initializer are M; the
     * submodels in models precede the main model.
     */
    static NVFrame run(String name, String models, int end, String main) throws Exception {
        NVFrame fr = open(write(name + ".nva", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project name=\"" + name + "\">\n"
                + models + model(0, name, true, end, "  <" + main + " id=\"0\" name=\"Agg\" seqNo=\"0\" x=\"50\" y=\"50\" width=\"150\""
                + " height=\"150\" model=\"M\" initializer=\"M\"/>\n") + "</project>\n"));
        capture(fr);
        loadAndExec(fr);
        return fr;
    }

    static DocumentView agg(NVFrame fr) throws Exception {
        return edt(() -> (DocumentView) fr.getActiveDocument().getDocumentByName("agg"));
    }

    @Test
    void theCanvasFollowsEveryStepAndTheEnd() throws Exception {
        // Filled from the event thread by the repaint manager and read from the test thread.
        List<Double> repaints = new CopyOnWriteArrayList<>();
        // Replaces the global repaint manager to record the clock time of every repaint request on
        // a DocumentCanvas; the finally block restores the default by passing null.
        edt(() -> RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                // Components other than a canvas, or a canvas without a clock, record nothing.
                Clock k = c instanceof DocumentCanvas ? ((DocumentCanvas) c).getFrame().getConsole().getClock() : null;
                if (k != null) repaints.add(k.currentTime);
                super.addDirtyRegion(c, x, y, w, h);
            }
        }));
        NVFrame fr = null;
        try {
            // Each cell's stock s gains 1 per step through the flow and is shown by out, so after
            // the main model's 5 steps all 2 × 3 = 6 cells show 5.
            fr = run("Follow", model(1, "M", false, 1, stock(0, "s", "0", false, 100) + flow(1, "grow", -1, 0, false, "1")
                    + out(2, "out", "s")), 5, "CellMatrix rows=\"2\" cols=\"3\"");
            assertTrue(repaints.contains(5.0), "the canvas repaints after the last step: " + repaints);
            double[] five = new double[6], one = new double[6];
            Arrays.fill(five, 5);
            Arrays.fill(one, 1);
            assertArrayEquals(five, agg(fr).getShownValues());
            // Resetting and taking one step leaves every cell at 1, so the shown values follow a
            // run started from the script too.
            eval(fr, "init(); step()");
            assertArrayEquals(one, agg(fr).getShownValues());
        } finally {
            edt(() -> RepaintManager.setCurrentManager(null));
            close(fr);
        }
    }

    @Test
    void hexagonalCellsTouchTheCellsTheRunCountsAsNeighbours() throws Exception {
        // seed is 1 only at cell (2,2), and out counts the ring-1 neighbours with seed 1, so a
        // cell shows 1 exactly when the run counts (2,2) as its neighbour.
        NVFrame fr = run("Honey", model(1, "M", false, 1, term(0, "seed", "(coords.row == 2) * (coords.col == 2)")
                + out(1, "out", "RING(1).filter(function(c){return c.seed == 1;}).length")), 1, "CellMatrix rows=\"5\" cols=\"5\" hex=\"true\"");
        try {
            DocumentView d = agg(fr);
            double[] lit = d.getShownValues();
            AggregateNode v = (AggregateNode) d.getView();
            Rectangle c = v.cell(5, 5, true, 2, 2);
            for (int i = 0; i < 5; i++)
                for (int j = 0; j < 5; j++) {
                    Rectangle r = v.cell(5, 5, true, i, j);
                    double dx = Math.abs(r.getCenterX() - c.getCenterX()), dy = Math.abs(r.getCenterY() - c.getCenterY());
                    // Same row (dy under 2 px) means one cell width apart; otherwise a touching
                    // cell is 0.75 of a cell height up or down and half a width sideways. The
                    // centre itself has dx 0, so it never counts as touching.
                    boolean touching = dy < 2 ? Math.abs(dx - c.width) < 2
                            : Math.abs(dy - 0.75 * c.height) < 2 && Math.abs(dx - c.width / 2.0) < 2;
                    // Shown values are row-major, index i * 5 + j.
                    assertEquals(lit[i * 5 + j] == 1, touching, "cell " + i + "," + j);
                }
        } finally {
            close(fr);
        }
    }

    @Test
    void agentsAreDrawnAtTheirCells() throws Exception {
        // Agent myId starts at (3 * myId, 2 * myId) and walk adds 1 to x each step; out shows myId
        // + 1 so agent 0 is distinguishable from an empty cell.
        NVFrame fr = run("Walk", model(1, "M", false, 1, term(0, "init_x", "3 * myId") + term(1, "init_y", "2 * myId")
                + "  <Command id=\"2\" name=\"walk\" seqNo=\"0\" x=\"50\" y=\"150\" width=\"40\" height=\"24\""
                + " exp=\"MOVE(self.x + 1, self.y)\" postProc=\"true\"/>\n" + out(3, "out", "myId + 1")), 2,
                "AgentVector rows=\"10\" cols=\"10\" length=\"3\" discrete=\"true\"");
        try {
            double[] shown = agg(fr).getShownValues();
            // Empty cells show NaN, so exactly one non-NaN value per agent.
            assertEquals(3, Arrays.stream(shown).filter(v -> !Double.isNaN(v)).count());
            // After two moves agent 1 sits at x 5, y 2, index 2 * 10 + 5 = 25.
            for (int id = 0; id < 3; id++) assertEquals(id + 1.0, shown[2 * id * 10 + 3 * id + 2], "agent " + id);
        } finally {
            close(fr);
        }
    }

    @Test
    void worldsShowTheirPlacesAndAgents() throws Exception {
        String agent = model(2, "A", false, 1, term(0, "init_x", "myId") + term(1, "init_y", "myId") + term(2, "init_node", "myId"));
        for (String world : new String[] {"SimWorld", "NetWorld"}) {
            boolean sim = world.equals("SimWorld");
            NVFrame fr = run(sim ? "Farm" : "Town", model(1, "M", false, 1, out(0, "out", sim ? "coords.row" : "myId")) + agent, 1, world
                    + " rows=\"4\" cols=\"4\" length=\"3\" nodes=\"5\" agents=\"3\" cellmodel=\"M\" cellInitializer=\"M\""
                    + " nodemodel=\"M\" nodeInitializer=\"M\" agentmodel=\"A\" agentInitializer=\"A\"");
            try {
                DocumentView d = agg(fr);
                double[] places = new double[sim ? 16 : 5];
                // k / 4 is integer division giving the row of a 4 × 4 cell, so k = 5 gives 1; the
                // 5 nodes show their ids 0 to 4.
                for (int k = 0; k < places.length; k++) places[k] = sim ? k / 4 : k;
                assertArrayEquals(places, d.getShownValues(), world);
                // Cloned before sorting so the view's own array is not reordered; agents at (i, i)
                // fall on cells i * 4 + i = 0, 5, 10, or on nodes 0, 1, 2.
                int[] agents = d.getShownAgents().clone();
                Arrays.sort(agents);
                assertArrayEquals(sim ? new int[] {0, 5, 10} : new int[] {0, 1, 2}, agents, world);
            } finally {
                close(fr);
            }
        }
    }

    @Test
    void aNodeNetworkShowsTheLinksItHas() throws Exception {
        // The connector gives weight 0.5 only when t is two ahead of s, wrapping, so 4 links to 0
        // and 5 to 1: six links in all.
        NVFrame fr = run("Net", model(1, "M", false, 1, out(0, "out", "myId")), 1,
                "NodeNetwork count=\"6\" connector=\"(function(s,t){return t == (s + 2) % 6 ? 0.5 : 0;})\"");
        try {
            Set<List<Integer>> links = new HashSet<>(), expected = new HashSet<>();
            // Compared as sets of [source, target] pairs, so order and repeats are ignored.
            for (int[] l : agg(fr).getShownLinks()) links.add(Arrays.asList(l[0], l[1]));
            for (int s = 0; s < 6; s++) expected.add(Arrays.asList(s, (s + 2) % 6));
            assertEquals(expected, links);
        } finally {
            close(fr);
        }
    }
}
