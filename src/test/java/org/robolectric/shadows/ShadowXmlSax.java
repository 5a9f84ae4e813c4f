/*
 * Part of the test host, not of the app: android.util.Xml.parse needs the platform's native
 * Expat parser, which Robolectric does not have. This shadow (registered with shadows= in
 * robolectric.properties) hands the overloads the app calls to the JDK's namespace-aware SAX parser.
 */
package org.robolectric.shadows;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXmlSax {

    /**
     * Declares only SAXException, as the platform method does, so the IOException that the shared
     * helper declares has to be caught here.
     */
    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            saxParse(new InputSource(new StringReader(xml)), contentHandler);
        } catch (IOException e) {
            // as on the platform: reading a String cannot fail
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        // The stream stays a byte stream and the charset is named on the source, so the parser
        // decodes with that charset rather than working it out from the bytes or the XML
        // declaration.
        InputSource source = new InputSource(in);
        // US_ASCII, UTF_8, UTF_16, ISO_8859_1 -> US-ASCII, UTF-8, UTF-16, ISO-8859-1
        source.setEncoding(encoding.name().replace('_', '-'));
        saxParse(source, contentHandler);
    }

    private static void saxParse(InputSource source, ContentHandler contentHandler)
            throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        // With namespace awareness on, startElement gets namespace URIs and local names, and xmlns
        // declarations are not reported as attributes.
        factory.setNamespaceAware(true);
        XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            // Wrapped so that callers see only the IOException and SAXException that the shadowed
            // methods declare.
            throw new SAXException(e);
        }
        // Events go straight to the caller's handler. An exception that the handler throws stops
        // the parse and comes back out of parse.
        reader.setContentHandler(contentHandler);
        reader.parse(source);
    }
}
