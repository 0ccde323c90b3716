package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import com.inet.jortho.SpellChecker;

import io.github.geniot.jortho.FileUserDictionary;

/**
 * Spell checking setup over JOrtho. Dictionaries (dictionary_xx.ortho) live in the user's
 * dictionaries folder, listed in its dictionaries.cnf; a missing one is downloaded from the
 * program's site when the user turns spell checking on.
 */
public class SpellCheckerUtils {

    private static final String EXTENSION = ".ortho";

    private SpellCheckerUtils() {
    }

    static File getDictionariesDir() {
        return new File(MiniConfig.getMiniConfig().configDir, "dictionaries");
    }

    /** Registers the dictionaries found in the dictionaries folder, in the interface language. */
    public static void registerDictionaries() {
        File dir = getDictionariesDir();
        Set<String> languages = installedLanguages(dir);
        // With no dictionary files, dictionaries.cnf is neither written nor updated.
        if (languages.isEmpty()) {
            return;
        }
        try {
            // The file is rebuilt from the files present. For example, dictionary_en.ortho and
            // dictionary_sv.ortho give "languages=en,sv", sorted by the TreeSet.
            writeConfig(dir, languages);
            String lang = Config.getConfig().getInterpretedLanguage();
            io.github.geniot.jortho.SpellChecker.registerDictionaries(dir.toURI().toURL(),
                    languages.contains(lang) ? lang : null);
        } catch (IOException ex) {
            System.err.println("Spell checker: " + ex);
        }
    }

    /** The program's settings: its name, and a user dictionary kept beside the dictionaries. */
    public static void setDefaults() {
        io.github.geniot.jortho.SpellChecker.setApplicationName("mileNix");
        File dir = getDictionariesDir();
        // Created here so the user dictionary has a folder before any dictionary is downloaded.
        dir.mkdirs();
        io.github.geniot.jortho.SpellChecker.setUserDictionaryProvider(new FileUserDictionary(dir.getAbsolutePath()));
    }

    /**
     * Downloads the dictionary of lang in the background and makes it the active one. When that
     * fails spell checking is turned off again and the user is told.
     */
    public static void downloadDictionary(JCheckBox checkSpelling, String lang) {
        // Disabled so a second click cannot start another download; done() enables it again.
        checkSpelling.setEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                File dir = getDictionariesDir();
                dir.mkdirs();
                String name = "dictionary_" + lang + EXTENSION;
                URL url = new URL(MileNixSite.getInstance().getHomeUrl() + "/dictionaries/" + name);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                // The download goes to a .part file first. An interrupted transfer therefore never
                // leaves a partial dictionary_xx.ortho for installedLanguages to list.
                File tmp = new File(dir, name + ".part");
                try (InputStream in = conn.getInputStream()) {
                    Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                registerDictionaries();
                return null;
            }

            @Override
            protected void done() {
                checkSpelling.setEnabled(true);
                try {
                    get();
                    SpellChecker.setCurrentLocale(new Locale(lang));
                } catch (Exception ex) {
                    checkSpelling.setSelected(false);
                    Config.getConfig().setCheckSpelling(false);
                    JOptionPane.showMessageDialog(checkSpelling, Msg.get("ui.dictionaryDownloadError", lang),
                            Msg.get("prefs.checkSpelling"), JOptionPane.WARNING_MESSAGE);
                }
            }
        }.execute();
    }

    private static Set<String> installedLanguages(File dir) {
        Set<String> languages = new TreeSet<>();
        File[] files = dir.listFiles((d, n) -> n.startsWith("dictionary_") && n.endsWith(EXTENSION));
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                // For example, "dictionary_en.ortho" gives "en". A file named "dictionary_.ortho"
                // gives an empty language.
                languages.add(n.substring("dictionary_".length(), n.length() - EXTENSION.length()));
            }
        }
        return languages;
    }

    private static void writeConfig(File dir, Set<String> languages) throws IOException {
        String cnf = "extension=" + EXTENSION + "\nlanguages=" + String.join(",", languages) + "\n";
        // Replaces any existing dictionaries.cnf completely.
        Files.write(new File(dir, "dictionaries.cnf").toPath(), cnf.getBytes("UTF-8"));
    }
}
