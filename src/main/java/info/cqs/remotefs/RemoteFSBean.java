/*
 * Holds one server connection behind a Backend chosen by protocol, and turns each false answer
 * from it into a RemoteFSException carrying the server's last reply. Setters only take effect at
 * the next connect or testConnection, when createBackend builds and opens a fresh backend. Stores
 * and removals mark disk usage as changed and notify the static listeners at most every ten
 * seconds, plus once at disconnect. get and put wrap their streams to report progress, and server,
 * credentials and last directory are kept so reconnect can rebuild the session.
 */
package info.cqs.remotefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.dradedex.milenix.TransferProtocol;

/**
 * A connection to one server over FTP, FTPES, FTPS or SFTP. Not for use by several threads at
 * once; open one instance per thread.
 */
public class RemoteFSBean implements RemoteFSDelegate {

    /** Skips the "." and ".." entries of a listing */
    public static final RemoteFileFilter noDotDotDotFileFilter =
            f -> !f.getName().equals(".") && !f.getName().equals("..");

    /**
     * Shared by every instance; the copy-on-write list lets a listener be added while events are
     * being sent.
     */
    private static final List<DiskSpaceListener> diskSpaceListeners = new CopyOnWriteArrayList<>();
    /** Disk-space events are sent at most this often, and once more on disconnect */
    private static final long DISK_SPACE_EVENT_INTERVAL = 10000;
    /** Progress is reported after at least this many bytes, and at the end of each file */
    private static final int PROGRESS_STEP = 32 * 1024;

    private TransferProtocol protocol = TransferProtocol.ftp;
    /**
     * 0 until set, which open replaces with the protocol's default port.
     */
    private int port;
    private boolean passiveMode = true;
    private boolean forceUTF8;
    private boolean trackDiskSpaceUsage;
    /**
     * Read at the start of each get or put; volatile so a monitor set from another thread is seen.
     */
    private volatile RemoteFSProgressMonitor progressMonitor;

    /**
     * null whenever not connected; backend() turns that into a RemoteFSException.
     */
    private Backend backend;
    private String server;
    private String user;
    private String password;
    /**
     * Absolute path from the server, set by setDirectory and toParentDirectory and cleared by
     * connect.
     */
    private String lastDirectory;
    private boolean diskSpaceChanged;
    /**
     * 0 at first, so the first tracked change is reported at once.
     */
    private long lastDiskSpaceEvent;

    public static RemoteFSDelegate createInstance() {
        return new RemoteFSBean();
    }

    public static void addDiskSpaceListener(DiskSpaceListener listener) {
        diskSpaceListeners.add(listener);
    }

    @Override
    public void setProtocol(TransferProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public void setPassiveMode(boolean passive) {
        this.passiveMode = passive;
    }

    @Override
    public void setForceUTF8(boolean force) {
        this.forceUTF8 = force;
    }

    @Override
    public void setTrackDiskSpaceUsage(boolean track) {
        this.trackDiskSpaceUsage = track;
    }

    @Override
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        this.progressMonitor = monitor;
    }

    private Backend createBackend() {
        switch (protocol) {
            case sftp:
                return new SftpBackend();
            case ftpes:
                return new FtpBackend("explicit", passiveMode, forceUTF8);
            case ftps:
                return new FtpBackend("implicit", passiveMode, forceUTF8);
            // ftp4j and any other protocol fall back to plain FTP.
            default: // ftp, ftp4j
                return new FtpBackend(null, passiveMode, forceUTF8);
        }
    }

    private Backend open(String server, String user, String password) throws RemoteFSException, IOException {
        Backend b = createBackend();
        b.open(server, port > 0 ? port : protocol.getDefaultPort(), user, password);
        return b;
    }

    @Override
    public void connect(String server, String user, String password) throws RemoteFSException, IOException {
        if (backend != null) {
            disconnect();
        }
        backend = open(server, user, password);
        // These fields change only after open succeeds. If open throws, the bean stays
        // disconnected and still holds the previous server details for reconnect.
        this.server = server;
        this.user = user;
        this.password = password;
        lastDirectory = null;
    }

    @Override
    public void testConnection(String server, String user, String password) throws RemoteFSException, IOException {
        // Uses a separate backend, so an existing connection is left as it is.
        open(server, user, password).close();
    }

    @Override
    public void disconnect() throws RemoteFSException, IOException {
        Backend b = backend;
        // Cleared before closing, so the bean counts as disconnected even if close throws.
        backend = null;
        // A change still held back by the interval is reported now, before the connection goes.
        if (diskSpaceChanged) {
            fireDiskSpaceChanged();
        }
        if (b != null) {
            b.close();
        }
    }

    @Override
    public void reconnect() throws RemoteFSException, IOException {
        if (server == null) {
            throw new RemoteFSException("Never connected");
        }
        // Saved first because connect resets lastDirectory to null.
        String dir = lastDirectory;
        if (backend != null) {
            try {
                disconnect();
            } catch (IOException ignore) {
                // The old connection is gone anyway
            }
        }
        connect(server, user, password);
        if (dir != null) {
            // Without a saved directory, the session stays in the server's login directory.
            setDirectory(dir);
        }
    }

    @Override
    public boolean isConnected() throws RemoteFSException {
        return backend != null && backend.isOpen();
    }

    /**
     * Callers that pass this check once may use the field directly afterwards, since it is then
     * non-null.
     */
    private Backend backend() throws RemoteFSException {
        if (backend == null) {
            throw new RemoteFSException("Not connected");
        }
        return backend;
    }

    private RemoteFSException refused(String what) {
        return new RemoteFSException(what + ": " + backend.getLastReply());
    }

    @Override
    public void get(String remoteName, OutputStream out) throws RemoteFSException, IOException {
        ProgressOutputStream pout = new ProgressOutputStream(out, progressMonitor);
        if (!backend().retrieve(remoteName, pout)) {
            throw refused("Cannot get " + remoteName);
        }
        // The stream reports only after each 32 KiB step, so this final call gives the monitor the
        // file's full size.
        pout.report();
    }

    @Override
    public void getUnmonitored(String remoteName, OutputStream out) throws RemoteFSException, IOException {
        if (!backend().retrieve(remoteName, out)) {
            throw refused("Cannot get " + remoteName);
        }
    }

    @Override
    public void put(InputStream in, String remotePath) throws RemoteFSException, IOException {
        ProgressInputStream pin = new ProgressInputStream(in, progressMonitor);
        if (!backend().store(pin, remotePath)) {
            throw refused("Cannot put " + remotePath);
        }
        pin.report();
        // Counted as a disk change only after the server accepted the file.
        diskSpaceChanged();
    }

    @Override
    public void putFile(File local, String remotePath) throws RemoteFSException, IOException {
        try (InputStream in = new FileInputStream(local)) {
            put(in, remotePath);
        }
    }

    @Override
    public void createDirectory(String path) throws RemoteFSException, IOException {
        if (backend().mkdir(path)) {
            return;
        }
        // Perhaps a parent is missing
        String parent = parentOf(path);
        // The parent is tried only when it is missing; if it exists, the first failure had another
        // cause and is reported. For /a/b/c with only / present, /a/b is missing, so the recursion
        // creates /a, then /a/b, and then retries /a/b/c. A parent of "" or "/" ends the
        // recursion.
        if (parent.length() > 0 && !parent.equals("/") && !existsDirectory(parent)) {
            createDirectory(parent);
            if (backend.mkdir(path)) {
                return;
            }
        }
        throw refused("Cannot create directory " + path);
    }

    @Override
    public void removeDirectory(String path) throws RemoteFSException, IOException {
        if (!backend().rmdir(path)) {
            throw refused("Cannot remove directory " + path);
        }
        diskSpaceChanged();
    }

    @Override
    public void removeFile(String path) throws RemoteFSException, IOException {
        if (!backend().delete(path)) {
            throw refused("Cannot remove " + path);
        }
        diskSpaceChanged();
    }

    @Override
    public boolean existsDirectory(String path) throws RemoteFSException, IOException {
        // The current directory is saved so that a successful cd can be undone, leaving the
        // session where it was.
        String current = backend().pwd();
        if (!backend.cd(path)) {
            return false;
        }
        backend.cd(current);
        return true;
    }

    @Override
    public void setDirectory(String path) throws RemoteFSException, IOException {
        if (!backend().cd(path)) {
            throw refused("Cannot enter directory " + path);
        }
        // The server's absolute path is stored rather than the argument, so reconnect does not
        // resolve a relative path again from the login directory.
        lastDirectory = backend.pwd();
    }

    @Override
    public String getDirectory() throws RemoteFSException, IOException {
        return backend().pwd();
    }

    @Override
    public void toParentDirectory() throws RemoteFSException, IOException {
        if (!backend().cdup()) {
            throw refused("Cannot enter parent directory");
        }
        lastDirectory = backend.pwd();
    }

    @Override
    public RemoteFile[] getFiles() throws RemoteFSException, IOException {
        return getFiles(null, null);
    }

    @Override
    public RemoteFile[] getFiles(String dir) throws RemoteFSException, IOException {
        return getFiles(dir, null);
    }

    @Override
    public RemoteFile[] getFiles(RemoteFileFilter filter) throws RemoteFSException, IOException {
        return getFiles(null, filter);
    }

    /** A directory that does not exist gives a RemoteFSException, not an empty listing */
    @Override
    public RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws RemoteFSException, IOException {
        List<RemoteFile> files;
        if (dir == null) {
            files = backend().list();
        } else {
            // Listing by entering the directory works for names with spaces on every server
            String current = backend().pwd();
            if (!backend.cd(dir)) {
                throw refused("Cannot list " + dir);
            }
            try {
                files = backend.list();
            } finally {
                // Returns to the saved directory even when the listing throws.
                backend.cd(current);
            }
        }
        List<RemoteFile> result = new ArrayList<>(files.size());
        for (RemoteFile f : files) {
            if (filter == null || filter.accept(f)) {
                result.add(f);
            }
        }
        return result.toArray(new RemoteFile[0]);
    }

    private static String parentOf(String path) {
        // One trailing slash is dropped first, except on "/" itself. So "/a/b/" gives "/a", "/a"
        // gives "/", and "a" gives "".
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int slash = p.lastIndexOf('/');
        if (slash < 0) {
            return "";
        }
        return slash == 0 ? "/" : p.substring(0, slash);
    }

    private void diskSpaceChanged() {
        if (!trackDiskSpaceUsage) {
            return;
        }
        diskSpaceChanged = true;
        // Events are throttled: after one at 0 s, a change at 4 s only sets the flag, and the next
        // change from 10 s on fires. disconnect sends any pending event.
        if (System.currentTimeMillis() - lastDiskSpaceEvent >= DISK_SPACE_EVENT_INTERVAL) {
            fireDiskSpaceChanged();
        }
    }

    private void fireDiskSpaceChanged() {
        diskSpaceChanged = false;
        lastDiskSpaceEvent = System.currentTimeMillis();
        DiskSpaceEvent e = new DiskSpaceEvent(this, server);
        for (DiskSpaceListener l : diskSpaceListeners) {
            l.diskSpaceChanged(e);
        }
    }

    /** Counts the bytes written and reports the running total of this file */
    private static class ProgressOutputStream extends FilterOutputStream {
        private final RemoteFSProgressMonitor monitor;
        private long count;
        /**
         * The count at the last report; the next report comes once count has grown by
         * PROGRESS_STEP.
         */
        private long reported;

        ProgressOutputStream(OutputStream out, RemoteFSProgressMonitor monitor) {
            super(out);
            this.monitor = monitor;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
            step();
        }

        /**
         * Overridden so a whole block goes to the wrapped stream in one call, which
         * FilterOutputStream would otherwise split into single bytes.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
            step();
        }

        private void step() {
            // With 8 KiB writes, a 100 KiB file reports at 32, 64 and 96 KiB, and the closing
            // report() gives 100 KiB.
            if (count - reported >= PROGRESS_STEP) {
                report();
            }
        }

        void report() {
            reported = count;
            if (monitor != null) {
                // The monitor gets the running total for this file, not the bytes since the last
                // report.
                monitor.bytesTransferred(count);
            }
        }
    }

    /** Counts the bytes read and reports the running total of this file */
    private static class ProgressInputStream extends FilterInputStream {
        private final RemoteFSProgressMonitor monitor;
        private long count;
        private long reported;

        ProgressInputStream(InputStream in, RemoteFSProgressMonitor monitor) {
            super(in);
            this.monitor = monitor;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            // -1 at end of stream is not counted.
            if (b >= 0) {
                count++;
                step();
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            // Only positive counts add; -1 at end of stream leaves the total unchanged.
            if (n > 0) {
                count += n;
                step();
            }
            return n;
        }

        private void step() {
            if (count - reported >= PROGRESS_STEP) {
                report();
            }
        }

        void report() {
            reported = count;
            if (monitor != null) {
                monitor.bytesTransferred(count);
            }
        }
    }
}
