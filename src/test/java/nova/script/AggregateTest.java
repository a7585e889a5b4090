/*
 * Writes small project files as text, opens each one through Harness, and captures the script it
 * generates. Most tests then run that script to check cell matrices, agent vectors, sim worlds and
 * net worlds. Tests that run it call capture before loadAndExec and read results with num or eval.
 * Each frame is closed in finally, so a failing assertion still closes it.
 */
package nova.script;

import static nova.script.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import nova.script.host.NetWorld;
import nova.visual.NVFrame;

import org.junit.jupiter.api.Test;

/** A cell matrix and an agent vector drawn as sub-models, captured and run (J33). */
class AggregateTest {

    /**
     * Start of every file, with a project named World; each test appends the closing </project>.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project name=\"World\">\n";

    /**
     * end is multiplied by 1000 to match delta 1000.0, so end 3 writes top="3000", which is three
     * steps from bot 0. Each file here marks only its World model as main.
     */
    static String model(int id, String base, boolean main, int end, String body) {
        return " <model id=\"" + id + "\" base=\"" + base + "\" seqNo=\"0\" bot=\"0\" top=\"" + end * 1000
                + "\" delta=\"1000.0\" speed=\"1000\" method=\"EULER\" mainmodel=\"" + main + "\">\n" + body + " </model>\n";
    }

    /**
     * Only World is main, and its three steps set the expected values. A cell at row r and column
     * c grows food by r*10 + c per step, starting from 10.
     */
    @Test
    void cellMatrixCellsAndAgentsEachRunTheirModel() throws Exception {
        File f = write("World.nva", HEAD
                + model(1, "Cell", false, 1, stock(0, "food", "10", true, 100)
                        + flow(1, "grow", -1, 0, false, "coords.row*10 + coords.col"))
                + model(2, "Bug", false, 1, stock(0, "energy", "5", false, 100) + flow(1, "eat", -1, 0, false, "1"))
                + model(0, "World", true, 3,
                        "  <CellMatrix id=\"0\" name=\"Field\" seqNo=\"0\" x=\"50\" y=\"50\" width=\"80\" height=\"80\" rows=\"3\""
                        + " cols=\"4\" model=\"Cell\" initializer=\"Cell\" hex=\"false\"/>\n"
                        + "  <AgentVector id=\"1\" name=\"Bugs\" seqNo=\"0\" x=\"200\" y=\"50\" width=\"80\" height=\"80\""
                        + " rows=\"10\" cols=\"10\" length=\"4\" model=\"Bug\" initializer=\"Bug\" discrete=\"true\"/>\n")
                + "</project>\n");
        NVFrame fr = Harness.open(f);
        try {
            String js = capture(fr);
            assertTrue(js.contains("specifies: \"CellMatrix\""), js);
            loadAndExec(fr);
            // Cell (0, 0) grows by 0 and keeps 10. Cell (1, 2) grows by 12, so 10 + 3 * 12 = 46.
            // Cell (2, 3) grows by 23, giving 79.
            assertEquals(10.0, num(fr, "__master__.Field.CELL_VALUE(0, 0, 'food')"));
            assertEquals(10.0 + 3 * 12, num(fr, "__master__.Field.CELL_VALUE(1, 2, 'food')"));
            assertEquals(10.0 + 3 * 23, num(fr, "__master__.Field.CELL_VALUE(2, 3, 'food')"));
            // length="4" sets the count, and rows and cols do not.
            assertEquals(4.0, num(fr, "__master__.Bugs.AGENT_COUNT"));
            // Each bug goes from 5 to 8 over three steps, so four bugs give 32, even though Bug's
            // own end is 1.
            assertEquals(4 * 8.0, num(fr, "var s = 0, ids = __master__.Bugs.AGENT_IDS;"
                    + " for (var i = 0; i < ids.length; i++) s += __master__.Bugs.AGENT_VALUE(ids[i], 'energy'); s"));
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void ringsAndBlocksFollowTheCartesianOrHexagonalLayout() throws Exception {
        // Each layout gets its own file and runs one step, so n holds a cell's RING(1) size and b
        // holds its BLOCK(1) size.
        for (boolean hex : new boolean[] {false, true}) {
            File f = write("Grid" + hex + ".nva", HEAD
                    + model(1, "Cell", false, 1, stock(0, "n", "0", false, 100) + flow(1, "ring", -1, 0, false, "RING(1).length")
                            + stock(2, "b", "0", false, 100) + flow(3, "block", -1, 2, false, "BLOCK(1).length"))
                    + model(0, "World", true, 1, "  <CellMatrix id=\"0\" name=\"Field\" seqNo=\"0\" x=\"50\" y=\"50\""
                            + " width=\"80\" height=\"80\" rows=\"4\" cols=\"4\" model=\"Cell\" initializer=\"Cell\" hex=\"" + hex + "\"/>\n")
                    + "</project>\n");
            NVFrame fr = Harness.open(f);
            try {
                assertTrue(capture(fr).contains(hex ? "layout: 'hexagonal'" : "layout: 'cartesian'"));
                loadAndExec(fr);
                String cell = "__master__.Field.CELL_VALUE(";
                // Inner cell (1, 2) has 8 neighbours in the cartesian layout and 6 in the
                // hexagonal one.
                assertEquals(hex ? 6.0 : 8.0, num(fr, cell + "1, 2, 'n')"), "inner cell, hex " + hex);
                // BLOCK(1) adds the cell itself to the ring, giving 9 and 7.
                assertEquals(hex ? 7.0 : 9.0, num(fr, cell + "2, 1, 'b')"), "a block holds its centre, hex " + hex);
                double degrees = num(fr, "var s = 0; for (var r = 0; r < 4; r++) for (var c = 0; c < 4; c++) s += " + cell + "r, c, 'n'); s");
                // The sum counts each neighbour pair twice. Cartesian has 12 row, 12 column and 18
                // diagonal pairs, 42 in all. Hexagonal keeps one diagonal direction, 12 + 12 + 9 =
                // 33. Border cells therefore have fewer neighbours, with no wrap-around.
                assertEquals(hex ? 2 * 33.0 : 2 * 42.0, degrees, "each neighbour pair counted from both ends, hex " + hex);
            } finally {
                Harness.close(fr);
            }
        }
    }

    @Test
    void reconfigureKeepsThePopulationAndGivesEachAgentWhatItsArraysHold() throws Exception {
        File f = write("Herd.nva", HEAD + model(1, "Bug", false, 1, stock(0, "energy", "5", false, 100))
                + model(0, "World", true, 1, "  <AgentVector id=\"0\" name=\"Bugs\" seqNo=\"0\" x=\"50\" y=\"50\" width=\"80\""
                        + " height=\"80\" rows=\"10\" cols=\"10\" length=\"4\" model=\"Bug\" initializer=\"Bug\" discrete=\"true\"/>\n")
                + "</project>\n");
        NVFrame fr = Harness.open(f);
        try {
            capture(fr);
            loadAndExec(fr);
            String energy = "var s = 0, ids = __master__.Bugs.AGENT_IDS;"
                    + " for (var i = 0; i < ids.length; i++) s += __master__.Bugs.AGENT_VALUE(ids[i], 'energy'); s";
            // A plain number carries no array, so the population stays at 4.
            assertEquals(4.0, num(fr, "__master__.Bugs.RECONFIGURE({energy: 3}); __master__.Bugs.AGENT_COUNT"), "no array keeps the size");
            // The count stays 4 even though energy holds six values. The expected 10 is the first
            // four values, one per agent.
            assertEquals(1.0 + 2 + 3 + 4, num(fr, "__master__.Bugs.RECONFIGURE({energy: [1, 2, 3, 4, 5, 6], tag: [9]}); " + energy),
                    "a short array leaves the others' elements to reach every agent");
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void aNetWorldResetLeavesEachAgentAtOneNode() throws Exception {
        // Five nodes and three cars; each car's init_node is its myId, and its post command calls
        // NETMOVE(4).
        File f = write("Roads.nva", HEAD + model(1, "Site", false, 1, stock(0, "n", "0", false, 100))
                + model(2, "Car", false, 1, term(0, "init_node", "myId") + "  <Command id=\"1\" name=\"go\" seqNo=\"0\" x=\"50\""
                        + " y=\"150\" width=\"40\" height=\"24\" exp=\"NETMOVE(4)\" postProc=\"true\"/>\n")
                + model(0, "World", true, 2, "  <NetWorld id=\"0\" name=\"Town\" seqNo=\"0\" x=\"50\" y=\"50\" width=\"150\""
                        + " height=\"150\" nodes=\"5\" agents=\"3\" nodemodel=\"Site\" nodeInitializer=\"Site\" agentmodel=\"Car\""
                        + " agentInitializer=\"Car\"/>\n")
                + "</project>\n");
        NVFrame fr = Harness.open(f);
        try {
            capture(fr);
            loadAndExec(fr);
            // init() runs first, so the host is checked right after a reset.
            NetWorld town = (NetWorld) eval(fr, "init(); __master__.Town");
            // For all five nodes, the two per-node collections must have equal sizes.
            for (int n = 0; n < 5; n++)
                assertEquals(town.agents.nodeScopes[n].size(), town.agents.nodeAgents[n].size(), "node " + n);
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void aWorldWithOnlyAPlaceModelNamesThePinsWiredToIt() throws Exception {
        // Place has input a on pin 0 and input b on pin 1, and neither world gets an agent model.
        String place = model(1, "Place", false, 1, "  <DataInput id=\"0\" name=\"a\" seqNo=\"0\" x=\"20\" y=\"20\" pinNo=\"0\" exp=\"0\"/>\n"
                + "  <DataInput id=\"1\" name=\"b\" seqNo=\"0\" x=\"20\" y=\"60\" pinNo=\"1\" exp=\"0\"/>\n");
        for (String world : new String[] {"SimWorld rows=\"3\" cols=\"3\" length=\"2\" cellmodel=\"Place\"",
                "NetWorld nodes=\"4\" agents=\"2\" nodemodel=\"Place\""}) {
            // Term k is wired to the world's pin 1. Init_Count takes pin 0, so pin 1 is a and the
            // link is written as a: 'k'.
            File f = write("Place.nva", HEAD + place + model(0, "World", true, 1, term(7, "k", "3") + "  <" + world
                    + " id=\"5\" name=\"W\" seqNo=\"0\" x=\"50\" y=\"50\" width=\"80\" height=\"80\"/>\n"
                    + "  <connection sourceId=\"7\" sPin=\"0\" targetId=\"5\" tPin=\"1\"/>\n") + "</project>\n");
            NVFrame fr = Harness.open(f);
            try {
                String js = capture(fr);
                assertTrue(js.contains(" a: 'k',"), "pin 1 of the world is the place model's first input:\n" + js);
            } finally {
                Harness.close(fr);
            }
        }
    }

    @Test
    void aWorldWithOnlyAPlaceModelRuns() throws Exception {
        // n starts at 1 and grows by 1 per step, so after World's two steps it is 3.
        String place = model(1, "Place", false, 1, stock(0, "n", "1", false, 100) + flow(1, "g", -1, 0, false, "1"));
        for (String world : new String[] {"SimWorld rows=\"2\" cols=\"2\" length=\"2\" cellmodel=\"Place\" cellInitializer=\"Place\"",
                "NetWorld nodes=\"4\" agents=\"2\" nodemodel=\"Place\" nodeInitializer=\"Place\""}) {
            File f = write("PlaceRun.nva", HEAD + place + model(0, "World", true, 2, "  <" + world
                    + " id=\"5\" name=\"W\" seqNo=\"0\" x=\"50\" y=\"50\" width=\"80\" height=\"80\"/>\n") + "</project>\n");
            NVFrame fr = Harness.open(f);
            try {
                capture(fr);
                loadAndExec(fr);
                assertEquals(3.0, num(fr, world.startsWith("Sim") ? "__master__.W.CELL_VALUE(1, 1, 'n')" : "__master__.W.NODE_VALUE(3, 'n')"), world);
                // No agent model is declared, so there are no agents.
                assertEquals(0.0, num(fr, "__master__.W.AGENT_COUNT()"), world);
            } finally {
                Harness.close(fr);
            }
        }
    }

    @Test
    void aChipWiredToAWorldsOutputPinReadsIt() throws Exception {
        // Site outputs s = n, Car outputs the constant v = 5, and Probe outputs y = x(1, 1).
        String models = model(1, "Site", false, 1, stock(0, "n", "1", false, 100) + flow(1, "g", -1, 0, false, "1")
                + "  <DataOutput id=\"2\" name=\"s\" seqNo=\"0\" x=\"200\" y=\"20\" pinNo=\"0\" exp=\"n\"/>\n")
                + model(2, "Car", false, 1, "  <DataOutput id=\"0\" name=\"v\" seqNo=\"0\" x=\"200\" y=\"20\" pinNo=\"0\" exp=\"5\"/>\n")
                + model(3, "Probe", false, 1, "  <DataInput id=\"0\" name=\"x\" seqNo=\"0\" x=\"20\" y=\"20\" pinNo=\"0\" exp=\"0\"/>\n"
                        + "  <DataOutput id=\"1\" name=\"y\" seqNo=\"0\" x=\"200\" y=\"20\" pinNo=\"1\" exp=\"x(1, 1)\"/>\n");
        for (String world : new String[] {"SimWorld rows=\"2\" cols=\"2\" length=\"2\" cellmodel=\"Site\" cellInitializer=\"Site\"",
                "NetWorld nodes=\"4\" agents=\"2\" nodemodel=\"Site\" nodeInitializer=\"Site\""}) {
            // pins: Init_Count | AData, v, s
            File f = write("Probe.nva", HEAD + models + model(0, "World", true, 2, "  <" + world + " agentmodel=\"Car\""
                    + " agentInitializer=\"Car\" id=\"5\" name=\"W\" seqNo=\"0\" x=\"50\" y=\"50\" width=\"80\" height=\"80\"/>\n"
                    + "  <Chip id=\"6\" name=\"probe\" seqNo=\"0\" x=\"300\" y=\"50\" width=\"60\" height=\"60\" model=\"Probe\"/>\n"
                    + "  <connection sourceId=\"5\" sPin=\"3\" targetId=\"6\" tPin=\"0\"/>\n") + "</project>\n");
            NVFrame fr = Harness.open(f);
            try {
                // Pin 3 is s, so x is written as W's output s.
                assertTrue(capture(fr).contains("x: 'Super.W.s'"));
                loadAndExec(fr);
                // n reaches 3 after two steps, so y reads 3 from s for both kinds of world.
                assertEquals(3.0, num(fr, "__master__.probe.y"), world);
            } finally {
                Harness.close(fr);
            }
        }
    }
}
