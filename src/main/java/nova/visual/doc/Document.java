package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.util.ConsoleAware;
import nova.visual.doc.util.UtilItem;
import nova.script.NSConsole;

/**
 * Base of the items that are GUI proxies of a host Term (terms, stocks, commands and model pins):
 * it keeps the console of the run that shows it.
 */
public abstract class Document extends UtilItem implements ConsoleAware {

    protected volatile NSConsole console;
    // interactive and batch settings of terms and data inputs (batch values x1000)
    protected boolean interactive;
    protected boolean batched;
    protected int bot;
    protected int top;
    protected double delta;
    protected int batchOrder;

    protected Document(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }

    public void setConsole(NSConsole console) {
        this.console = console;
    }

    public NSConsole getConsole() {
        return console;
    }

    /** Reads the interactive, precision and batch settings. */
    protected void readBatch(SettingsStore settings) {
        interactive = boolSetting(settings, "interactive", false);
        precision = intSetting(settings, "precision", 0);
        batched = boolSetting(settings, "batched", false);
        bot = intSetting(settings, "bot", 0);
        top = intSetting(settings, "top", 0);
        delta = doubleSetting(settings, "delta", 0.0);
        batchOrder = intSetting(settings, "batchOrder", 0);
    }

    protected void writeBatch(SettingsStore s) {
        s.put("interactive", interactive);
        s.put("precision", precision);
        s.put("batched", batched);
        s.put("bot", bot);
        s.put("top", top);
        s.put("delta", delta);
        s.put("batchOrder", batchOrder);
    }

    /** The interactive, precision and batched attributes, and the batch range of a batched item. */
    protected void putBatch(List a) {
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

    public void detach() {
        console = null;
        interactiveLive = false;
        refresh();
    }
}
