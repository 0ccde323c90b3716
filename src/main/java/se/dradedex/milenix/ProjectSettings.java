/*
 * Holds a snapshot of an album project's settings in three parts: the bean's own properties in
 * main, the skin variables, and the user variables. A snapshot is built from an AlbumBean through
 * BeanBinder, or starts empty. It can be compared with another snapshot, either as a yes/no answer
 * (unionEquals) or as the sets of differing keys (compareUnion), and it can be written out as one
 * Properties text with "user." and "skin." prefixes. imageRelated copies out the subset of
 * settings that concerns image output.
 */
package se.dradedex.milenix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import se.dradedex.util.BeanBinder;
import se.dradedex.util.PrintSafeHashMap;

public class ProjectSettings {
    public Properties main;
    public Map<String, Object> skin;
    public Map<String, String> user;

    /**
     * Main keys that are never compared by unionEquals or compareUnion; compareUnion also skips
     * these keys in the skin map.
     */
    private static final Set<String> ignoreKeys = new HashSet<>();
    static final Set<String> SPECIFIC_KEYS = new HashSet<>();
    static {
       ignoreKeys.add("cpuCores");
       ignoreKeys.add("albumWidth");
       ignoreKeys.add("albumHeight");
       ignoreKeys.add("mileNixVersion");
       ignoreKeys.add("slides");
       ignoreKeys.add("internalVersion");
       ignoreKeys.add("displayVersion");

       SPECIFIC_KEYS.add("directory");
       SPECIFIC_KEYS.add("outputDirectory");
       SPECIFIC_KEYS.add("accountProfileName");
       SPECIFIC_KEYS.add("remoteDirectory");
       SPECIFIC_KEYS.add("notes");
    }

    public ProjectSettings() {
        main = new Properties();
        skin = new PrintSafeHashMap();
        user = new PrintSafeHashMap();
    }

    public ProjectSettings(AlbumBean engine) {
        this();
        try {
            main = BeanBinder.getProperties(engine);
            // The variable maps are held separately in skin and user and written back with
            // prefixes by save, so keeping them in main as well would store them twice.
            main.remove("userVariables");
            main.remove("skinVariables");

            skin.putAll(engine.getSkinVariables());
            user.putAll(engine.getUserVariables());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static String filterKey(int i) {
        return "filter" + i;
    }

    /**
     * A listed property that main lacks is reported on standard error and left out, so the result
     * can hold fewer keys than listed.
     */
    public ProjectSettings imageRelated() {
        ProjectSettings ir = new ProjectSettings();
        copyProps(main, ir.main,
                "imageSize",
                "thumbSize",
                "folderThumbSize",
                "scalingMethod",
                "sharpenPercent",
                "qualityPercent",
                "highQualityThumbs",
                "keepMetaData",
                "hiDPIImages",
                "hiDPIThumbs",
                "qualityPercentWebP",
                "smoothScalingType",
                "creator",
                "rights",
                "rightsURL",
                "thumbVariants",
                "imageVariants"
        );
        // Filters are taken from filter1 upward and stop at the first gap: with filter1, filter2
        // and filter4 present, only filter1 and filter2 are copied.
        for (int i = 1; user.get(filterKey(i)) != null; i++) {
            ir.user.put(filterKey(i), user.get(filterKey(i)));
        }
        return ir;
    }

    /**
     * Per-comparison flag that log uses to print one blank line before the first difference;
     * unionEquals resets it on each call.
     */
    private boolean firstLog = true;

    // Main and skin entries are only compared for keys present in both settings
    public boolean unionEquals(ProjectSettings other) {
        firstLog = true;
        boolean equals = true;
        if (!user.equals(other.user)) {
            equals = false;
            if (! Config.getConfig().isDebugMode()) {
                return false;
            } else {
                System.out.println("User variable difference detected:");
                System.out.println(user + "\n vs\n" + other.user);
            }
        }

        for (Map.Entry e : main.entrySet()) {
            if (!ignoreKeys.contains(e.getKey())) {
                if (other.main.containsKey(e.getKey()) && !e.getValue().equals(other.main.get(e.getKey()))) {
                    equals = false;
                    if (Config.getConfig().isDebugMode()) {
                        log("main", e, other.main.get(e.getKey()));
                    } else {
                        return false;
                    }
                }
            }
        }
        for (Map.Entry e : skin.entrySet()) {
            if (other.skin.containsKey(e.getKey()) && !e.getValue().equals(other.skin.get(e.getKey()))) {
                equals = false;
                if (Config.getConfig().isDebugMode()) {
                    log("skin", e, other.skin.get(e.getKey()));
                } else {
                    return false;
                }
            }
        }
        return equals;
    }

    /**
     * User keys are checked in both directions, and Objects.equals treats an absent key as null.
     * For example, user {a=1} against {b=2} gives diff.user {a, b}, and the set keeps a key found
     * in both passes only once.
     */
    public Differences compareUnion(ProjectSettings other) {
        Differences diff = new Differences();
        for (Map.Entry e : user.entrySet()) {
           if (! Objects.equals(e.getValue(), other.user.get(e.getKey()))) {
               diff.user.add((String) e.getKey());
           }
        }
        for (Map.Entry e : other.user.entrySet()) {
            if (! Objects.equals(e.getValue(), user.get(e.getKey()))) {
                diff.user.add((String) e.getKey());
            }
        }
        // Main and skin keys are only reported when both snapshots hold them, matching
        // unionEquals.
        for (Map.Entry e : main.entrySet()) {
            if (!ignoreKeys.contains(e.getKey())) {
                if (other.main.containsKey(e.getKey()) && !e.getValue().equals(other.main.get(e.getKey()))) {
                    diff.main.add((String) e.getKey());
                }
            }
        }
        for (Map.Entry e : skin.entrySet()) {
            if (!ignoreKeys.contains(e.getKey())) {
                if (other.skin.containsKey(e.getKey()) && !e.getValue().equals(other.skin.get(e.getKey()))) {
                    diff.skin.add((String) e.getKey());
                }
            }
        }
        return diff;
    }

    private void log(String context, Map.Entry e, Object otherVal) {
        if (Config.getConfig().isDebugMode()) {
            if (firstLog) {
                System.out.println("");
                firstLog = false;
            }
            System.out.println(context + " property '" + e.getKey() + "' difference: '" + e.getValue() + "' vs '" + otherVal + "'");
        }
    }

    @Override
    public int hashCode() {
        // Combines the same three maps that equals compares, so equal snapshots get equal hashes.
        int hash = 7;
        hash = 19 * hash + (this.main != null ? this.main.hashCode() : 0);
        hash = 19 * hash + (this.skin != null ? this.skin.hashCode() : 0);
        hash = 19 * hash + (this.user != null ? this.user.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final ProjectSettings other = (ProjectSettings) obj;
        if (this.main != other.main && (this.main == null || !this.main.equals(other.main))) return false;
        if (this.skin != other.skin && (this.skin == null || !this.skin.equals(other.skin))) return false;
        return ! (this.user != other.user && (this.user == null || !this.user.equals(other.user)));
    }

    public void save(File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            save(fos);
        }
    }

    /**
     * Flattens the three parts into one Properties object. A user key "title" becomes "user.title"
     * and a skin key "theme" becomes "skin.theme", and each value is written as its toString form.
     */
    public void save(OutputStream os) throws IOException {
        Properties props = new Properties();
        props.putAll(main);
        addUserVariables(props);
        addSkinVariables(props);

        // Properties.store also writes the comment header and a timestamp line ahead of the
        // entries.
        props.store(os, "mileNix Project");
    }

    /**
     * Gives the same bytes that save would write to a file, built in memory.
     */
    public InputStream getInputStream() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        save(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    private void addUserVariables(Properties props) {
        for (Map.Entry item : user.entrySet()) {
            props.setProperty("user." + item.getKey(), item.getValue().toString());
        }
    }

    private void addSkinVariables(Properties props) {
        for (Map.Entry item : skin.entrySet()) {
            props.setProperty("skin." + item.getKey(), item.getValue().toString());
        }
    }


    private void copyProps(Properties from, Properties to, String ... propertyNames) {
        for (String name : propertyNames) {
            String val = from.getProperty(name);
            if (val == null) {
                System.err.println("Can't copy property " + name);
            } else {
                to.setProperty(name, val);
            }
        }
    }

    /**
     * Holds the keys that compareUnion found differing, one set for each part of the settings.
     */
    public static class Differences {
        public Set<String> main = new HashSet<>();
        public Set<String> skin = new HashSet<>();
        public Set<String> user = new HashSet<>();
    }
}
