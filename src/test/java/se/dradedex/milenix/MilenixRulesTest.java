/*
 * Writes an English and a Swedish texts file into a temporary texts folder, points progDir at it
 * and reloads Msg, checking the lookups in order. Under sv_SE a key in the Swedish file is used
 * with {0} filled in, a key found only in English falls back to it, and an unknown key returns
 * itself whether or not arguments are given. Switching to English then gives the English text.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Msg's lookups: the language file, then English, then the key. */
class MilenixRulesTest {

    @TempDir
    Path tmp;

    @Test
    void msgUsesTheLanguageFileThenEnglishThenTheKey() throws Exception {
        File texts = tmp.resolve("texts").toFile();
        texts.mkdirs();
        Files.writeString(new File(texts, "texts.properties").toPath(), "ui.hello=Hello {0}\nui.only=Only English\n");
        Files.writeString(new File(texts, "texts_sv.properties").toPath(), "ui.hello=Hej {0}\n");
        Locale saved = Locale.getDefault();
        // progDir is set before reloadBundle, since the bundle is read from its texts folder.
        Config.getConfig().progDir = tmp.toFile();
        try {
            Locale.setDefault(new Locale("sv", "SE"));
            Msg.reloadBundle();
            assertEquals("Hej Bo", Msg.get("ui.hello", "Bo"));
            assertEquals("Only English", Msg.get("ui.only"));
            assertEquals("ui.missing", Msg.get("ui.missing"));
            assertEquals("ui.missing", Msg.get("ui.missing", "x"));

            Locale.setDefault(Locale.ENGLISH);
            Msg.reloadBundle();
            assertEquals("Hello Bo", Msg.get("ui.hello", "Bo"));
        } finally {
            // The default locale is restored and the bundle reloaded in finally, so tests that run
            // later get their usual language.
            Locale.setDefault(saved);
            Msg.reloadBundle();
        }
    }
}
