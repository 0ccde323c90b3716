package info.cqs.remotefs;

import java.io.IOException;
import java.io.OutputStream;

import se.dradedex.milenix.TransferProtocol;

/**
 * A connection to one server. Set the protocol, port and modes before connect.
 */
public interface RemoteFSDelegate extends RemoteFS {

    /**
     * Protocol, port and modes are read when connect creates the backend. Changes apply from the
     * next connect.
     */
    void setProtocol(TransferProtocol protocol);

    /** A port of 0 or less means the protocol's default port */
    void setPort(int port);

    void setPassiveMode(boolean passive);

    void setForceUTF8(boolean force);

    /** When set, storing or removing files tells the disk-space listeners */
    void setTrackDiskSpaceUsage(boolean track);

    /**
     * May be changed at any time and applies from the next transfer. Null means no reports.
     */
    void setProgressMonitor(RemoteFSProgressMonitor monitor);

    /**
     * Closes any open connection first.
     */
    void connect(String server, String user, String password) throws RemoteFSException, IOException;

    /** Connects and logs in on a separate connection, then closes it */
    void testConnection(String server, String user, String password) throws RemoteFSException, IOException;

    void disconnect() throws RemoteFSException, IOException;

    /** Connects again with the last settings and returns to the last directory */
    void reconnect() throws RemoteFSException, IOException;

    /**
     * Also false when the network connection dropped without a disconnect.
     */
    boolean isConnected() throws RemoteFSException;

    /** Like get, but without telling the progress monitor */
    void getUnmonitored(String remoteName, OutputStream out) throws RemoteFSException, IOException;
}
