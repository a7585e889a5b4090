package nova.visual.doc;

import java.util.List;

import nova.common.DocumentComponent;
import nova.visual.ChipEntry;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * An instance of a sub-model placed in a model. Its ports are the sub-model's data inputs and
 * outputs. A clocked chip runs on its own clock (bot, top, delta in thousandths, and method).
 */
public class Chip extends DocItem implements ChipEntry, DocumentComponent, ConnectableItem {

    private Model subModel;
    private String subModelName;
    private boolean clocked;
    private boolean soft;
    private int bot;
    private int top;
    private double delta;
    private String method;

    public Chip(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        clocked = boolSetting(settings, "clocked", false);
        soft = boolSetting(settings, "soft", false);
        bot = intSetting(settings, "bot", 0);
        top = intSetting(settings, "top", 0);
        delta = doubleSetting(settings, "delta", 0.0);
        method = stringSetting(settings, "method", null);
        Object m = get(settings, "model");
        if (m instanceof Model) setSubModel((Model) m);
        else if (m != null) subModelName = m.toString();
    }

    public String getTag() {
        return "Chip";
    }

    public Model getSubModel() {
        return subModel;
    }

    public void setSubModel(Model m) {
        subModel = m;
        if (m != null) subModelName = m.getDisplayName();
        refresh();
    }

    /** The name of the sub-model this chip is an instance of. */
    public String getChipName() {
        return subModel != null ? subModel.getDisplayName() : subModelName;
    }

    /** Finds the sub-model by name in the project when only its name is known. */
    public void initialize() throws Exception {
        if (subModel == null && subModelName != null) {
            Model own = getModel();
            if (own != null && own.getDocumentOwner() != null) {
                Model m = own.getDocumentOwner().getModel(subModelName);
                if (m != null) setSubModel(m);
            }
        }
    }

    public String[] getInputLabels() {
        return pinLabels(subModel, true);
    }

    public String[] getOutputLabels() {
        return pinLabels(subModel, false);
    }

    public boolean isClocked() { return clocked; }
    public double getTop() { return top / 1000.0; }
    public String getMethod() { return method; }

    /** Own clock in model units (stored in thousandths); method is a Clock.Method name. */
    public void setClock(boolean clocked, boolean soft, double bot, double top, double delta, String method) {
        this.clocked = clocked;
        this.soft = soft;
        this.bot = (int) Math.round(bot * 1000);
        this.top = (int) Math.round(top * 1000);
        this.delta = delta * 1000;
        this.method = method;
        markModified();
    }

    protected void writeSettings(SettingsStore s) {
        s.put("clocked", clocked);
        s.put("soft", soft);
        s.put("bot", bot);
        s.put("top", top);
        s.put("delta", delta);
        s.put("method", method);
        s.put("model", subModel != null ? (Object) subModel : subModelName);
    }


    protected void addAttributes(List a) {
        put(a, "model", getChipName());
        put(a, "clocked", clocked);
        put(a, "soft", soft);
        put(a, "bot", bot);
        put(a, "top", top);
        put(a, "delta", delta);
        put(a, "method", method);
    }
}
