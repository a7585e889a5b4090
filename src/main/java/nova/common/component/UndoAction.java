package nova.common.component;

import javax.swing.AbstractAction;
import javax.swing.undo.UndoManager;

/**
 * An Undo or Redo menu action working on an UndoManager. update() refreshes its enabled state and
 * its name from the manager.
 */
public abstract class UndoAction extends AbstractAction {

    protected final UndoManager manager;

    protected UndoAction(String name, UndoManager manager) {
        super(name);
        this.manager = manager;
        update();
    }

    /** Refreshes enabled state and menu text */
    public abstract void update();
}
