package nova.common.component;

import java.awt.event.ActionEvent;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Undo or redo action with a peer (redo for undo, and the other way round): after acting, both are
 * refreshed.
 */
public abstract class UndoRedoSupport extends UndoAction {

    protected UndoRedoSupport peer;

    protected UndoRedoSupport(String name, UndoManager manager) {
        super(name, manager);
    }

    public void setPeer(UndoRedoSupport peer) {
        this.peer = peer;
    }

    /** Undoes or redoes one edit */
    protected abstract void perform();

    public void actionPerformed(ActionEvent e) {
        try {
            perform();
        } catch (CannotUndoException | CannotRedoException ex) {
            ex.printStackTrace();
        }
        update();
        if (peer != null) peer.update();
    }
}
