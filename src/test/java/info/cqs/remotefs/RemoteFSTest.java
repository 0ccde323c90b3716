/*
 * Runs RemoteFSDelegate transfers end to end against a local FTP server. startServer starts one
 * server for the whole class in a temporary home directory, and stopServer stops it; port and
 * server are shared static state. Each test builds a delegate set up for passive FTP with UTF-8 on
 * that port, connects, creates directories, uploads, lists, downloads and removes, and always
 * disconnects.
 */
package info.cqs.remotefs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.TransferProtocol;

/** Transfers against a real FTP server on a free loopback port, the way UploadBean drives RemoteFSBean */
class RemoteFSTest {

    /**
     * Static, so a single directory serves every test of the class.
     */
    @TempDir
    static Path tmp;
    static FtpServer server;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = LocalFtpServer.freePort();
        // The server's home is a subdirectory, so local files written straight into tmp, such as
        // big.jpg, never show up in remote listings.
        Path home = Files.createDirectory(tmp.resolve("home"));
        server = LocalFtpServer.start(port, home, "anna", "secret");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static RemoteFSDelegate delegate() {
        RemoteFSDelegate fs = RemoteFSBean.createInstance();
        fs.setProtocol(TransferProtocol.ftp);
        fs.setForceUTF8(true);
        fs.setPassiveMode(true);
        fs.setPort(port);
        fs.setTrackDiskSpaceUsage(false);
        return fs;
    }

    @Test
    void uploadListDownloadRemove() throws Exception {
        RemoteFSDelegate fs = delegate();
        AtomicLong progress = new AtomicLong();
        // The test expects the last value given to the monitor to equal the uploaded file's size.
        fs.setProgressMonitor(progress::set);
        fs.connect("127.0.0.1", "anna", "secret");
        try {
            assertTrue(fs.isConnected());
            // The test expects one call to create both levels.
            fs.createDirectory("/album/slides");
            assertTrue(fs.existsDirectory("/album/slides"));
            assertFalse(fs.existsDirectory("/album/missing"));

            // 100,000 bytes, so its listed size can be told apart from small.txt below.
            byte[] big = new byte[100_000];
            Arrays.fill(big, (byte) 'x');
            File local = tmp.resolve("big.jpg").toFile();
            Files.write(local.toPath(), big);
            fs.putFile(local, "/album/slides/big.jpg");
            assertEquals(big.length, progress.get());
            fs.setDirectory("/album/slides");
            // A relative name, resolved against the directory set just before.
            fs.put(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), "small.txt");

            Map<String, Long> sizes = new HashMap<>();
            // Lists the current directory, /album/slides, holding the two uploaded files.
            for (RemoteFile rf : fs.getFiles(RemoteFSBean.noDotDotDotFileFilter)) {
                assertFalse(rf.isDirectory());
                sizes.put(rf.getName(), rf.size());
            }
            // "hello" is 5 bytes in UTF-8.
            assertEquals(Map.of("big.jpg", 100_000L, "small.txt", 5L), sizes);
            RemoteFile[] album = fs.getFiles("/album", RemoteFSBean.noDotDotDotFileFilter);
            assertEquals(1, album.length);
            assertTrue(album[0].isDirectory());
            assertEquals("slides", album[0].getName());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            fs.get("small.txt", out);
            assertEquals("hello", out.toString(StandardCharsets.UTF_8));

            fs.removeFile("small.txt");
            assertEquals(1, fs.getFiles(RemoteFSBean.noDotDotDotFileFilter).length);
            // Downloading a removed file is expected to fail with RemoteFSException.
            assertThrows(RemoteFSException.class, () -> fs.get("small.txt", new ByteArrayOutputStream()));
            // Not empty: refused, which makes UploadBean delete the content first
            assertThrows(RemoteFSException.class, () -> fs.removeDirectory("/album/slides"));
            assertThrows(RemoteFSException.class, () -> fs.setDirectory("/nowhere"));
            // From /album/slides one level up gives /album.
            fs.toParentDirectory();
            assertEquals("/album", fs.getDirectory());
        } finally {
            // Runs even after a failed assertion, so no connection stays open on the server.
            fs.disconnect();
        }
        assertFalse(fs.isConnected());
    }
}
