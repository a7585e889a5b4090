/*
 * Drives the Tools and Help menu windows, the script console, and the applet and embedded start
 * modes through their Swing components. Small helpers search the component tree by type and
 * predicate, click menu items by the SaveMode of their action, and answer modal dialogs from a
 * window-event listener as they open. Each test gets a fresh frame on the Pond library model and
 * closes it afterwards. Tests that change shared statics (preferences, appletMode, embedded) reset
 * them in finally blocks so later tests are not affected.
 */
package nova.script;

import static nova.script.Harness.edt;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import nova.Nova;
import nova.pref.Settings;
import nova.pref.UserLevel;
import nova.script.host.Clock;
import nova.visual.MenuAction;
import nova.visual.Mode;
import nova.visual.NVFrame;
import nova.visual.SaveMode;
import nova.visual.doc.ValueControl;
import nova.visual.doc.util.UtilItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.rosuda.JRI.Rengine;

/** Tools and Help menu windows, the console's files and modes, applet and embedded mode (J25-J29, J36-J42). */
class ConsoleJobsTest {

    /**
     * Opened by a path relative to the working directory.
     */
    static final String POND = "model library/System Dynamics/Pond.nva";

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
     * Depth-first search that checks c itself before its children and returns the first component
     * of the type that passes p, or null when none match. A JMenu's items are reached through
     * getMenuComponents because they sit in the menu's popup, not among the menu's own children.
     */
    static <T> T find(Component c, Class<T> type, Predicate<T> p) {
        if (type.isInstance(c) && p.test(type.cast(c))) return type.cast(c);
        Component[] in = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component k : in) {
            T t = find(k, type, p);
            if (t != null) return t;
        }
        return null;
    }

    static JMenuItem item(JMenuBar bar, SaveMode m) {
        // Menu items are matched by the SaveMode of their MenuAction, not by their text.
        return find(bar, JMenuItem.class, i -> i.getAction() instanceof MenuAction && ((MenuAction) i.getAction()).getMode() == m);
    }

    static void click(NVFrame f, SaveMode m) throws Exception {
        // Runs on the event thread; doClick(0) presses and releases the item with no visible press
        // time.
        edt(() -> item(f.getJMenuBar(), m).doClick(0));
    }

    static Window showing(Predicate<Window> p) {
        // Window.getWindows also returns windows that are not on screen, so only showing ones are
        // tested.
        for (Window w : Window.getWindows()) if (w.isShowing() && p.test(w)) return w;
        return null;
    }

    static List<String> menus(JMenuBar bar) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++) out.add(bar.getMenu(i).getText());
        return out;
    }

    static void act(javax.swing.Action a) {
        // Calls the action directly, with Harness.TMP as the event source, instead of going
        // through a button.
        a.actionPerformed(new ActionEvent(Harness.TMP, ActionEvent.ACTION_PERFORMED, null));
    }

    /** Runs act on the dialog titled title when it opens, while job runs. */
    static void answering(String title, Consumer<Dialog> act, Harness.Job job) throws Exception {
        // A modal dialog blocks the call that opened it until it closes, so it is answered from
        // this listener. The listener fires on WINDOW_OPENED for a dialog whose title matches
        // exactly.
        AWTEventListener l = e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog
                    && title.equals(((Dialog) e.getSource()).getTitle())) act.accept((Dialog) e.getSource());
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(l, AWTEvent.WINDOW_EVENT_MASK);
        try {
            job.run();
        } finally {
            // Removed even when the job fails, so a later test's dialog with the same title is not
            // answered by this one.
            Toolkit.getDefaultToolkit().removeAWTEventListener(l);
        }
    }

    static void ok(Dialog d) {
        // Setting the option pane's value to OK_OPTION stands for pressing its OK button.
        find(d, JOptionPane.class, p -> true).setValue(JOptionPane.OK_OPTION);
    }

    static Clock waitForEnd(NSConsole c) throws Exception {
        // Polls every 5 ms for up to 20 s until a clock exists, has stopped and is at its end; on
        // timeout the console's text becomes the failure message.
        long end = System.currentTimeMillis() + 20000;
        Clock clock;
        while ((clock = c.getClock()) == null || clock.isRunning() || !clock.atEnd()) {
            if (System.currentTimeMillis() > end) fail("run did not end; console:\n" + c.getFrameConsole().getText());
            Thread.sleep(5);
        }
        return clock;
    }

    @Test
    void scriptActionOpensTheConsoleWindow() throws Exception {
        click(frame, SaveMode.SCRIPT);
        edt(() -> {
            // The console window is recognised by holding a button bound to the console's
            // newAction.
            Window w = showing(x -> find(x, AbstractButton.class, b -> b.getAction() == frame.getConsole().newAction) != null);
            assertNotNull(w, "no console window");
            assertNotSame(frame, w);
            // Hidden again so the window does not stay up for later tests.
            w.setVisible(false);
        });
    }

    @Test
    void infoEditedInTheDialogIsStoredWithTheProject() throws Exception {
        String text = "A pond that <b>drains</b> into the sea.";
        answering("Information", d -> {
            // Switches the dialog to editing before the text is set and accepted.
            find(d, JToggleButton.class, b -> "Edit".equals(b.getText())).doClick(0);
            find(d, JEditorPane.class, p -> true).setText(text);
            ok(d);
        }, () -> click(frame, SaveMode.INFO));
        File saved = new File(Harness.TMP, "Info.nva");
        edt(() -> {
            assertEquals(text, frame.getActiveDocument().getInfo());
            // Accepting the dialog must mark the project as changed.
            assertTrue(frame.getActiveProject().isChanged());
            frame.getProjectIO().saveAs(saved);
        });
        NVFrame again = Harness.open(saved);
        try {
            assertEquals(text, edt(() -> again.getActiveDocument().getInfo()));
        } finally {
            Harness.close(again);
        }
    }

    @Test
    void preferencesGoToThePropertiesFileAndAboutOpens() throws Exception {
        Settings s = Nova.settings;
        Settings.Layout oldLayout = s.layoutStyle;
        UserLevel oldLevel = s.userLevel;
        // Picks whichever of the two layouts is not current, so the change shows whatever the
        // stored preference was.
        Settings.Layout other = oldLayout == Settings.Layout.MODEL ? Settings.Layout.CONSOLE : Settings.Layout.MODEL;
        try {
            answering("Preferences", d -> {
                find(d, JComboBox.class, b -> b.getItemAt(0) instanceof Settings.Layout).setSelectedItem(other);
                ok(d);
            }, () -> click(frame, SaveMode.PREF));
            assertEquals(other, s.layoutStyle);
            Properties p = new Properties();
            // Preferences are read back from the properties file in the user's home directory; the
            // user level must be written there too, unchanged.
            try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), NVFrame.PROPERTIES_FILE_NAME))) {
                p.load(in);
            }
            assertEquals(other.name(), p.getProperty(Settings.LAYOUT_KEY), p.toString());
            assertEquals(oldLevel.name(), p.getProperty(Settings.USER_LEVEL_KEY));
            // DIALOGS holds the titles of dialogs the harness recorded; it is cleared so only
            // About's title remains.
            Harness.DIALOGS.clear();
            click(frame, SaveMode.ABOUT);
            assertEquals(List.of("About Nova"), Harness.DIALOGS);
        } finally {
            // Restores the earlier layout and level and writes them out again, since the test
            // changed the real properties file.
            s.setLayout(oldLayout);
            s.userLevel = oldLevel;
            edt(frame::savePreferences);
        }
    }

    @Test
    void primitiveHelpListsThePrimitivesAndHelpModeToggles() throws Exception {
        click(frame, SaveMode.HELPPRIMOP);
        edt(() -> {
            Window w = showing(x -> x instanceof JFrame && "Primitive Functions".equals(((JFrame) x).getTitle()));
            assertNotNull(w, "no primitive help window");
            JList<?> list = find(w, JList.class, l -> true);
            // More than 50 entries shows the full primitive list is loaded.
            assertTrue(list.getModel().getSize() > 50, "" + list.getModel().getSize());
            // Typing a prefix filters the list: puls leaves PULSE first, and the description pane
            // shows its entry.
            find(w, JTextField.class, t -> true).setText("puls");
            assertEquals("PULSE", list.getModel().getElementAt(0));
            assertTrue(find(w, JEditorPane.class, p -> true).getText().contains("PULSE"));
            w.dispose();

            JToggleButton help = find(frame, JToggleButton.class,
                    b -> b.getAction() instanceof MenuAction && ((MenuAction) b.getAction()).getMode() == SaveMode.HELP);
            // The help toggle flips between HELP and NORMAL mode; a third click leaves help mode
            // on for the canvas click below.
            help.doClick(0);
            assertEquals(Mode.HELP, frame.getMode());
            help.doClick(0);
            assertEquals(Mode.NORMAL, frame.getMode());
            help.doClick(0);
            Rectangle r = frame.getActiveDocument().getDocumentByName("water").getView().getBounds();
            Component c = frame.getCanvas();
            // A left press at the centre of the water stock's view, sent straight to the canvas;
            // in help mode it must end help mode and open the Stock help.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                    r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            assertEquals(Mode.NORMAL, frame.getMode(), "a help click ends help mode");
            Window topic = showing(x -> x instanceof Dialog && ((Dialog) x).getTitle().startsWith("Help: "));
            assertNotNull(topic, "no help for the clicked stock");
            assertEquals("Help: Stock", ((Dialog) topic).getTitle());
            topic.dispose();
        });
    }

    @Test
    void loadJStatDefinesJStatInScripts() throws Exception {
        NSConsole c = frame.getConsole();
        // jStat stays undefined until the stats combo box selects Load JStat and loadAction runs.
        assertEquals("undefined", Harness.eval(frame, "typeof jStat"));
        edt(() -> {
            c.statsComboBox.setSelectedItem("Load JStat");
            act(c.loadAction);
        });
        assertEquals(2.0, Harness.num(frame, "jStat.mean([1, 2, 3])"), 1e-12, c.getFrameConsole().getText());
    }

    @Test
    void enableRGivesAnREngineWhereJriIsInstalled() throws Exception {
        // The property is set before Rengine is touched, and the test is skipped, not failed,
        // where JRI's native library did not load.
        System.setProperty("jri.ignore.ule", "yes");
        assumeTrue(Rengine.jriLoaded, "JRI's native library is not on java.library.path");
        NSConsole c = frame.getConsole();
        edt(() -> {
            c.statsComboBox.setSelectedItem("Enable R");
            act(c.loadAction);
        });
        // R_EVAL must return R's result as a number, and R_JSON an R vector as JSON text; the
        // console's text is the failure message.
        assertEquals(3.0, Harness.num(frame, "R_EVAL('1 + 2')"), 1e-12, c.getFrameConsole().getText());
        assertEquals("[1,2,3]", Harness.eval(frame, "R_JSON('c(1,2,3)')"));
    }

    @Test
    void consoleScriptFilesSaveNewOpenAndReload() throws Exception {
        NSConsole c = frame.getConsole();
        File js = new File(Harness.TMP, "Files.js");
        String text = Harness.capture(frame);
        edt(() -> {
            // saveNS must write the captured script as UTF-8 with no change and clear the dirty
            // flag.
            c.saveNS(js);
            assertFalse(c.isDirty());
            assertEquals(text, new String(Files.readAllBytes(js.toPath()), "UTF-8"));
            act(c.newAction);
            assertEquals("", c.getScript());
            c.loadNS(js);
            // Compared after strip, so leading or trailing whitespace added or lost on load does
            // not matter.
            assertEquals(text.strip(), c.getScript().strip());
        });
        // The file is rewritten on disk outside the console, so reloadAction must read the file
        // the console last saved or loaded again.
        Harness.write("Files.js", "var reloaded = 1;\n");
        edt(() -> {
            act(c.reloadAction);
            assertEquals("var reloaded = 1;\n", c.getScript());
        });
    }

    @Test
    void localScriptIsSavedWithTheProjectAndRestored() throws Exception {
        String local = "var greeting = 'hello';";
        File saved = new File(Harness.TMP, "Local.nva");
        edt(() -> {
            frame.setLocalScript(local);
            // saveAs returns the project name taken from the new file's name.
            assertEquals("Local", frame.getProjectIO().saveAs(saved));
        });
        NVFrame again = Harness.open(saved);
        try {
            assertEquals(local, edt(again::getLocalScript));
        } finally {
            Harness.close(again);
        }
    }

    @Test
    void autoModeRunsTheLoadedProgramAndTopLevelCaptureTakesTheProject() throws Exception {
        NSConsole c = frame.getConsole();
        Harness.capture(frame);
        edt(() -> {
            frame.getToolsPanel().setSpeed(1000);
            // With auto mode on, loadAction alone must start the run; waitForEnd then waits for
            // the clock to stop at time 10.
            c.secondAutoModeToggle.doClick(0);
            assertTrue(c.getAutoMode());
            act(c.loadAction);
        });
        assertEquals(10.0, waitForEnd(c).currentTime, 1e-9);
        // The expected level is 100 reduced by 1% in each of 100 steps.
        assertEquals(100 * Math.pow(0.99, 100), Harness.num(frame, "__master__.Water"), 1e-9);

        edt(() -> {
            frame.docManager.addSubModel("Cell");
            // The checkbox is found in the frame because it shares its button model with the
            // console's topLevelCaptureCheckBox, so the click goes through the visible control.
            find(frame, JCheckBox.class, b -> b.getModel() == c.topLevelCaptureCheckBox.getModel()).doClick(0);
        });
        String top = Harness.capture(frame);
        assertEquals(NSConsole.CaptureState.TOPLEVELCAPTURED, c.getCaptured());
        // With a second model present, top-level capture scripts the whole project: a Project
        // named Pond, a schema for Cell and the Water stock.
        assertTrue(top.startsWith("var Pond = new Project('Pond');") && top.contains("defineSchema('Cell'")
                && top.contains("Water"), top);
    }

    @Test
    void selectAllDuringARunLeavesTheToolbarAsStopDoes() throws Exception {
        NSConsole c = frame.getConsole();
        Harness.capture(frame);
        edt(() -> {
            frame.getToolsPanel().setSpeed(100);
            act(c.loadAction);
            // After load and exec the clock must be running, so Select All arrives mid-run. It
            // must then stop the clock and leave the toolbar as Stop would: STOPPED state, the run
            // action named Run again, and init and step enabled.
            act(c.execAction);
            assertTrue(c.getClock().isRunning());
        });
        click(frame, SaveMode.SELECTALL);
        edt(() -> {
            assertFalse(c.getClock().isRunning());
            assertEquals(NSConsole.ButState.STOPPED, c.getButState());
            assertEquals("Run", c.runAction.getValue(javax.swing.Action.NAME));
            assertTrue(c.initAction.isEnabled() && c.stepAction.isEnabled());
        });
    }

    @Test
    void interactModeShowsWhatASliderMovedOnAStoppedModelGives() throws Exception {
        // x fills through the flow in = t, where t = k * 2 and k is a slider from 0 to 10 starting
        // at 3.
        NVFrame f = Harness.open(Harness.project("Interact", "EULER", 4, 1, Harness.stock(0, "x", "0", false, 100)
                + Harness.flow(1, "in", -1, 0, false, "t") + Harness.term(3, "t", "k * 2") + "  <Slider id=\"2\" name=\"k\""
                + " seqNo=\"0\" x=\"50\" y=\"300\" width=\"120\" height=\"40\" lo=\"0\" hi=\"10\" value=\"3\" dec=\"1\"/>\n"
                + "  <Arrow sourceId=\"2\" targetId=\"3\" x=\"100\" y=\"250\"/>\n  <Arrow sourceId=\"3\" targetId=\"1\" x=\"120\" y=\"150\"/>\n"));
        try {
            NSConsole c = f.getConsole();
            Harness.capture(f);
            ValueControl k = (ValueControl) f.getActiveDocument().getDocumentByName("k");
            UtilItem t = (UtilItem) f.getActiveDocument().getDocumentByName("t"), in = (UtilItem) f.getActiveDocument().getDocumentByName("in");
            edt(() -> {
                act(c.loadAction);
                act(c.stepAction);
            });
            Thread.sleep(200); // the new shell's first prompt, which ends interact mode, is seen before IMode goes on
            edt(() -> c.interactModeToggle.doClick(0));
            // With interact mode on, moving k to 5 on the stopped model must recompute t and in at
            // once: 5 * 2 = 10.
            edt(() -> k.setValue(5));
            edt(() -> assertEquals(List.of(10.0, 10.0), List.of(t.getCurrentValue(), in.getCurrentValue())));
            edt(() -> {
                // With interact mode off, moving k to 7 must leave both at 10.
                c.interactModeToggle.doClick(0);
                k.setValue(7);
            });
            edt(() -> assertEquals(List.of(10.0, 10.0), List.of(t.getCurrentValue(), in.getCurrentValue()), "IMode off"));
        } finally {
            Harness.close(f);
        }
    }

    @Test
    void interactModeSuspendedBySaveComesBackAfterLoadAndInit() throws Exception {
        NSConsole c = frame.getConsole();
        Harness.capture(frame);
        edt(() -> {
            act(c.loadAction);
            act(c.stepAction);
        });
        // Waits, as in the test above, for the new shell's first prompt before interact mode is
        // switched on.
        Thread.sleep(200);
        edt(() -> {
            c.interactModeToggle.doClick(0);
            c.clearInteractive(); // as Save does
            assertFalse(c.interactModeToggle.isSelected());
            // Loads again while interact mode is suspended; the init that follows must turn both
            // the toggle and the console's interactive state back on.
            act(c.loadAction);
        });
        Thread.sleep(200);
        edt(() -> {
            act(c.initAction);
            assertTrue(c.interactModeToggle.isSelected() && c.isInteractive());
        });
    }

    @Test
    void appletShowsOnlyToolsAndHelpAndTheLoadModel() throws Exception {
        List<Frame> before = List.of(Frame.getFrames());
        // Starts Pond from the library directory in an applet host. The project window behind it
        // is found as the one NVFrame that did not exist before.
        Nova.AppletHost applet = edt(() -> Nova.AppletHost.start("Pond", "model library/System Dynamics"));
        NVFrame f = null;
        try {
            f = edt(() -> {
                for (Frame w : Frame.getFrames()) if (w instanceof NVFrame && !before.contains(w)) return (NVFrame) w;
                return null;
            });
            NVFrame af = f;
            edt(() -> {
                assertTrue(applet.isShowing());
                assertEquals(List.of("Tools", "Help"), menus(applet.getJMenuBar()));
                assertNotNull(af, "no project window behind the applet");
                // The project's canvas must sit inside the applet, whose menu bar holds only Tools
                // and Help, with the script window allowed and preferences disabled.
                assertTrue(SwingUtilities.isDescendingFrom(af.getCanvas(), applet));
                assertEquals("Nova - Pond:Pond", af.getTitle());
                assertNotNull(af.getActiveDocument().getDocumentByName("water"));
                assertTrue(item(applet.getJMenuBar(), SaveMode.SCRIPT).isEnabled());
                assertFalse(item(applet.getJMenuBar(), SaveMode.PREF).isEnabled());
            });
        } finally {
            Harness.close(f);
            edt(() -> SwingUtilities.getWindowAncestor(applet).dispose());
            // appletMode is static, so it is reset for the tests that follow.
            NVFrame.appletMode = false;
        }
    }

    @Test
    void embeddedModeRestrictsTheMenus() throws Exception {
        List<Frame> before = List.of(Frame.getFrames());
        NVFrame f = null;
        try {
            // Starts the application in embedded mode as from the command line; the frame it opens
            // is found as in the applet test.
            Nova.main(new String[] {"-embedded", POND});
            f = edt(() -> {
                for (Frame w : Frame.getFrames()) if (w instanceof NVFrame && !before.contains(w)) return (NVFrame) w;
                return null;
            });
            NVFrame ef = f;
            assertNotNull(ef, "no embedded window");
            edt(() -> {
                assertTrue(NVFrame.isRestricted());
                // An embedded window's title ends with #.
                assertEquals("Nova - Pond:Pond#", ef.getTitle());
                JMenuBar bar = ef.getJMenuBar();
                assertEquals(List.of("File", "Edit", "Tools", "Window", "Help"), menus(bar));
                for (SaveMode m : List.of(SaveMode.NEW, SaveMode.OPEN, SaveMode.SAVE, SaveMode.PREF, SaveMode.BINDING))
                    assertFalse(item(bar, m).isEnabled(), m.toString());
                for (SaveMode m : List.of(SaveMode.SCRIPT, SaveMode.INFO, SaveMode.ABOUT, SaveMode.HELPPRIMOP))
                    assertTrue(item(bar, m).isEnabled(), m.toString());
                assertNull(find(ef, JToggleButton.class, b -> "Components".equals(b.getText())), "no palettes");
                // loadNamed with a name that is not on the class path must read it as a file path.
                nova.visual.Document named = ef.getProjectIO().loadNamed(POND);
                assertNotNull(named, "a name not on the class path is read as a path");
                assertEquals(new File(POND), named.getFile());
            });
        } finally {
            Harness.close(f);
            // embedded is static, so it is reset for the tests that follow.
            NVFrame.embedded = false;
        }
    }
}
