/*
 * Places a shared code model on the canvas and forwards code, ports and flags to chipModel when
 * one is set; otherwise the chip falls back to the fields it inherits. setChipModel registers one
 * listener on the model. Whenever the model fires a change, each attached chip copies the model's
 * value, moves its wires to the ports of the same names, and repaints. The use count is set by
 * rename or setCount and exposed to the registry through asComponent. A console is attached for a
 * run and cleared by detach.
 */
package nova.visual.doc;

import java.awt.Component;

import nova.common.Value;
import nova.script.NSConsole;
import nova.util.WireSet;
import nova.visual.DocumentCanvas;
import nova.visual.NVFrame;
import nova.visual.doc.util.ConsoleItem;
import nova.visual.view.PortMode;
import nova.visual.view.ViewNode;

/**
 * A code chip on the canvas: a use of a shared code model. Its code, ports and flags are the
 * model's, so editing one chip edits every use (the model then tells the others). During a run it
 * is the GUI proxy of the host CodeChip.
 */
public abstract class ChipDoc extends CodeModel implements ConsoleItem {

    protected CodeModel chipModel;
    /**
     * Volatile, so a console set or cleared on one thread is seen by the others.
     */
    protected volatile NSConsole console;
    private int uses;
    /**
     * These are the port names at the last sync; remapWires treats them as the old names.
     */
    private String[] lastInputs;
    private String[] lastOutputs;
    /**
     * Kept as a single instance so setChipModel can remove it again; addChangeListener ignores
     * duplicates.
     */
    private final Runnable modelListener = new Runnable() {
        public void run() {
            value = chipModel.getValue();
            remapWires();
            refresh();
        }
    };
    private final Editor editor = new Editor();

    protected ChipDoc(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }

    /** Where dialogs for this chip open and which canvas they repaint. */
    public class Editor {
        public Component getParentComponent() {
            return ChipDoc.this.getParentComponent();
        }

        public DocumentCanvas getCanvas() {
            return frame == null ? null : frame.getCanvas();
        }
    }

    public Editor getEditor() {
        return editor;
    }

    protected void setChipModel(CodeModel m) {
        // Detaches from the old model first, so that model's later changes no longer touch this
        // chip.
        if (chipModel != null) chipModel.removeChangeListener(modelListener);
        chipModel = m;
        if (m != null) {
            m.addChangeListener(modelListener);
            // The base name follows the model, so the registry lookup and saving use the model's
            // name.
            baseName = m.getName();
            value = m.getValue();
        }
        // The labels are recorded even when m is null, so the next remap compares against the
        // current ports.
        lastInputs = getInputLabels();
        lastOutputs = getOutputLabels();
    }

    /** Moves this chip's wires to the ports of the same names after the ports changed. */
    private void remapWires() {
        String[] in = getInputLabels(), out = getOutputLabels();
        // Wires are left alone when the chip is not in a model or has never been synced, but the
        // recorded labels are still updated.
        if (model != null && lastInputs != null && model.getContent() != null) {
            WireSet w = model.getContent().getWires();
            if (w != null) {
                // Output ports are numbered after the inputs. If inputs a,b become a,b,c with one
                // output y, y moves from index 2 (old offset) to index 3 (new offset).
                w.remapPorts(this, in, 0, lastInputs, 0, PortMode.INNIE);
                w.remapPorts(this, out, in.length, lastOutputs, lastInputs.length, PortMode.OUTIE);
            }
        }
        lastInputs = in;
        lastOutputs = out;
    }

    /** The shared definition. */
    public CodeModel getChipModel() {
        return chipModel;
    }

    public ViewNode getChipView() {
        return view;
    }

    public String getBaseName() {
        // Prefers the model's name, so renaming the model renames every chip that uses it.
        return chipModel != null ? chipModel.getName() : baseName;
    }

    public String getName() {
        return standardName();
    }

    public String getChipName() {
        return getBaseName();
    }

    public String getTag() {
        return "CodeChip";
    }

    // ---- the shared definition

    public String getSourceText() { return chipModel == null ? body : chipModel.getSourceText(); }
    /**
     * Each accessor in this group uses the chip's own fields only when no shared model is set;
     * otherwise it reads or writes the model.
     */
    public void setSourceText(String t) { if (chipModel == null) super.setSourceText(t); else chipModel.setSourceText(t); }
    public Value getValue() { return chipModel == null ? value : chipModel.getValue(); }
    /**
     * The local value is also updated, so it agrees with the model even before the listener runs.
     */
    public void setValue(Value v) { if (chipModel == null) super.setValue(v); else chipModel.setValue(v); value = v; }
    public boolean isCacheable() { return chipModel == null ? cacheable : chipModel.isCacheable(); }
    public void setCacheable(boolean b) { if (chipModel == null) cacheable = b; else chipModel.setCacheable(b); }
    public boolean isPostUpdate() { return chipModel == null ? postProc : chipModel.isPostUpdate(); }
    public void setPostUpdate(boolean b) { if (chipModel == null) postProc = b; else chipModel.setPostUpdate(b); }
    public String getArgs() { return chipModel == null ? args : chipModel.getArgs(); }
    public String getResults() { return chipModel == null ? results : chipModel.getResults(); }
    public String getStatics() { return chipModel == null ? statics : chipModel.getStatics(); }

    public void setDeclarations(String inputs, String outputs, String fields) {
        if (chipModel == null) super.setDeclarations(inputs, outputs, fields);
        else chipModel.setDeclarations(inputs, outputs, fields);
    }

    /**
     * These join the names with ", " for display, while CodeModel stores them joined by a bare
     * comma.
     */
    public String getInputs() { return String.join(", ", splitNames(getArgs())); }
    public String getOutputs() { return String.join(", ", splitNames(getResults())); }
    public String getFields() { return String.join(", ", splitNames(getStatics())); }
    public String getDisplayText() { return getSourceText(); }
    public String getExpressionText() { return getSourceText(); }
    public String getPropertyText() { return getSourceText(); }
    public String[] getInputLabels() { return splitNames(getArgs()); }
    public String[] getOutputLabels() { return splitNames(getResults()); }
    public String getSource() { return chipModel == null ? super.getSource() : chipModel.getSource(); }

    public void fireChanged() {
        if (chipModel != null) chipModel.fireChanged();
        else super.fireChanged();
    }

    public void rename(String name, int count) {
        if (chipModel != null) chipModel.rename(name, count);
        else super.rename(name, count);
        // The use count is taken from the rename call whichever branch ran.
        uses = count;
    }

    // ---- use count (ComponentRegistry)

    /** This chip as a counted use of its code model. */
    public CodeComponent asComponent() {
        // A new object is created on each call. Its getModel returns this chip itself when no
        // shared model is set.
        return new CodeComponent() {
            public String getName() {
                return getChipName();
            }
            public CodeModel getModel() {
                return chipModel != null ? chipModel : ChipDoc.this;
            }
            public int getCount() {
                return uses;
            }
            public void rename(String name, int count) {
                ChipDoc.this.rename(name, count);
            }
        };
    }

    public int getCount() {
        return uses;
    }

    protected void setCount(int n) {
        uses = n;
    }

    // ---- runtime

    public void setConsole(NSConsole console) {
        this.console = console;
    }

    public NSConsole getConsole() {
        return console;
    }

    /**
     * Ends a run: drops the console and the live interactive state, then repaints.
     */
    public void detach() {
        console = null;
        interactiveLive = false;
        refresh();
    }

    public boolean isEquation() {
        return false;
    }
}
