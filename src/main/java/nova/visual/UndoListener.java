package nova.visual;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

import nova.common.component.UndoAction;

/**
 * Collects the undoable edits of a project window in the active model's undo manager and refreshes
 * the Undo and Redo items.
 */
public class UndoListener implements UndoableEditListener {

    private final NVFrame frame;

    public UndoListener(NVFrame frame) {
        this.frame = frame;
    }

    public void undoableEditHappened(UndoableEditEvent e) {
        if (frame.getDocManager() == null) return;
        UndoManager manager = frame.getUndoManager();
        if (manager == null) return;
        manager.addEdit(e.getEdit());
        UndoAction undo = frame.getUndoComponent();
        UndoAction redo = frame.getRedoComponent();
        if (undo != null) undo.update();
        if (redo != null) redo.update();
    }
}
