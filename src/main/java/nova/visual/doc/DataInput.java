package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A model input pin: inside the model it is a term whose value comes from the wire into the
 * chip's input port (its expression is the value used when nothing is wired).
 */
public class DataInput extends DocElement {

    private boolean interactive;
    private boolean batched;
    private int bot;
    private int top;
    private double delta;
    private int batchOrder;

    public DataInput(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        pinNo = intSetting(settings, "pinNo", 0);
        property = boolSetting(settings, "property", false);
        interactive = boolSetting(settings, "interactive", false);
        precision = intSetting(settings, "precision", 0);
        batched = boolSetting(settings, "batched", false);
        bot = intSetting(settings, "bot", 0);
        top = intSetting(settings, "top", 0);
        delta = doubleSetting(settings, "delta", 0.0);
        batchOrder = intSetting(settings, "batchOrder", 0);
        initExpression(stringSetting(settings, "exp", settings == null ? "0" : null));
    }

    public String getTag() {
        return "DataInput";
    }

    public String getIconName() {
        return "dinput";
    }

    public boolean isInput() {
        return true;
    }

    public boolean isInteractive() { return interactive; }
    public void setInteractive(boolean b) { interactive = b; markModified(); }
    public boolean isBatched() { return batched; }

    protected void writeSettings(SettingsStore s) {
        s.put("pinNo", pinNo);
        s.put("property", property);
        s.put("interactive", interactive);
        s.put("exp", expressionText);
        s.put("precision", precision);
        s.put("batched", batched);
        s.put("bot", bot);
        s.put("top", top);
        s.put("delta", delta);
        s.put("batchOrder", batchOrder);
    }

    protected void addAttributes(List a) {
        putPinNo(a);
        putExpression(a);
        put(a, "property", property);
        put(a, "interactive", interactive);
        put(a, "precision", precision);
        put(a, "batched", batched);
        if (batched) {
            put(a, "bot", bot);
            put(a, "top", top);
            put(a, "delta", delta);
            put(a, "batchOrder", batchOrder);
        }
    }
}
