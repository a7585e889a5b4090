package nova.xml;

import nova.visual.doc.CodeModel;

/**
 * Writes code models as a code-chip file: a codemodelpallet element holding one CodeModel
 * element per model.
 */
public class ChipXmlWriter {

    public String write(String name, CodeModel[] models) {
        StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        DocumentWriter.openTag(buf, 0, "codemodelpallet", "name", name);
        DocumentWriter.closeOpenTag(buf);
        for (int i = 0; i < models.length; i++) models[i].writeXml(buf, 3);
        DocumentWriter.closeTag(buf, 0, "codemodelpallet");
        return buf.toString();
    }
}
