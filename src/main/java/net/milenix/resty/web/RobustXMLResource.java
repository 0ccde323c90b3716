package net.milenix.resty.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import us.monoid.web.Resty;
import us.monoid.web.XMLResource;

/**
 * An XML response read like RobustTextResource. Anything before the first '<' (blank lines,
 * notices printed by server scripts) is skipped, and a reply that is not XML gives an
 * IOException instead of a null document.
 */
public class RobustXMLResource extends XMLResource {

    public RobustXMLResource() {
        super(new Resty.Option[0]);
    }

    @Override
    protected String readTextFromStream(InputStream in) {
        return RobustTextResource.read(in, getCharSet());
    }

    @Override
    protected Charset getCharSet() {
        return RobustTextResource.charSet(urlConnection.getContentType());
    }

    @Override
    public Document doc() throws IOException {
        if (document == null) {
            String text = toString();
            int start = text != null ? text.indexOf('<') : -1;
            if (start < 0) {
                throw new IOException("No XML in the server reply: " + text);
            }
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text.substring(start))));
            } catch (SAXException | ParserConfigurationException ex) {
                throw new IOException("Invalid XML in the server reply: " + ex.getMessage(), ex);
            }
        }
        return document;
    }
}
