/*
 * Carries out the backend operations on a commons-net FTPClient, or its TLS subclass FTPSClient,
 * chosen once in the constructor. open must succeed before the other methods are used. It sets
 * encoding and timeouts, connects, logs in, protects the data channel under TLS, switches to
 * binary mode and picks the listing command. Most operations return the client's boolean answer
 * unchanged and leave the reason in getLastReply; list throws instead when the reply is not a
 * positive completion.
 */
package info.cqs.remotefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import se.dradedex.milenix.RemoteFileImpl;

/**
 * FTP, FTP with explicit TLS (FTPES) and implicit TLS (FTPS) through Apache commons-net.
 */
class FtpBackend implements Backend {

    /**
     * In milliseconds; used for connecting, as the default socket timeout, and for reads on the
     * open control connection.
     */
    private static final int TIMEOUT = 30000;

    private final FTPClient ftp;
    private final boolean passive;
    private final boolean forceUTF8;
    /**
     * Set by open from the server's feature list; when true, listings use MLSD instead of parsed
     * LIST output.
     */
    private boolean mlsd;

    /**
     * @param tls null for plain FTP, "explicit" or "implicit" for TLS
     */
    FtpBackend(String tls, boolean passive, boolean forceUTF8) {
        if (tls == null) {
            ftp = new FTPClient();
        } else {
            // Any non-null value other than "implicit" gives explicit TLS.
            ftp = new FTPSClient("implicit".equals(tls));
        }
        this.passive = passive;
        this.forceUTF8 = forceUTF8;
    }

    @Override
    public void open(String host, int port, String user, String password) throws RemoteFSException, IOException {
        // Encoding settings apply to the connection about to be made, so they come before connect.
        if (forceUTF8) {
            ftp.setControlEncoding("UTF-8");
        } else {
            ftp.setAutodetectUTF8(true);
        }
        ftp.setConnectTimeout(TIMEOUT);
        ftp.setDefaultTimeout(TIMEOUT);
        ftp.connect(host, port);
        try {
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new RemoteFSException("Connection refused by " + host + ": " + getLastReply());
            }
            // setSoTimeout acts on the open socket, so it can only follow connect.
            ftp.setSoTimeout(TIMEOUT);
            if (!ftp.login(user, password)) {
                throw new RemoteFSException("Login failed for " + user + ": " + getLastReply());
            }
            if (ftp instanceof FTPSClient) {
                // Protect the data connections too
                ((FTPSClient) ftp).execPBSZ(0);
                ((FTPSClient) ftp).execPROT("P");
            }
            if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                throw new RemoteFSException("Binary mode refused: " + getLastReply());
            }
            if (passive) {
                ftp.enterLocalPassiveMode();
            } else {
                ftp.enterLocalActiveMode();
            }
            if (forceUTF8) {
                ftp.sendCommand("OPTS UTF8 ON");
            }
            mlsd = ftp.hasFeature("MLSD");
        } catch (RemoteFSException | IOException ex) {
            // Any failure after connect closes the connection before rethrowing, so no half-open
            // or logged-in session is left behind.
            close();
            throw ex;
        }
    }

    @Override
    public void close() throws IOException {
        if (ftp.isConnected()) {
            try {
                ftp.logout();
            } catch (IOException ignore) {
                // The connection is closed below anyway
            } finally {
                ftp.disconnect();
            }
        }
    }

    @Override
    public boolean isOpen() {
        // Both the connection and its socket must still be usable.
        return ftp.isConnected() && ftp.isAvailable();
    }

    @Override
    public String getLastReply() {
        String reply = ftp.getReplyString();
        // The reply keeps its line ending, which trim removes; with no reply yet, the result is
        // the empty string.
        return reply != null ? reply.trim() : "";
    }

    @Override
    public String pwd() throws RemoteFSException, IOException {
        String dir = ftp.printWorkingDirectory();
        if (dir == null) {
            throw new RemoteFSException("Current directory unknown: " + getLastReply());
        }
        return dir;
    }

    @Override
    public boolean cd(String path) throws IOException {
        return ftp.changeWorkingDirectory(path);
    }

    @Override
    public boolean cdup() throws IOException {
        return ftp.changeToParentDirectory();
    }

    @Override
    public List<RemoteFile> list() throws RemoteFSException, IOException {
        FTPFile[] files = mlsd ? ftp.mlistDir() : ftp.listFiles();
        // The listing's reply code decides success, since an empty array alone cannot tell an
        // empty directory from a refusal.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw new RemoteFSException("Listing refused: " + getLastReply());
        }
        List<RemoteFile> list = new ArrayList<>(files.length);
        for (FTPFile f : files) {
            // null for lines the parser did not understand
            if (f != null && f.getName() != null) {
                // A missing timestamp becomes time 0.
                Date date = f.getTimestamp() != null ? f.getTimestamp().getTime() : new Date(0);
                // An unknown size, which is negative, becomes 0.
                list.add(new RemoteFileImpl(f.getName(), Math.max(0, f.getSize()), date.getTime(), f.isDirectory(), f.isSymbolicLink()));
            }
        }
        return list;
    }

    @Override
    public boolean retrieve(String path, OutputStream out) throws IOException {
        return ftp.retrieveFile(path, out);
    }

    @Override
    public boolean store(InputStream in, String path) throws IOException {
        return ftp.storeFile(path, in);
    }

    @Override
    public boolean mkdir(String path) throws IOException {
        return ftp.makeDirectory(path);
    }

    @Override
    public boolean rmdir(String path) throws IOException {
        return ftp.removeDirectory(path);
    }

    @Override
    public boolean delete(String path) throws IOException {
        return ftp.deleteFile(path);
    }
}
