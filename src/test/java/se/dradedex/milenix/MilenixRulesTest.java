package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Msg's lookups, MileNixSite following its setting, and the ControlFiles and TimeCode rules. */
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
            Locale.setDefault(saved);
            Msg.reloadBundle();
        }
    }

    @Test
    void siteAddressesFollowTheSettingAndNothingIsFetchedWithoutIt() throws Exception {
        System.clearProperty(MileNixSite.SITE_PROPERTY);
        MileNixSite site = MileNixSite.getInstance();
        assertEquals("https://milenix.example/integration/verify-cid", site.getVerifyCidUrl());
        assertEquals(0, site.getTimeStamp());
        assertEquals("", MileNixSite.getPromotion());
        assertNull(site.getOnStartCodeUrl());

        System.setProperty(MileNixSite.SITE_PROPERTY, "http://localhost:8123/");
        try {
            assertEquals("http://localhost:8123/integration/verify-cid", site.getVerifyCidUrl());
            assertEquals("http://localhost:8123/integration/inbox-get", site.getIntegrationUrl() + "inbox-get");
            assertEquals("http://localhost:8123/help", site.getHelpUrl());
            assertEquals("http://localhost:8123/upgrade", MileNixSite.getTrueInstance().getUpgradeUrl());
            assertEquals("http://localhost:8123/skins/My%20Skin", site.getSkinUrl("My Skin"));
        } finally {
            System.clearProperty(MileNixSite.SITE_PROPERTY);
        }
    }

    @Test
    void controlFilesLiveInTheFoldersMilenixSubfolder() {
        File dir = new File("album");
        assertEquals(new File(dir, ".milenix"), ControlFiles.milenix(dir));
        assertEquals(new File(dir, ".milenix/meta.properties"), ControlFiles.meta(dir));
        assertEquals(new File(dir, ".milenix/albumfiles.txt"), ControlFiles.albumfiles(dir));
        assertEquals(new File(dir, ".milenix/comments.properties"), ControlFiles.comments(dir));
    }

    @Test
    void timeCodeReadsFfmpegDurationsAndTellsSecondsFromMillis() {
        TimeCode d = new TimeCode(" 01:02:03.45, start: 0.000000, bitrate: 1205 kb/s");
        assertEquals(3723450, d.asMillis());
        assertEquals("01:02:03.450", d.toString());
        assertEquals("1:02:03", d.toShortString());
        assertEquals(new TimeCode(3723450L), d);
        assertEquals(90000, new TimeCode(90).asMillis());
        assertEquals(90, new TimeCode(90000L).getSecs());
        assertEquals("1:30", new TimeCode(90).toShortString());
        assertEquals(new TimeCode(5.5), new TimeCode(20.5 - 15));
        assertThrows(IllegalArgumentException.class, () -> new TimeCode("N/A"));
    }
}
