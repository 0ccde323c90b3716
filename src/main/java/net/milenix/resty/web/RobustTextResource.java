package net.milenix.resty.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import us.monoid.web.Resty;
import us.monoid.web.TextResource;

/**
 * A text response that is read completely: a reply without a charset is taken as UTF-8 (not
 * ISO-8859-1), a byte order mark is dropped, and a broken read gives an UncheckedIOException
 * instead of a silently cut text.
 */
public class RobustTextResource extends TextResource {

    public RobustTextResource() {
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

    static String read(InputStream in, Charset cs) {
        try {
            String text = new String(in.readAllBytes(), cs);
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
    }

    static Charset charSet(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (IllegalArgumentException ex) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
