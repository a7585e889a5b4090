/*
 * Holds a stock's flags (no-negative, history length, discrete, travel and local variable)
 * together with its initial-value expression, and writes them to settings and XML attributes. A
 * new stock (settings null) starts with expression "0"; a loaded stock gets null as the default
 * when "exp" is missing. Only noNeg, history and discrete have setters here, each of which marks
 * the item modified; travel and localVar are set only from settings.
 */
package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A stock (or, when discrete, a sequence): its expression is the initial value; flows fill and
 * drain it.
 */
public class Stock extends DocNode implements InitializedItem {

    private boolean noNeg;
    private int history;
    private boolean discrete;
    private boolean travel;
    private boolean localVar;

    public Stock(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        noNeg = boolSetting(settings, "noNeg", false);
        history = intSetting(settings, "history", 0);
        discrete = boolSetting(settings, "discrete", false);
        travel = boolSetting(settings, "travel", false);
        localVar = boolSetting(settings, "localvar", false);
        initExpression(stringSetting(settings, "exp", settings == null ? "0" : null));
    }

    public String getTag() {
        return "Stock";
    }

    public String getIconName() {
        return "stock";
    }

    public void setNonNegative(boolean b) { noNeg = b; markModified(); }
    public void setHistory(int h) { history = h; markModified(); }
    public boolean isDiscrete() { return discrete; }
    public void setDiscrete(boolean b) { discrete = b; markModified(); refresh(); }

    /**
     * The expression is stored from the inherited expressionText.
     */
    protected void writeSettings(SettingsStore s) {
        s.put("noNeg", noNeg);
        s.put("history", history);
        s.put("exp", expressionText);
        s.put("discrete", discrete);
        s.put("travel", travel);
        s.put("localvar", localVar);
    }

    protected void addAttributes(List a) {
        put(a, "history", history);
        put(a, "noNeg", noNeg);
        putExpression(a);
        put(a, "discrete", discrete);
        put(a, "localvar", localVar);
        put(a, "travel", travel);
    }
}
