/*
 * Runs a SAX parse of a project file through ProjectXmlHandler and returns the Document left in
 * the document field. The reader is closed whether or not parsing succeeds. parsePinRef splits
 * wire endpoint text into a node id and an optional pin or phantom number.
 */
package nova.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nova.util.Pair;
import nova.util.WireSet;
import nova.visual.Document;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.ProjectController;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads a project file into a Document, with ProjectXmlHandler keeping its state here between
 * elements.
 */
public class DocumentReader {

    final BufferedReader reader;
    final ProjectController owner;
    final NVFrame frame;

    Document document;
    Model model;
    WireSet wires;
    Vector models;
    Hashtable modelsByName;

    public DocumentReader(BufferedReader reader, ProjectController owner, NVFrame frame) {
        this.reader = reader;
        this.owner = owner;
        this.frame = frame;
    }

    public Document read() throws IOException, SAXException, ParserConfigurationException {
        XMLReader p = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        ProjectXmlHandler handler = new ProjectXmlHandler(this);
        p.setContentHandler(handler);
        p.setErrorHandler(handler);
        p.setFeature("http://xml.org/sax/features/external-general-entities", false);
        try {
            p.parse(new InputSource(reader));
        } finally {
            reader.close();
        }
        // Well-formed XML without a project element parses without error, so a missing document is
        // reported here.
        if (document == null) throw new SAXException("No project element");
        return document;
    }

    /**
     * "12" gives (12, null) and "12.3" gives (12, 3): a node id and an optional pin or phantom.
     */
    Pair parsePinRef(String ref) {
        String s = ref.trim();
        int dot = s.indexOf('.');
        // Whitespace around each part is trimmed, so " 12 . 3 " gives (12, 3); a non-number such
        // as "a.3", or a second dot as in "1.2.3", throws NumberFormatException.
        if (dot < 0) return new Pair(Integer.valueOf(Integer.parseInt(s)), null);
        return new Pair(Integer.valueOf(Integer.parseInt(s.substring(0, dot).trim())),
                Integer.valueOf(Integer.parseInt(s.substring(dot + 1).trim())));
    }
}
