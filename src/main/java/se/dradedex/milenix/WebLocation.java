package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A link to a web page kept in the album as a .webloc file (an Apple property list holding the
 * URL; Windows .url shortcuts are read too). The page can be read for its title, description and
 * representing image (Open Graph or plain HTML meta data).
 */
public class WebLocation {

    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Only the first 1 MB (1 << 20 bytes) of a page is read, so meta tags past that point are not
     * seen.
     */
    private static final int MAX_PAGE_BYTES = 1 << 20;
    /**
     * The reluctant group takes the first string after the URL key, and DOTALL lets it span lines.
     */
    private static final Pattern PLIST_URL = Pattern.compile("<key>\\s*URL\\s*</key>\\s*<string>(.*?)</string>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * MULTILINE makes ^ and $ match per line, so URL= is found on any line. A trailing \r from
     * Windows line ends is removed by trim().
     */
    private static final Pattern SHORTCUT_URL = Pattern.compile("^URL=(.*)$", Pattern.MULTILINE);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private URI uri;
    private boolean pageRead;
    private String title;
    private String description;
    private URL imageUrl;

    public WebLocation(URI uri) {
        this.uri = uri;
    }

    public WebLocation(String uri) throws URISyntaxException {
        this(new URI(uri.trim()));
    }

    /** Reads the URL of a .webloc (or .url) file. */
    public WebLocation(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Matcher m = PLIST_URL.matcher(text);
        // The property list form is tried first. The shortcut form is used only when no URL key is
        // found.
        String s = m.find() ? unescape(m.group(1).trim()) : null;
        if (s == null) {
            Matcher sm = SHORTCUT_URL.matcher(text);
            s = sm.find() ? sm.group(1).trim() : null;
        }
        if (s == null) {
            throw new IOException("No URL in web location " + file);
        }
        try {
            this.uri = new URI(s);
        } catch (URISyntaxException ex) {
            throw new IOException("Bad URL in web location " + file + ": " + s, ex);
        }
    }

    public URI getURI() {
        return uri;
    }

    /** Follows redirects to the page's final address, which becomes this location's address. */
    public URI assertResolved() throws IOException {
        // The page is fetched only once, so later calls return the address found the first time.
        readPage();
        return uri;
    }

    /** A file name for the location: its host name with the .webloc extension. */
    public String getFileName() {
        // A URI without a host falls back to the whole URI text. Characters not allowed in Windows
        // file names become "_".
        String host = uri.getHost() != null ? uri.getHost() : uri.toString();
        return host.replaceAll("[\\\\/:*?\"<>|]", "_") + AlbumObjectImpl.WEBLOCATION_EXTENSION;
    }

    /** Writes the location as an Apple .webloc property list. */
    public void writeToFile(File file) throws IOException {
        // The address is XML-escaped so that an & in a query keeps the property list well formed.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n<dict>\n\t<key>URL</key>\n\t<string>" + escape(uri.toASCIIString())
                + "</string>\n</dict>\n</plist>\n";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The page's title, "" when the page has none or has not been read. */
    public String getTitle() {
        return title != null ? title : "";
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    /** The page's representing image (og:image etc.), null when it names none. */
    public URL getImageUrl() {
        return imageUrl;
    }

    /** Reads the page and then the image it names; null when it names none. */
    public BufferedImage findRepresentingImage() throws IOException {
        readPage();
        // The image URL was already resolved against the page's final address, and that address is
        // sent as the Referer.
        return imageUrl != null ? readImage(imageUrl, uri.toURL()) : null;
    }

    /** Reads an image from the web, telling the server which page it is for (may be null). */
    public static BufferedImage readImage(URL imageUrl, URL page) throws IOException {
        URLConnection conn = imageUrl.openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        if (page != null) {
            conn.setRequestProperty("Referer", page.toExternalForm());
        }
        try (InputStream in = conn.getInputStream()) {
            return ImageIO.read(in);
        }
    }

    private void readPage() throws IOException {
        // Relative URIs are never fetched, so title and description stay "". pageRead is set only
        // after a successful parse, so a failed read is tried again on the next call.
        if (pageRead || !uri.isAbsolute()) {
            return;
        }
        URLConnection conn = uri.toURL().openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setInstanceFollowRedirects(true);
            // This sends the request. The Location header is taken from this first response.
            int code = http.getResponseCode();
            String location = http.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                // Redirects to another protocol (such as http to https) are not followed by the connection itself
                conn = new URL(http.getURL(), location).openConnection();
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                // Only one cross-protocol hop is handled here. Any further redirects are left to
                // the second connection.
                http.disconnect();
                if (conn instanceof HttpURLConnection) {
                    http = (HttpURLConnection) conn;
                    http.setInstanceFollowRedirects(true);
                    code = http.getResponseCode();
                }
            }
            // Client and server errors throw before the page is marked read.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
        }
        String html;
        try (InputStream in = conn.getInputStream()) {
            // The bytes are decoded as UTF-8, whatever charset the page declares.
            html = new String(in.readNBytes(MAX_PAGE_BYTES), StandardCharsets.UTF_8);
        }
        try {
            // The connection's final URL becomes this location's address, so relative image paths
            // resolve against the page reached after redirects. If it cannot be made a URI, the
            // old address is kept.
            uri = conn.getURL().toURI();
        } catch (URISyntaxException ignored) {
        }
        parse(html);
        pageRead = true;
    }

    private void parse(String html) throws IOException {
        // Open Graph values win over plain ones. Later title and description tags overwrite
        // earlier ones, but the first og:image or twitter:image is kept.
        String ogTitle = null, ogDescription = null, plainDescription = null, image = null;
        Matcher m = META.matcher(html);
        while (m.find()) {
            String tag = m.group();
            // property is checked before name, since Open Graph tags use property and plain
            // description tags use name.
            String name = attribute(tag, "property");
            if (name == null) {
                name = attribute(tag, "name");
            }
            String content = attribute(tag, "content");
            if (name == null || content == null) {
                continue;
            }
            switch (name.toLowerCase()) {
                case "og:title": ogTitle = content; break;
                case "og:description": ogDescription = content; break;
                case "description": plainDescription = content; break;
                case "og:image": case "twitter:image":
                    if (image == null) {
                        image = content;
                    }
                    break;
                default: break;
            }
        }
        Matcher t = TITLE.matcher(html);
        // The HTML title is used only when there is no og:title. Its text is unescaped here, while
        // attribute() already unescaped the meta contents.
        title = ogTitle != null ? ogTitle : t.find() ? unescape(t.group(1).trim()) : null;
        description = ogDescription != null ? ogDescription : plainDescription;
        if (image != null) {
            try {
                // A malformed or non-absolute result leaves no image. An unknown protocol throws
                // MalformedURLException, which passes out of parse as an IOException.
                imageUrl = uri.resolve(image.trim()).toURL();
            } catch (IllegalArgumentException ex) {
                imageUrl = null;
            }
        }
    }

    private static String attribute(String tag, String name) {
        // The value may be in double or single quotes, so group 2 or group 3 holds the text.
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!m.find()) {
            return null;
        }
        return unescape(m.group(2) != null ? m.group(2) : m.group(3));
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String s) {
        // & is escaped first so the entities added after it are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
