/*
 * Makes the text and xml calls return RobustTextResource and RobustXMLResource, handing them to
 * the inherited doGET or doPOSTOrPUT helpers to fill. A static form helper builds URL-encoded form
 * content from any map.
 */
package net.milenix.resty.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import us.monoid.web.AbstractContent;
import us.monoid.web.FormContent;
import us.monoid.web.Resty;

public class RobustResty extends Resty {

    public RobustResty() {
        // An empty option array starts the client with no extra options.
        super(new Resty.Option[0]);
    }

    @Override
    public RobustTextResource text(final URI anUri) throws IOException {
        return doGET(anUri, new RobustTextResource());
    }

    @Override
    public RobustTextResource text(final URI anUri, final AbstractContent content) throws IOException {
        return doPOSTOrPUT(anUri, content, new RobustTextResource());
    }

    @Override
    public RobustXMLResource xml(final URI anUri) throws IOException {
        return doGET(anUri, new RobustXMLResource());
    }

    @Override
    public RobustXMLResource xml(final URI anUri, final AbstractContent requestContent) throws IOException {
        return doPOSTOrPUT(anUri, requestContent, new RobustXMLResource());
    }

    public static FormContent form(Map data) {
        FormContent fc = new FormContent(encodeFormData(data));
        return fc;
    }
    
    // URL-encodes the map entries as key=value pairs joined by '&'.
    private static String encodeFormData(Map data) {
        try {
            String result = "";
            // Pairs come out in the map's own iteration order, so a HashMap gives no fixed order.
            Iterator it = data.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                // The separator goes only before the second and later pairs; {a=1, b=x y} becomes
                // a=1&b=x+y.
                if (!result.isEmpty()) {
                    result += "&";
                }
                // toString is called on each key and value, so a null key or value throws
                // NullPointerException.
                result += URLEncoder.encode(e.getKey().toString(), "UTF-8") + "="
                    + URLEncoder.encode(e.getValue().toString(), "UTF-8");
            }
            return result;
        }
        catch (UnsupportedEncodingException ex) {
            // Every JVM supports UTF-8, so this path is not expected to run.
            throw new RuntimeException(ex);
        }
    }
}
