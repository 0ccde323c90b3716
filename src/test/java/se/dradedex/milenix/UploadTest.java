/*
 * Tests the console upload and the album download against an FTP server started in-process on a
 * free loopback port, and tests the publish progress dialog on its own. setUp runs once and fills
 * the static fields that every test shares: the server, its home folder, a three-picture album
 * built by the console, and a project file. The order annotations make the download test run after
 * the upload test, which publishes www/a under the server home. Tests without an order run after
 * the ordered ones.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Properties;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import info.cqs.remotefs.LocalFtpServer;
import info.cqs.remotefs.RemoteFSException;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.util.SmartResourceBundle;

/** Console upload as MileNix.main runs MileNixConsole, and the album download, against a real FTP server on a loopback port; the publish progress window */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UploadTest {

    /**
     * Because the field is static, one temporary folder holds the server home, the pictures and
     * the downloads for the whole class.
     */
    @TempDir
    static Path tmp;
    static FtpServer server;
    static int port;
    static Path home;
    static File project;

    @BeforeAll
    static void setUp() throws Exception {
        TestProgram.use(tmp);
        SmartResourceBundle.getBundle(Config.getConfig().progDir, "texts/texts");

        // The account here uses the user test with password x, and every successful login below
        // repeats those two values. The wrong-password test relies on its password differing from
        // x.
        port = LocalFtpServer.freePort();
        home = Files.createDirectory(tmp.resolve("home"));
        server = LocalFtpServer.start(port, home, "test", "x");

        // An album made as the console makes it, and a project file pointing at its folder
        Path pics = Files.createDirectory(tmp.resolve("pics"));
        // The loop writes three solid 400x300 JPEGs named p0 to p2, which is why the first test
        // expects three thumbnails and a slides/p1.jpg.
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 400, 300);
            g.dispose();
            ImageIO.write(img, "jpg", pics.resolve("p" + i + ".jpg").toFile());
        }
        // The console builds the album under pics/album, the folder that later tests read and edit
        // as the local copy.
        console("-directory", pics.toString());
        project = tmp.resolve("p.jap").toFile();
        // The project file holds one property, so later console runs find the album through
        // -projectFile alone.
        Files.writeString(project.toPath(), "directory=" + pics + "\n");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static void console(String... args) throws Exception {
        // The arguments become Properties, and the MileNixConsole constructor does all the work;
        // nothing is returned, so failures reach the test as thrown exceptions.
        Properties props = se.dradedex.util.BeanBinder.parseArgsOptions(args);
        new MileNixConsole(props);
    }

    private static void upload(String mode, String password) throws Exception {
        console("-projectFile", project.toString(), mode, "-protocol", "ftp", "-ftpServer", "127.0.0.1",
                "-ftpPort", String.valueOf(port), "-ftpUser", "test", "-ftpPassword", password, "-remoteDirectory", "www/a");
    }

    @Test
    @Order(1)
    void uploadAllThenSmartUploadSendsOnlyChanges() throws Exception {
        upload("-uploadAll", "x");
        Path remote = home.resolve("www/a");
        assertTrue(Files.isRegularFile(remote.resolve("index.html")));
        assertTrue(Files.isRegularFile(remote.resolve("manifest.jmf")));
        assertEquals(3, remote.resolve("thumbs").toFile().list().length);
        assertTrue(Files.isRegularFile(remote.resolve("slides/p1.jpg")));

        // Mark every remote file as old, then change one local file: only that one may be sent again
        FileTime old = FileTime.fromMillis(946684800000L);
        try (Stream<Path> files = Files.walk(remote)) {
            for (Path p : files.filter(Files::isRegularFile).toList()) {
                Files.setLastModifiedTime(p, old);
            }
        }
        // Appending an HTML comment makes the local p0.html differ in content from the copy on the
        // server, so it is the one file the smart upload must resend.
        Path changed = tmp.resolve("pics/album/slides/p0.html");
        Files.writeString(changed, Files.readString(changed) + "<!-- changed -->");
        upload("-smartUpload", "x");

        // The changed page is checked by content. The unchanged files are checked by their time
        // still being exactly the old one.
        assertEquals(Files.readString(changed), Files.readString(remote.resolve("slides/p0.html")));
        assertEquals(old, Files.getLastModifiedTime(remote.resolve("slides/p1.jpg")));
        assertEquals(old, Files.getLastModifiedTime(remote.resolve("thumbs/p2.jpg")));
        assertEquals(old, Files.getLastModifiedTime(remote.resolve("slides/p1.html")));
    }

    /** The published album comes back the way JDownloadWizard fetches it */
    @Test
    @Order(2)
    void downloadPublishedAlbum() throws Exception {
        // This account carries the same server, port and credentials the console used, so it
        // reaches the folder just uploaded.
        AccountProfile account = new AccountProfile("Local");
        account.setFtpServer("127.0.0.1");
        account.setFtpPort(port);
        account.setFtpUser("test");
        account.setFtpPassword("x");
        UploadBean uploadBean = new UploadBean();
        uploadBean.setAccountProperties(account);
        uploadBean.connect();
        File dest = tmp.resolve("download").toFile();
        try {
            // The finally block disconnects even when the download throws, so the connection never
            // stays open.
            uploadBean.downloadFiles("www/a", dest);
        } finally {
            uploadBean.disconnect();
        }
        Path album = tmp.resolve("pics/album");
        assertEquals(Files.readString(album.resolve("slides/p0.html")), Files.readString(dest.toPath().resolve("slides/p0.html")));
        // The zip is compared byte for byte because it is binary. Since it comes from the local
        // album, the upload must also have sent it.
        assertArrayEquals(Files.readAllBytes(album.resolve("lifeboat.zip")), Files.readAllBytes(dest.toPath().resolve("lifeboat.zip")));
        assertTrue(new File(dest, "manifest.jmf").isFile());
    }

    /** As the publish wizard's progress window shows the deletion of files no longer in the album */
    @Test
    void fewerThanAHundredFilesStillMoveTheProgressBar() throws Exception {
        JTransferProgressDialog progress = new JTransferProgressDialog((java.awt.Frame) null, "Publish", false);
        SwingUtilities.invokeAndWait(() -> progress.setVisible(true));
        try {
            // The event reports 30 of 40 files. The assertions expect the bar's maximum to be the
            // total and its value the processed count.
            progress.fileProcessingStarted(new FileProgressEvent(this, "www/a", "Deleting", 30, 40));
            // Painting to an offscreen image on the event thread runs the panel's painting after
            // the event before the bar is read.
            SwingUtilities.invokeAndWait(() -> progress.mainPanel.paint(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB).getGraphics()));
            assertEquals(40, progress.progressBar.getMaximum());
            assertEquals(30, progress.progressBar.getValue());
        } finally {
            SwingUtilities.invokeAndWait(progress::dispose);
        }
    }

    @Test
    void wrongPasswordIsReported() {
        RemoteFSException ex = assertThrows(RemoteFSException.class, () -> upload("-uploadAll", "wrong"));
        // In FTP, 530 is the reply for a failed login. The message is passed as the failure text
        // so a mismatch shows what was reported.
        assertTrue(ex.getMessage().contains("530"), ex.getMessage());
    }
}
