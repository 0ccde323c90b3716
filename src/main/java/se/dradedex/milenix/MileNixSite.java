package se.dradedex.milenix;

import se.dradedex.tags.ElementException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Every server address the program uses. The base address is the system property milenix.site
 * (e.g. http://localhost:8080 for a stand-in on this machine); every address is then below it.
 * When it is not set the program's placeholder hosts are used, and nothing is fetched: the
 * time stamp is 0, there is no promotion and no on-start code, and the client version cannot be
 * read.
 */
public class MileNixSite {

    /** The system property holding the base address. */
    public static final String SITE_PROPERTY = "milenix.site";

    private static final String DEFAULT_SITE = "https://milenix.example";
    private static final String DEFAULT_HELP = "https://help.example";
    private static final String DEFAULT_UPDATES = "http://updates.example";
    private static final String DEFAULT_SHOP = "http://shop.example";
    private static final int TIMEOUT_MILLIS = 5000;

    private static final MileNixSite instance = new MileNixSite();

    private MileNixSite() {
    }

    public static MileNixSite getInstance() {
        return instance;
    }

    /** The site used for licence, activation and update addresses; the same setting applies. */
    public static MileNixSite getTrueInstance() {
        return instance;
    }

    /** The configured base address without a trailing slash, or null when none is set. */
    private static String configured() {
        String s = System.getProperty(SITE_PROPERTY, "").trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.isEmpty() ? null : s;
    }

    private static String base(String defaultHost) {
        String s = configured();
        return s != null ? s : defaultHost;
    }

    public String getHomeUrl() {
        return base(DEFAULT_SITE);
    }

    /** Ends with a slash: callers append the call name, e.g. "inbox-get". */
    public String getIntegrationUrl() {
        return getHomeUrl() + "/integration/";
    }

    public String getVerifyCidUrl() {
        return getIntegrationUrl() + "verify-cid";
    }

    public String getProtectedPathsUrl() {
        return getIntegrationUrl() + "protected-paths";
    }

    public String getMyMileNixQuotaUrl() {
        return getIntegrationUrl() + "quota";
    }

    public String getMyMileNixActivationUrl() {
        return getIntegrationUrl() + "activate";
    }

    public String getMyMileNixAltActivationUrl() {
        return getIntegrationUrl() + "activate-alt";
    }

    public String getMyMileNixInfoUrl() {
        return getHomeUrl() + "/my/info";
    }

    public String getMyMileNixUpgradeUrl() {
        return getHomeUrl() + "/my/upgrade";
    }

    public String getForgotPasswordUrl() {
        return getHomeUrl() + "/my/forgot-password";
    }

    public String getWhySignInUrl() {
        return getHomeUrl() + "/why-sign-in";
    }

    public String getGiveAwayHostingUrl() {
        return getHomeUrl() + "/my/give-away-hosting";
    }

    public String getPricingUrl() {
        return getHomeUrl() + "/pricing";
    }

    public String getSupportingUrl() {
        return getHomeUrl() + "/supporting";
    }

    public String getAboutUsUrl() {
        return getHomeUrl() + "/about";
    }

    public String getMileNixLicenseUrl() {
        return getHomeUrl() + "/license";
    }

    public String getWidgetsUrl() {
        return getHomeUrl() + "/widgets";
    }

    public String getWidgetsAPIUrl() {
        return getIntegrationUrl() + "widgets";
    }

    /** Help pages: callers append "/mileNix/page". */
    public String getHelpUrl() {
        String s = configured();
        return s != null ? s + "/help" : DEFAULT_HELP;
    }

    public String getSkinsUrl() {
        return getHomeUrl() + "/skins";
    }

    /** The page of a skin, URL-encoded (callers decode it for display). */
    public String getSkinUrl(String skinName) {
        return getSkinsUrl() + "/" + encode(skinName);
    }

    public String getSkinDownloadUrl(String skinName) {
        return getSkinsUrl() + "/download/" + encode(skinName) + ".mxz";
    }

    /** Callers append the URL-encoded skin name. */
    public String getSkinInfoUrl() {
        return getIntegrationUrl() + "skin-info/";
    }

    /** Answers with this machine's address as seen from outside ("...: a.b.c.d</body>"). */
    public String getCheckIpUrl() {
        String s = configured();
        return s != null ? s + "/checkip" : "http://checkip.dyndns.org";
    }

    /** Fetches the address appended to it, to test that a shared album is reachable from outside. */
    public String getShareProxyUrl() {
        String s = configured();
        return (s != null ? s : "http://sharing.example") + "/servlet/ProxyServlet?url=";
    }

    /** Callers append "/os/arch/file". */
    public String getBinariesUrl() {
        return getHomeUrl() + "/binaries";
    }

    public String getAutoCompleteUrl(String tagPart) {
        return getIntegrationUrl() + "tags?q=" + encode(tagPart);
    }

    /** Link to the program's site in the language of the album. */
    public String getGeneratorUrl(Locale locale) {
        String lang = locale != null ? locale.getLanguage() : "";
        return getHomeUrl() + (lang.isEmpty() ? "/" : "/?lang=" + lang);
    }

    /** A java.text.MessageFormat pattern; {0} is the image id. */
    public String getBuyImageUrl() {
        return base(DEFAULT_SHOP) + "/image/{0}";
    }

    /** The upgrade page; callers also handle a site whose description could not be parsed. */
    public String getUpgradeUrl() throws ElementException {
        return base(DEFAULT_UPDATES) + "/upgrade";
    }

    /** The newest published client version, read from the site. */
    public String getClientVersion() throws IOException {
        if (configured() == null) {
            throw new IOException("No site set (" + SITE_PROPERTY + ")");
        }
        return fetch(getIntegrationUrl() + "client-version").trim();
    }

    /** The site's clock in milliseconds, 0 when no site is set or it cannot be read. */
    public long getTimeStamp() {
        if (configured() == null) {
            return 0;
        }
        try {
            return Long.parseLong(fetch(getIntegrationUrl() + "timestamp").trim());
        } catch (IOException | NumberFormatException ex) {
            return 0;
        }
    }

    /** The current promotion text for free-version albums, "" when there is none. */
    public static String getPromotion() {
        if (configured() == null) {
            return "";
        }
        try {
            return fetch(instance.getIntegrationUrl() + "promotion").trim();
        } catch (IOException ex) {
            return "";
        }
    }

    /** Address of the jar with on-start code, null when there is none. */
    public String getOnStartCodeUrl() {
        return onStartInfo().getProperty("url");
    }

    /** The MileNixPlugin class to run from the on-start jar, null when there is none. */
    public String getOnStartCodeClassName() {
        return onStartInfo().getProperty("class");
    }

    private Properties onStart;

    /** Read from the site once; nothing is read (or kept) while no site is set. */
    private synchronized Properties onStartInfo() {
        if (configured() == null) {
            return new Properties();
        }
        if (onStart == null) {
            onStart = new Properties();
            try {
                onStart.load(new java.io.StringReader(fetch(getIntegrationUrl() + "on-start")));
            } catch (IOException | IllegalArgumentException ex) {
                onStart.clear();
            }
        }
        return onStart;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String fetch(String address) throws IOException {
        URLConnection conn = new URL(address).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
