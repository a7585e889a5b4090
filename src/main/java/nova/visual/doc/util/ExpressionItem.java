package nova.visual.doc.util;

import java.util.Collection;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nova.common.Expression;
import nova.common.Value;

/**
 * An item with an editable expression, as listed by the equation editor.
 */
public interface ExpressionItem {
    String getName();
    ImageIcon getIcon();
    Value getValue();
    Collection getElements();
    String getPropertyText();
    void removeDependencies(HashSet deps);
    void setExpression(Expression expr, HashSet deps);
}
