/*
 * Declares the file operations on a connected server, each throwing RemoteFSException for a
 * refused operation and IOException otherwise. RemoteFSBean implements it through
 * RemoteFSDelegate, which adds connection setup.
 */
package info.cqs.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations on a connected server. Relative paths are resolved against the current
 * directory.
 */
public interface RemoteFS {

    void get(String remoteName, OutputStream out) throws RemoteFSException, IOException;

    void put(InputStream in, String remotePath) throws RemoteFSException, IOException;

    void putFile(File local, String remotePath) throws RemoteFSException, IOException;

    /** Creates the directory, and any missing parents */
    void createDirectory(String path) throws RemoteFSException, IOException;

    /** Removes an empty directory */
    void removeDirectory(String path) throws RemoteFSException, IOException;

    void removeFile(String path) throws RemoteFSException, IOException;

    /**
     * In RemoteFSBean, a directory that cannot be entered gives false rather than an exception.
     */
    boolean existsDirectory(String path) throws RemoteFSException, IOException;

    void setDirectory(String path) throws RemoteFSException, IOException;

    String getDirectory() throws RemoteFSException, IOException;

    void toParentDirectory() throws RemoteFSException, IOException;

    /**
     * The overloads without dir list the current directory, and those without a filter keep every
     * entry.
     */
    RemoteFile[] getFiles() throws RemoteFSException, IOException;

    RemoteFile[] getFiles(String dir) throws RemoteFSException, IOException;

    RemoteFile[] getFiles(RemoteFileFilter filter) throws RemoteFSException, IOException;

    RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws RemoteFSException, IOException;
}
