/*
 * Provides a palette of toggle buttons, one per SaveMode or PluginInfo entry, and a ButtonGroup
 * lets only one of them be picked at a time. createPalette builds a palette (a CodeChipPanel for a
 * CodeModel array) together with a toolbar toggle, whose item listener shows or hides a non-modal
 * dialog that is created on first show and reused afterwards. Picking an entry records its mode
 * and class, makes this the frame's current palette and switches the frame's mode. reset drops the
 * pick, and the getters then fall back to the palette's saveMode and docClass.
 */
package nova.visual.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import nova.visual.DocType;
import nova.visual.MenuAction;
import nova.visual.Mode;
import nova.visual.NVFrame;
import nova.visual.SaveMode;
import nova.visual.doc.ChipDoc;
import nova.visual.doc.CodeModel;

/**
 * A palette of things to insert on the canvas. It lives in a small window that its toolbar toggle
 * shows and hides. Picking an entry makes this the frame's current palette and puts the frame into
 * insert mode (arrow mode for the arrow entry); the canvas then asks getSelectedMode() and
 * getSelectedClass() what to insert.
 */
public class ChipPanelBase extends JPanel implements FocusListener {

    /**
     * Parent of the palette dialog; it is also told which palette is current and which mode to
     * enter.
     */
    protected NVFrame frame;
    /**
     * Default returned by getSelectedMode while nothing is picked: PLUGIN for a PluginInfo[]
     * palette, otherwise null.
     */
    protected SaveMode saveMode;
    protected String title;
    /**
     * Fallback returned by getSelectedClass while nothing is picked.
     */
    protected Class docClass;
    protected JPanel contentPanel;
    protected JLabel statusLabel = new JLabel();
    /**
     * Makes the buttons mutually exclusive; reset deselects all of them through clearSelection.
     */
    protected ButtonGroup selectionList = new ButtonGroup();
    protected Cursor defaultCursor = Cursor.getDefaultCursor();
    protected Cursor chipCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    /**
     * Set by select and cleared by reset; the selected class may be null when a mode has no
     * matching DocType.
     */
    protected SaveMode selectedMode;
    protected Class selectedClass;
    /**
     * Kept so that setEnabled can reach every button.
     */
    protected List buttons = new ArrayList();

    private final JToggleButton toggle;
    /**
     * Created on the first show and only hidden afterwards, so later shows reuse it.
     */
    private JDialog window;

    /**
     * Builds a palette and the toggle button that shows it. Returns { palette, toggle }. A
     * CodeModel[] gives the code chip palette.
     */
    public static Object[] createPalette(NVFrame frame, Object[] items, String title, Character mnemonic) {
        JToggleButton toggle = new JToggleButton(title);
        toggle.setToolTipText("Show the " + title + " palette");
        if (mnemonic != null) toggle.setMnemonic(mnemonic.charValue());
        ChipPanelBase panel;
        // The test checks the array's runtime type, so only an actual CodeModel[] gets the code
        // chip palette, not an Object[] holding CodeModels.
        if (items instanceof CodeModel[]) {
            PluginInfo action = new PluginInfo("Code Chip", MenuAction.loadIcon(SaveMode.CODECHIP),
                    "Insert a code chip", ChipDoc.class, SaveMode.CODECHIP);
            panel = new CodeChipPanel(frame, title, (CodeModel[]) items, toggle, action);
        } else {
            // A null item list becomes an empty array, and the palette then shows "(none)".
            panel = new ChipPanelBase(frame, title, items == null ? new Object[0] : items, toggle);
        }
        return new Object[] { panel, toggle };
    }

    public ChipPanelBase(NVFrame frame, String label, Object[] values, JToggleButton toggle) {
        this.frame = frame;
        this.title = label;
        this.toggle = toggle;
        setLayout(new BorderLayout());
        initComponents(values);
        addMouseListener(createMouseListener());
        if (toggle != null) toggle.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                showPalette(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
    }

    /** Fills the palette with one toggle button per SaveMode or PluginInfo entry */
    protected void initComponents(Object[] values) {
        // Like createPalette, this tests the runtime array type.
        saveMode = values instanceof PluginInfo[] ? SaveMode.PLUGIN : null;
        contentPanel = new JPanel(new GridLayout(0, 2, 2, 2));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        for (Object value : values) {
            AbstractButton button;
            if (value instanceof PluginInfo) {
                PluginInfo info = (PluginInfo) value;
                // setPanel links the entry to this palette before the button is built from it.
                info.setPanel(this);
                button = new JToggleButton(info);
            } else {
                final SaveMode mode = (SaveMode) value;
                button = new JToggleButton(mode.info, MenuAction.loadIcon(mode));
                button.setToolTipText(mode.info);
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // classOf gives null when the mode has no DocType of the same name.
                        select(mode, classOf(mode), mode.info);
                    }
                });
            }
            button.setHorizontalAlignment(SwingConstants.LEFT);
            button.addFocusListener(this);
            selectionList.add(button);
            buttons.add(button);
            contentPanel.add(button);
        }
        // An empty palette shows a "(none)" label instead of an empty grid.
        if (values.length == 0) contentPanel.add(new JLabel("(none)"));
        add(contentPanel, BorderLayout.CENTER);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        add(statusLabel, BorderLayout.SOUTH);
    }

    /** Document class of a component mode, from the DocType of the same name */
    public static Class classOf(SaveMode mode) {
        try {
            // Matches by constant name; a mode with no DocType of that name throws
            // IllegalArgumentException, which becomes null.
            return DocType.valueOf(mode.name()).getType();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Arms the frame for inserting (or drawing arrows) with the given entry */
    public void select(SaveMode mode, Class cls, String status) {
        selectedMode = mode;
        selectedClass = cls;
        statusLabel.setText(status == null ? "" : status);
        setCursor(chipCursor);
        frame.setCurrentPalette(this);
        // Only the arrow entry selects arrow mode; every other entry, including those with a null
        // class, selects insert mode.
        frame.setMode(mode == SaveMode.ARROW ? Mode.ARROW : Mode.INSERT);
    }

    /** Shows or hides the palette window below its toggle button */
    protected void showPalette(boolean show) {
        if (!show) {
            // Hiding keeps the dialog, so the next show reuses it.
            if (window != null) window.setVisible(false);
            return;
        }
        if (window == null) {
            window = new JDialog(frame, title, false);
            window.getContentPane().add(this);
            // The dialog is hidden rather than disposed on close, and the listener below clears
            // the toggle so that its state matches.
            window.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            window.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    toggle.setSelected(false);
                }
            });
            fitWindow();
            // getLocationOnScreen throws when the toggle is not showing, so the dialog is centred
            // on the frame in that case.
            if (toggle != null && toggle.isShowing()) {
                Point p = toggle.getLocationOnScreen();
                window.setLocation(p.x, p.y + toggle.getHeight());
            } else {
                window.setLocationRelativeTo(frame);
            }
        } else {
            // Packs again on later shows, so the size follows buttons that have been enabled or
            // changed since.
            fitWindow();
        }
        window.setVisible(true);
    }

    /** Sizes the palette window to the panel, but no smaller than the panel's minimum size */
    private void fitWindow() {
        window.pack();
        Dimension min = getMinimumSize();
        Dimension now = getSize();
        // pack can leave the panel smaller than its minimum; the window then grows by the
        // shortfall, e.g. a panel packed to 150 wide with a 200 minimum makes the window 50 wider.
        if (now.width < min.width || now.height < min.height) {
            Dimension size = window.getSize();
            window.setSize(size.width + Math.max(0, min.width - now.width), size.height + Math.max(0, min.height - now.height));
        }
    }

    public void clearSelection() {
        reset();
    }

    public void reset() {
        selectedMode = null;
        selectedClass = null;
        selectionList.clearSelection();
        statusLabel.setText("");
        setCursor(defaultCursor);
    }

    public SaveMode getSelectedMode() {
        // With no pick, this returns the palette default, which is PLUGIN for a plugin palette or
        // null.
        return selectedMode != null ? selectedMode : saveMode;
    }

    public Class getSelectedClass() {
        return selectedClass != null ? selectedClass : docClass;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The panel and each of its buttons are enabled or disabled together.
        for (Object b : buttons) ((Component) b).setEnabled(enabled);
    }

    /** A click on the palette background drops the current pick */
    public MouseListener createMouseListener() {
        return new MouseAdapter() {
            // A click on the background drops the pick and puts the frame back into normal mode.
            public void mouseClicked(MouseEvent e) {
                reset();
                frame.setMode(Mode.NORMAL);
            }
        };
    }

    public void focusGained(FocusEvent e) {
        // Every button reports focus here, so tabbing into any button makes this the frame's
        // current palette.
        frame.setCurrentPalette(this);
    }

    /**
     * Losing focus leaves this palette current.
     */
    public void focusLost(FocusEvent e) {
    }
}
