package info.cqs.remotefs;

/**
 * Told when the disk usage on a tracked server may have changed.
 */
public interface DiskSpaceListener {

    /**
     * Called on the thread that stored or removed the files, or that disconnected.
     */
    void diskSpaceChanged(DiskSpaceEvent e);
}
