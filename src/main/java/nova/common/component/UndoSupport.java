/*
 * Undo half of an undo/redo pair: perform undoes one edit when the manager allows it, and update
 * shows the manager's undo name or disables the item.
 */
package nova.common.component;

import javax.swing.Action;
import javax.swing.undo.UndoManager;

/**
 * The Undo action of a model.
 */
public class UndoSupport extends UndoRedoSupport {

    public UndoSupport(UndoManager manager) {
        super("Undo", manager);
    }

    protected void perform() {
        if (manager != null && manager.canUndo()) manager.undo();
    }

    public void update() {
        // A null manager counts as nothing to undo, so the item stays disabled and named Undo.
        boolean can = manager != null && manager.canUndo();
        setEnabled(can);
        putValue(Action.NAME, can ? manager.getUndoPresentationName() : "Undo");
    }
}
