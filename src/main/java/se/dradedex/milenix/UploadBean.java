/*
 * Publishes a locally generated album directory to a remote file server through a
 * RemoteFSDelegate, and also deletes, downloads and probes remote folders. An upload first learns
 * what the server already holds, from a manifest.jmf, a server-side listing file or a recursive
 * listing. It then compares that with the local files by size and second-truncated timestamp, may
 * delete stale remote files, and sends the rest either file by file through a RemoteFSWorkers pool
 * or as one zip stream piped to a background put. Progress flows from workers and the
 * RemoteFSProgressMonitor callback into a shared ProgressEvent that registered listeners receive.
 * connect must run before the path helpers, since baseDirectory is captured there.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.FailedLoginException;

import net.milenix.component.Dialogs;

import se.dradedex.io.CachedFile;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.milenix.io.FileTreeCollection;
import se.dradedex.milenix.io.FileTreeProcessor;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.URLChecker;
import se.dradedex.util.annotations.Unbound;

/**
 * The fields eventObject, processedBytes, totalBytes and remoteAlbumPath hold the state of the
 * operation in progress and are reset at the start of each upload or download.
 */
public class UploadBean implements RemoteFSProgressMonitor, AutoCloseable {
    /**
     * Name of the scratch file that calcTimeDifference uploads and removes in order to read the
     * server clock.
     */
    private static final String TIME_DIFF_TEST_NAME = "timedifftester";

    /**
     * Suffix of the archives sent by the zip-stream path; ZIPPED_ALBUM_NAME carries the album and
     * ZIPPED_TEST_NAME the one-entry probe in hasZipstreamingSupport.
     */
    private static final String AUTOUNZIP_EXTENSION = "zipstream";
    private static final String ZIPPED_ALBUM_NAME = "album" + "." + AUTOUNZIP_EXTENSION; // NOI18N
    private static final String ZIPPED_TEST_NAME = "test" + "." + AUTOUNZIP_EXTENSION; // NOI18N
    /**
     * Name fetched under the album directory by getFileTree, whose content is parsed as one
     * listing line per entry.
     */
    private static final String FILETREE_NAME = ":filetree";

    final static String LIFEBOAT_NAME = "lifeboat.zip";

    private transient List<TransferListener> transferListeners;
    private transient List<AlbumBeanListener> albumBeanListeners;
    private RemoteFSDelegate remoteFSBean = RemoteFSBean.createInstance();
    /**
     * Bytes of files whose transfer has finished. It is atomic because worker tasks add to it
     * concurrently while progress callbacks read it. Progress shown is this value plus the bytes
     * of transfers still running.
     */
    AtomicLong processedBytes = new AtomicLong(0);
    /**
     * Sum of bytes the current operation will move; it is the denominator of byte progress events.
     */
    private long totalBytes;
    /**
     * Progress event of the current phase, reused across callbacks and replaced at each phase. The
     * worker monitor lambda reads it through this field, so it picks up replacements.
     */
    private ProgressEvent eventObject;
    private AlbumBean engine;
    /**
     * Absolute remote album directory set by uploadAlbum; manifest writes and manifest entry paths
     * are relative to it.
     */
    String remoteAlbumPath;
    /**
     * Server directory after login and the initial directory change, captured in connect.
     * toAbsolute and toRelative resolve against it, so it stays empty until connect succeeds.
     */
    private String baseDirectory = "";
    private String ftpServer = "";
    /**
     * Path part that setFtpServer splits off the server address; connect enters it right after
     * login.
     */
    private String initialPath = "";
    private String ftpUser = "";
    private String ftpPassword = "";
    private boolean myjalbum;
    private boolean ftpForceUTF8 = false;
    private TransferProtocol protocol = TransferProtocol.ftp;
    private boolean passiveMode = true;
    private int ftpPort = 21;
    /**
     * Gates bytesTransferred. It is switched off while existing files are gathered and while the
     * zip put thread runs, so only the intended source updates progress.
     */
    private boolean fireProgressEvents = true;
    /**
     * Server clock minus local clock in milliseconds, as measured by calcTimeDifference. It is
     * subtracted from remote timestamps so they compare with local ones, and stays zero until
     * measured.
     */
    private long timeDifference = 0;
    private AccountProfile account;
    private String absolutePath = null;
    /**
     * Worker pool of the latest upload, stored by createWorkers.
     */
    RemoteFSWorkers workers;
    /**
     * Tree walker of the latest local scan, kept so cancelUpload can shut it down.
     */
    private FileTreeProcessor processor;
    /**
     * Set by cancelUpload and checked by uploadAlbum before transfers begin. It is cleared when
     * acted on or when an upload completes.
     */
    private boolean cancelled;
    private final Stopwatch stopwatch = new Stopwatch();

    static {
        // Refreshes the account status panel when disk usage changes on the server of the
        // signed-in user's milenix account.
        RemoteFSBean.addDiskSpaceListener(e -> {
            try {
                if (SignInManager.getInstance().isSignedIn()) {
                    String userName = SignInManager.getInstance().getUserName();
                    AccountProfile matchingAccount = AccountManager.getInstance().findMileNixAccountByUserName(userName);
                    if (matchingAccount != null && matchingAccount.getFtpServer().equals(e.getServerName())) {
                        MileNixContext.getInstance().getFrame().accountStatusPanel.updateAction.actionPerformed(null);
                    }
                }
            } catch (RuntimeException ex) {
                // Failures are ignored
            }
        });
    }

    /**
     * Stopwatch that uploadAlbum resets and starts just before the transfer and stops after it.
     */
    @Unbound
    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    /**
     * Builds the text from the optional prefix and then the cause's message when there is a cause,
     * otherwise the exception's own message. Example: msg "Upload" with a cause saying "Timeout"
     * gives "Upload: Timeout".
     */
    public static void showErrorDialog(Component parent, RemoteFSException ex, String msg, String title) {
        String message = msg != null ? msg + ": " : "";
        message += ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
        String copyToClipboard = Msg.get("ui.copyToClipboard");
        String[] options = new String[]{
                copyToClipboard,
                Msg.get("ok")
        };
        Object res = Dialogs.showOptionDialog(parent, message, title, 0,
                options, options[1]);
        // Reference comparison against the option string. It matches when the dialog hands back
        // the same object it was given as the first option.
        if (res == copyToClipboard) {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(message), null);
        }
    }

    /**
     * Attempts to cancel an ongoing upload operation.
     *
     * @return true if upload was completely cancelled before this method returns
     */
    public boolean cancelUpload() {
        // uploadAlbum only sees the flag at its checks before transfers start. The processor
        // shutdown stops a local tree scan that is running. The method returns false only when no
        // scan has run on this instance.
        cancelled = true;
        if (processor != null) {
            processor.shutdownNow();
            return processor.isShutdown();
        }
        return false;
    }

    @Unbound
    public RemoteFSDelegate getRemoteFS() {
        return remoteFSBean;
    }

    /**
     * Submits every transfer and then waits for the pool to drain. The manifest is written in
     * finally so that files recorded before a failure or abort still reach the server. uploadAlbum
     * removed manifest.jmf for the duration of the upload, so skipping this write would leave it
     * absent.
     */
    private void doUploadFiles(File[] files, String remotePath, Set<File> skipFiles, AlbumManifest manifest, RemoteFSWorkers workers) throws RemoteFSException, IOException {
        try {
            uploadFilesImpl(files, remotePath, skipFiles, manifest, workers);
            workers.awaitCompletion();
        } finally {
            if (manifest != null) {
                eventObject.msg = Msg.get("upload.writingManifest");
                fireProgress(eventObject);
                workers.executeNow("manifest", remoteFS -> {
                    manifest.write(remoteFS, remoteAlbumPath);
                });
            }
        }
    }

    /**
     * Plain files at this level are queued first and run in parallel; directories are handled
     * afterwards. Each subdirectory is created synchronously before its own contents are queued.
     * Files in skipFiles are left out. Directories whose filtered listing is null or empty are
     * neither created nor entered.
     */
    private void uploadFilesImpl(File[] files, String remotePath, Set<File> skipFiles, AlbumManifest manifest, RemoteFSWorkers workers) throws RemoteFSException, IOException {
        for (File f : files) {
            if (!f.isDirectory() && !skipFiles.contains(f)) {
                String newPath = IO.combinePaths(remotePath, f.getName());
                // Each task runs on a worker thread with its own connection. Progress shows the
                // parent folder with the current connection count, and the position is finished
                // bytes plus bytes in flight.
                workers.submit(f, remoteFS -> {
                    ((ByteProgressEvent) eventObject).update(f.getParentFile().getName() +
                                    " (" + workers.getCurrentConnectionCount() + ")", f.getName(),
                            processedBytes.get() + workers.getBytesInTransfer());
                    fireFileProcessingStarted(eventObject);
                    // A listener may set the abort flag during fileProcessingStarted; throwing
                    // here stops the task before the put.
                    if (eventObject.isAborted()) {
                        throw new OperationAbortedException();
                    }
                    remoteFS.putFile(f, newPath);
                    processedBytes.addAndGet(f.length());
                    if (manifest != null) {
                        // Worker tasks add manifest entries concurrently, so the additions are
                        // serialised on this UploadBean's monitor.
                        synchronized (this) {
                            // The entry path is relative to the album root. Example: newPath
                            // /a/b/slides/x.jpg with remoteAlbumPath /a/b gives slides/x.jpg, the
                            // same form the manifest's remote entries use.
                            manifest.putFile(new RemoteFileImpl(IO.relativePath(newPath, remoteAlbumPath), f.length(), f.lastModified()));
                        }
                    }
                    fireFileProcessingFinished(eventObject);
                });
            }
        }

        for (File f : files) {
            if (f.isDirectory() && !skipFiles.contains(f)) {
                File[] subFiles = f.listFiles(new UploadFileFilter());
                if (subFiles != null && subFiles.length > 0) {
                    String newPath = IO.combinePaths(remotePath, f.getName());
                    // A manifest entry starting with this directory's relative path plus a slash
                    // shows the directory already exists, so the create is skipped. Otherwise it
                    // is created on a worker connection, and a failure, such as the directory
                    // already existing, is ignored.
                    if (manifest == null || !manifest.containsPrefix(IO.relativePath(newPath, remoteAlbumPath) + "/")) {
                        workers.executeNow(newPath, remoteFS -> {
                            try {
                                remoteFS.createDirectory(newPath);
                            } catch (RemoteFSException ex) {
                            }
                        });
                    }
                    uploadFilesImpl(subFiles, newPath, skipFiles, manifest, workers);
                }
            }
        }
    }

    /**
     * Opens a pool sized by the configured maximum simultaneous transfers for one recursive
     * delete, and closes it afterwards.
     */
    private void doDeleteDirectory(String remotePath) throws RemoteFSException, IOException {
        try (RemoteFSWorkers wrk = new RemoteFSWorkers(this, Config.getConfig().getMaxSimultaneousTransfers())) {
            doDeleteDirectory(remotePath, wrk);
        }
    }

    /**
     * Depth-first delete that walks with remoteFSBean's current directory. It enters remotePath,
     * lists it once, and deletes its files in parallel. It waits for those deletes, recurses into
     * the listed subdirectories with the same pool, then steps to the parent and removes
     * remotePath. The wait makes every file delete finish before the subdirectory walk and the
     * final removeDirectory.
     */
    private void doDeleteDirectory(String remotePath, RemoteFSWorkers workers) throws RemoteFSException, IOException {
        remoteFSBean.setDirectory(remotePath);
        String relativeRemotePath = toRelative(remotePath);
        RemoteFile[] files = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);
        for (RemoteFile rf : files) {
            if (!rf.isDirectory()) {
                workers.submit(rf, remoteFS -> {
                    // Each file delete is reported to album-bean listeners as its own one-of-one
                    // item, under the relative directory path.
                    AlbumBeanEvent eventObject = new AlbumBeanEvent(this, relativeRemotePath, rf.getName(), 0, 1, 0, 1);
                    fireImageProcessingStarted(eventObject);
                    if (eventObject.isAborted()) {
                        throw new OperationAbortedException();
                    }
                    String fullPath = IO.combinePaths(remotePath, rf.getName());
                    MileNix.logger.finer("Deleting " + fullPath);
                    remoteFS.removeFile(fullPath);
                    fireImageProcessingFinished(eventObject);
                });
            }
        }
        workers.awaitCompletion();
        for (RemoteFile rf : files) {
            if (rf.isDirectory()) {
                String fullPath = IO.combinePaths(remotePath, rf.getName());
                doDeleteDirectory(fullPath, workers);
            }
        }
        remoteFSBean.toParentDirectory();
        remoteFSBean.removeDirectory(remotePath);
    }

    /**
     * Deletes the remote directory, then clears the project's publish properties only when the
     * deleted directory is the one recorded as remotePath. Both sides are made absolute first, so
     * relative and absolute spellings of the same directory compare equal. Any other directory
     * leaves the properties untouched.
     */
    public void deleteAlbum(AlbumObject root, String remoteDir) throws ParameterException, RemoteFSException, IOException {
        deleteDirectory(remoteDir);
        AlbumObjectProperties props = root.getProperties();
        if (toAbsolute(remoteDir).equals(toAbsolute(props.get("remotePath", "")))) {
            MileNix.logger.info("Deleting album " + props.get("remotePath", ""));
            props.remove("accountProfileName");
            props.remove("remotePath");
            props.remove("albumURL");
            props.remove("albumId");
            props.remove("lastPublishedDate");
            props.save();
        }
    }

    public void deleteDirectory(String remoteDir) throws ParameterException, RemoteFSException, IOException {
        // An empty path would resolve to baseDirectory itself, the login directory, so it is
        // refused.
        if (remoteDir.length() == 0) {
            throw new ParameterException("Cannot delete ftp root (security)");
        }
        String remotePath = toAbsolute(remoteDir);
        try {
            // A single removeDirectory succeeds on an empty directory; any failure falls back to
            // the recursive delete.
            remoteFSBean.removeDirectory(remotePath);
        } catch (RemoteFSException e) {
            // Probably the directory is not empty, so do it hard mode
            doDeleteDirectory(remotePath);
        }
    }

    public void setFtpServer(String newFtpServer) {
        this.ftpServer = newFtpServer.trim();
        int colonIndex = ftpServer.indexOf("://");
        if (colonIndex != -1) {
            ftpServer = ftpServer.substring(colonIndex + 3);
        }
        int pathIndex = ftpServer.indexOf('/');
        if (pathIndex != -1) {
            this.initialPath = ftpServer.substring(pathIndex + 1);
            this.ftpServer = ftpServer.substring(0, pathIndex);
        } else {
            this.initialPath = "";
        }
    }

    public String getFtpServer() {
        return ftpServer;
    }

    private String getInitialPath() {
        return this.initialPath;
    }

    public void setFtpPort(int newFtpPort) throws RemoteFSException {
        ftpPort = newFtpPort;
    }

    public int getFtpPort() throws RemoteFSException {
        return ftpPort;
    }

    public void setFtpUser(String newFtpUser) {
        this.ftpUser = newFtpUser.trim();
    }

    public String getFtpUser() {
        return ftpUser;
    }

    /**
     * Trimmed like the user name; null throws NullPointerException.
     */
    public void setFtpPassword(String newFtpPassword) {
        this.ftpPassword = newFtpPassword.trim();
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    public boolean isMyjalbum() {
        return myjalbum;
    }

    public void setMyjalbum(boolean myjalbum) {
        this.myjalbum = myjalbum;
    }

    public boolean isFtpForceUTF8() throws RemoteFSException {
        return ftpForceUTF8;
    }

    public void setFtpForceUTF8(boolean force) throws RemoteFSException {
        this.ftpForceUTF8 = force;
    }

    public TransferProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(TransferProtocol protocol) {
        this.protocol = protocol;
    }

    public void setPassiveMode(boolean newPassiveMode) throws RemoteFSException {
        passiveMode = newPassiveMode;
    }

    public boolean isPassiveMode() throws RemoteFSException {
        return passiveMode;
    }

    /**
     * Reads the profile's bean properties into a Properties object and applies them to this bean
     * through BeanBinder, so matching settings here are taken from the profile. The profile itself
     * is kept for URL building and for the expiry check in connect. Reflection failures are
     * rethrown unchecked.
     */
    public void setAccountProperties(AccountProfile account) {
        Properties props;
        try {
            props = BeanBinder.getProperties(account);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        BeanBinder.setProperties(this, props);
        this.account = account;
    }

    AccountProfile getAccountProperties() {
        return account;
    }

    /**
     * Configures the delegate from the current settings before opening the session. It then enters
     * initialPath when one was given and records the resulting directory as baseDirectory.
     * Registering this object as progress monitor routes transfer byte counts to bytesTransferred.
     */
    public void connect() throws RemoteFSException, IOException, AccountExpiredException, FailedLoginException {
        try {
            remoteFSBean.setProtocol(getProtocol());
            remoteFSBean.setProgressMonitor(this);
            remoteFSBean.setForceUTF8(isFtpForceUTF8());
            remoteFSBean.setPassiveMode(isPassiveMode());
            remoteFSBean.setPort(getFtpPort());
            remoteFSBean.setTrackDiskSpaceUsage(isMyjalbum());
            remoteFSBean.connect(getFtpServer(), getFtpUser(), getFtpPassword());
            if (initialPath.length() > 0) {
                remoteFSBean.setDirectory(initialPath);
            }
            baseDirectory = remoteFSBean.getDirectory();
        } catch (RemoteFSException ex) {
            // Requires account to have been set through setAccountProperties. For milenix accounts
            // an expired or rejected account is reported specifically; otherwise the original
            // error is rethrown.
            if (isMyjalbum()) {
                try {
                    AccountManager.AccountStatus status = AccountManager.getMilenixAccountStatus(account);
                    Date accountExpires = status.getAccountExpires();
                    // An expiry date in the past turns the connection error into
                    // AccountExpiredException. An unexpired or undated account falls through to
                    // rethrow the original error.
                    if (accountExpires != null && new Date().after(accountExpires)) {
                        throw new AccountExpiredException(Msg.get("publish.accountExpiredMessage",
                                status.get("accountType"), status.getFormattedAccountExpires()));
                    }
                } catch (AuthenticationException authEx) {
                    // The authentication message becomes a lookup key under ui. for the localised
                    // login-failure text.
                    throw new FailedLoginException(Msg.get("ui." + authEx.getMessage()));
                }
            }
            throw ex;
        }
    }

    /**
     * Account and absolutePath are cleared only when the delegate disconnects without error. A
     * failing disconnect is ignored and leaves them set.
     */
    public void disconnect() {
        try {
            remoteFSBean.disconnect();
            account = null;
            absolutePath = null;
        } catch (RemoteFSException | IOException e) {
        }
    }

    /**
     * An error while asking is reported as not connected.
     */
    public boolean isConnected() {
        try {
            return remoteFSBean.isConnected();
        } catch (RemoteFSException ex) {
            return false;
        }
    }

    /**
     * Tests connection and login.
     */
    public void testConnection(AlbumBean engine) throws IOException, RemoteFSException {
        remoteFSBean.testConnection(getFtpServer(), getFtpUser(), getFtpPassword());
    }

    /**
     * Passes the VALUE_UNSET marker through unchanged. Otherwise it returns the web root as an
     * absolute or a base-relative path, depending on the account's show-server-root flag. account
     * must be set.
     */
    @Unbound
    String getFtpWebRootDirectory() {
        if (account.getFtpWebRootDirectory().equals("VALUE_UNSET")) {
            return "VALUE_UNSET";
        } else {
            return account.isShowServerRootDirectory() ? toAbsolute(account.getFtpWebRootDirectory()) : 
                toRelative(account.getFtpWebRootDirectory());
        }
    }

    void setEngine(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * Falls back to a bracketed unreachable-address text naming the account's server when
     * getAlbumURL yields null.
     */
    @Unbound
    public String getPrintableAlbumURL() {
        String albumURL = getAlbumURL();
        return albumURL != null ? albumURL : "[" + Msg.get("ui.unreachableAddressAt", account.getFtpServer() + "]");
    }

    /**
     * Derives the public URL from where the album sits below the web root; both paths are rooted
     * with / before comparison. An album outside the web root, whose relative path starts with ..,
     * has no URL. Example: album public_html/trips/x under web root public_html gives trips/x.
     * With index page "index" this becomes trips/x/, and with page "start" and extension .html it
     * becomes trips/x/start.html. The result is joined to the account's web root URL. Returns null
     * without an account.
     */
    @Unbound
    public String getAlbumURL() {
        if (account == null) {
            return null;
        }
        String webRoot = getFtpWebRootDirectory();
        if (webRoot == null) {
            webRoot = "";
        }
        String uri = IO.relativePath(IO.combinePaths("/", engine.getRemoteDirectory()), IO.combinePaths("/", webRoot));
        if (uri.startsWith("..")) {
            return null;
        }
        // The album is the web root itself, so the path is empty and the URL becomes the root URL
        // plus a slash or the page name.
        if (uri.equals(".")) {
            uri = "";
        }
        if (!"index".equals(engine.getIndexPageName())) {
            uri = IO.combinePaths(uri, engine.getIndexPageName() + engine.getPageExtension());
        } else {
            uri += "/";
        }
        String url = IO.combinePaths(account.getWebRootURL(), uri);
        return url;
    }

    /**
     * Gets the starting directory when logged in with the ftp server.
     *
     * @return absolute path
     */
    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Removes remote files that no longer exist locally, one worker task per file. Set paths are
     * album-relative and are joined to remoteAlbumPath. A failed remote delete is ignored, and the
     * entry is still dropped from the manifest. The manifest is rewritten in finally so that
     * deletions done so far are recorded even on abort.
     */
    private void deleteFiles(Set<RemoteFile> toDelete, AlbumManifest manifest, RemoteFSWorkers workers) throws IOException, RemoteFSException {
        if (toDelete.isEmpty()) {
            return;
        }
        // Counter shown as the "n of total" position. It starts at one, is read before each delete
        // and advanced after it, so concurrent tasks can show the same number.
        AtomicInteger fileNum = new AtomicInteger(1);
        try {
            for (RemoteFile rf : toDelete) {
                workers.submit(rf, remoteFS -> {
                    String dir = rf.getParentPath() + " (" + workers.getCurrentConnectionCount() + ")";
                    FileProgressEvent eventObject = new FileProgressEvent(this, dir,
                            Msg.get("upload.deletingUnusedFiles"), fileNum.get(), toDelete.size());
                    fireFileProcessingStarted(eventObject);
                    if (eventObject.isAborted()) {
                        throw new OperationAbortedException();
                    }
                    try {
                        String newPath = IO.combinePaths(remoteAlbumPath, rf.getFullPath());
                        remoteFS.removeFile(newPath);
                    } catch (RemoteFSException ex) {
                    }
                    manifest.removeFile(rf);
                    fireFileProcessingFinished(eventObject);
                    fileNum.incrementAndGet();
                });
            }
            workers.awaitCompletion();
        } finally {
            workers.executeNow("manifest", remoteFS -> {
                manifest.write(remoteFS, remoteAlbumPath);
            });
        }
    }

    /**
     * Rounds each size up to a whole number of clusters before summing. Example: size 5000 with
     * cluster 4096 gives (5000 + 4095) / 4096 = 2 clusters, or 8192 bytes, and a zero-byte file
     * adds nothing. With cluster 1 the plain sizes are summed. clusterSize must be positive; zero
     * throws ArithmeticException.
     */
    public static long getTotalSize(Set<RemoteFile> files, int clusterSize) {
        long total = 0;
        for (RemoteFile rf : files) {
            total += ((rf.size() + clusterSize - 1) / clusterSize) * clusterSize;
        }
        return total;
    }

    /**
     * Paths beginning with / are kept; others are joined to baseDirectory, so the result depends
     * on connect having run.
     */
    private String toAbsolute(String path) {
        if (path.startsWith("/")) {
            return path;
        }
        return IO.combinePaths(baseDirectory, path);
    }

    /**
     * Reverse of toAbsolute for paths under baseDirectory. A relative input, or an absolute path
     * whose relative form would start with .., is returned unchanged.
     */
    String toRelative(String path) {
        if (!path.startsWith("/")) {
            return path;
        }
        String rel = IO.relativePath(path, baseDirectory);
        if (rel.startsWith("..")) {
            return path;
        }
        return rel;
    }

    /**
     * Same lookup with no per-file callback.
     */
    public NavigableSet<RemoteFile> getExistingAlbumFiles(AlbumBean engine, String remoteDirectory) throws IOException, RemoteFSException {
        return getExistingAlbumFiles(engine, remoteDirectory, null);
    }

    /**
     * Allows use in try-with-resources; closing disconnects and forgets the account.
     */
    @Override
    public void close() {
        disconnect();
    }

    /**
     * TreeSet that hands each element to the consumer before storing it, so a caller sees every
     * entry as the recursive listing finds it. Duplicates are passed on too, and a null consumer
     * makes it a plain TreeSet. Only add is hooked.
     */
    private static class MonitoredTreeSet<T> extends TreeSet<T> {
        Consumer<T> consumer;
        public MonitoredTreeSet(Consumer<T> consumer) {
            this.consumer = consumer;
        }
        @Override
        public boolean add(T e) {
                if (consumer != null)
                    consumer.accept(e);
                return super.add(e);
        }        
    }

    /**
     * Picks the first source that works for the remote album contents. An empty or unlistable
     * directory yields an empty set, and a manifest.jmf there yields the manifest's content.
     * Otherwise the clock offset is measured and the listing file is parsed. If that fails with a
     * parse or remote error, the tree is listed recursively and each entry is fed to the consumer.
     * Returned paths are album-relative.
     */
    public NavigableSet<RemoteFile> getExistingAlbumFiles(AlbumBean engine, String remoteDirectory, Consumer<RemoteFile> consumer) throws IOException, RemoteFSException {
        // Routes byte counts of the listing transfers to this bean.
        remoteFSBean.setProgressMonitor(this);
        eventObject = new ProgressEvent(this, Msg.get("upload.checkingExistingFiles"));
        fireProgress(eventObject);

        String remoteDir = toAbsolute(remoteDirectory);

        NavigableSet<RemoteFile> existingFiles = new TreeSet<>();
        try {
            remoteFSBean.setDirectory(remoteDir);
            RemoteFile[] rFiles = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);
            existingFiles.addAll(Arrays.asList(rFiles));
            if (existingFiles.isEmpty()) {
                return existingFiles;
            }
        } catch (RemoteFSException ex) {
            return existingFiles;
        }
        try {
            if (existingFiles.contains(new RemoteFileImpl("manifest.jmf"))) {
                AlbumManifest manifest = new AlbumManifest(remoteFSBean, remoteDir);
                return manifest.getContent();
            }
        } catch (RemoteFSException | IOException e) {
            // Missing or corrupt manifest
        }

        try {
            // The offset must be measured first, because getFileTree subtracts it from each
            // timestamp. calcTimeDifference works in the current directory, which the setDirectory
            // above made the album directory.
            timeDifference = calcTimeDifference(remoteDir);
            existingFiles = getFileTree(remoteDir);
            return existingFiles;
        } catch (ParseException ex) {
            ex.printStackTrace(System.err);
            // localDir is passed so that remote folders with no local folder counterpart are
            // recorded as single entries instead of being walked.
            return collectExistingFiles(remoteDir, remoteDir, engine.getInterpretedOutputDirectory(),
                    new MonitoredTreeSet<>(consumer));
        } catch (RemoteFSException ex) {
            return collectExistingFiles(remoteDir, remoteDir, engine.getInterpretedOutputDirectory(),
                    new MonitoredTreeSet<>(consumer));
        }
    }

    /**
     * Downloads the listing without progress reporting and reads it as UTF-8. Each line holds
     * whitespace-separated fields: permissions, link count, owner, group, size, a yyyyMMddHHmmss
     * time, two more tokens, then the full path after one space. Lines whose permissions start
     * with d are dropped. Example: remoteDir /a/b has length 4, so pathStart is 5 and /a/b/c/d.jpg
     * becomes c/d.jpg. A malformed time throws ParseException, which the caller turns into a
     * recursive listing.
     */
    private NavigableSet<RemoteFile> getFileTree(String remoteDir) throws IOException, RemoteFSException, ParseException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        remoteFSBean.getUnmonitored(IO.combinePaths(remoteDir, FILETREE_NAME), bos);
        bos.flush();
        bos.close();
        byte[] rawbytes = bos.toByteArray();
        String content = new String(rawbytes, "UTF-8");
        NavigableSet<RemoteFile> files = new TreeSet<>();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Scanner sc = new Scanner(content);
        int pathStart = remoteDir.length() + 1;
        while (sc.hasNextLine()) {
            String rights = sc.next();
            if (rights.charAt(0) == 'd') {
                sc.nextLine();
                continue; // directory, discard
            }
            sc.next();//hardlinks
            sc.next();//owner
            sc.next();//group
            long size = sc.nextLong();
            // Parsed in the local time zone, then shifted by timeDifference so it compares with
            // local modification times.
            Date date = dateFormatter.parse(sc.next());
            sc.next();//tz
            sc.next();//zz4
            String pathFromRoot = sc.nextLine().substring(1);
            files.add(new RemoteFileImpl(
                    pathFromRoot.substring(pathStart),
                    size,
                    date.getTime() - timeDifference));
        }
        return files;
    }

    /**
     * Records the publish in the project properties. lastPublishedDate is overwritten each time
     * and firstPublishedDate is set only when absent. albumURL is removed when the album lies
     * outside the web root, so no stale link remains.
     */
    private void updateProperties() {
        AlbumObjectProperties props = engine.getProjectProperties();
        long now = new Date().getTime();
        props.put("lastPublishedDate", now);
        if (!props.containsKey("firstPublishedDate")) {
            props.put("firstPublishedDate", now);
        }
        props.put("accountProfileName", engine.getAccountProfileName());
        props.put("remotePath", engine.getRemoteDirectory());
        String albumURL = getAlbumURL();
        if (albumURL != null) {
            props.put("albumURL", albumURL);
        } else {
            props.remove("albumURL");
        }
        props.save(true);
    }

    /**
     *
     * @param engine The engine to use
     * @param fullUpdate All files will be uploaded, regardless of last modification date and file size.
     * @return the manifest of the uploaded album
     * @throws RemoteFSException
     * @throws IOException
     */
    public AlbumManifest uploadAlbum(final AlbumBean engine, boolean fullUpdate) throws RemoteFSException, IOException {
        this.engine = engine;
        fireProgressEvents = false;
        return uploadAlbum(engine, fullUpdate, null, getExistingAlbumFiles(engine, engine.getRemoteDirectory()));
    }

    /**
     *
     * @param engine The engine to use
     * @param fullUpdate All files will be uploaded, regardless of last modification date and file size.
     * @param localAlbumFiles All the local files; may be null
     * @param existingFiles All the files on the remote album
     * @return the manifest of the uploaded album
     * @throws RemoteFSException
     * @throws IOException
     * @throws OperationAbortedException
     */
    public AlbumManifest uploadAlbum(final AlbumBean engine, boolean fullUpdate, Set<File> localAlbumFiles, NavigableSet<RemoteFile> existingFiles) throws RemoteFSException, IOException, OperationAbortedException {
        this.engine = engine;
        fireProgressEvents = false;
        File dir = engine.getInterpretedOutputDirectory();
        if (!dir.isDirectory()) {
            throw new IOException(Msg.get("publish.invalidOutputDirectoryError"));
        }

        processedBytes.set(0);
        eventObject = new ProgressEvent(this, Msg.get("upload.comparingFilesInfo"));

        remoteAlbumPath = toAbsolute(engine.getRemoteDirectory());
        // A missing album directory is created and entered; if creation fails, its
        // RemoteFSException leaves the method.
        try {
            remoteFSBean.setDirectory(remoteAlbumPath);
        } catch (RemoteFSException ex) {
            remoteFSBean.createDirectory(remoteAlbumPath);
            remoteFSBean.setDirectory(remoteAlbumPath);
        }
        if (engine.getCurrentProject() != null && account != null) {
            System.out.println("\n" + Msg.get("ui.uploadingAlbumStarted", engine.getCurrentProject().getName(), getPrintableAlbumURL()));
        }
        // A cancellation requested during the remote lookup is honoured here, before local
        // scanning. The flag is reset so the next upload starts clear.
        if (cancelled) {
            cancelled = false;
            throw new OperationAbortedException(Msg.get("ui.uploadCancelled"));
        }

        if (localAlbumFiles == null) {
            eventObject = new ProgressEvent(this, Msg.get("upload.comparingFilesInfo"));
            fireProgress(eventObject); // Show "comparing files info"
            localAlbumFiles = getAllLocalFiles(new File[]{dir}, dir);
        }

        // The manifest starts from the remote state and is updated as files are sent or deleted.
        AlbumManifest manifest = new AlbumManifest(existingFiles);
        Map<RemoteFile, File> localMapper = new HashMap<>();
        for (File f : localAlbumFiles) {
            // Keys are album-relative RemoteFile views of the local files, so they match remote
            // entries by path.
            localMapper.put(new RemoteFileImpl(f, dir), f);
        }
        // Remote entries with no local counterpart. This is computed before the loop below trims
        // existingFiles, so the trimming does not affect it.
        Set<RemoteFile> toDelete = new TreeSet<>();
        toDelete.addAll(existingFiles);
        toDelete.removeAll(localMapper.keySet());
        Set<File> skipFiles = new TreeSet<>();
        if (!fullUpdate) {
            Iterator<RemoteFile> it = existingFiles.iterator();
            while (it.hasNext()) {
                RemoteFile rf = it.next();
                File local = localMapper.get(rf);
                if (local != null) {
                    // Both times are truncated to whole seconds before comparing. Example: local
                    // 10:00:00.700 and remote 10:00:00.000 both become 10:00:00, so with equal
                    // sizes the file is skipped. A later local time or a different size causes an
                    // upload.
                    if (local.lastModified() / 1000 * 1000 <= rf.getModificationDate().getTime() / 1000 * 1000 && local.length() == rf.size()) {
                        skipFiles.add(local);
                    }
                } else {
                    // Remote-only entries are dropped from existingFiles, except those under a
                    // hi-res/ path.
                    if (!rf.getFullPath().contains("hi-res/"))
                        it.remove();
                }
            }
        }

        if (cancelled) {
            cancelled = false;
            throw new OperationAbortedException(Msg.get("ui.uploadCancelled"));
        }
        try (RemoteFSWorkers workers = createWorkers()) {
            // Deletion runs only when existingFiles is a manifest-based set; a list built from the
            // server leaves extra remote files in place.
            if (existingFiles instanceof AlbumManifest.ManifestBasedSet) {
                deleteFiles(toDelete, manifest, workers);
            }

            try {
                remoteFSBean.removeFile(IO.combinePaths(remoteAlbumPath, "manifest.jmf")); // While uploading
            } catch (RemoteFSException ex) {
            }
            
            // Only files not skipped count toward the byte total, so progress reaches the total
            // when the remaining uploads finish.
            totalBytes = localAlbumFiles.stream()
                .filter(f -> !skipFiles.contains(f))
                .mapToLong(File::length)
                .sum();

            remoteFSBean.setProgressMonitor(this);

            stopwatch.reset();
            stopwatch.start();

            eventObject = new ByteProgressEvent(this, totalBytes);
            // Zip streaming needs both the configuration switch and a live probe of the server;
            // the probe uploads a test archive on every upload.
            if (Config.getConfig().isZipstreaming() && hasZipstreamingSupport()) {
                fireProgressEvents = true;
                System.out.println("Zip stream support detected");
                // The zip path takes the album's top-level entries as a sorted set and prunes
                // skipped files inside it.
                uploadFilesZipped(toFileSet(CachedFile.listFiles(dir, new UploadFileFilter())), dir, skipFiles, remoteAlbumPath, manifest);
            } else {
                fireProgressEvents = true;
                doUploadFiles(CachedFile.listFiles(dir, new UploadFileFilter()), remoteAlbumPath, skipFiles, manifest, workers);
            }

            stopwatch.stop();

            if (engine.getCurrentProject() != null && account != null) {
                System.out.println(Msg.get("ui.uploadingAlbumDone", engine.getCurrentProject().getName(), getPrintableAlbumURL(), stopwatch));
            }

            updateProperties();

            String albumURL = getAlbumURL();
            if (engine.getCurrentProject() != null && account != null && albumURL != null) {
                doAfterUploadAlbum(engine.getCurrentProject(), albumURL);
            }
        } catch (IOException ex) {
            // On an I/O failure the connection is rebuilt, so the manifest of what did get
            // uploaded can still be written; then the error is rethrown.
            ex.printStackTrace(System.err);
            if (remoteFSBean.isConnected()) {
                remoteFSBean.disconnect();
            }
            remoteFSBean.reconnect();
            manifest.write(remoteFSBean, remoteAlbumPath);
            throw ex;
        } catch (RemoteFSException ex) {
            ex.printStackTrace(System.err);
            // The manifest is written first so completed work is recorded. The retry uses a plain
            // TreeSet from the recursive listing, which is not manifest-based, so a second failure
            // is rethrown instead of retried.
            manifest.write(remoteFSBean, remoteAlbumPath);
            if (existingFiles instanceof AlbumManifest.ManifestBasedSet) {
                // Something went wrong with the manifest. Compare the files manually.
                System.out.println("Dirty manifest.jmf. Comparing files manually.");
                return uploadAlbum(engine, fullUpdate, localAlbumFiles, collectExistingFiles(remoteAlbumPath, dir));
            } else {
                throw ex;
            }
        } catch (ElementException ex) {
            // An ElementException from the post-publish steps is logged, and the upload still
            // returns its manifest.
            Logger.getLogger(UploadBean.class.getName()).log(Level.SEVERE, null, ex);
        }
        cancelled = false;
        return manifest;
    }

    /**
     * Starts a background thread that counts album categories, drops the ffmpegVideo flag when no
     * ffmpeg video was used, and traces the publish. Meanwhile, on the calling thread, the profile
     * page is updated when the account resolves to a cid and notifications are allowed. The thread
     * is not joined.
     */
    private void doAfterUploadAlbum(AlbumProject project, String albumURL) throws IOException, ElementException {
        AlbumObject root = project.getRootFolder();
        String cid = AccountManager.resolveCid(account);
        final AlbumObjectProperties props = root.getProperties();
        new Thread("CategoryCounter") {
            @Override
            public void run() {
                try {
                    CategoryCounters counters = MileNixUtilities.countCategories(root);
                    // True only with at least one video and the ffmpegVideo property equal to
                    // Boolean.TRUE.
                    boolean usesFFMpegVideo = counters.getCount(Category.video) > 0 && Boolean.TRUE.equals(props.get("ffmpegVideo"));
                    // Clear this property if we more recently have published without ffmpeg video
                    if (!usesFFMpegVideo) {
                        AlbumObjectProperties rootProps = root.getProperties();
                        rootProps.remove("ffmpegVideo");
                        rootProps.save(true);
                    }
                    Tracer.getInstance().trace("publish album", albumURL, 
                            "skin:"+engine.getSkin()+"; style:"+engine.getStyle(),
                            "ffmpegVideo:"+usesFFMpegVideo,
                            "lang:"+Config.getConfig().getInterpretedLanguage()+"; images:"+counters.getCount(Category.image)+"; videos="+counters.getCount(Category.video));
                } catch (CircularFolderReferenceException ex) {
                    System.err.println(ex);
                }
            }
        }.start();

        Notifier notifier = new Notifier(MileNixContext.getInstance());
        if (cid != null && notifier.allowedToNotify(account)) {
            eventObject.msg = Msg.get("publish.updatingProfilePage") + "...";
            eventObject.subMessage = "";
            fireProgress(eventObject);
            notifier.albumAdded(account, albumURL, project, false);
        }
    }

    /**
     * Builds a pool sized from configuration, stores it in workers, and installs a monitor
     * reporting finished bytes plus the bytes the pool reports for running transfers. The lambda
     * reads the eventObject field at call time, so the event that uploadAlbum installs later is
     * the one updated.
     */
    private RemoteFSWorkers createWorkers() {
        RemoteFSWorkers workers = new RemoteFSWorkers(this, Config.getConfig().getMaxSimultaneousTransfers());
        this.workers = workers;
        eventObject = new ByteProgressEvent(this, totalBytes);
        workers.setProgressMonitor(currentBytes ->  {
            eventObject.processed = processedBytes.get() + currentBytes;
            fireFileProcessingProgress(eventObject);
        });
        return workers;
    }
    
    /**
     * Uploads arbitrary local files and folders into remotePath, with no manifest and nothing
     * skipped. The byte total comes from a local tree walk, which cancelUpload can stop through
     * the stored processor.
     */
    public void uploadFiles(File[] filesDirs, String remotePath) throws RemoteFSException, IOException, OperationAbortedException {
        try (RemoteFSWorkers workers = createWorkers()) {
            processedBytes.set(0);
            totalBytes = getTotalFileSize(filesDirs, null);
            remoteFSBean.setProgressMonitor(this);
            doUploadFiles(filesDirs, toAbsolute(remotePath), new HashSet<File>(), null, workers);
        }
    }

    /**
     * Sorted copy of an array in File's natural path order.
     */
    private Set<File> toFileSet(File[] files) {
        TreeSet<File> set = new TreeSet<>();
        set.addAll(Arrays.asList(files));
        return set;
    }

    /**
     * Builds a FileNode tree from a listing, descending into directories through the upload
     * filter. A file in skipFiles gets no node; instead its parent node, when there is one, is
     * marked processed. A null listing yields null rather than an empty list, so children may be
     * null.
     */
    private List<FileNode> toFileNodeList(FileNode parent, File[] files, Set<File> skipFiles) {
        ArrayList<FileNode> fileNodes = null;
        if (files != null) {
            fileNodes = new ArrayList<>();
            for (File f : files) {
                if (skipFiles != null && skipFiles.contains(f)) {
                    if (parent != null)
                        parent.setProcessed(true);
                } else {
                    FileNode node = new FileNode(f);
                    if (f.isDirectory()) {
                        node.setChildren(toFileNodeList(node, f.listFiles(new UploadFileFilter()), skipFiles));
                    }
                    fileNodes.add(node);
                }
            }
        }
        return fileNodes;
    }
    
    /**
     * Downloads one remote file into destination. It makes the parent node's path the current
     * directory and fetches the file by name through a buffered stream, closed after the get.
     * Progress is credited with the full size only after the transfer, and one finished event is
     * fired.
     */
    public void downloadFile(RemoteFSNode node, File destination) throws RemoteFSException, IOException, OperationAbortedException {
            processedBytes.set(0);
            totalBytes = node.getSize();
            eventObject = new ByteProgressEvent(this, node.oldRemotePath(), node.getRemoteName(), 0L, totalBytes);

            remoteFSBean.setDirectory(((RemoteFSNode)node.getParent()).remotePath());
            try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(destination))) {
                remoteFSBean.get(node.getRemoteName(), os);
            }
            processedBytes.addAndGet(node.getSize());
            fireFileProcessingFinished(eventObject);

    }

    /**
     * Lists the remote folder recursively with no local folder to prune against, and sums the
     * plain sizes as the total. It then hands the list to DownloadWorkers. An interrupt while
     * waiting is logged rather than propagated.
     */
    public void downloadFiles(String remotePath, File destination) throws RemoteFSException, IOException, OperationAbortedException {
        Stopwatch stopwatch = new Stopwatch("Folder download");
        stopwatch.start();
        processedBytes.set(0);
        Set<RemoteFile> existingFiles = collectExistingFiles(toAbsolute(remotePath), null);
        totalBytes = getTotalSize(existingFiles, 1);

        eventObject = new ByteProgressEvent(this, totalBytes);

        DownloadWorkers workers = new DownloadWorkers(this, (ByteProgressEvent) eventObject, existingFiles, toAbsolute(remotePath), Config.getConfig().getMaxSimultaneousTransfers(), destination);
        try {
            workers.downloadFiles();
            stopwatch.print();
        } catch (InterruptedException ex) {
            Logger.getLogger(UploadBean.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Measures server clock minus local clock by uploading a short text file into the current
     * directory and reading its listed modification time. That time is compared with the local
     * time taken just after the upload. Example: listed 12:00:05 against local 12:00:00 gives 5000
     * ms, which later shifts remote times back five seconds. The test file is removed before the
     * earlier listing is searched. Any failure returns 0, meaning no correction.
     */
    private long calcTimeDifference(String remoteDir) {
        long diff = 0;
        try {
            String s = "The purpose of this file is to synchronize the clock of the server with mileNix. It can be safely removed";
            byte bytes[] = s.getBytes("ISO-8859-1");
            try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
                remoteFSBean.put(in, TIME_DIFF_TEST_NAME);
            }
            Date localTime = new Date();
            RemoteFile[] files = remoteFSBean.getFiles();
            remoteFSBean.removeFile(TIME_DIFF_TEST_NAME);
            for (RemoteFile file : files) {
                if (file.getName().equals(TIME_DIFF_TEST_NAME)) {
                    diff = file.getModificationDate().getTime() - localTime.getTime();
                    break;
                }
            }
        } catch (IOException | RemoteFSException ex) {
            ex.printStackTrace(System.err);
        }
        return diff;
    }

    /**
     * Writes one zip entry by copying the stream in 32 KiB chunks. Progress starts at
     * processedBytes and grows by each chunk, so listeners see the current file's bytes on top of
     * the finished files. The input is closed even if writing fails; the entry is closed only on
     * success.
     */
    private void uploadZipEntry(String path, InputStream in, ZipOutputStream out, boolean fireEvents) throws IOException {
        ZipEntry ze = new ZipEntry(path);
        out.putNextEntry(ze);
        try {
            byte[] b = new byte[32768];
            int bytesRead = 0;
            eventObject.processed = processedBytes.get();
            // The loop ends when read returns -1; a zero-length read just repeats.
            while (bytesRead >= 0) {
                bytesRead = in.read(b);
                if (bytesRead > 0) {
                    out.write(b, 0, bytesRead);
                    if (fireEvents) {
                        eventObject.processed += bytesRead;
                        fireFileProcessingProgress(eventObject);
                    }
                }
            }
            out.closeEntry();
        } finally {
            in.close();
        }
    }

    /**
     * Recursive writer for the zip stream. Skipped files are removed from the given set itself,
     * which callers supply as a fresh copy. Each directory gets an entry name ending in /, even
     * with no remaining children. Each file is framed by started and finished events with abort
     * checks around them. It gets a manifest entry with its album-relative path and is counted
     * into processedBytes only after it is written.
     */
    private void uploadFilesZipped(Set<File> filesDirs, File root, Set<File> skipFiles, ZipOutputStream out, AlbumManifest manifest) throws RemoteFSException, IOException {
        if (skipFiles != null) {
            filesDirs.removeAll(skipFiles);
        }
        for (File f : filesDirs) {
            if (f.isDirectory()) {
                Set<File> children = toFileSet(f.listFiles(new UploadFileFilter()));
                if (skipFiles != null) {
                    children.removeAll(skipFiles);
                }
                out.putNextEntry(new ZipEntry(IO.relativePath(f, root) + "/"));
                if (children.size() > 0) {
                    uploadFilesZipped(children, root, skipFiles, out, manifest);
                }
            } else {
                eventObject = new ByteProgressEvent(this, f.getParentFile().getName(), f.getName(), processedBytes.get(), totalBytes);
                fireFileProcessingStarted(eventObject);
                if (eventObject.isAborted()) {
                    throw new OperationAbortedException();
                }
                String path = IO.relativePath(f, root);
                uploadZipEntry(path, new FileInputStream(f), out, true);
                if (manifest != null) {
                    manifest.putFile(new RemoteFileImpl(IO.relativePath(f, root), f.length(), f.lastModified()));
                }
                fireFileProcessingFinished(eventObject);
                if (eventObject.isAborted()) {
                    throw new OperationAbortedException();
                }
                processedBytes.addAndGet(f.length());
            }
        }
    }

    /**
     * Streams the album as one zip archive. A background thread puts the reading end of a pipe to
     * the server as ZIPPED_ALBUM_NAME while this thread writes the zip into the writing end; the
     * two pipe ends need separate threads. In finally, manifest.jmf is appended as the last entry
     * and the archive is finished and closed so the put sees end of stream. The putter is then
     * joined before its recorded error is rethrown.
     */
    private void uploadFilesZipped(Set<File> filesDirs, File root, Set<File> skipFiles, String remotePath, final AlbumManifest manifest) throws RemoteFSException, IOException, OperationAbortedException {
        remoteFSBean.setDirectory(remotePath);
        PipedOutputStream out = new PipedOutputStream();
        final PipedInputStream in = new PipedInputStream(out);
        final Exception[] putError = new Exception[1];
        Thread putterThread = new Thread("putter thread") {
            @Override
            public void run() {
                try {
                    // While the put runs, the delegate's byte callbacks are muted and progress
                    // comes from uploadZipEntry instead, so the two sources do not overwrite each
                    // other.
                    fireProgressEvents = false;
                    remoteFSBean.put(in, ZIPPED_ALBUM_NAME);
                } catch (IOException | RemoteFSException ex) {
                    ex.printStackTrace(System.err);
                    putError[0] = ex;
                    // A put that fails before reading would leave the zip writer waiting on a full pipe
                    try {
                        in.close();
                    } catch (IOException closeEx) {
                    }
                } finally {
                    fireProgressEvents = true;
                }
            }
        };
        putterThread.start();

        ZipOutputStream zout = new ZipOutputStream(out);
        // Fastest deflate level, trading compression ratio for speed.
        zout.setLevel(Deflater.BEST_SPEED);
        // Fails early when there is no manifest
        manifest.hashCode();
        try {
            uploadFilesZipped(filesDirs, root, skipFiles, zout, manifest);
        } finally {
            eventObject.msg = Msg.get("upload.writingManifest");
            fireProgress(eventObject);
            uploadZipEntry("manifest.jmf", new ByteArrayInputStream(manifest.getBytes()), zout, false);
            zout.finish();
            zout.close();
            try {
                putterThread.join();
            } catch (InterruptedException ex) {
            }
        }
        // Errors from the putter thread surface here on the caller's thread: I/O errors as
        // themselves, and otherwise the RemoteFSException, the only other type it records.
        if (putError[0] instanceof IOException) {
            throw (IOException) putError[0];
        }
        if (putError[0] != null) {
            throw (RemoteFSException) putError[0];
        }
    }

    /**
     * Probes the server by uploading, as ZIPPED_TEST_NAME, a zip holding one empty entry named
     * after the current millisecond time. If a file with that entry name can then be removed from
     * the current directory, the archive was unpacked on arrival and true is returned. Otherwise
     * the test archive itself is removed when the put finished normally, and false is returned.
     */
    private boolean hasZipstreamingSupport() throws IOException, RemoteFSException {
        String testFileName = new Date().getTime() + ".tmp";

        PipedOutputStream out = new PipedOutputStream();
        final PipedInputStream in = new PipedInputStream(out);

        ReportingThread putterThread = new ReportingThread("putter thread") {
            @Override
            protected void runWithTry() throws Throwable {
                remoteFSBean.put(in, ZIPPED_TEST_NAME);
            }
        };
        putterThread.start();

        ZipOutputStream zout = new ZipOutputStream(out);
        zout.setLevel(Deflater.BEST_SPEED);
        try {
            zout.putNextEntry(new ZipEntry(testFileName));
            zout.closeEntry();
            zout.finish();
        } finally {
            zout.close();
            try {
                putterThread.join();
            } catch (InterruptedException ex) {
            }
        }

        try {
            remoteFSBean.removeFile(testFileName);
            return true;
        } catch (RemoteFSException ex) {
            if (putterThread.finishedNormally()) {
                remoteFSBean.removeFile(ZIPPED_TEST_NAME);
            }
            return false;
        }
    }

    /**
     * Recursive listing with the path itself as root, so entries come back relative to it.
     */
    private NavigableSet<RemoteFile> collectExistingFiles(String remotePath, File localDir) throws RemoteFSException, IOException {
        return collectExistingFiles(remotePath, remotePath, localDir, new TreeSet<RemoteFile>());
    }

    /**
     * Walks remote directories depth first, adding one entry per file with a path relative to root
     * and a timestamp corrected by timeDifference. A remote directory is descended only when there
     * is no local directory to compare with, or its local counterpart is an existing directory;
     * otherwise it is added as a single entry. A directory that cannot be listed contributes
     * nothing, and the walk continues.
     */
    private NavigableSet<RemoteFile> collectExistingFiles(String root, String remotePath, File localDir, NavigableSet<RemoteFile> existing) throws RemoteFSException, IOException {
        try {
            RemoteFile[] rFiles = remoteFSBean.getFiles(remotePath, RemoteFSBean.noDotDotDotFileFilter);
            for (RemoteFile remoteFile : rFiles) {
                String fullPath = IO.combinePaths(remotePath, remoteFile.getName());
                File f = (localDir != null) ? new File(localDir, remoteFile.getName()) : null;
                if (remoteFile.isDirectory() && (f == null || (f.exists() && f.isDirectory()))) {
                    collectExistingFiles(root, fullPath, f, existing);
                } else {
                    existing.add(new RemoteFileImpl(IO.relativePath(fullPath, root),
                            remoteFile.size(),
                            remoteFile.getModificationDate().getTime() - timeDifference));
                }
            }
        } catch (RemoteFSException ex) {
        }
        return existing;
    }

    /**
     * Walks the local trees through a FileTreeProcessor stored in processor, so cancelUpload can
     * shut it down. The thread's interrupt flag is checked per entry and becomes
     * OperationAbortedException. Directories and skipped files add nothing.
     */
    private long getTotalFileSize(File[] filesDirs, Set<File> skipFiles) throws IOException {
        try (FileTreeProcessor p = new FileTreeProcessor(new FileTreeCollection(filesDirs, new UploadFileFilter()))) {
            processor = p;
            return p.process(stream -> {
                return stream.peek(f -> {
                            if (Thread.interrupted())
                                throw new OperationAbortedException();})
                        .filter(f -> !f.isDirectory() && (skipFiles == null || !skipFiles.contains(f)))
                        .mapToLong(File::length).sum(); 
            });
        }
    }

    private Set<File> getAllLocalFiles(File[] filesDirs, File root) throws IOException {
        return getAllFiles(filesDirs, new TreeSet<RemoteFile>(), root);
    }

    /**
     * Same walk as getTotalFileSize, collecting every accepted plain file into a set.
     */
    private Set<File> getAllFiles(File[] filesDirs, Set<RemoteFile> allFiles, File root) throws IOException {
        try (FileTreeProcessor p = new FileTreeProcessor(new FileTreeCollection(filesDirs, new UploadFileFilter()))) {
            processor = p;
            return p.process(stream -> {
                return stream.peek(f -> {
                            if (Thread.interrupted())
                                throw new OperationAbortedException(Msg.get("ui.uploadCancelled"));})
                        .filter(f -> !f.isDirectory())
                        .collect(Collectors.toSet());});
        }
    }

    /**
     * Copy-on-write: the list is replaced rather than changed, so the fire methods iterate a
     * snapshot without locking. An already registered listener is not added twice.
     */
    public synchronized void addTransferListener(TransferListener l) {
        List<TransferListener> listeners = transferListeners == null ? new ArrayList<TransferListener>(2) : new ArrayList<>(transferListeners);
        if (!listeners.contains(l)) {
            listeners.add(l);
            this.transferListeners = listeners;
        }
    }

    public synchronized void removeTransferListener(TransferListener l) {
        if (transferListeners != null && transferListeners.contains(l)) {
            List<TransferListener> listeners = new ArrayList<>(transferListeners);
            listeners.remove(l);
            this.transferListeners = listeners;
        }
    }

    /**
     * Listeners are called on whichever thread fires, worker threads included.
     */
    protected void fireProgress(ProgressEvent e) {
        if (transferListeners != null) {
            for (TransferListener l : transferListeners) {
                l.progress(e);
            }
        }
    }

    protected void fireFileProcessingStarted(ProgressEvent e) {
        if (transferListeners != null) {
            for (TransferListener l : transferListeners) {
                l.fileProcessingStarted(e);
            }
        }
    }

    protected void fireFileProcessingProgress(ProgressEvent e) {
        if (transferListeners != null) {
            for (TransferListener l : transferListeners) {
                l.fileProcessingProgress(e);
            }
        }
    }

    protected void fireFileProcessingFinished(ProgressEvent e) {
        if (transferListeners != null) {
            for (TransferListener l : transferListeners) {
                l.fileProcessingFinished(e);
            }
        }
    }

    protected void fireErrorOccured(Exception error, File file) {
        if (transferListeners != null) {
            for (TransferListener l : transferListeners) {
                l.errorOccured(error, file);
            }
        }
    }

    /**
     * Same copy-on-write scheme as the transfer listeners.
     */
    public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
        List<AlbumBeanListener> listeners = albumBeanListeners == null ? new ArrayList<AlbumBeanListener>(2) : new ArrayList<>(albumBeanListeners);
        if (!listeners.contains(l)) {
            listeners.add(l);
            this.albumBeanListeners = listeners;
        }
    }

    public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
        if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
            List<AlbumBeanListener> listeners = new ArrayList<>(albumBeanListeners);
            listeners.remove(l);
            this.albumBeanListeners = listeners;
        }
    }

    protected void fireImageProcessingStarted(AlbumBeanEvent e) {
        if (albumBeanListeners != null) {
            for (AlbumBeanListener l : albumBeanListeners) {
                l.imageProcessingStarted(e);
            }
        }
    }

    protected void fireImageProcessingFinished(AlbumBeanEvent e) {
        if (albumBeanListeners != null) {
            for (AlbumBeanListener l : albumBeanListeners) {
                l.imageProcessingFinished(e);
            }
        }
    }

    @Override
    public void bytesTransferred(long bytes) {
        if (fireProgressEvents && eventObject != null) {
            eventObject.processed = processedBytes.get() + bytes;
            fireFileProcessingProgress(eventObject);
        }
    }

    /**
     * Rejects names that fully match the pattern, and also .jap files, .DS_Store, .milenix and
     * manifest.jmf. A local manifest.jmf is therefore not uploaded; the remote one is written from
     * the manifest object. The no-argument form compiles an empty pattern, which matches only an
     * empty name.
     */
    static class UploadFileFilter implements FileFilter {

        private Pattern pattern;

        public UploadFileFilter(String ignorePattern) {
            this.pattern = Pattern.compile(ignorePattern);
        }

        public UploadFileFilter() {
            this.pattern = pattern = Pattern.compile("");
        }

        @Override
        public boolean accept(File file) {
            String name = file.getName();
            Matcher m = pattern.matcher(name);
            return !m.matches() && !name.endsWith(".jap") && !name.equals(".DS_Store") && !name.equals(".milenix") && !name.equals("manifest.jmf");
        }
    }

    /**
     * Resolves the paths live from the server for the given account.
     */
    public PathFinder getPathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
        return new PathFinder(account, engine);
    }

    /**
     * A project that already has an albumURL reuses its stored URL and remote path without
     * contacting the server. Otherwise resolution needs a connection and uses this bean's account.
     */
    public PathFinder getPathFinder(AlbumObject root, AlbumBean engine) throws IOException, RemoteFSException {
        if (root.getProperties().containsKey("albumURL")) {
            return new PathFinder(root);
        } else {
            return new PathFinder(account, engine);
        }
    }

    /**
     * Works out the remote album directory and the public URL for a publish. The server-resolving
     * constructor requires a live connection and throws RuntimeException without one. The
     * property-based one fills in only the URL and the remote directory.
     */
    public class PathFinder {

        String resolvedWebRootDirectory;
        String resolvedRemoteDirectory;
        String resolvedAlbumURL;
        AccountProfile account;
        AlbumBean engine;

        private PathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
            this.account = account;
            this.engine = engine;
            // Make sure there is a live connection
            if (!isConnected()) {
                throw new RuntimeException("Not connected");
            }
            resolveDirectories();
            resolveAlbumURL();
        }

        private PathFinder(AlbumObject root) {
            AlbumObjectProperties props = root.getProperties();
            resolvedAlbumURL = (String) props.get("albumURL");
            resolvedRemoteDirectory = (String) props.get("remotePath");
        }

        /**
         * With an unset web root, the login directory's listing is searched, in listing order, for
         * the first folder whose lower-cased name is a common web root name; if none is found the
         * web root stays empty. The remote directory is the configured one when it exists on the
         * server, otherwise the web root joined with the local project folder's name.
         */
        private void resolveDirectories() throws IOException, RemoteFSException {
            // Resolve the web root directory
            String webRootDirectory = account.getFtpWebRootDirectory();
            if (webRootDirectory.equals("VALUE_UNSET")) {
                resolvedWebRootDirectory = "";
                // Look for a folder with a common web root name
                RemoteFile[] files = remoteFSBean.getFiles(toAbsolute(getBaseDirectory()));
                Set<String> webRootNames = new HashSet<>();
                webRootNames.add("public_html");
                webRootNames.add("htdocs");
                webRootNames.add("wwwroot");
                webRootNames.add("httpdocs");
                webRootNames.add("www");
                webRootNames.add("html");
                for (RemoteFile f : files) {
                    if (f.isDirectory() && webRootNames.contains(f.getName().toLowerCase())) {
                        resolvedWebRootDirectory = f.getName();
                        break;
                    }
                }
            } else {
                resolvedWebRootDirectory = webRootDirectory;
            }
            // Resolve the remote path
            String remoteDirectory = engine.getRemoteDirectory();
            if (remoteDirectory.length() > 0 && remoteFSBean.existsDirectory(toAbsolute(remoteDirectory))) {
                resolvedRemoteDirectory = remoteDirectory;
            } else {
                String projectName = new File(engine.getDirectory()).getName();
                resolvedRemoteDirectory = IO.combinePaths(resolvedWebRootDirectory, projectName);
            }
        }

        /**
         * Same derivation as getAlbumURL, except the index case joins a slash through
         * combinePaths. A remote directory outside the web root leaves resolvedAlbumURL null.
         */
        private void resolveAlbumURL() {
            String uri = IO.relativePath(resolvedRemoteDirectory, resolvedWebRootDirectory);
            if (uri.startsWith("..")) {
                return;
            }
            if (uri.equals(".")) {
                uri = "";
            }
            if (!"index".equals(engine.getIndexPageName())) {
                uri = IO.combinePaths(uri, engine.getIndexPageName() + engine.getPageExtension());
            } else {
                uri = IO.combinePaths(uri, "/");
            }
            resolvedAlbumURL = IO.combinePaths(account.getWebRootURL(), uri);
        }

        public String getResolvedRemoteDirectory() {
            return resolvedRemoteDirectory;
        }

        public String getResolvedAlbumURL() {
            return resolvedAlbumURL;
        }

        /**
         * When the existence check itself fails, a successful listing of the directory counts as
         * proof that it exists.
         */
        public boolean albumExists() throws IOException, RemoteFSException {
            try {
                return remoteFSBean.existsDirectory(toAbsolute(resolvedRemoteDirectory));
            } catch (RemoteFSException ex) {
                try {
                    // Attempt to list files on the supposed album directory to determine whether it exists
                    remoteFSBean.getFiles(toAbsolute(resolvedRemoteDirectory));
                    return true;
                } catch (RemoteFSException e) {
                    return false;
                }
            }
        }

        /**
         * Uploads a small text file to the web root, requests it through the account's web root
         * URL and returns the HTTP status code. The test file is deleted in finally, also when the
         * request fails.
         */
        public int verifyWebAccess() throws UnsupportedEncodingException, IOException, RemoteFSException {
            // Upload a small test file named "webAccessTest.txt"
            String fileName = "webAccessTest.txt";
            String path = IO.combinePaths(toAbsolute(account.getFtpWebRootDirectory()), fileName);
            String msg = "Test. Remove me";
            try (ByteArrayInputStream is = new ByteArrayInputStream(msg.getBytes("UTF-8"))) {
                remoteFSBean.put(is, path);
            }
            // Wait a second while web server serves file
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // Do nothing
            }
            // Read the web URL of the new file and check the response
            try {
                return URLChecker.getResponseCode(IO.combinePaths(account.getWebRootURL(), fileName));
            } finally {
                // Delete file
                remoteFSBean.removeFile(path);
            }
        }
    }

    /**
     * Node of a local upload tree carrying a claim flag, a processed flag and a failed flag.
     */
    static class FileNode {
        private File file;
        private AtomicBoolean doProcess;
        private List<FileNode> children;
        private boolean processed;
        private boolean failed;

        public FileNode(File file) {
            this.file = file;
            this.doProcess = new AtomicBoolean(true);
        }

        public File getFile() {
            return file;
        }

        public List<FileNode> getChildren() {
            return children;
        }

        public void setChildren(List<FileNode> children) {
            this.children = children;
        }

        /**
         * @return true if it was determined that this FileNode should be processed
         */
        public boolean doProcess() {
            // Atomically claims the node: the first caller gets true and later callers get false,
            // so only one worker processes it.
            return doProcess.getAndSet(false);
        }

        public boolean isProcessed() {
            return processed;
        }

        /**
         * True when the node is claimed but not yet processed.
         */
        public boolean isInProcessing() {
            return !processed && !doProcess.get();
        }

        /**
         * Marking the node processed also clears failed.
         */
        public void setProcessed(boolean processed) {
            this.processed = processed;
            this.failed = false;
        }

        /**
         * Makes the node claimable again and flags it as failed until setProcessed clears it.
         */
        void retry() {
            this.doProcess = new AtomicBoolean(true);
            this.processed = false;
            this.failed = true;
        }

        public boolean isFailed() {
            return failed;
        }
    }
}
