package nova.visual.util;

import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.JTextComponent;

/**
 * Mouse handling of the name lists in the property and program code dialogs: pointing at a name
 * shows a hint, a double click inserts the name at the editor's caret. Function names (the
 * function flag) are inserted as a call with the caret between the parentheses; prefixes such as
 * "Math." are inserted as they are.
 */
public class ListMouseHandler extends MouseInputAdapter {

    private final JTextComponent editor;
    private final boolean functions;

    public ListMouseHandler(ProgramCodeDialogPanel panel, boolean functions) {
        this.editor = ProgramCodeDialog.sharedTextArea;
        this.functions = functions;
    }

    public ListMouseHandler(PropertyPanel panel, boolean functions) {
        this.editor = PropertyDialog.expressionArea;
        this.functions = functions;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() < 2 || !(e.getSource() instanceof JList)) return;
        JList list = (JList) e.getSource();
        if (!list.isEnabled() || !editor.isEnabled()) return;
        int index = list.locationToIndex(e.getPoint());
        if (index < 0 || !list.getCellBounds(index, index).contains(e.getPoint())) return;
        insert(String.valueOf(list.getModel().getElementAt(index)));
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (!(e.getSource() instanceof JList)) return;
        JList list = (JList) e.getSource();
        int index = list.locationToIndex(e.getPoint());
        list.setToolTipText(index < 0 ? null
                : list.getModel().getElementAt(index) + ": double-click to insert, F1 for help");
    }

    private void insert(String name) {
        boolean call = functions && !name.endsWith(".");
        editor.replaceSelection(call ? name + "()" : name);
        if (call) editor.setCaretPosition(editor.getCaretPosition() - 1);
        editor.requestFocusInWindow();
    }
}
