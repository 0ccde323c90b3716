package se.dradedex.milenix;

/**
 * The thread that runs a skin's main class or onload script. Aborting marks the thread so that a
 * skin UI handed over later is ignored (see MileNixFrame.setSkinUI), and interrupts it.
 */
public class SkinLoadingThread extends Thread {

    /**
     * Volatile, so a flag set by abort on another thread is seen by isAborted in the loading
     * thread.
     */
    private volatile boolean aborted = false;

    public SkinLoadingThread() {
        super("Skin loading");
    }

    public void abort() {
        aborted = true;
        // The interrupt only wakes blocking calls. Running code stops early only if it checks
        // isAborted or its interrupt status.
        interrupt();
    }

    public boolean isAborted() {
        return aborted;
    }
}
