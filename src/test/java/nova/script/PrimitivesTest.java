/*
 * Checks the built-in functions that model equations call and the console's REPL line. One project
 * is built, captured and run once before all tests. Its stocks P, S, X, D and R are each fed by a
 * flow of PULSE, STEP, a constant, DELAY or RANDOM, a Command seeds RANDOM at time 0, and terms
 * show TIME and DELAY of a stock and of a flow. It runs Euler with dt 1 to t = 6, so each stock
 * ends as the sum of its flow at t = 0 to 5, and the tests read final values through the console's
 * global scope. Two tests build their own scope or window instead.
 */
package nova.script;

import static nova.script.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;

import nova.script.host.Clock;
import nova.visual.NVFrame;
import nova.visual.doc.util.UtilItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** The primitives model equations use (J35) and the REPL line (J38). */
class PrimitivesTest {

    /**
     * Shared by every test. The model is run once in run() and only read afterwards.
     */
    static NVFrame frame;

    @BeforeAll
    static void run() throws Exception {
        // Stocks take even ids and their flows the next odd id, with each flow drawing from no
        // stock (-1). d is the only bi-flow, so the negative initial value of its DELAY can enter
        // D.
        File f = project("Prims", "EULER", 6, 1, stock(0, "P", "0", false, 100) + flow(1, "p", -1, 0, false, "PULSE(5, 1, 2)")
                + stock(2, "S", "0", false, 100) + flow(3, "s", -1, 2, false, "STEP(2, 2)")
                + stock(4, "X", "0", false, 100) + flow(5, "x", -1, 4, false, "1")
                + stock(6, "D", "0", false, 100) + flow(7, "d", -1, 6, true, "DELAY(X, 2, -1)")
                + stock(8, "R", "0", false, 100) + flow(9, "r", -1, 8, false, "RANDOM()")
                + "  <Command id=\"12\" name=\"seed\" seqNo=\"0\" x=\"10\" y=\"10\" width=\"20\" height=\"20\""
                + " exp=\"if (TIME() == 0) SEED(7)\"/>\n" + term(10, "t", "TIME()") + term(11, "late", "DELAY(X, 2, -1)") + term(13, "lateP", "DELAY(p, 1, 0)"));
        frame = Harness.open(f);
        // Capture comes before the run because Load works on the script the console holds.
        capture(frame);
        loadAndExec(frame);
    }

    @AfterAll
    static void close() throws Exception {
        Harness.close(frame);
    }

    @Test
    void timePulseStepAndDelayFollowTheClock() throws Exception {
        // TIME() at the end of a six-step run with dt 1.
        assertEquals(6.0, num(frame, "__master__.t"));
        assertEquals(15.0, num(frame, "__master__.P"), "PULSE(5,1,2) fires at 1, 3 and 5");
        // Six comes from three steps, t = 3, 4 and 5, each adding 2.
        assertEquals(6.0, num(frame, "__master__.S"), "STEP(2,2) gives 2 from t = 3 on");
        // X grows by 1 per step, so X(t) = t and the delay read at t = 6 is X(4) = 4.
        assertEquals(4.0, num(frame, "__master__.late"), "DELAY(X,2) reads X two time units back");
        // Flow d at t = 0..5 gives -1, -1, X(0)=0, X(1)=1, X(2)=2 and X(3)=3, which sum to 4.
        assertEquals(-1 - 1 + 0 + 1 + 2 + 3, num(frame, "__master__.D"), "DELAY gives its initial value before t = 2");
    }

    @Test
    void delayOfAFlowReadsItsPastValues() throws Exception {
        // PULSE(5, 1, 2) fires at t = 5, so DELAY(p, 1, 0) read at t = 6 gives 5.
        assertEquals(5.0, num(frame, "__master__.lateP"), "p was 5 at t = 5");
    }

    @Test
    void canvasReadsATermWhileAnAlertHoldsTheStep() throws Exception {
        // A three-step run in its own window. Its term a raises an alert at t = 2 and then yields
        // 5.
        NVFrame fr = Harness.open(project("Alert", "EULER", 3, 1, stock(0, "x", "0", false, 100) + flow(1, "in", -1, 0, false, "a")
                + term(2, "a", "if (TIME() == 2) ALERT(TIME()); 5")));
        try {
            capture(fr);
            UtilItem a = edt(() -> (UtilItem) fr.getActiveDocument().getDocumentByName("a"));
            Double[] seen = new Double[1];
            // While the alert is up, a's current value is read on a common-pool thread rather than
            // on the thread handling the dialog. If it has not returned within two seconds, the
            // future completes with -1.0, so a read that waits for the held step fails the
            // assertion instead of hanging.
            ConsoleJobsTest.answering("Alert", d -> seen[0] = CompletableFuture.supplyAsync(a::getCurrentValue)
                    .completeOnTimeout(-1.0, 2, TimeUnit.SECONDS).join(), () -> loadAndExec(fr));
            assertEquals(5.0, seen[0], "the value last computed, without waiting for the step");
        } finally {
            Harness.close(fr);
        }
    }

    @Test
    void seededRandomRepeatsJavasSequence() throws Exception {
        // SEED(7) runs in the Command at t = 0, and R adds one RANDOM() per step for six steps. A
        // Java Random seeded with 7 therefore gives the same six draws in the same order.
        Random r = new Random(7);
        double sum = 0;
        for (int i = 0; i < 6; i++) sum += r.nextDouble();
        assertEquals(sum, num(frame, "__master__.R"), 1e-12);
    }

    @Test
    void scopeGivesItsLocalNameAndADeletedBindingStaysGone() throws Exception {
        // Held in an array so the anonymous Clock below reads whatever value the test sets later.
        double[] mark = {0};
        // A Clock whose only change is that marker() reports mark[0], letting the test move to a
        // new clock state on demand.
        Clock clock = new Clock() {
            public double marker() {
                return mark[0];
            }
        };
        edt(() -> {
            // Rhino needs a Context entered on the current thread for newObject. Each enter is
            // paired with the exit in finally.
            Context cx = Context.enter();
            try {
                // A scope built with no engine, whose local scope is set by hand. A name put there
                // must be found by get.
                NSScope bare = new NSScope();
                bare.localScope = cx.newObject(frame.getConsole().getGlobal());
                bare.localScope.put("a", bare.localScope, 3.0);
                assertEquals(3.0, bare.get("a"));

                // After b is put and deleted, the marker changes to 1 so the next get sees a
                // different clock state. b must still be NOT_FOUND.
                NSScope s = new NSScope(new Engine(null), null);
                s.setClock(clock);
                s.putBoth("b", 1.0);
                s.delete("b");
                mark[0] = 1;
                assertEquals(Scriptable.NOT_FOUND, s.get("b"), "the clock's next state brings b back");
            } finally {
                Context.exit();
            }
        });
    }

    @Test
    void replLineIsEvaluatedAndItsValuePrinted() throws Exception {
        JTextArea area = frame.getConsole().getFrameConsole().editor;
        // Text length before typing, so only output produced by this line is searched.
        int start = edt(() -> area.getText().length());
        edt(() -> {
            area.requestFocusInWindow();
            area.setCaretPosition(area.getText().length());
            // Inserted at the caret as typed text would be. At the end of the run the line
            // evaluates to 6 * 7 + 6 = 48.
            area.replaceSelection("TIME() * 7 + __master__.S");
            // Enter is delivered as a KEY_PRESSED event straight to the text area, with no
            // modifiers.
            area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        long end = System.currentTimeMillis() + 10000;
        String out;
        // The result may appear after the key event returns, so the new text is polled on the
        // event thread for up to ten seconds. The trailing newline keeps a longer number such as
        // 480 from matching.
        while (!(out = edt(() -> area.getText().substring(start))).contains("48\n")) {
            if (System.currentTimeMillis() > end) fail("no result in the console:\n" + out);
            Thread.sleep(5);
        }
    }
}
