package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.milenix.resty.web.RobustResty;

import se.dradedex.component.JNotification;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;

/**
 * Handler of remote inbox transfers, with inbox functionality and file listing. This class is providing the
 * back-end for the inbox functionality.
 */
class CollaborationBean {

    private static final String INBOX_NAME = ".inbox";

    private static final String getUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-get";
    private static final String listUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-list";
    private static final String createFolderUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-createfolder";
    private static final String deleteUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-delete";

    private final RobustResty resty = new RobustResty();
    private static ScheduledExecutorService minutelyExecutor;

    private String cid;
    private String username;

    /**
     * Create an inbox folder.
     * @throws IOException when things fail
     */
    private void createFolder(String path) throws IOException {
        resty.xml(createFolderUrl + "?cid=" + cid + "&path=" + IO.urlEncode(path));
    }

    /**
     * Delete a file or folder.
     * @throws IOException when things fail
     */
    private void delete(String path) throws IOException {
        resty.xml(deleteUrl + "?cid=" + cid + "&path=" + IO.urlEncode(path));
    }

    /**
     * List files in a directory.
     * @throws IOException when things fail
     */
    private String list(String cid, String path) throws IOException {
        String url = listUrl + "?cid=" + cid;
        if (path != null) {
            url += "&path="+IO.urlEncode(path);
        }
        return resty.text(url).toString();
    }

    /**
     * Download a file.
     * @param path The file to get
     * @param out Receives content from GET
     * @throws IOException when things fail
     */
    private void getFile(String path, OutputStream out) throws IOException {
        IO.downloadFile(new URL(getUrl + "?cid=" + cid + "&path=" + IO.urlEncode(path)), out);
    }

    /**
     * Attach an inbox to a root folder for a project.
     * @param root Attach to this folder
     * @param ap The account to use
     * @throws IOException when things fail
     * @throws RemoteFSException when things fail
     */
    void attachInbox(AlbumObject root, AccountProfile ap) throws IOException, RemoteFSException {
        try {
            Tracer.getInstance().trace("Attach inbox");
            connect(ap);
            createFolder(root.getName());
            AlbumObjectProperties props = root.getProperties();
            props.put("inboxUserName", ap.getFtpUser());
            props.save();
        } finally {
            disconnect();
        }
    }

    /**
     * Detach an assigned inbox for a root folder.
     * @param root Detach from this folder
     * @param ap The account to use
     * @throws IOException when things fail
     * @throws RemoteFSException when things fail
     */
    void detachInbox(AlbumObject root, AccountProfile ap) throws IOException, RemoteFSException {
        try {
            Tracer.getInstance().trace("Detach inbox");
            connect(ap);
            delete(root.getName());
            AlbumObjectProperties props = root.getProperties();
            props.remove("inboxUserName");
            props.save();
        } finally {
            disconnect();
        }
    }

    /**
     * Check if we are connected.
     * @return True if connected
     * @throws RemoteFSException when things fail
     */
    boolean isConnected() throws RemoteFSException {
        return cid != null;
    }

    /**
     * Disconnect from the server.
     */
    void disconnect() {
        cid = null;
        username = null;
    }

    /**
     * Connect to a server.
     * @param ap The account to connect with
     * @throws RemoteFSException when things fail
     * @throws IOException when things fail
     */
    void connect(AccountProfile ap) throws RemoteFSException, IOException {
        cid = ap.getCid();
        username = ap.getFtpUser();
    }

    /**
     * Wrapper for getFileTree.
     * @param ap The account to use
     * @param root We only want content of this folder
     * @return A list of remote files
     * @throws IOException when things fail
     * @throws RemoteFSException when things fail
     * @throws ParseException when things fail
     */
    List<RemoteFile> listNewObjects(AccountProfile ap, AlbumObject root) throws IOException, RemoteFSException,
            ParseException {
        return getFileTree(ap, root.getName());
    }

    /**
     * Copy new content to an album project, from an inbox with arrived files.
     * @param newObjects A list of remote files in an inbox. They will be moved to a local folder.
     * @param root The destination folder
     */
    public void fetchNewObjects(List<RemoteFile> newObjects, AlbumObject root) {
        // lastDir remembers the parent of the previous file so that mkdirs is only called when the
        // source directory changes; listings that group files by folder then create each folder
        // once.
        String lastDir = "";
        int count = 0;
        System.out.println(Msg.get("ui.fetchingObjects", newObjects.size(), root.getName()));
        try {
            for (RemoteFile rf : newObjects) {
                if (MileNix.logger.isLoggable(Level.FINEST)) {
                    System.out.println(Msg.get("ui.fetchingObject", rf.getName()));
                }
                String srcPath = IO.combinePaths(root.getName(), rf.getFullPath());
                // Directory entries are only deleted remotely and never created locally; local
                // folders come from the parents of the files. Failures are ignored because a
                // folder that still holds files may not be deletable yet.
                if (rf.isDirectory()) {
                    try {
                        delete(srcPath);
                    } catch (IOException ignore) {
                    }
                } else {
                    // The remote path is resolved under the project folder, and the isWithin check
                    // below skips any entry whose canonical path would land outside it, such as
                    // one containing "..".
                    File dest = new File(root.getFile(), rf.getFullPath());
                    if (!isWithin(root.getFile(), dest)) {
                        continue;
                    }
                    String srcDir = new File(rf.getFullPath()).getParent();
                    if (srcDir == null) {
                        srcDir = "";
                    }
                    if (!srcDir.equals(lastDir)) {
                        dest.getParentFile().mkdirs();
                    }
                    lastDir = srcDir;
                    // The whole file is buffered in memory before writing, so a failed download
                    // never leaves a partial file at dest. The remote copy is deleted only after
                    // the local write succeeds, and count counts only written files.
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        getFile(srcPath, bos);
                        IO.writeBytes(bos.toByteArray(), dest);
                        count++;
                        delete(srcPath);
                    } catch (FileNotFoundException ignore) {
                    } catch (IOException ignore) {
                    }
                }
            }
            System.out.println(Msg.get("edit.doneInfo"));
        } finally {
            // This runs in finally, so the notification and lastFetchedDate are still recorded
            // when an unchecked exception stops the loop after some files were written.
            if (count > 0) {
                JNotification note = new JNotification(
                        Msg.get("note.newObjectsArrived", count, root.getName()),
                        JNotification.Type.MILENIX);
                note.setExpiration(10);
                MileNixContext.getInstance().getFrame().showNotification(note);
                AlbumObjectProperties props = root.getProperties();
                props.put("lastFetchedDate", new Date().getTime());
                props.save();
            }
        }
    }

    /**
     * Parse the remote listing into a flat list of files.
     * @param ap The account to use
     * @param path If given, extract content from this path only
     * @return The listed remote files
     * @throws IOException when things fail
     * @throws ParseException when things fail
     */
    private List<RemoteFile> getFileTree(AccountProfile ap, String path) throws IOException, ParseException {
        String content = list(ap.getCid(), path);
        LinkedList<RemoteFile> files = new LinkedList<>();
        Scanner sc = new Scanner(content);
        // Each listing line is read as: rights, size, Unix time in seconds, then a space and the
        // path from the root. For "drwx 0 1700000000 /a/b" the Date is 1700000000000 ms and the
        // path is "/a/b". A line that does not match this shape makes the Scanner throw.
        while (sc.hasNextLine() && sc.hasNext()) {
            String rights = sc.next();
            long size = sc.nextLong();
            Date date = new Date(1000L * Long.parseLong(sc.next()));
            // substring(1) drops the single separator left after the time token; a path that
            // itself starts with a space keeps that space.
            String pathFromRoot = sc.nextLine().substring(1);
            RemoteFileImpl rf = new RemoteFileImpl(pathFromRoot, size, date.getTime());
            // Only a leading 'd' in the rights marks a directory; every other entry is treated as
            // a file.
            if (rights.charAt(0) == 'd') {
                rf.setDirectory(true);
            }
            files.add(rf);
        }
        return files;
    }

    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            // The trailing separator stops a sibling such as "/album2" from matching a base of
            // "/album". With no separator added, "/album2/x" would pass as inside "/album".
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // If a path cannot be resolved it counts as outside, so the file is skipped.
            return false;
        }
    }

    /**
     * Keeps entries under the prefix and strips it, so "/Proj/a.jpg" with prefix "/Proj/" becomes
     * "a.jpg". Copies are made, so the shared listing is left unchanged for the other projects.
     */
    private static List<RemoteFile> filter(List<RemoteFile> list, String startsWith) {
        return list.stream()
                .filter((rf) -> rf.getFullPath().startsWith(startsWith))
                .map((rf) -> {
                    RemoteFileImpl rf2 = new RemoteFileImpl(rf);
                    rf2.setFullPath(rf.getFullPath().substring(startsWith.length()));
                    return rf2;
                })
                .collect(Collectors.toList());
    }

    // Time of the last inbox scan, used to skip scans run too close together
    private static long lastExecutedTime;

    /**
     * Periodically check for inbox content not already fetched. Scheduled task, runs at 1 minute interval.
     * @param projects Projects to scan. If an inbox is found, its content is copied to the project directory.
     */
    public static void enablePolling(List<AlbumProject> projects) {
        // Any earlier executor is shut down first, so repeated calls never leave two pollers
        // running.
        disablePolling();
        minutelyExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("Inbox checker"));
        minutelyExecutor.scheduleAtFixedRate(() -> {
            long currentTime = System.currentTimeMillis();
            // This skips a run if less than 30 seconds have passed since the last one.
            // lastExecutedTime is static, so the limit applies across all executors.
            if ((currentTime - lastExecutedTime) < 30000) {
                return;
            }
            lastExecutedTime = currentTime;
            CollaborationBean cb = new CollaborationBean();
            boolean connected = false;
            try {
                AccountProfile ap = getSignedInAccountProfile();
                List<AlbumProject> projectsClone;
                // A snapshot is taken under the list's lock, so the scan never iterates the shared
                // list while other code changes it.
                synchronized (projects) {
                    projectsClone = new ArrayList<>(projects);
                }
                long attachedCount = projectsClone.stream()
                        .filter((p) -> p.getRootFolder() != null)
                        .filter((p) -> p.getRootFolder().getProperties().containsKey("inboxUserName"))
                        .count();
                // With no attached project, the remote listing is never requested.
                if (attachedCount == 0) {
                    return;
                }
                // One listing of the whole inbox serves every project; each project then takes its
                // slice by filter.
                List<RemoteFile> list = cb.getFileTree(ap, null);
                for (AlbumProject project : projectsClone) {
                    // This stops between projects once disablePolling has shut the executor down.
                    // If disablePolling has already cleared the static field, this line throws
                    // NullPointerException, which ends this run.
                    if (minutelyExecutor.isShutdown()) {
                        return;
                    }
                    AlbumObject root = project.getRootFolder();
                    if (root != null) {
                        String inboxUserName = (String) root.getProperties().get("inboxUserName");
                        // Only projects attached by the user who is signed in now are fetched, so
                        // another account's inbox names are skipped.
                        if (inboxUserName != null && inboxUserName.equals(ap.getFtpUser())) {
                            if (MileNix.logger.isLoggable(Level.FINE)) {
                                System.out.println(Msg.get("ui.checkingObjects", root.getName()));
                            }
                            List<RemoteFile> filtered = filter(list, "/" + project.getName() + "/");
                            if (!filtered.isEmpty()) {
                                try {
                                    project.workStarted();
                                    if (!connected) {
                                        cb.connect(ap);
                                        connected = true;
                                    }
                                    cb.fetchNewObjects(filtered, project.getRootFolder());
                                } finally {
                                    project.workDone();
                                }
                            }
                        }
                    }
                }
            } catch (RemoteFSException | IOException | ParseException ex) {
                MileNix.logger.fine(ex.getMessage());
            } catch (RuntimeException ex) {
                MileNix.logger.log(Level.WARNING, ex.getMessage(), ex);
            } finally {
                cb.disconnect();
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Stop inbox scanning.
     */
    public static void disablePolling() {
        if (minutelyExecutor != null) {
            minutelyExecutor.shutdown();
            minutelyExecutor = null;
        }
    }

    /**
     * Find the current signed in account.
     * @return The current account
     */
    private static AccountProfile getSignedInAccountProfile() {
        SignInManager mgr = SignInManager.getInstance();
        AccountProfile ap = new AccountProfile();
        ap.setProtocol(TransferProtocol.sftp);
        // The server host is derived from the user name in lower case, for example "Bob" gives
        // "bob.milenix.net".
        ap.setFtpServer(mgr.getUserName().toLowerCase() + ".milenix.net");
        ap.setFtpPort(22);
        ap.setFtpUser(mgr.getUserName());
        ap.setFtpPassword(mgr.getPassword());
        ap.setWebRootURL("http://" + ap.getFtpUser());
        ap.setName();
        return ap;
    }

}
