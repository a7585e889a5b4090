/*
 * Wraps a JTextArea in a scrolling panel with its own undo history, bound to the platform's
 * menu-shortcut Z for undo and to Y or Shift+Z for redo. Replacing the model, clearing or setting
 * the text each discard that history. The console input mark is kept as an Integer property of the
 * current Document and clamped to the text length on every read. Caret moves are clamped the same
 * way.
 */
package nova.script.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoManager;

// A plain text editor for scripts and for the console. In a console the "mark" is where the
// pending input starts (the end of the last output); it belongs to the text model, so areas that
// share one model share it too.
public class NVSyntaxTextArea {

    /**
     * Any property value that is not an Integer reads as mark 0 in getMark.
     */
    private static final String MARK = "nv.inputMark";

    public final JTextArea editor = new JTextArea();

    public final JPanel panel = new JPanel(new BorderLayout());

    /**
     * Refers to the same panel object, not a second panel.
     */
    public final JPanel consolePanel = panel;

    public boolean consoleMode = true;

    private final UndoManager undo = new UndoManager();

    public NVSyntaxTextArea() {
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        editor.setTabSize(4);
        panel.add(new JScrollPane(editor), BorderLayout.CENTER);
        // The listener is on the document, so text added by append is recorded as undoable along
        // with typed edits.
        editor.getDocument().addUndoableEditListener(undo);
        // The menu shortcut mask is Ctrl on most platforms and Cmd on macOS.
        int mod = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mod), "nv-undo");
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, mod), "nv-redo");
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mod | InputEvent.SHIFT_DOWN_MASK), "nv-redo");
        editor.getActionMap().put("nv-undo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The canUndo check and the empty catch make the key do nothing when there is
                    // nothing to undo.
                    if (undo.canUndo()) undo.undo();
                } catch (CannotUndoException x) {
                }
            }
        });
        editor.getActionMap().put("nv-redo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (undo.canRedo()) undo.redo();
                } catch (CannotRedoException x) {
                }
            }
        });
    }

    public Document getModel() {
        return editor.getDocument();
    }

    /**
     * The listener moves to the new document and the history is dropped, because the old edits
     * belong to the old document; the mark now comes from the new document's property.
     */
    public void setModel(Document d) {
        editor.getDocument().removeUndoableEditListener(undo);
        editor.setDocument(d);
        d.addUndoableEditListener(undo);
        undo.discardAllEdits();
    }

    public void clear() {
        editor.setText("");
        setMark(0);
        undo.discardAllEdits();
    }

    public String getText() {
        return editor.getText();
    }

    public void setText(String s) {
        editor.setText(s);
        // Dropping the history stops undo from bringing back the previous text.
        editor.setCaretPosition(0);
        setMark(0);
        undo.discardAllEdits();
    }

    public void append(String s) {
        Document d = editor.getDocument();
        try {
            // Appending does not move the mark; only setMark, clear and setText do.
            d.insertString(d.getLength(), s, null);
        } catch (BadLocationException e) {
        }
    }

    public int getDot() {
        return editor.getCaretPosition();
    }

    public void setDot(int pos) {
        setCaretPosition(pos);
    }

    public int getMark() {
        Object m = editor.getDocument().getProperty(MARK);
        int mark = m instanceof Integer ? (Integer) m : 0;
        // A stored mark can exceed the text once text is removed, for example mark 50 with length
        // 30 reads as 30.
        return Math.min(mark, editor.getDocument().getLength());
    }

    public void setMark(int pos) {
        editor.getDocument().putProperty(MARK, Integer.valueOf(pos));
    }

    public void setCaretPosition(int pos) {
        int len = editor.getDocument().getLength();
        // JTextArea rejects out-of-range positions, so pos -5 becomes 0 and pos 100 with length 40
        // becomes 40.
        editor.setCaretPosition(Math.max(0, Math.min(pos, len)));
    }

    public void addKeyListener(KeyListener l) {
        editor.addKeyListener(l);
    }

    public void removeKeyListener(KeyListener l) {
        editor.removeKeyListener(l);
    }

    public void addCaretListener(CaretListener l) {
        editor.addCaretListener(l);
    }

    public void removeCaretListener(CaretListener l) {
        editor.removeCaretListener(l);
    }
}
