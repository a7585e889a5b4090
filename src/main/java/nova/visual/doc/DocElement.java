package nova.visual.doc;

import nova.visual.NVFrame;
import nova.visual.doc.util.ModelItem;

/**
 * A model pin (data input or output): its pin number orders the ports of the chips that use the
 * model (inputs first, outputs after them).
 */
public abstract class DocElement extends Document implements ModelItem {

    protected int pinNo;
    protected boolean property;

    protected DocElement(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }

    public int getPinNo() {
        return pinNo;
    }

    /** Takes the pin number, then renumbers the model's pins (inputs first, then outputs). */
    public void setPinNo(int pinNo) {
        this.pinNo = pinNo;
        renumber(model);
    }

    /** Renumbers the model's pins before the pin number is written. */
    protected void putPinNo(java.util.List a) {
        renumber(model);
        put(a, "pinNo", pinNo);
    }

    /** Takes the given index, then renumbers the model's pins: inputs 0..n-1, outputs from n. */
    public void setIndex(int index) {
        pinNo = index;
        renumber(model);
        refresh();
    }

    /** Pin numbers of a model: inputs first, then outputs, each kind keeping its order. */
    public static void renumber(nova.visual.Model m) {
        if (m == null) return;
        java.util.List ins = new java.util.ArrayList(), outs = new java.util.ArrayList();
        for (Object o : m.getDocuments()) {
            if (!(o instanceof DocElement)) continue;
            java.util.List l = ((DocElement) o).isInput() ? ins : outs;
            if (!l.contains(o)) l.add(o);
        }
        java.util.Comparator byPin = new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return ((DocElement) a).pinNo - ((DocElement) b).pinNo;
            }
        };
        java.util.Collections.sort(ins, byPin);
        java.util.Collections.sort(outs, byPin);
        int n = 0;
        for (Object o : ins) ((DocElement) o).pinNo = n++;
        for (Object o : outs) ((DocElement) o).pinNo = n++;
    }

    public int getIndex() {
        return pinNo;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }

    public abstract boolean isInput();

    /** Model pins are terms in the script. */
    protected String getScriptType() {
        return "Term";
    }
}
