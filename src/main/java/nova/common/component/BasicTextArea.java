/*
 * Adds an undo history: every document edit is recorded in undoManager, and Z and Y with the
 * platform menu shortcut key step back and forth through it.
 */
package nova.common.component;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Text area with its own undo and redo on the menu shortcut keys (Z and Y).
 */
public class BasicTextArea extends JTextArea {

    protected final UndoManager undoManager = new UndoManager();

    public BasicTextArea() {
        this(0, 0);
    }

    public BasicTextArea(int rows, int columns) {
        super(rows, columns);
        getDocument().addUndoableEditListener(undoManager);
        // The menu shortcut mask is Command on macOS and Control elsewhere.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask), "text-undo");
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask), "text-redo");
        getActionMap().put("text-undo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The canUndo check makes the key do nothing when there is nothing to undo,
                    // and the catch swallows an edit that can no longer be undone.
                    if (undoManager.canUndo()) undoManager.undo();
                } catch (CannotUndoException ex) {}
            }
        });
        getActionMap().put("text-redo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The same guard applies to redo: the key does nothing when there is nothing
                    // to redo.
                    if (undoManager.canRedo()) undoManager.redo();
                } catch (CannotRedoException ex) {}
            }
        });
    }

    /** Replaces the text and forgets the edits made before */
    @Override
    public void setText(String t) {
        super.setText(t);
        // Without discarding, an undo after setText could bring back the text that was there
        // before it.
        undoManager.discardAllEdits();
    }
}
