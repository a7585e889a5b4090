/*
 * Holds a model output pin: the constructor reads pin number, property flag and expression text
 * from the settings, and writeSettings puts back those same keys, so a copy rebuilds the pin.
 */
package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A model output pin: its expression is the value the chip's output port gives.
 */
public class DataOutput extends DocElement {

    public DataOutput(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        pinNo = intSetting(settings, "pinNo", 0);
        property = boolSetting(settings, "property", false);
        // Unlike DataInput, fresh output pins (null settings) get a null expression rather than
        // "0".
        initExpression(stringSetting(settings, "exp", null));
    }

    public String getTag() {
        return "DataOutput";
    }

    public String getIconName() {
        return "doutput";
    }

    public boolean isInput() {
        return false;
    }

    protected void writeSettings(SettingsStore s) {
        s.put("pinNo", pinNo);
        s.put("property", property);
        s.put("exp", expressionText);
    }

    protected void addAttributes(List a) {
        // putPinNo renumbers the model's pins first, so the number written may differ from the
        // stored one.
        putPinNo(a);
        putExpression(a);
        put(a, "property", property);
    }
}
