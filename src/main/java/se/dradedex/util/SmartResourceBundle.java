/*
 * Loads key/value resources from .properties data into maps and links them into a chain from the
 * base name through language, country and variant, so a more specific bundle falls back to less
 * specific ones. Both getBundle variants ask calculateBundleNames for the candidate names, read
 * each one found in order, set each new bundle's parent to the previously found one, and return
 * the last, most specific bundle. One variant reads files from a directory; the other looks next
 * to a class's package on disk and then on the class path. getObject searches a bundle and then
 * its parents, throwing MissingResourceException when none holds the key.
 */
package se.dradedex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * Resource bundle similar to java.util.ResourceBundle, with getStringArray().
 * Moreover, it loads resources through a plain old map and not through a class.
 * That makes it simple to use from a non-java scripting language.
 */
public class SmartResourceBundle implements Serializable {
    private static final int MAX_BUNDLES_SEARCHED = 3;

    /** Map with resources. */
    protected Map resources = new HashMap();

    /** Parent resource bundle. */
    protected SmartResourceBundle parent = null;

    /** Locale for this resource bundle. */
    private Locale locale = null;

    /** Constructor used by subclasses. */
    protected SmartResourceBundle() {
    }

    /** Get string from resource bundle. */
    public final String getString(String key) {
        // Throws ClassCastException if the stored value is not a String.
        return (String)getObject(key);
    }

    /** Get string array from resource bundle. */
    public final String[] getStringArray(String key) {
        return (String[])getObject(key);
    }

    /** Check if key is translated. */
    public final boolean isTranslated(String key) {
        // Checks only this bundle's own map, not its parents, so a key present only in the base
        // file reports false on a locale bundle.
        return resources.containsKey(key);
    }
    
    /** Get object from resource bundle. */
    public final Object getObject(String key) {
        // A null value counts as missing; the parent chain is searched recursively, and only a
        // miss at every level throws, naming this bundle's class and the key.
        Object obj = resources.get(key);
        // Check parent bundle.
        if (obj == null) {
            if (parent != null)
                obj = parent.getObject(key);
            if (obj == null) {
                throw new MissingResourceException("Can't find resource for bundle "+
                                                   getClass().getName() + ", key " + key,
                                                   getClass().getName(), key);
            }
        }
        return obj;
    }

    /** Get locale for this resource bundle. */
    public Locale getLocale() {
        return locale;
    }

    /** Set parent bundle. Intended for internal use only. */
    protected void setParent(SmartResourceBundle parent) {
        this.parent = parent;
    }

    /** Get resouce bundle from properties file. */
    public static SmartResourceBundle getBundle(File dir, String baseName) {
        return getBundle(dir, baseName, Locale.getDefault());
    }

    public static SmartResourceBundle getBundle(File dir, String baseName, Locale locale) {
        List<String> names = calculateBundleNames(baseName, locale);
        SmartResourceBundle bundle = null, last = null;
        try {
            // Names run least to most specific; missing files are skipped, so each found bundle's
            // parent is the nearest found less specific one. Example: base "msg", locale sv_SE,
            // with msg_sv absent, chains msg_sv_SE to msg.
            for (int i = 0; i < names.size(); i++) {
                File bundleFile = new File(dir, names.get(i) + ".properties");
                if (bundleFile.exists()) {
                    bundle = new SmartResourceBundle();
                    bundle.resources = IO.readMapFile(bundleFile);
                    // Every non-base bundle records the full requested locale, even one matching
                    // only the language; a base-only bundle has a null locale.
                    if (i > 0)
                        bundle.locale = locale;
                    bundle.setParent(last);
                    last = bundle;
                }
            }

            // The name list always holds at least the base name, so names.get(0) is the base file.
            if (bundle == null) {
                throw new MissingResourceException("Resource file: " + new File(dir, names.get(0) + ".properties").getAbsolutePath(), null, null);
            }
            else
                return bundle;
        }
        catch (IOException ex) {
            // Read failures become the unchecked MissingResourceException, keyed by the base name.
            throw new MissingResourceException("Cannot read bundle file: "+ex, baseName, null);
        }
    }
        
    
    public final static SmartResourceBundle getBundle(Class caller, String baseName) {
        return getBundle(caller, baseName, Locale.getDefault());
    }
        
    /**
     * Get a resource bundle using the specified base name and locale.
     */
    public final static SmartResourceBundle getBundle(Class callerClass, String baseName, Locale locale) {
        List<String> names = calculateBundleNames(baseName, locale);
        SmartResourceBundle bundle = null, last = null;
        File base = null;
        try {
            // Finds the directory of the caller's package. For a jar URL such as
            // jar:file:/app/lib.jar!/se/dradedex/util/, the path is itself a file URL; removing
            // ".jar!" and percent-decoding gives /app/lib/se/dradedex/util/.
            URL baseURL = callerClass.getResource("");
            if (!baseURL.getProtocol().equals("file"))
                baseURL = new URL(baseURL.getPath());
            if (baseURL.getProtocol().equals("file")) {
                base = new File(URLDecoder.decode(baseURL.getPath().replaceAll(".jar!", ""), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException | MalformedURLException ex) {
            // Any URL or decoding error surfaces as an unchecked exception.
            throw new RuntimeException(ex);
        }

        try {
            for (int i = 0; i < names.size(); i++) {
                InputStream is;
                // A file under the derived directory takes precedence over a class-path resource
                // of the same name; names found in neither place are skipped.
                if (base != null) {
                    File f = new File(base, names.get(i) + ".properties");
                    if (f.exists())
                        is = new FileInputStream(f);
                    else {
                        is = callerClass.getResourceAsStream(names.get(i) + ".properties");
                        if (is == null)
                            continue;
                    }
                }
                else {
                    is = callerClass.getResourceAsStream(names.get(i) + ".properties");
                    if (is == null)
                        continue;
                }
                // The whole resource is buffered in 64 KiB reads because IO.readMap parses from a
                // byte array.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[65536];
                while (true) {
                    int bytesRead = is.read(buffer);
                    if (bytesRead == -1)
                        break;
                    bos.write(buffer, 0, bytesRead);
                }
                is.close();
                bos.close();
                bundle = new SmartResourceBundle();
                bundle.resources = IO.readMap(bos.toByteArray());
                if (i > 0)
                    bundle.locale = locale;
                bundle.setParent(last);
                last = bundle;
            }
            if (bundle == null) {
                // Unlike the directory variant, the message names the caller class and base name
                // rather than a path.
                throw new MissingResourceException("Resource: " + callerClass.getName() + ": " + baseName + ".properties", null, null);
            }
            else
                return bundle;
        }
        catch (IOException ex) {
            throw new MissingResourceException("Cannot read bundle: "+ex, baseName, null);
        }
    }

    /* Common part of getBundle. */
    private static ArrayList<String> calculateBundleNames(String baseName, Locale locale) {
        // Produces at most four names, from base to variant. Example: base "msg", locale sv_SE
        // gives [msg, msg_sv, msg_sv_SE].
        ArrayList<String> result = new ArrayList<>(3);
        
        String language = locale.getLanguage();
        int languageLength = language.length();
        String country = locale.getCountry();
        int countryLength = country.length();
        String variant = locale.getVariant();
        int variantLength = variant.length();

        // An entirely empty locale yields only the base name.
        if (languageLength + countryLength + variantLength == 0) {
            result.add(baseName);
            return result;
        }
        StringBuilder temp = new StringBuilder(baseName);
        result.add(temp.toString());
        // The separator is appended even when the language is empty, so a locale with only country
        // SE yields [msg, msg__SE].
        temp.append('_');
        temp.append(language);
        if (languageLength > 0) {
            result.add(temp.toString());
        }
        // No country and no variant means the language name was the last one.
        if (countryLength + variantLength == 0) {
            return result;
        }
        temp.append('_');
        temp.append(country);
        if (countryLength > 0) {
            result.add(temp.toString());
        }
        // A variant is added even when country is empty, after the double separator.
        if (variantLength == 0) {
            return result;
        }
        temp.append('_');
        temp.append(variant);
        result.add(temp.toString());
        return result;
    }
        
    /** Get all keys for this bundle, including parents. */
    public Set<String> getKeys() {
        // The union is built recursively up the parent chain into a new set; without a parent the
        // live key set of this bundle's own map is returned.
        if (parent != null) {
            Set allKeys = new HashSet(parent.getKeys());
            allKeys.addAll(resources.keySet());
            return allKeys;
        }
        else
            return resources.keySet();
    }

    public static void main(String args[]) {
    }
    
}
