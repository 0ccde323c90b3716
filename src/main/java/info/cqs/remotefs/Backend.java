package info.cqs.remotefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The protocol-specific part of a connection. Methods returning boolean report a refusal by the
 * server as false; getLastReply then tells why.
 */
interface Backend {

    /**
     * Connects and logs in. A refusal is a RemoteFSException, a network failure an IOException.
     */
    void open(String host, int port, String user, String password) throws RemoteFSException, IOException;

    void close() throws IOException;

    boolean isOpen();

    String getLastReply();

    String pwd() throws RemoteFSException, IOException;

    boolean cd(String path) throws IOException;

    boolean cdup() throws IOException;

    /** Lists the current directory */
    List<RemoteFile> list() throws RemoteFSException, IOException;

    /**
     * Writes the file to out. Returns false when the server refused.
     */
    boolean retrieve(String path, OutputStream out) throws IOException;

    boolean store(InputStream in, String path) throws IOException;

    boolean mkdir(String path) throws IOException;

    boolean rmdir(String path) throws IOException;

    boolean delete(String path) throws IOException;
}
