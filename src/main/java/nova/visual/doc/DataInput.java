package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A model input pin: inside the model it is a term whose value comes from the wire into the
 * chip's input port (its expression is the value used when nothing is wired).
 */
public class DataInput extends DocElement {

    public DataInput(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        pinNo = intSetting(settings, "pinNo", 0);
        property = boolSetting(settings, "property", false);
        readBatch(settings);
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
        s.put("exp", expressionText);
        writeBatch(s);
    }

    protected void addAttributes(List a) {
        putPinNo(a);
        putExpression(a);
        put(a, "property", property);
        putBatch(a);
    }
}
