package nova.visual.doc;

import java.util.List;

import nova.util.ComponentRegistry;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * The code chip element: reads its code model from the "codeModel" setting (or finds it by name
 * in the project's registry) and counts itself as a use when its model is initialized.
 */
public class CodeChip extends ChipDoc {

    public CodeChip(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        Object m = get(settings, "codeModel");
        if (m instanceof CodeModel) setChipModel((CodeModel) m);
        else if (frame != null && frame.getSelectedChip() != null && settings == null
                && (base == null || base.equals(frame.getSelectedChip().getName())))
            setChipModel(frame.getSelectedChip());
    }

    /** Resolves the code model by name when needed and counts this use in the registry. */
    public void initialize() throws Exception {
        Model m = getModel();
        ComponentRegistry registry = (m == null || m.getDocumentOwner() == null) ? null
                : m.getDocumentOwner().getComponentRegistry();
        if (registry == null) return;
        if (chipModel == null && baseName != null) {
            CodeModel cm = registry.getComponent(baseName);
            if (cm == null) cm = registry.createComponent(baseName, frame);
            setChipModel(cm);
        }
        if (chipModel != null) setCount(registry.incrementCount(asComponent()));
    }

    protected void writeSettings(SettingsStore s) {
        s.put("codeModel", chipModel);
    }


    protected void addAttributes(List a) {
    }

    /** The chip element: the common attributes, base and name being the code model's name. */
    public void writeXml(StringBuffer buf, int indent) {
        writeItemXml(buf, indent);
    }
}
