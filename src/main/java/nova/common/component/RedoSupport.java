/*
 * Exposes an UndoManager's redo step as an action; update enables it only when a redo is possible
 * and labels it with that edit's name.
 */
package nova.common.component;

import javax.swing.Action;
import javax.swing.undo.UndoManager;

/**
 * The Redo action of a model.
 */
public class RedoSupport extends UndoRedoSupport {

    public RedoSupport(UndoManager manager) {
        super("Redo", manager);
    }

    protected void perform() {
        if (manager != null && manager.canRedo()) manager.redo();
    }

    public void update() {
        boolean can = manager != null && manager.canRedo();
        setEnabled(can);
        // Falls back to the plain label when there is no manager or nothing can be redone.
        putValue(Action.NAME, can ? manager.getRedoPresentationName() : "Redo");
    }
}
