package nova.visual.doc;

import nova.visual.NVFrame;
import nova.visual.doc.util.ConsoleAware;
import nova.visual.doc.util.UtilItem;
import nova.script.NSConsole;

/**
 * Base of the items that are GUI proxies of a host Term (terms, stocks, commands and model pins):
 * it keeps the console of the run that shows it.
 */
public abstract class Document extends UtilItem implements ConsoleAware {

    protected volatile NSConsole console;

    protected Document(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }

    public void setConsole(NSConsole console) {
        this.console = console;
    }

    public NSConsole getConsole() {
        return console;
    }

    public void detach() {
        console = null;
        interactiveLive = false;
        refresh();
    }
}
