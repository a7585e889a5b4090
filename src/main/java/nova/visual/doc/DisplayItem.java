package nova.visual.doc;

import java.util.List;

import nova.script.host.NSComponent;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.display.Displays;

/**
 * Base of the display and control items (tables, graphs, sliders, spinners): a second place in
 * the action pane (altX, altY) where a pinned item stays visible, and the running host
 * component attached to it.
 */
public abstract class DisplayItem extends DocItem {

    protected int altX;
    protected int altY;
    protected boolean pinned;
    protected volatile NSComponent component;

    protected DisplayItem(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        altX = intSetting(settings, "altX", 0);
        altY = intSetting(settings, "altY", 0);
        pinned = boolSetting(settings, "pinned", false);
    }

    public int getAltX() { return altX; }
    public int getAltY() { return altY; }

    public void setAltLocation(int x, int y) {
        altX = x;
        altY = y;
        markModified();
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean b) {
        pinned = b;
        refresh();
    }

    /** Whether the item can be seen: it is in the model shown on the canvas, or pinned. */
    public boolean isShown() {
        if (pinned) return true;
        if (frame == null) return view != null;
        return view != null && getModel() == frame.getActiveDocument();
    }

    public void setComponent(NSComponent c) {
        component = c;
        refresh();
    }

    public NSComponent getComponent() {
        return component;
    }

    protected void writeSettings(SettingsStore s) {
        s.put("altX", altX);
        s.put("altY", altY);
        s.put("pinned", pinned);
    }


    protected void addAttributes(List a) {
        put(a, "altX", altX);
        put(a, "altY", altY);
        put(a, "pinned", pinned);
    }

    /** A copy of the pages' settings and columns (not their recorded data). */
    protected static void copyPages(Displays from, Displays to, boolean graph) {
        to.clear();
        for (int i = 0; i < from.size(); i++) {
            nova.visual.doc.display.DisplayInfo p = from.getDisplay(i);
            if (p == null) continue;
            nova.visual.doc.display.DisplayInfo q;
            if (p instanceof nova.visual.doc.display.GraphInfo) {
                nova.visual.doc.display.GraphInfo g = (nova.visual.doc.display.GraphInfo) p;
                q = new nova.visual.doc.display.GraphInfo(g.getTitle(), g.getType(), g.getXLo(), g.getXHi(),
                        g.getXRangeMode(), g.getXUnit(), g.getYUnit(), g.getManualColors(),
                        Boolean.toString(g.isConnected()), to, g.getRate(), g.getDotSize(), g.isCompDisplay());
                for (Object d : g.getDisplays()) ((nova.visual.doc.display.GraphInfo) q).addDisplay(
                        (nova.visual.view.display.GraphDisplay) d);
            } else {
                q = new nova.visual.doc.display.DisplayInfo(p.getTitle(), p.getRate(), to, p.isCompDisplay());
                for (Object d : p.getDisplays()) q.addIndexedDisplay((nova.visual.view.display.IndexedDisplay) d);
            }
            q.setWebLabel(p.getWebLabel());
            to.setDisplay(i, q);
        }
    }
}
