package se.dradedex.milenix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.milenix.resty.web.RobustResty;

/**
 * Tells the mileNix site about published albums, so they show on the user's profile page.
 */
public class Notifier {

    private final MileNixContext context;

    public Notifier(MileNixContext context) {
        this.context = context;
    }

    /** Only albums published to a mileNix account and meant to be visible on its profile page */
    public boolean allowedToNotify(AccountProfile account) {
        AlbumBean engine = context.getEngine();
        // Account, account type and the engine's profile-page setting must all allow it; a null
        // account or engine gives false.
        return account != null && account.isMyjalbum() && engine != null && engine.isVisibleOnProfilePage();
    }

    /**
     * Reports the album at albumURL as published.
     * @param throwErrors when false, a failure is only logged
     */
    public void albumAdded(AccountProfile account, String albumURL, AlbumProject project, boolean throwErrors) throws IOException {
        String cid = AccountManager.resolveCid(account);
        // An account without a cid sends nothing and raises no error.
        if (cid == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("cid", cid);
        data.put("albumUrl", albumURL);
        data.put("title", project.getName());
        data.put("lang", Config.getConfig().getInterpretedLanguage());
        try {
            // Posted as a form to the site's integration URL followed by "album-added".
            String reply = new RobustResty().text(MileNixSite.getInstance().getIntegrationUrl() + "album-added",
                    RobustResty.form(data)).toString();
            MileNix.logger.fine("Profile page update: " + reply);
        } catch (IOException ex) {
            if (throwErrors) {
                throw ex;
            }
            MileNix.logger.warning("Profile page update failed: " + ex.getMessage());
        }
    }

    /** URL-encodes s as UTF-8; null gives "" */
    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java runtime supports UTF-8, so this branch is not reached in practice.
            throw new RuntimeException(ex);
        }
    }
}
