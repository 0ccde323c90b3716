/*
 * Implements the Backend operations over one SFTP channel of one SSH session. open must succeed
 * before any other call, since the operations go straight through the channel it sets; close drops
 * the channel and session and leaves the object ready for another open. Operations that answer yes
 * or no turn a server refusal into false and record its text for getLastReply, while a lost
 * connection comes back as an IOException; pwd and list, which must yield a value, raise
 * RemoteFSException instead of returning false.
 */
package info.cqs.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import se.dradedex.milenix.RemoteFileImpl;

/**
 * SFTP through JSch. Host keys: a key already in ~/.ssh/known_hosts must match; an unknown host
 * is accepted on first use, a changed key is refused.
 */
class SftpBackend implements Backend {

    /**
     * Milliseconds; used as the socket read timeout and as the connect timeout of both the session
     * and the channel.
     */
    private static final int TIMEOUT = 30000;

    private Session session;
    /**
     * Null until open connects and again after close; every operation except open, close, isOpen
     * and getLastReply dereferences it directly.
     */
    private ChannelSftp channel;
    /**
     * Text of the most recent SFTP error, or "error" plus its status code when it has no message;
     * empty until the first error and not cleared by a later success.
     */
    private String lastReply = "";

    @Override
    public void open(String host, int port, String user, String password) throws RemoteFSException, IOException {
        JSch jsch = new JSch();
        try {
            // An empty file is made when none exists, so keys accepted on first use have a file to
            // be kept in for later connections.
            File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
            if (!knownHosts.isFile()) {
                knownHosts.getParentFile().mkdirs();
                try {
                    knownHosts.createNewFile();
                } catch (IOException ex) {
                    // keys accepted this time are then kept in memory only
                }
            }
            // Checked again because the creation above may have failed; without a file JSch is
            // given no known hosts at all.
            if (knownHosts.isFile()) {
                jsch.setKnownHosts(knownHosts.getPath());
            }
            session = jsch.getSession(user, host, port);
            session.setPassword(password);
            // With "ask", an unknown or changed host key is put to HostKeyPolicy.promptYesNo
            // instead of being accepted or refused outright.
            session.setConfig("StrictHostKeyChecking", "ask");
            session.setUserInfo(new HostKeyPolicy(password));
            session.setTimeout(TIMEOUT);
            session.connect(TIMEOUT);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT);
        } catch (JSchException ex) {
            // Drops whatever was connected before the failure, so a failed open leaves both fields
            // null and isOpen false.
            close();
            // Network failures arrive wrapped in JSchException; the underlying IOException is
            // rethrown so callers see them like any other lost connection.
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            // Authentication errors, whose message starts with "Auth", get "Login failed for " and
            // the user name put in front.
            String msg = ex.getMessage() != null && ex.getMessage().startsWith("Auth")
                    ? "Login failed for " + user + ": " + ex.getMessage() : ex.getMessage();
            throw new RemoteFSException(msg, ex);
        }
    }

    /**
     * The channel goes before its session; the null checks make a second call, or the call from a
     * failed open, skip the parts that were never made.
     */
    @Override
    public void close() {
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }

    /**
     * False before open, after close, and once JSch reports the channel disconnected or closed.
     */
    @Override
    public boolean isOpen() {
        return channel != null && channel.isConnected() && !channel.isClosed();
    }

    @Override
    public String getLastReply() {
        return lastReply;
    }

    @Override
    public String pwd() throws RemoteFSException, IOException {
        try {
            return channel.pwd();
        } catch (SftpException ex) {
            throw failure(ex);
        }
    }

    @Override
    public boolean cd(String path) throws IOException {
        try {
            channel.cd(path);
            return true;
        } catch (SftpException ex) {
            return refused(ex);
        }
    }

    /**
     * Same refusal and failure handling as cd, with the parent directory as target.
     */
    @Override
    public boolean cdup() throws IOException {
        return cd("..");
    }

    @Override
    public List<RemoteFile> list() throws RemoteFSException, IOException {
        try {
            List<RemoteFile> list = new ArrayList<>();
            for (ChannelSftp.LsEntry e : channel.ls(".")) {
                SftpATTRS a = e.getAttrs();
                // The 1000L keeps the product in long arithmetic: an mtime of 3,000,000 s times
                // 1000 is 3,000,000,000 ms, past the int limit of 2,147,483,647.
                list.add(new RemoteFileImpl(e.getFilename(), a.getSize(), 1000L * a.getMTime(), a.isDir(), a.isLink()));
            }
            return list;
        } catch (SftpException ex) {
            throw failure(ex);
        }
    }

    @Override
    public boolean retrieve(String path, OutputStream out) throws IOException {
        try {
            // A missing remote file or denied access ends as false through refused; only a lost
            // connection throws.
            channel.get(path, out);
            return true;
        } catch (SftpException ex) {
            return refused(ex);
        }
    }

    @Override
    public boolean store(InputStream in, String path) throws IOException {
        try {
            channel.put(in, path);
            return true;
        } catch (SftpException ex) {
            return refused(ex);
        }
    }

    @Override
    public boolean mkdir(String path) throws IOException {
        try {
            channel.mkdir(path);
            return true;
        } catch (SftpException ex) {
            return refused(ex);
        }
    }

    @Override
    public boolean rmdir(String path) throws IOException {
        try {
            channel.rmdir(path);
            return true;
        } catch (SftpException ex) {
            return refused(ex);
        }
    }

    @Override
    public boolean delete(String path) throws IOException {
        try {
            channel.rm(path);
            return true;
        } catch (SftpException ex) {
            return refused(ex);
        }
    }

    /** Lost connections are IOExceptions; anything else is a refusal (false) */
    private boolean refused(SftpException ex) throws IOException {
        // Set before the check, so the IOException below carries the same text that getLastReply
        // returns.
        lastReply = ex.getMessage() != null ? ex.getMessage() : "error " + ex.id;
        // These status codes or an I/O cause mean the session itself failed, not that the server
        // refused the request.
        if (ex.id == ChannelSftp.SSH_FX_CONNECTION_LOST || ex.id == ChannelSftp.SSH_FX_NO_CONNECTION
                || ex.getCause() instanceof IOException) {
            throw new IOException(lastReply, ex);
        }
        return false;
    }

    /**
     * Used as "throw failure(ex)": a lost connection still escapes as IOException from inside
     * refused, any other error comes back as a RemoteFSException to throw, so the compiler knows
     * the caller ends there.
     */
    private RemoteFSException failure(SftpException ex) throws IOException {
        refused(ex);
        return new RemoteFSException(lastReply, ex);
    }

    /** Trust on first use: says yes only to the question about a host never seen before */
    private static class HostKeyPolicy implements UserInfo {
        private final String password;

        HostKeyPolicy(String password) {
            this.password = password;
        }

        @Override
        public boolean promptYesNo(String message) {
            // Yes only when the question contains "can't be established" and not "CHANGED", so a
            // host whose key no longer matches is answered no and connect fails.
            return message.contains("can't be established") && !message.contains("CHANGED");
        }

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            // The password given to open answers every password prompt; promptPassword returns
            // true so it is used.
            return password;
        }

        @Override
        public boolean promptPassword(String message) {
            return true;
        }

        @Override
        public boolean promptPassphrase(String message) {
            // No key passphrase is ever offered, so only password login is possible through this
            // policy.
            return false;
        }

        @Override
        public void showMessage(String message) {
        }
    }
}
