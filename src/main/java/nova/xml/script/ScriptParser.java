/*
 * Parses a model document from a Reader with a validating SAX parser. Parsing happens entirely
 * inside the constructor. The handlers receive this instance, and getRoot and getLookup return
 * whatever root and lookup hold afterwards.
 */
package nova.xml.script;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nova.util.Pair;
import nova.visual.NVFrame;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ScriptParser
{
	ScriptWriter root = null;
	Vector list = null;

	HashMap lookup;
	Model current = null;
	NVFrame frame = null;

	public ScriptParser( Reader theReader, NVFrame theFrame ) throws IOException, ParserConfigurationException, SAXException
	{
		this.frame = theFrame;
		XMLReader p = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// Content and errors go to two separate handler instances, so they share no per-instance
		// handler state.
		p.setContentHandler( new ModelXmlHandler( this ) );
		p.setErrorHandler( new ModelXmlHandler( this ) );
		// Validation is switched on, so the document is checked against its declared DTD.
		p.setFeature( "http://xml.org/sax/features/validation", true );
		// external general entities are not resolved
		p.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		InputSource newS = new InputSource( theReader );
		p.parse( newS );
	}

	/**
	 * Splits "12.3" into (12, 3) and "12" into (12, null). For "7.2.9" the 9 is still parsed but
	 * dropped. A non-numeric part throws NumberFormatException, and a blank ref gives (null,
	 * null).
	 */
	final Pair parsePinRef( String ref )
	{
		StringTokenizer tokenizer = new StringTokenizer( ref.trim(), "." );
		final Long[] parts = new Long[2];
		parts[1] = parts[0] = null; // a node id and an optional pin, so at most 2 integers are kept
		int length = 0;
		while( tokenizer.hasMoreTokens() )
		{
			Long readValue = Long.parseLong( tokenizer.nextToken() );
			if( length < parts.length ) parts[length++] = readValue;
		}
		return new Pair( parts[0], parts[1] == null ? null : parts[1].intValue() );
	}

	public ScriptWriter getRoot() { return root; }
	public HashMap getLookup() { return lookup; }
}
