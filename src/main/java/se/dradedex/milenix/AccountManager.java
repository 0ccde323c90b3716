/*
 * Keeps the user's account profiles in one shared Swing list model, filled from the accounts XML
 * file when getInstance() is first called. addAccount, removeAccount and resetAccounts change that
 * model and then rewrite the whole file through saveAccounts, which notifies the registered
 * listeners once the file is written. The static helpers post a cid, a hex form of
 * "user:password", to URLs from MileNixSite and copy the attributes of the reply's result element
 * into an AccountStatus map. Listener changes are copy-on-write, so firing never needs the lock.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListModel;

import net.milenix.resty.web.RobustResty;

import org.w3c.dom.NodeList;

import se.dradedex.milenix.event.AccountManagerListener;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.XMLDocument;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;

/**
 * A singleton class to manage the user's accounts.
 *
 */
public class AccountManager {

    /**
     * The file were the accounts are stored.
     */
    private static final File ACCOUNTS_FILE = Config.getConfigFile("accounts.xml", ".milenix-ftp-accounts.xml");
    /**
     * Created lazily by getInstance(); every caller shares this one instance and its list model.
     */
    private static AccountManager instance = null;
    /**
     * Holds AccountProfile objects in insertion order; it is handed out directly by getAccounts(),
     * so callers see and may change the live list.
     */
    private DefaultListModel accounts;
    /**
     * Replaced, not changed in place, whenever a listener is added or removed, so a loop already
     * running in fireAccountListUpdated keeps iterating its own snapshot.
     */
    private transient Vector<AccountManagerListener> accountManagerListeners;

    /**
     * Creates a new instance of AccountManager
     */
    private AccountManager() {
        accounts = new DefaultListModel();
        try {
            loadAccounts();
        } catch (IOException | ElementException ex) {
            // A file that exists but cannot be read or parsed makes the first getInstance() call
            // throw.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns an instance of this AccountManager.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Add a new account to the list. If the name of the account is not unique,
     * it will be changed to make it unique.
     */
    public void addAccount(AccountProfile newAccount) {
        Vector<String> names = new Vector();
        Enumeration e = accounts.elements();
        while (e.hasMoreElements()) {
            AccountProfile account = (AccountProfile) e.nextElement();
            names.add(account.getName());
        }
        // Renames the caller's profile object itself; with "Home" and "Home1" already present,
        // "Home" becomes "Home2".
        newAccount.setName(uniqueName(newAccount.getName(), names));
        accounts.addElement(newAccount);
        try {
            // The account stays in the in-memory list even if writing the file fails, and in that
            // case no update event fires.
            saveAccounts();
        } catch (Exception ex) {
        } // What am I supposed to do anyway?
    }

    /**
     * Removes an account from the accounts list
     */
    public void removeAccount(AccountProfile oldAccount) {
        accounts.removeElement(oldAccount);
        try {
            saveAccounts();
        } catch (Exception ex) {
        } // What am I supposed to do anyway?
    }

    /**
     * Removes an <code>AccountManagerListener</code> from the manager's
     * listener list.
     */
    public synchronized void removeAccountManagerListener(AccountManagerListener l) {
        if (accountManagerListeners != null
                && accountManagerListeners.contains(l)) {
            // Works on a clone so that a fire already in progress is not affected by the removal.
            Vector<AccountManagerListener> v = (Vector<AccountManagerListener>) accountManagerListeners.clone();
            v.removeElement(l);
            accountManagerListeners = v;
        }
    }

    /**
     * Adds an <code>AccountManagerListener</code> to the manager's listener
     * list.
     */
    public synchronized void addAccountManagerListener(AccountManagerListener l) {
        Vector<AccountManagerListener> v = accountManagerListeners == null
                ? new Vector(2) : (Vector<AccountManagerListener>) accountManagerListeners.clone();
        // Adding the same listener again changes nothing, so each listener is called at most once
        // per event.
        if (!v.contains(l)) {
            v.addElement(l);
            accountManagerListeners = v;
        }
    }

    protected void fireAccountListUpdated() {
        if (accountManagerListeners != null) {
            // Copies the reference once; concurrent add or remove calls swap in a new vector and
            // leave this one untouched.
            Vector<AccountManagerListener> listeners = accountManagerListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                listeners.elementAt(i).accountListUpdated();
            }
        }
    }

    /**
     * Finds out if there's any accounts set up.
     *
     */
    public boolean hasAccounts() {
        return !accounts.isEmpty();
    }

    /**
     * Resets the accounts list.
     */
    public void resetAccounts() {
        accounts.removeAllElements();
        // Listeners are told once here and again by saveAccounts when the write succeeds.
        fireAccountListUpdated();
        try {
            saveAccounts();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads up the accounts from file into the internal list.
     */
    public void loadAccounts() throws ElementException, IOException {
        // With no file the current list is kept and no event fires; at construction that leaves an
        // empty list.
        if (!ACCOUNTS_FILE.exists()) {
            return;
        }
        String doc = IO.readTextFile(ACCOUNTS_FILE);
        String rest = doc;
        Element ae = null;
        accounts.removeAllElements();
        // Scans the text for each "account" element in turn, whatever its parent, and resumes the
        // search after the element just read; each element's attributes are set as bean properties
        // on a new profile.
        while ((ae = Elements.getElementByName("account", rest, false)) != null) {
            AccountProfile a = new AccountProfile();
            BeanBinder.setProperties(a, ae.getAttributes());
            accounts.addElement(a);
            rest = ae.getPostElement().toString();
        }
        fireAccountListUpdated();
    }

    public AccountProfile getFirstMyjalbumAccount() {
        Enumeration e = accounts.elements();
        while (e.hasMoreElements()) {
            AccountProfile account = (AccountProfile) e.nextElement();
            if (account.isMyjalbum()) {
                return account;
            }
        }
        return null;
    }

    public AccountProfile findMileNixAccountByUserName(String userName) {
        Enumeration e = accounts.elements();
        while (e.hasMoreElements()) {
            AccountProfile account = (AccountProfile) e.nextElement();
            // The user-name match ignores case and only considers profiles for which isMyjalbum()
            // is true.
            if (account.isMyjalbum() && account.getFtpUser().toLowerCase().equals(userName.toLowerCase())) {
                return account;
            }
        }
        return null;
    }

    public AccountProfile findAccountByName(String name) {
        Enumeration e = accounts.elements();
        while (e.hasMoreElements()) {
            AccountProfile account = (AccountProfile) e.nextElement();
            if (account.getName().equals(name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Looks up the profile named by the engine first; if no profile has that name, it falls back
     * to the signed-in user's matching account, and returns null when nobody is signed in or
     * nothing matches.
     */
    public AccountProfile findCurrentAccount(AlbumBean engine) {
        String name = engine.getAccountProfileName();
        AccountProfile account = findAccountByName(name);
        if (account == null) {
            SignInManager mgr = SignInManager.getInstance();
            if (mgr.isSignedIn()) {
                return findMileNixAccountByUserName(mgr.getUserName());
            } else {
                return null;
            }
        } else {
            return account;
        }
    }

    /**
     * Hex-encodes "userName:password", for example "ann:pw" is encoded as the seven characters a,
     * n, n, :, p, w joined, so the same credentials always give the same cid.
     */
    public static String getCid(String userName, String password) {
        return StringUtil.toHexString(userName + ":" + password);
    }

    public static String getCid(AccountProfile account) {
        return getCid(account.getFtpUser(), account.getFtpPassword());
    }

    /**
     * For profiles where isMyjalbum() is false, the cid comes from the signed-in user's
     * credentials instead of the profile's, and is null when nobody is signed in.
     */
    public static String resolveCid(AccountProfile account) {
        if (account.isMyjalbum()) {
            return getCid(account.getFtpUser(), account.getFtpPassword());
        } else {
            SignInManager mgr = SignInManager.getInstance();
            if (mgr.isSignedIn()) {
                return getCid(mgr.getUserName(), mgr.getPassword());
            } else {
                return null;
            }
        }
    }

    /**
     * Checks to see what the account quota left is and friends.
     *
     * Returns the attributes of the server's result element.
     */
    public static AccountStatus getMilenixAccountQuota(String username, String password) throws IOException {
        try {
            RobustResty r = new RobustResty();
            Properties p = new Properties();
            p.setProperty("userName", username);
            p.setProperty("cid", getCid(username, password));
            String doc = r.text(MileNixSite.getInstance().getMyMileNixQuotaUrl(),
                    RobustResty.form(p)).toString();
            // Unlike the status check, this reply is not tested for "ok"; any result element is
            // accepted and all its attributes are copied.
            Element resultElement = Elements.getElementByName("result", doc, false);
            if (resultElement == null) {
                throw new RuntimeException("Script error. Please contact hosting@provider.example:\n" + doc);
            }
            AccountStatus accountStatus = new AccountStatus();
            Set<Map.Entry<String, String>> entries = resultElement.getAttributes().entrySet();
            for (Map.Entry<String, String> e : entries) {
                accountStatus.put(e.getKey(), e.getValue());
            }
            return accountStatus;
        } catch (ElementException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static AccountStatus getMilenixAccountStatus(AccountProfile profile) throws IOException, AuthenticationException {
        return getMilenixAccountStatus(profile.getFtpUser(), profile.getFtpPassword());
    }

    public static AccountStatus getMilenixAccountStatus(String uic) throws IOException, AuthenticationException {
        return getMilenixAccountStatus(null, null, uic);
    }

    public static AccountStatus getMilenixAccountStatus(String username, String password) throws IOException, AuthenticationException {
        return getMilenixAccountStatus(username, password, null);
    }

    /**
     * Verifies the account, by cid if a user name is given, otherwise by uic.
     *
     * Returns the attributes of the server's result element.
     */
    private static AccountStatus getMilenixAccountStatus(String username, String password, String uic) throws IOException, AuthenticationException {
        try {
            Map data = new HashMap();
            // A non-null user name takes priority, and uic is sent only when the user name is
            // null, which is how the one-argument overload is routed.
            if (username != null) {
                data.put("cid", getCid(username, password));
            } else {
                data.put("uic", uic);
            }
            data.put("language", Config.getConfig().getInterpretedLanguage());
            data.put("internalVersion", AlbumBean.getInternalVersion());
            // The empty-string concatenation turns a null value into the text "null" rather than
            // leaving the field empty.
            data.put("guid", "" + MileNix.getGUID());
            data.put("os.name", "" + System.getProperty("os.name"));
            RobustResty r = new RobustResty();
            String doc = r.text(MileNixSite.getInstance().getVerifyCidUrl(), RobustResty.form(data)).toString();
            Debug.log("Response received from getMilenixAccountStatus");
            Element resultElement = Elements.getElementByName("result", doc, false);
            String errorCode = Elements.contentOfElement("errorCode", doc);
            if (resultElement == null) {
                throw new RuntimeException("Script error. Please contact hosting@provider.example:\n" + doc);
            }
            // The result element's content must be exactly "ok"; any other content raises
            // AuthenticationException carrying the text of the reply's errorCode element.
            if (!"ok".equals(resultElement.getContent().toString())) {
                throw new AuthenticationException(errorCode);
            }
            AccountStatus accountStatus = new AccountStatus();
            Set<Map.Entry<String, String>> entries = resultElement.getAttributes().entrySet();
            for (Map.Entry<String, String> e : entries) {
                accountStatus.put(e.getKey(), e.getValue());
            }
            return accountStatus;
        } catch (ElementException | MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    static Set<String> getProtectedPaths(AccountProfile profile) throws IOException {
        TreeSet<String> paths = new TreeSet<String>();
        // Profiles for which isMyjalbum() is false, and a null protected-paths URL, both give an
        // empty set without any request.
        if (!profile.isMyjalbum()) {
            return paths;
        }
        String username = profile.getFtpUser();
        String password = profile.getFtpPassword();
        try {
            String protectedPaths = MileNixSite.getInstance().getProtectedPathsUrl();
            if (protectedPaths == null) {
                return paths;
            }
            RobustResty r = new RobustResty();
            Properties p = new Properties();
            p.setProperty("cid", getCid(username, password));
            NodeList nodes = r.xml(protectedPaths, RobustResty.form(p))
                    .get("//protected-paths/path", NodeList.class);
            for (int i = 0; i < nodes.getLength(); i++) {
                // Each path is combined with "/" through IO.combinePaths before being added; the
                // TreeSet keeps the paths sorted and drops duplicates.
                paths.add(IO.combinePaths("/", nodes.item(i).getTextContent()));
            }
            return paths;
        } catch (IOException ex) {
            // I/O failures pass through unchanged, while XPath, parsing and other errors are
            // wrapped as unchecked.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Make a name unique.
     */
    private String uniqueName(String name, AbstractCollection names) {
        // A name not yet in use is returned as given.
        if (names.contains(name)) {
            // Strip of trailing digits
            int i = name.length() - 1;
            while (i >= 0 && Character.isDigit(name.charAt(i))) {
                i--;
            }
            // Trailing digits are dropped so numbering restarts from the stem: "Site3" with
            // "Site3" taken tries "Site1", then "Site2", and so on; an all-digit name such as "42"
            // gets the stem "" and becomes "1" or the next free number.
            String base = name.substring(0, i + 1);
            for (i = 1;; i++) {
                name = base + i;
                if (!names.contains(name)) {
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Saves current accounts to the accounts file.
     *
     */
    public void saveAccounts() throws IOException, Exception {
        // Opening the writer empties the file before the new content is serialized and written.
        try (FileWriter out = new FileWriter(ACCOUNTS_FILE)) {
            Element ftpAccounts = new Element("ftp-accounts");
            Enumeration e = accounts.elements();
            while (e.hasMoreElements()) {
                AccountProfile account = (AccountProfile) e.nextElement();
                Element el = new Element("account");
                Properties props = BeanBinder.getProperties(account);
                // Don't save both passwords in the same file
                if (account.usingHexPassword()) {
                    props.remove("ftpPassword");
                } else {
                    props.remove("hexPassword");
                }
                el.setAttributes(props);
                ftpAccounts.addContentElement(el);
            }
            XMLDocument doc = new XMLDocument(ftpAccounts);
            out.write(doc.serialize());
            // Fires only after the whole document has been written.
            fireAccountListUpdated();
        }
    }

    /**
     * Returns the list model holding the AccountProfile entries
     * added to this AccountManager.
     */
    public DefaultListModel getAccounts() {
        return accounts;
    }

    /**
     * String map of the attributes copied from a server result element; the constants below are
     * the attribute names used as keys.
     */
    public static class AccountStatus extends HashMap<String, String> {

        public static final String quota = "quota";
        public static final String limit = "limit";
        public static final String usage = "usage";
        public static final String accountType = "accountType";
        public static final String accountExpires = "accountExpires";
        public static final String validLicense = "validLicense";
        public static final String username = "username";
        public static final String email = "email";
        public static final String name = "name";
        public static final String giftCards = "giftCards";
        public static final String donor = "donor";
        public static final String uic = "uic";
        public static final String licenseType = "license";
        public static final String licenseUsers = "licenseUsers";
        public static final String licenseVersion = "licenseVersion";
        public static final String licenseExpires = "licenseExpires";
        public static final String supportExpires = "supportExpires";

        public String get(String key, String defaultValue) {
            // A key that is present with a null value still returns null rather than the default.
            if (!containsKey(key)) {
                return defaultValue;
            } else {
                return get(key);
            }
        }

        public boolean isFree() {
            return "FREE".equals(get(accountType));
        }

        public boolean isPaid() {
            String type = get(accountType);
            // A missing account type counts as paid, since only "FREE" and "TRIAL" are excluded.
            return !("FREE".equals(type) || "TRIAL".equals(type));
        }

        public boolean isDonor() {
            return "true".equals(get(donor));
        }

        public Date getAccountExpires() {
            if (containsKey(accountExpires)) {
                // Expects a date such as "2030-01-31"; text that does not parse gives null, the
                // same as a missing attribute.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    return dateFormatter.parse(get(accountExpires));
                } catch (ParseException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        public String getFormattedAccountExpires() {
            Date d = getAccountExpires();
            if (d == null) {
                return "";
            }
            // Uses the short date style of the default locale, and returns an empty string when
            // there is no usable date.
            return SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(d);
        }
    }
}
