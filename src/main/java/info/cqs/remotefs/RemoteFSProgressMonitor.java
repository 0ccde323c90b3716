package info.cqs.remotefs;

/**
 * Told how far the current transfer has come.
 */
public interface RemoteFSProgressMonitor {

    /**
     * @param bytes bytes transferred so far of the current file
     */
    void bytesTransferred(long bytes);
}
