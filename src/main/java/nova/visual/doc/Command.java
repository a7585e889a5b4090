/*
 * Holds a per-step command item: the constructor reads the postProc flag and expression text from
 * the settings, and writeSettings and addAttributes put back the same two keys.
 */
package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A command: code run each step, before the update or (postProc) after it.
 */
public class Command extends DocNode implements DeclarationItem {

    private boolean postProc;

    public Command(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        // Null settings, as for a fresh insert, give postProc false and a null expression text.
        postProc = boolSetting(settings, "postProc", false);
        initExpression(stringSetting(settings, "exp", null));
    }

    public String getTag() {
        return "Command";
    }

    public boolean isPostProc() { return postProc; }

    protected void writeSettings(SettingsStore s) {
        s.put("exp", expressionText);
        s.put("postProc", postProc);
    }

    protected void addAttributes(List a) {
        putExpression(a);
        put(a, "postProc", postProc);
    }
}
