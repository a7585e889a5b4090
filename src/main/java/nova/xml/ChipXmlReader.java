/*
 * Parses code-chip XML with SAX and turns each CodeModel element into a code model of the project.
 * An element's name comes from its base attribute, falling back to name; its args, results,
 * statics and body attributes and its cacheable and postProc flags go into a SettingsStore. A
 * model already registered under that name is reused untouched; otherwise a new one is created,
 * given the settings and registered. readChips returns each model met once, in document order, and
 * closes the reader even when parsing fails.
 */
package nova.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nova.exception.ProjectException;
import nova.visual.Document;
import nova.visual.SettingsStore;
import nova.visual.doc.CodeModel;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the CodeModel elements of a code-chip file (or of a project file) into code models of the
 * project, registered in its code registry.
 */
public class ChipXmlReader extends DefaultHandler {

    private final Document document;
    private final BufferedReader reader;
    /**
     * Raw Vector of CodeModel, filled by startElement while readChips parses.
     */
    private final Vector chips = new Vector();

    public ChipXmlReader(Document document, BufferedReader reader) {
        this.document = document;
        this.reader = reader;
    }

    public Vector readChips() throws IOException, SAXException, ParserConfigurationException {
        XMLReader p = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        p.setContentHandler(this);
        p.setErrorHandler(this);
        // With external general entities switched off, entity references cannot pull in outside
        // files.
        p.setFeature("http://xml.org/sax/features/external-general-entities", false);
        try {
            p.parse(new InputSource(reader));
        } finally {
            reader.close();
        }
        return chips;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
        // Element names match the first CodeModel XML name case-insensitively; every other
        // element, including the enclosing pallet, is skipped.
        if (!qName.equalsIgnoreCase(ElementKind.CODEMODEL.xmlNames[0])) return;
        String name = attr.getValue("", "base");
        if (name == null || name.isEmpty()) name = attr.getValue("", "name");
        if (name == null) throw new SAXException("CodeModel without a name");
        String cacheable = attr.getValue("", "cacheable");
        String postProc = attr.getValue("", "postProc");
        SettingsStore settings = new SettingsStore();
        settings.put("args", attr.getValue("", "args"));
        settings.put("results", attr.getValue("", "results"));
        settings.put("statics", attr.getValue("", "statics"));
        settings.put("body", attr.getValue("", "body"));
        // A missing cacheable means true and a missing postProc means false; other text goes
        // through parseBoolean, so only "true" in any case gives true.
        settings.put("cacheable", cacheable == null ? Boolean.TRUE : Boolean.valueOf(Boolean.parseBoolean(cacheable)));
        settings.put("postProc", postProc == null ? Boolean.FALSE : Boolean.valueOf(Boolean.parseBoolean(postProc)));
        try {
            CodeModel model = document.getRegistry().getComponent(name);
            if (model == null) {
                model = CodeModel.create(name, document);
                model.applySettings(settings);
                document.getRegistry().register(model);
            }
            // A model named twice in the file is listed once.
            if (!chips.contains(model)) chips.add(model);
        } catch (ProjectException e) {
            // Registry failures are wrapped so they stop the parse and reach the caller as a
            // SAXException.
            throw new SAXException(e);
        }
    }
}
