/*
 * Drives a NovaScript console window. The window holds a script editor above a REPL, two rows of
 * action buttons, and a Rhino shell reached through pipes, with R attached when the stats choice
 * asks for it. Capture turns the frame's project into XML and then into script text. Load replaces
 * the shell and reads that script, and Exec, Init, Run, Step and Stop then evaluate calls in the
 * shell's global scope. setButState enables the actions for each ButState, while ConsoleAction
 * dispatches on each action's current name, so the run action renamed Stop acts as Stop.
 */
package nova.script;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import nova.Nova;
import nova.io.ExtensionFileFilter;
import nova.pref.UserLevel;
import nova.script.host.Clock;
import nova.script.host.Project;
import nova.script.host.R;
import nova.script.rhino.Global;
import nova.script.rhino.RhinoShell;
import nova.script.util.NVSyntaxTextArea;
import nova.visual.Document;
import nova.visual.NVFrame;
import nova.visual.ProjectController;
import nova.visual.SaveChoice;
import nova.visual.util.RunManager;
import nova.xml.DocumentWriter;
import nova.xml.script.ScriptParser;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

/**
 * Also a Rhino scriptable object: putProperty stores frame, baseDir, primops, resetting and APPDIR
 * on it as JavaScript properties, and getPrimops and getResetting read two of them back with a
 * cast.
 */
@SuppressWarnings("javadoc")
public class NSConsole extends ScriptableObject {

    /**
     * Window size in pixels; setVisible uses it to centre the window over the frame, and the
     * constructor sizes the window and both editor panels from it.
     */
    private static final int WINDOW_WIDTH = 800;

    private static final int WINDOW_HEIGHT = 800;

    /**
     * Command-line arguments for a newly created R engine; --vanilla starts R without reading or
     * saving workspace and profile files.
     */
    static final String[] R_ARGS = {"--vanilla"};

    /* Script resources loaded for each choice of the stats combo box */
    static final String[][] SCRIPT_SETS =
        {
         {"resources/nova2.js", "resources/underscore.js"},
         {"resources/nova2.js", "resources/underscore.js",
          "resources/jstat.min.js"},
         {"resources/nova2.js", "resources/underscore.js"},
         {"resources/nova2.js", "resources/underscore.js", "resources/jstat.min.js"}
        };

    /**
     * The console that last took focus or a click in its window, set by the listeners built in the
     * constructor; loadProgram also sets it while a script is read and then sets it to null.
     */
    public static NSConsole currentConsole = null;

    /**
     * Each action's NAME picks its branch in ConsoleAction.actionPerformed, and each button is
     * built on its action, so enabling an action enables its button.
     */
    public ConsoleAction newAction, openAction, reloadAction, saveAction,
        saveAsAction,
        loadAction, captureAction, execAction, initAction, stepAction,
        runAction, stopAction, autoModeAction, timelineAction,
        interactModeAction, debugModeAction;

    private JButton newButton, openButton, reloadButton, saveButton,
        saveAsButton,
        loadButton, captureButton, execButton, initButton,
        stepButton, stopButton;

    /**
     * Package-visible so the exec branch of ConsoleAction can click it; while RUNNING its action
     * is named Stop, so that click stops the run.
     */
    JButton runButton;

    /**
     * Read only when a driver is built, for the shell and for DEBUG_MODE, so a change shows after
     * the next rhinoClear; the debug mode branch also copies it into debugMode.
     */
    public JCheckBox debugCheckBox;

    /**
     * Set by setTopClock; in STOPPED, Step is enabled only while this clock's current value is
     * below its top.
     */
    private Clock topClock = null;

    /**
     * Chooses the argument to switchProject in capture and whether the result is CAPTURED or
     * TOPLEVELCAPTURED.
     */
    public JCheckBox topLevelCaptureCheckBox;

    /**
     * Read only when a RhinoDriver is built: the stats index picks the SCRIPT_SETS row and whether
     * R is used, and the memory index goes to the shell, so changes take effect at the next clear
     * or Load.
     */
    public JComboBox statsComboBox, memoryComboBox;

    JToggleButton autoModeToggle;

    /**
     * secondAutoModeToggle shares autoModeAction with autoModeToggle and is not added to either
     * panel here; the automode branch keeps both selections equal.
     */
    public JToggleButton secondAutoModeToggle, interactModeToggle;

    /**
     * frameConsoleArea is given replInputArea's model in the constructor and is handed out by
     * getFrameConsole; each driver listens to and writes into both areas.
     */
    private NVSyntaxTextArea replInputArea, scriptArea, frameConsoleArea;

    private JFrame consoleWindow;

    /**
     * The Document whose saved script setProject loads; capture replaces it with the document
     * switchProject returns.
     */
    private Document project;

    /**
     * Replaced on every rhinoClear; global is reassigned right after it, so global always belongs
     * to the current driver.
     */
    protected RhinoDriver driver;

    /**
     * True until the first setVisible, which centres the window once; later calls keep wherever
     * the user moved it.
     */
    private boolean needsPlacement = true;

    /**
     * Set by any key press in the script editor and by capture; saving, loading a file and newNS
     * clear it, and setTitle shows it as a trailing *.
     */
    boolean dirty = false;

    /**
     * Set from the stats choice each time a driver is built: indexes 2 and 3 turn R on.
     */
    boolean rEnabled = false;

    boolean debugMode = false;

    NVFrame nvFrame = null;

    private String fileTitle = "Untitled";

    /**
     * Script text that execSimulation feeds to the shell when auto mode runs.
     */
    private String execCommand = "__exec__()";

    /**
     * File that Save and Reload use; when it is null, Save opens a dialog.
     */
    File currentFile = null;

    /**
     * Created by the first driver that turns R on and kept across later drivers; it is left null
     * when R cannot start, so the next driver tries again.
     */
    Rengine rEngine = null;

    private double delay = 0;

    /**
     * Global scope of the current driver's shell, used by step, back, run, init, stop and
     * execProgram.
     */
    private Global global;

    /**
     * UNCAPTURED after newNS; capture sets CAPTURED or TOPLEVELCAPTURED and fires captured with
     * the old and new values.
     */
    private CaptureState captureState = CaptureState.UNCAPTURED;

    /**
     * Written by the automode branch from the clicked toggle; autoRun and doAutoSim do nothing
     * while it is false.
     */
    Boolean autoMode = false;

    private Boolean interactMode = false;

    /**
     * Last state passed to setButState; the run, stop and exec branches of ConsoleAction test it
     * to decide what a click does.
     */
    ButState butState = ButState.EMPTY;

    /**
     * Carries the clearDisplays, captured and interactMode events; cleanProject removes every
     * listener that is not a ProjectController.
     */
    PropertyChangeSupport changeSupport =
        new PropertyChangeSupport(this);

    public static enum CaptureState {
        UNCAPTURED,
        CAPTURED,
        TOPLEVELCAPTURED
    }

    /**
     * Console life cycle that setButState maps to enabled actions: EMPTY with no script, CAPTURE
     * with a script not yet loaded, EXEC after Load, then RUNNING, STOPPED after Init, Step or
     * Stop, and END.
     */
    static enum ButState {
        EMPTY, PRECAPTURE, EXEC, RUNNING, STOPPED, END, CAPTURE
    }

    /**
     * Also publishes the frame to scripts as the frame property.
     */
    public void setFrame(NVFrame v) {
        nvFrame = v;
        putProperty(this, "frame", nvFrame);
    }

    /**
     * Publishes baseDir to scripts only; getBaseDir reads the frame's directory, not this
     * property.
     */
    public void setBaseDir(String baseDir) {
        putProperty(this, "baseDir", baseDir);
    }

    /**
     * Centres the window over nvFrame on first use, so nvFrame must be set and sized before the
     * first call.
     */
    public void setVisible(boolean v) {
        if (needsPlacement) {
            Dimension frameSize = nvFrame.getSize();
            // Example: a frame at x=100 with width 1200 gives x = 100 + (1200 - 800) / 2 = 300; a
            // frame narrower than 800 pixels puts the window's left edge left of the frame.
            consoleWindow
                    .setLocation(
                                 nvFrame.getX()
                                         + (frameSize.width - WINDOW_WIDTH)
                                         / 2,
                                 nvFrame.getY()
                                         + (frameSize.height - WINDOW_HEIGHT)
                                         / 2);
            needsPlacement = false;
        }
        consoleWindow.setVisible(v);
    }

    /**
     * Clicks the hidden stop button, whose stop branch evaluates stop() and sets STOPPED, then
     * asks the primops to stop too; any exception from getPrimops or stop, including one from no
     * primops being set, is dropped.
     */
    public void stopSim() {
        stopButton.doClick();
        try {
            getPrimops().stop();
        } catch (Exception e) {
        }
    }

    public void setTimeLineButEnabled(boolean tf) {
    }

    /**
     * Every call first resets the run action's label to Run, so only RUNNING shows Stop, and ends
     * by giving focus to the frame. No case here enables Capture or Load for novice users. EXEC,
     * RUNNING, STOPPED and END ask the frame's active document whether it blocks interaction, so
     * one must be open in those states.
     */
    final void setButState(ButState bs) {
        butState = bs;
        runAction.setName("Run");
        switch (bs) {
        // Nothing loaded: Init, Step, Run and Stop are off and the run manager is deactivated; for
        // novices Exec keeps its previous state.
        case EMPTY:
            captureAction.setEnabled(
                                     Nova.prefs.userLevel != UserLevel.NOVICE);
            loadAction
                    .setEnabled(Nova.prefs.userLevel != UserLevel.NOVICE);
            initAction.setEnabled(false);
            stepAction.setEnabled(false);
            if (Nova.prefs.userLevel != UserLevel.NOVICE)
                execAction.setEnabled(false);
            setInteractActionEnabled(false);
            setTimeLineButEnabled(true);
            if (runManager != null) runManager.deactivate();
            runAction.setEnabled(false);
            stopAction.setEnabled(false);
            break;
        // Exec is on only for novices, whose execProgram captures and loads before executing.
        case PRECAPTURE:
            captureAction.setEnabled(
                                     UserLevel.NOVICE != Nova.prefs.userLevel);
            loadAction.setEnabled(false);
            initAction.setEnabled(false);
            stepAction.setEnabled(false);
            execAction.setEnabled(Nova.prefs.userLevel == UserLevel.NOVICE);
            setInteractActionEnabled(false);
            setTimeLineButEnabled(true);
            runManagerActivate(false);
            runAction.setEnabled(false);
            stopAction.setEnabled(false);
            break;
        // A script is in the editor but not loaded, so Capture, Load and the run manager are live
        // while Init, Step and Run stay off.
        case CAPTURE:
            if (Nova.prefs.userLevel != UserLevel.NOVICE)
                captureAction.setEnabled(true);
            if (Nova.prefs.userLevel != UserLevel.NOVICE) loadAction.setEnabled(true);
            if (Nova.prefs.userLevel != UserLevel.NOVICE) execAction.setEnabled(false);
            initAction.setEnabled(false);
            stepAction.setEnabled(false);
            setInteractActionEnabled(false);
            if (runManager != null) runManager.activate();
            setTimeLineButEnabled(true);
            runAction.setEnabled(false);
            stopAction.setEnabled(false);
            break;
        // Program loaded: Exec and Init become available, and Run and Step stay off until Init
        // moves to STOPPED.
        case EXEC:
            if (Nova.prefs.userLevel != UserLevel.NOVICE)
                captureAction.setEnabled(true);
            if (Nova.prefs.userLevel != UserLevel.NOVICE) loadAction.setEnabled(true);
            execAction.setEnabled(true);
            initAction.setEnabled(true);
            stepAction.setEnabled(false);
            if (!nvFrame.getActiveDocument().blocksInteraction())
                setInteractActionEnabled(true);
            if (runManager != null) runManager.activate();
            runAction.setEnabled(false);
            stopAction.setEnabled(false);
            break;
        // Run stays enabled but is relabelled Stop, so its next click reaches the stop branch of
        // ConsoleAction; the run manager is started here.
        case RUNNING:
            runAction.setEnabled(true);
            runAction.setName("Stop");
            // The hidden stop button stays clickable, so stopSim stops the run as the user would.
            stopAction.setEnabled(true);
            captureAction.setEnabled(false);
            loadAction.setEnabled(false);
            initAction.setEnabled(false);
            stepAction.setEnabled(false);
            if (!nvFrame.getActiveDocument().blocksInteraction())
                setInteractActionEnabled(true);
            if (runManager != null) runManager.start();
            break;
        // Step is on only while the top clock has time left: current 99 with top 100 enables it,
        // and 100 with 100 disables it. With no top clock, Step keeps its previous state.
        case STOPPED:
            runAction.setEnabled(true);
            runAction.setName("Run");
            if (Nova.prefs.userLevel != UserLevel.NOVICE)
                captureAction.setEnabled(true);
            if (Nova.prefs.userLevel != UserLevel.NOVICE) loadAction.setEnabled(true);
            execAction.setEnabled(true);
            initAction.setEnabled(true);
            if (topClock != null)
                stepAction.setEnabled(topClock.getCurrent() < topClock
                        .getTop());
            if (!nvFrame.getActiveDocument().blocksInteraction())
                setInteractActionEnabled(true);
            break;
        // Run ended: Run and Step are off until Init moves the state back to STOPPED.
        case END:
            if (Nova.prefs.userLevel != UserLevel.NOVICE)
                captureAction.setEnabled(true);
            if (Nova.prefs.userLevel != UserLevel.NOVICE) loadAction.setEnabled(true);
            execAction.setEnabled(true);
            initAction.setEnabled(true);
            runAction.setEnabled(false);
            stepAction.setEnabled(false);
            if (!nvFrame.getActiveDocument().blocksInteraction())
                setInteractActionEnabled(true);
            stopAction.setEnabled(false);
            break;
        }
        nvFrame.requestFocus();
    }

    public void setInteractActionEnabled(boolean b) {
        // This re-selects the toggle only when interactive is set and the toggle is off, that is
        // after clearInteractive suspended it. The action is enabled first so the click is not
        // ignored. interactive is then reset so a second call does nothing.
        if (b && interactive && !interactModeToggle.isSelected()) {
            interactModeAction.setEnabled(b);
            interactModeToggle.doClick();
            interactive = false;
        } else if (!b) clearInteractive();
    }
    
    /**
     * Clicks the toggle off and on again, so listeners see interactMode go false and then true;
     * nothing happens when it is not selected.
     */
    public void resetInteractive() {
        if (interactModeToggle.isSelected()) {
            interactModeToggle.doClick();
            interactModeToggle.doClick();
        }
    }
    
    /**
     * Ends interaction rather than suspending it: unlike clearInteractive, it neither enables the
     * toggle first nor sets interactive again, so a later setInteractActionEnabled(true) does not
     * restore it. The prompt thread calls it when a >>> prompt appears while interactive.
     */
    public void killInteractive() {
        if (interactModeToggle.isSelected())
            interactModeToggle.doClick();
    }

    /**
     * Reapplies the current state, so the enabled actions follow later changes to what setButState
     * reads: user level, active document and top clock.
     */
    public void resetButState() {
        setButState(butState);
    }

    public ButState getButState() {
        return butState;
    }

    /**
     * These evaluate a call in the current driver's global scope, so they act on the program read
     * by the latest Load; after rhinoClear they act on the fresh shell.
     */
    public void step() {
        Engine.eval("step()", global);
    }

    public void back() {
        Engine.eval("stepBack()", global);
    }

    final void stop() {

        Engine.eval("stop()", global);
    }

    public void run() {
        Engine.eval("run()", global);
    }

    public void init() {
        Engine.eval("init()", global);
    }

    private void runManagerActivate(boolean tf) {
        if (runManager == null) return;
    }

    /**
     * Switches the frame to the project to capture, writes it to XML, parses the XML and generates
     * script; the frame's saved project is restored at the end even when parsing or generating
     * throws.
     */
    public void capture() {
        Document newDoc =
            nvFrame.switchProject(topLevelCaptureCheckBox.isSelected());
        String xmlString;

        // capturing is true only while the document is written, and isCapturing exposes that; the
        // lock on this console keeps two such writes from overlapping.
        synchronized (this) {
            capturing = true;
            xmlString = new DocumentWriter().write(newDoc);
            capturing = false;
        }
        BufferedReader bufferedReader =
            new BufferedReader(new StringReader(xmlString));
        if (bufferedReader != null) {
            try {
                String js = new ScriptParser(
                                             bufferedReader,
                                             nvFrame)
                        .getRoot().generate();

                if (js != null) {

                    // dirty is cleared before setProject, whose newNS then skips the save check;
                    // setProject also clears the shell and sets the state from the new document's
                    // saved script.
                    dirty = false;
                    setProject(newDoc);
                    // Example: base name model gives currentFile model.js and the title model.js;
                    // no base name gives no file and the title Untitled.
                    String baseName = newDoc.getBaseName();
                    if (baseName == null) {
                        currentFile = null;
                        fileTitle = "Untitled";
                    } else {
                        currentFile = new File(baseName + ".js");
                        fileTitle = currentFile.getName();
                    }
                    // The generated script replaces whatever setProject put in the editor, and
                    // dirty marks it unsaved.
                    scriptArea.setText(js);
                    dirty = true;
                    CaptureState oldCaptureState = captureState;
                    captureState =
                        topLevelCaptureCheckBox.isSelected() ? CaptureState.TOPLEVELCAPTURED
                                : CaptureState.CAPTURED;
                    setTitle();
                    // Listeners get clearDisplays first, then captured; PropertyChangeSupport
                    // skips captured when old and new are equal, as after a second capture of the
                    // same kind.
                    changeSupport.firePropertyChange(
                                                     "clearDisplays", false, true);
                    changeSupport.firePropertyChange(
                                                     "captured", oldCaptureState, captureState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        nvFrame.restoreSavedProject();
    }

    /**
     * Goes through the toggle so the automode branch updates autoMode and both toggles.
     */
    public void clearAuto() {
        if (autoModeToggle.isSelected()) {
            autoModeToggle.doClick();
        }
    }

    public void clearInteractive() {
        if (interactModeToggle.isSelected()) {
            boolean c = interactModeToggle.isEnabled();
            interactModeToggle.setEnabled(true);
            interactModeToggle.doClick();
            // Clicking the toggle off runs setInteractMode(false), which clears interactive.
            // Setting it back to true afterwards records that interaction was suspended. A later
            // setInteractActionEnabled(true) then sees it set with the toggle off and clicks the
            // toggle on again.
            interactive = true;
            interactModeToggle.setEnabled(c);
        }
    }

    public void clear() {
        clear(true);
    }

    /**
     * The state goes to EMPTY and the modes are cleared before rhinoClear discards the shell.
     * clearInteractive leaves interactive set when the toggle was on, so interaction resumes on
     * the next setInteractActionEnabled(true).
     */
    public void clear(boolean clearScript) {
        if (clearScript) scriptArea.clear();
        setButState(ButState.EMPTY);
        clearAuto();
        clearInteractive();
        // Clocks pushed by the old program are dropped with it.
        clockStack.clear();
        changeSupport.firePropertyChange("clearDisplays", false, true);
        rhinoClear();
    }

    /**
     * Holds the Clock objects given to clockPush; clockPop returns null instead of throwing when
     * it is empty.
     */
    private Stack clockStack = new Stack();

    public void clockPush(Clock c) {
        clockStack.push(c);
    }

    public Clock clockPop() {
        if (clockStack.empty()) return null;
        return (Clock)clockStack.pop();
    }

    public void clearDisplays() {
        changeSupport.firePropertyChange("clearDisplays", false, true);
    }

    /**
     * Reads the editor script into a freshly built shell. The class-wide lock keeps loads from two
     * consoles apart, and currentConsole points at this console while the script is read.
     */
    final void loadProgram() {
        synchronized (NSConsole.class) {
            rhinoClear();
            // Primops must already be set, or the cast in getPrimops throws.
            getPrimops().reset();
            String script = scriptArea.getText();
            currentConsole = this;
            driver.readScript(script);
            Project.current = null;
            currentConsole = null;
            nvFrame.docManager.refresh();
            changeSupport.firePropertyChange("clearDisplays", false, true);
        }

    }

    /**
     * Delegates to the primops, so setPrimops must have been called first.
     */
    public Clock getClock() {
        return getPrimops().getClock();
    }

    /**
     * capturing is true only inside capture's write, and timelineOn follows the Timeline toggle.
     * interactive differs from interactMode: it stays true after clearInteractive suspends
     * interaction and is cleared when setInteractActionEnabled resumes it.
     */
    public boolean capturing = false, timelineOn = false, interactive = false;

    /**
     * Held by doAutoSim while it feeds the exec command, so other code synchronizing on it waits
     * for that step.
     */
    public Object lock = new Object();

    /**
     * Optional, and every use checks for null; setTopClock hands it to the clock, so a run manager
     * set after the top clock is not passed to that clock.
     */
    RunManager runManager = null;

    public void doAutoSim() {
        if (autoMode) synchronized (lock) {
            execSimulation();
        }
    }

    /**
     * In auto mode a loaded program runs at once.
     */
    void autoRun() {
        // RUNNING is set before the exec command is fed, which also starts the run manager.
        if (!autoMode) return;
        setButState(ButState.RUNNING);
        doAutoSim();
    }

    /**
     * Resets the frame's tools panel, then feeds execCommand to the shell.
     */
    private void execSimulation() {
        nvFrame.getToolsPanel().reset();
        driver.readScript(execCommand);
    }

    /**
     * Novices have no Capture or Load buttons, so Exec does both first. The command run is the
     * string the loaded script keeps in its execCmd variable, read from the global scope.
     */
    final void execProgram() {
        if (Nova.prefs.userLevel == UserLevel.NOVICE) {
            capture();
            loadProgram();
        }
        driver.readScript((String)Engine.eval("execCmd", global));

    }

    /**
     * Stopping the old driver detaches it from both text areas and closes its pipes before the new
     * one attaches. The new driver builds a shell from the current debug, memory and stats
     * settings and rereads the script set.
     */
    private void rhinoClear() {
        if (driver != null) driver.stop();
        replInputArea.clear();
        driver =
            new RhinoDriver(this, replInputArea, frameConsoleArea);
        global = driver.getGlobal();
        // DEBUG_MODE is defined as the string 'true' or 'false', not a boolean.
        driver.readScript("var DEBUG_MODE = "
                + (debugCheckBox.isSelected() ? "'true'" : "'false'"));
    }

    /**
     * When silently is true, any choice becomes IGNORE and the script is dropped without asking;
     * otherwise ifAsk decides, and a cancelled prompt leaves everything unchanged.
     */
    public void newNS(SaveChoice ifAsk, boolean silently) {
        if (dirty && !secondChance(silently ? SaveChoice.IGNORE : ifAsk))
            return;
        clear();
        captureState = CaptureState.UNCAPTURED;
        dirty = false;
        currentFile = null;
        fileTitle = "Untitled";
        setTitle();
    }

    /**
     * A dirty script always brings up the Yes/No/Cancel prompt here. A null file opens the file
     * dialog, and cancelling it returns with nothing changed.
     */
    final void loadNS(File f) {
        if (dirty && !secondChance(SaveChoice.NOTSAVED)) return;
        if (f == null) f = getFile(true);
        if (f == null) return;
        BufferedReader inputStream = null;
        try {
            inputStream = new BufferedReader(new FileReader(f));
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(consoleWindow,
                            "File not found", "Error",
                            JOptionPane.ERROR_MESSAGE);
            return;
        }
        StringBuffer sb = new StringBuffer();
        try {
            // Lines are joined with newline characters, so the loaded text always ends with one
            // even when the file did not; if reading fails part way, the lines read so far are
            // still loaded.
            String line = inputStream.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = inputStream.readLine();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reload becomes possible once a file has been read. The state is CAPTURE, so the text
        // must still be loaded with Load before it runs.
        reloadButton.setEnabled(true);
        dirty = false;
        currentFile = f;
        fileTitle = f.getName();
        setButState(ButState.CAPTURE);
        setTitle();
        scriptArea.setText(sb.toString());
    }

    /**
     * A null file opens the save dialog. currentFile, the title and dirty change only when the
     * write succeeds; on failure a dialog shows the error and the old file stays current.
     */
    final void saveNS(File f) {
        if (f == null) f = getFile(false);
        if (f == null) return;
        BufferedWriter outputStream = null;
        try {
            outputStream = new BufferedWriter(new FileWriter(f));
            outputStream.write(scriptArea.getText());
            outputStream.close();
            currentFile = f;
            fileTitle = f.getName();
            dirty = false;
            setTitle();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(consoleWindow,
                            "Output error: " + e.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    /**
     * Proposes the frame's document name plus .js unless that name is Untitled (pond gives
     * pond.js); when saving, the current file replaces that proposal. The chosen directory becomes
     * the frame's base directory, and null is returned when the dialog is cancelled.
     */
    private File getFile(boolean ifLoading) {
        File defaultFile = null;
        if (nvFrame.docManager != null) {
            String docName = nvFrame.docManager.getDocumentName();
            if (!docName.equals("Untitled"))
                defaultFile = new File(docName + ".js");
        }
        FileDialog fileDialog =
            new FileDialog(consoleWindow, (ifLoading)
                    ? "Open NovaScript File" : "Save NovaScript File",
                            (ifLoading) ? FileDialog.LOAD
                                    : FileDialog.SAVE);
        if (defaultFile != null)
            fileDialog.setFile(defaultFile.getAbsolutePath());
        fileDialog.setFilenameFilter(new ExtensionFileFilter("js"));
        fileDialog.setDirectory(nvFrame.getBaseDir());
        if (!ifLoading && currentFile != null)
            fileDialog.setFile(currentFile.getAbsolutePath());
        fileDialog.setVisible(true);

        String fileName = fileDialog.getFile();
        if (fileName == null) return null;

        File f = new File(fileDialog.getDirectory() + File.separator + fileName);
        nvFrame.setBaseDir(f.getParent());

        return f;
    }

    /**
     * SAVED saves without asking and IGNORE goes on without saving; any other choice asks. Only
     * Cancel returns false. Yes saves, since OK_OPTION equals YES_OPTION, while No or closing the
     * dialog goes on without saving.
     */
    private boolean secondChance(SaveChoice saveChoice) {
        int n = 0;

        if (saveChoice == SaveChoice.SAVED) {
            saveNS(currentFile);
            return true;
        } else if (saveChoice == SaveChoice.IGNORE) {
            return true;
        }
        n =
            JOptionPane.showConfirmDialog(consoleWindow,
                            "Save NovaScript before closing?", "Close",
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
        if (n == JOptionPane.CANCEL_OPTION) return false;
        if (n == JOptionPane.OK_OPTION) saveNS(currentFile);
        return true;
    }

    /**
     * R output, R messages and JavaScript calls to pushError all end up here.
     */
    public void pushError(String error) {
        RhinoShell.pushError(error);
    }

    /**
     * Does nothing while the frame or its document manager is missing, so a listener passed in
     * that case is not registered.
     */
    public void addVisibleCapsuleChangeListener(PropertyChangeListener p) {
        if (nvFrame != null && nvFrame.docManager != null)
            nvFrame.docManager.addVisibleCapsuleChangeListener(p);
    }

    public void addPropertyChangeListener(PropertyChangeListener p) {
        changeSupport.addPropertyChangeListener(p);
    }

    public void removePropertyChangeListener(
                                             PropertyChangeListener p) {
        changeSupport.removePropertyChangeListener(p);
    }

    final void setTitle() {
        consoleWindow.setTitle(fileTitle + (dirty ? "*" : ""));
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
    * @return the current project
    */
    public Document getProject() {
        return project;
    }

    /**
     * @param p the project to set
     */
    public void setProject(Document p) {
        setProject(p, SaveChoice.NOTSAVED);
    }

    /**
     * Keeps only ProjectController listeners. getPropertyChangeListeners returns an array, so
     * removing listeners inside the loop does not disturb the iteration.
     */
    public void cleanProject() {
        for (PropertyChangeListener p :
             changeSupport.getPropertyChangeListeners())
            if (!(p instanceof ProjectController))
                changeSupport.removePropertyChangeListener(p);
    }

    /**
     * Clears the console and its shell without asking, since newNS is called silently, then puts
     * the document's saved script in the editor. A non-empty script leaves the state at CAPTURE,
     * still needing Load, and otherwise the state is EMPTY; p must not be null.
     */
    public void setProject(Document p, SaveChoice saveChoice) {
        this.project = p;
        newNS(saveChoice, true);
        String js = p.getSavedScript();
        if (js != null && js.length() > 0) {
            scriptArea.setText(js);
            setButState(ButState.CAPTURE);
        } else setButState(ButState.EMPTY);
    }

    public CaptureState getCaptured() {
        return captureState;
    }

    /**
     * reset, pause and go let other code move the buttons to the END, STOPPED and RUNNING states.
     */
    public void reset() {
        setButState(ButState.END);
    }

    public void pause() {
        setButState(ButState.STOPPED);
    }

    public void go() {
        setButState(ButState.RUNNING);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
    * @param d the dirty flag to set
    */
    public void setDirty(boolean d) {
        this.dirty = d;
        setTitle();
    }

    public String getScript() {
        return scriptArea.getText();
    }
    
    public NVSyntaxTextArea getFrameConsole() {
        return frameConsoleArea;
    }

    public double getDelay() {
        return delay;
    }

    public void setDelay(double d) {
        delay = d;
    }

    public Boolean getAutoMode() {
        return autoMode;
    }

    public Boolean getInteractMode() {
        return interactMode;
    }

    /**
     * Changes interactMode and interactive together. The event is fired later on the event thread
     * with the old and new values, and only when they differ; the frame is repainted at once.
     */
    public void setInteractMode(Boolean interactMode) {
        Boolean o = this.interactMode;
        this.interactMode = interactMode;
        interactive = interactMode;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                changeSupport.firePropertyChange("interactMode", o,
                                                 interactMode);
            }
        });
        nvFrame.repaint();
    }

    /**
    * @param b whether the capture action is enabled
    */
    public void setCapturable(boolean b) {
        captureAction.setEnabled(b);
    }

    public void jsFunction_pushError(Object errString) {
        pushError((String)Context.jsToJava(errString, String.class));
    }

    /**
     * Reports interactMode rather than the interactive flag, so it is false while clearInteractive
     * has interaction suspended.
     */
    public boolean isInteractive() {
        return interactMode;
    }

    /**
     * Builds nothing: no window, text areas, actions or driver exist, so methods that use them
     * cannot be called on such an instance.
     */
    public NSConsole() {
    }

    /**
     * Name Rhino reports for this object's class in scripts.
     */
    public String getClassName() {
        return "NSConsole";
    }

    /**
     * Whatever the type hint, converting this object to a primitive gives its toString text.
     */
    public Object getDefaultValue(Class typeHint) {
        return super.toString();
    }

    public NVFrame getFrame() {
        return nvFrame;
    }

    /**
     * Valid only after setPrimops; otherwise getProperty returns NOT_FOUND and the cast throws.
     * getResetting follows the same rule with setResetting.
     */
    public Primops getPrimops() {
        return (Primops)getProperty(this, "primops");
    }

    public void setPrimops(Object p) {
        putProperty(this, "primops", p);
    }

    public Boolean getResetting() {
        return (Boolean)getProperty(this, "resetting");
    }

    public void setResetting(Boolean r) {
        putProperty(this, "resetting", r);
    }

    public Global getGlobal() {
        return global;
    }

    /**
     * @return the topClock
     */
    public Clock getTopClock() {
        return topClock;
    }

    /**
     * @return the baseDir
     */
    public String getBaseDir() {
        return nvFrame.getBaseDir();
    }

    /**
     * When a run manager is present, topClock must be non-null, because the run manager is handed
     * to it here.
     */
    public void setTopClock(Clock topClock) {
        this.topClock = topClock;
        if (runManager != null) topClock.setRunManager(runManager);
    }

    public void setAppDir(String appDir) {
        putProperty(this, "APPDIR", appDir);
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void setRunManager(RunManager runManager) {
        this.runManager = runManager;
    }

    /**
     * False when no run manager has been set.
     */
    public boolean isRunManagerEnabled() {
        return runManager == null ? false : runManager.isEnabled();
    }

    public PropertyChangeSupport getInterProp() {
        return changeSupport;
    }

    /**
     * Builds the window in an order that matters. The text areas, actions and toggles come first,
     * then a first driver, then the script editor, then clear(), which needs all of them and
     * replaces that first driver. obj must be the NVFrame, since setButState inside clear gives it
     * focus.
     */
    public NSConsole(Object obj) {
        this.nvFrame = (NVFrame)obj;
        replInputArea = new NVSyntaxTextArea();
        frameConsoleArea = new NVSyntaxTextArea();
        frameConsoleArea.setModel(replInputArea.getModel());
        JPanel replInputPanel = replInputArea.panel;
        replInputPanel.setPreferredSize(new Dimension(WINDOW_WIDTH, 300));
        JSplitPane splitPane;
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        newAction = new ConsoleAction(this, "New");
        openAction = new ConsoleAction(this, "Open ...");
        reloadAction = new ConsoleAction(this, "Reload File");
        saveAction = new ConsoleAction(this, "Save");
        saveAsAction = new ConsoleAction(this, "Save As ...");
        captureAction = new ConsoleAction(this, "Capture");
        loadAction = new ConsoleAction(this, "Load");
        execAction = new ConsoleAction(this, "Exec");
        initAction = new ConsoleAction(this, "Init");
        runAction = new ConsoleAction(this, "Run");
        stepAction = new ConsoleAction(this, "Step");
        stopAction = new ConsoleAction(this, "Stop");
        autoModeAction = new ConsoleAction(this, "AutoMode");
        timelineAction = new ConsoleAction(this, "Timeline");
        interactModeAction = new ConsoleAction(this, "IMode");
        debugModeAction = new ConsoleAction(this, "Debug Mode");
        debugCheckBox = new JCheckBox(debugModeAction);
        topLevelCaptureCheckBox =
            new JCheckBox("Top Level Capture");
        // Index order matters: RhinoDriver uses the index to pick a SCRIPT_SETS row and treats 2
        // and above as turning R on.
        statsComboBox = new JComboBox(new String[] {"No Stats", "Load JStat", "Enable R", 
            "Load JStat and Enable R"});
        memoryComboBox = new JComboBox(new String[] {"Speed", "Memory"});
        debugCheckBox.setSelected(false);
        topLevelCaptureCheckBox.setSelected(false);
        statsComboBox.setSelectedIndex(0);
        memoryComboBox.setSelectedIndex(0);
        newButton = new JButton(newAction);
        openButton = new JButton(openAction);
        reloadButton = new JButton(reloadAction);
        saveButton = new JButton(saveAction);
        saveAsButton = new JButton(saveAsAction);
        captureButton = new JButton(captureAction);
        loadButton = new JButton(loadAction);
        initButton = new JButton(initAction);
        runButton = new JButton(runAction);
        stepButton = new JButton(stepAction);
        execButton = new JButton(execAction);
        stopButton = new JButton(stopAction);
        autoModeToggle = new JToggleButton(autoModeAction);
        secondAutoModeToggle = new JToggleButton(autoModeAction);
        interactModeToggle = new JToggleButton(interactModeAction);
        JPanel buttonPanel = new JPanel();
        JPanel simButtonPanel = new JPanel();
        buttonPanel.add(newButton);
        buttonPanel.add(Box.createHorizontalStrut(2));
        buttonPanel.add(openButton);
        buttonPanel.add(Box.createHorizontalStrut(2));
        buttonPanel.add(reloadButton);
        buttonPanel.add(Box.createHorizontalStrut(2));
        buttonPanel.add(saveButton);
        buttonPanel.add(Box.createHorizontalStrut(2));
        buttonPanel.add(saveAsButton);
        buttonPanel.add(Box.createHorizontalStrut(2));
        buttonPanel.add(statsComboBox);
        buttonPanel.add(Box.createHorizontalStrut(2));
        buttonPanel.add(memoryComboBox);
        simButtonPanel.add(captureButton);
        simButtonPanel.add(Box.createHorizontalStrut(20));
        simButtonPanel.add(loadButton);
        simButtonPanel.add(Box.createHorizontalStrut(3));
        simButtonPanel.add(execButton);
        simButtonPanel.add(Box.createHorizontalStrut(10));
        simButtonPanel.add(initButton);
        simButtonPanel.add(Box.createHorizontalStrut(3));
        simButtonPanel.add(runButton);
        simButtonPanel.add(Box.createHorizontalStrut(3));
        simButtonPanel.add(stepButton);
        simButtonPanel.add(Box.createHorizontalStrut(3));
        simButtonPanel.add(Box.createHorizontalStrut(20));
        simButtonPanel.add(autoModeToggle);
        // Reload stays off until loadNS has read a file.
        reloadButton.setEnabled(false);
        initButton.setEnabled(false);

        driver =
            new RhinoDriver(this, replInputArea, frameConsoleArea);
        global = driver.getGlobal();
        driver.readScript("var DEBUG_MODE = "
                + (debugCheckBox.isSelected() ? "'true'" : "'false'"));
        scriptArea = new NVSyntaxTextArea();

        // Any key press, including arrow keys, marks the script dirty and updates the title.
        scriptArea.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                dirty = true;
                setTitle();
            }
        });
        scriptArea.consoleMode = false;
        clear();
        JPanel scriptPanel = scriptArea.panel;
        scriptPanel.setPreferredSize(new Dimension(WINDOW_WIDTH, 300));

        splitPane =
            new JSplitPane(JSplitPane.VERTICAL_SPLIT, scriptPanel,
                            replInputPanel);

        // These listeners make this the currentConsole whenever the user focuses or clicks any
        // part of the window.
        splitPane.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                setCurrentConsole();
            }
        });
        buttonPanel.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                setCurrentConsole();
            }
        });
        simButtonPanel.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                setCurrentConsole();
            }
        });

        mainPanel.add(splitPane, BorderLayout.CENTER);
        Box bp = Box.createVerticalBox();
        bp.add(buttonPanel);
        bp.add(simButtonPanel);
        mainPanel.add(bp, BorderLayout.NORTH);
        consoleWindow = new JFrame();

        mainPanel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                setCurrentConsole();
            }
        });
        mainPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                setCurrentConsole();
            }
        });
        mainPanel.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                setCurrentConsole();
            }
        });

        consoleWindow.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                setCurrentConsole();
            }
        });
        consoleWindow.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                setCurrentConsole();
            }
        });
        consoleWindow.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                setCurrentConsole();
            }
        });

        consoleWindow.getContentPane().add(mainPanel, BorderLayout.CENTER);
        consoleWindow.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        setTitle();

    }

    /**
     * Connects one RhinoShell to the two text areas. Typed lines go out through out into the
     * shell's input pipe, and the shell's output comes back through in and is appended by this
     * object's thread. A second thread watches the shell's prompts to end or suspend interaction.
     */
    static class RhinoDriver extends KeyAdapter implements Runnable,
            CaretListener {

        NVSyntaxTextArea inputArea;

        NVSyntaxTextArea frameArea;

        private PrintWriter out;

        private BufferedReader in;

        private PrintStream ps;

        private PipedInputStream pi;

        RhinoShell rs;

        private Thread promptThread;

        private Thread outputThread;

        NSConsole owner;

        RhinoDriver(NSConsole root, NVSyntaxTextArea inputArea,
                NVSyntaxTextArea frameArea) {
            this.owner = root;
            this.inputArea = inputArea;
            this.frameArea = frameArea;
            inputArea.addKeyListener(this);

            inputArea.addCaretListener(this);

            frameArea.addKeyListener(this);

            frameArea.addCaretListener(this);

            // out writes into pi, which the shell reads as input, and the shell prints to ps,
            // whose bytes arrive on in. If a pipe cannot be created, the stack trace is printed
            // and the later streams stay null.
            PipedOutputStream po;
            try {
                po = new PipedOutputStream();
                ps = new PrintStream(po);
                pi = new PipedInputStream();
                out = new PrintWriter(
                                      new OutputStreamWriter(
                                                             new PipedOutputStream(pi)));
                in =
                    new BufferedReader(new InputStreamReader(
                                                             new PipedInputStream(po)));
            } catch (IOException e) {
                e.printStackTrace();
            }
            rs =
                new RhinoShell(pi, ps, root.debugCheckBox
                        .isSelected(), root.memoryComboBox
                        .getSelectedIndex(),
                               root);
            // Example: Load JStat (index 1) reads nova2.js, underscore.js and jstat.min.js with R
            // off, while Enable R (index 2) reads nova2.js and underscore.js and turns R on.
            int choice = root.statsComboBox.getSelectedIndex();
            root.rEnabled = choice >= 2;
            URL[] urls = new URL[SCRIPT_SETS[choice].length];
            for (int i = 0; i < SCRIPT_SETS[choice].length; i++)
                urls[i] = getClass().getResource(SCRIPT_SETS[choice][i]);
            if (root.rEnabled) {
                if (root.rEngine == null) {
                    // Without the JRI native library R stays off instead of ending the program.
                    // JRI runs one R per program, which all consoles share.
                    System.setProperty("jri.ignore.ule", "yes");
                    root.rEngine = !Rengine.jriLoaded ? null : Rengine.getMainEngine() != null ? Rengine.getMainEngine() :
                        new Rengine(R_ARGS, false, new RTextConsole(root));
                    if (root.rEngine != null) System.out.println("Rengine created, waiting for R");
                    // If R does not start, it stays off and the scripts are still read.
                    if (root.rEngine == null || !root.rEngine.waitForR()) {
                        root.pushError("Cannot load R (R and its JRI library must be installed)");
                        root.rEngine = null;
                    } else root.rEngine.eval("if (!suppressWarnings(require(RJSONIO))) require(jsonlite)");
                }
                // R.init gets a null engine when R failed to start; when R is off, R.engine is set
                // to null and the console's rEngine is kept.
                R.init(root.rEngine);
            } else R.engine = null;
            rs.readFiles(urls);

            // Runs until getPrompt returns null. A >>> prompt while interactive ends interaction,
            // while a prompt starting Cannot init: only suspends it through clearInteractive.
            promptThread = new Thread(new Runnable() {
                public void run() {
                    String line;
                    while ((line = rs.getPrompt()) != null) {
                        if (root.interactive && line.equals(">>> ")) {
                            root.killInteractive();
                        } else if (line.startsWith(
                                                   "Cannot init:"))
                            root.setInteractActionEnabled(false);
                    }

                }
            });

            promptThread.start();
            outputThread = new Thread(this);
            outputThread.start();

        }

        public void readScript(String script) {
            rs.readScript(script);
        }

        /**
         * Detaches from both areas and closes both writers: closing out ends the shell's input,
         * and closing ps ends the stream the output thread reads, so that thread finishes and
         * calls stop once more.
         */
        public void stop() {
            inputArea.removeKeyListener(this);
            inputArea.removeCaretListener(this);
            frameArea.removeKeyListener(this);
            frameArea.removeCaretListener(this);
            out.close();
            ps.close();
        }

        /**
         * Enter sends the text between mark and dot to the shell; mark is moved to the end after
         * each output chunk and after each send, so the range holds what was typed since then.
         */
        public void keyPressed(KeyEvent evt) {
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                NVSyntaxTextArea area =
                    inputArea.editor.isFocusOwner() ? inputArea
                            : frameArea;
                // Example: output leaves 4 characters with mark at 4, and typing 1+2 puts dot at
                // 7, so substring(4, 7) sends 1+2. With the caret back inside older text, nothing
                // is sent and mark jumps to the end.
                if (area.getDot() >= area.getMark()) {
                    String expr =
                        area.getText().substring(area.getMark(),
                                        area.getDot()).trim();
                    // A blank line is not sent, and the caret is left where it is.
                    if (expr.isEmpty()) return;
                    out.println(expr);
                    out.flush();
                    area.setMark(area.getDot());
                } else area.setMark(area.getText().length());
                area.setDot(area.getText().length());
            }
        }

        /**
         * @see javax.swing.event.CaretListener#caretUpdate(javax.swing.event.CaretEvent)
         */
        public void caretUpdate(CaretEvent e) {

        }

        /**
         * This returns a chunk, not a line. It blocks for one character, then drains whatever is
         * already buffered, so output may be split or merged anywhere. At end of stream it returns
         * null, and any partly gathered text is not returned. A pipe error returns what was read
         * before it, or null when nothing was.
         */
        private String getLine(Reader r) {
            StringBuffer sb = new StringBuffer();
            try {
                int c;
                if ((c = r.read()) == -1) return null;
                sb.append((char)c);
                while (r.ready()) {
                    if ((c = r.read()) == -1) return null;
                    sb.append((char)c);
                }
            } catch (IOException e) {
                if (!NVFrame.isRestricted()) e.printStackTrace();
                return sb.length() > 0 ? sb.toString() : null;
            }
            return sb.toString();
        }

        /**
         * Appends each chunk to whichever area has focus, then moves dot, mark and both carets to
         * the new end so the next Enter sends only newly typed text. When the stream ends or a
         * read fails, the driver stops itself.
         */
        public void run() {
            try {
                String line;
                while ((line = getLine(in)) != null) {
                    NVSyntaxTextArea area =
                        inputArea.editor.isFocusOwner() ? inputArea
                                : frameArea;
                    area.append(line);
                    int pos = area.getText().length();
                    area.setDot(pos);
                    area.setMark(pos);
                    inputArea.setCaretPosition(pos);
                    frameArea.setCaretPosition(pos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stop();
            }

        }

        public Global getGlobal() {
            return rs.getGlobal();
        }
    }

    /**
     * Routes R console output and R messages into pushError, the latter prefixed with >>; it gives
     * R no console input and no chosen file.
     */
    static class RTextConsole implements RMainLoopCallbacks {

        NSConsole console;

        RTextConsole(NSConsole console) {
            this.console = console;
        }

        public void rBusy(Rengine re, int which) {
        }

        public String rChooseFile(Rengine re, int newFile) {
            return null;
        }

        public void rFlushConsole(Rengine re) {
        }

        public void rLoadHistory(Rengine re, String filename) {
        }

        public void rSaveHistory(Rengine re, String filename) {
        }

        public void rShowMessage(Rengine re, String message) {
            console.pushError(">> " + message);
        }

        public String rReadConsole(Rengine re, String prompt,
                int addToHistory) {
            return null;
        }

        public void rWriteConsole(Rengine re, String text, int oType) {
            console.pushError(text);
        }

    }

    /**
     * Dispatches on the action's current NAME, compared without regard to case, not on which
     * button fired, so renaming an action changes which branch runs.
     */
    public static class ConsoleAction extends AbstractAction {
        final NSConsole console;

        public ConsoleAction(NSConsole console, String name) {
            super(name);
            this.console = console;
        }

        public void setName(String name) {
            putValue(NAME, name);
        }

        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent evt) {
            String name = (String)this.getValue(NAME);
            if (name.equalsIgnoreCase("new"))
                console.newNS(SaveChoice.NOTSAVED, false);
            else if (name.equalsIgnoreCase("open ..."))
                console.loadNS(null);
            else if (name.equalsIgnoreCase("reload file"))
                console.loadNS(console.currentFile);
            else if (name.equalsIgnoreCase("save"))
                console.saveNS(console.currentFile);
            else if (name.equalsIgnoreCase("save as ..."))
                console.saveNS(null);
            else if (name.equalsIgnoreCase("capture")) {
                // The state goes to CAPTURE before capture, which may set it again through
                // setProject.
                console.setButState(ButState.CAPTURE);
                console.setTimeLineButEnabled(true);
                console.capture();
            } else if (name.equalsIgnoreCase("load")) {
                // Moves to EXEC, loads the program, then starts it at once if auto mode is on.
                console.setButState(ButState.EXEC);
                console.setTimeLineButEnabled(true);
                console.loadProgram();
                console.autoRun();
            } else if (name.equalsIgnoreCase("exec")) {
                // While running, Exec only stops: the run button carries the Stop name, so
                // clicking it runs the stop branch. The thread then sleeps 200 ms and queues
                // STOPPED for later, and the program is not restarted.
                if (console.butState == ButState.RUNNING) {
                    console.runButton.doClick();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            console.setButState(ButState.STOPPED);
                        }

                    });

                    return;
                }
                // RUNNING is set before the program executes, which starts the run manager first.
                console.setButState(ButState.RUNNING);
                console.execProgram();
            } else if (name.equalsIgnoreCase("init")) {
                console.init();
                console.setTimeLineButEnabled(true);
                console.setButState(ButState.STOPPED);
            } else if (name.equalsIgnoreCase("step")) {
                console.step();
                console.setButState(ButState.STOPPED);
            } else if (name.equalsIgnoreCase("back")) {
                console.back();
                console.setButState(ButState.STOPPED);
            } else if (name.equalsIgnoreCase("run")) {
                // Prevents a second start while running; the state moves to RUNNING before run()
                // is evaluated.
                if (console.butState == ButState.RUNNING) return;
                console.setButState(ButState.RUNNING);
                console.run();
            } else if (name.equalsIgnoreCase("stop")) {
                // A Stop while already STOPPED evaluates nothing.
                if (console.butState == ButState.STOPPED) return;
                console.stop();
                console.setButState(ButState.STOPPED);
            } else if (name.equalsIgnoreCase("timeline")) {
                JToggleButton source = (JToggleButton)evt.getSource();
                console.timelineOn = source.isSelected();
                if (console.runManager != null)
                    console.runManager.setTimeline(console.timelineOn);
            } else if (name.equalsIgnoreCase("automode")) {
                // source is whichever of the two toggles was clicked; its selection is copied to
                // autoMode and to both toggles.
                JToggleButton source = (JToggleButton)evt.getSource();
                console.autoMode = source.isSelected();
                console.secondAutoModeToggle.setSelected(console.autoMode);
                console.autoModeToggle.setSelected(console.autoMode);
                // Switched on with a program loaded, auto mode runs it at once.
                if (console.butState == ButState.EXEC || console.butState == ButState.STOPPED
                        || console.butState == ButState.END) console.autoRun();
            } else if (name.equalsIgnoreCase("imode")) {
                JToggleButton source = (JToggleButton)evt.getSource();
                console.setInteractMode(source.isSelected());
            } else if (name.equalsIgnoreCase("debug mode"))
                console.debugMode =
                    console.debugCheckBox.getModel().isSelected();
            // Every branch except the three early returns ends by giving focus to the frame.
            console.nvFrame.requestFocus();
        }
    }

    /**
     * Called by the focus and mouse listeners built in the constructor.
     */
    public void setCurrentConsole() {
        currentConsole = this;
    }
}
