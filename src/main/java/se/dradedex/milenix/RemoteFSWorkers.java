package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFS;
import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs remote tasks of an UploadBean on up to maxTransfers connections at once. Each worker
 * thread opens its own connection with the bean's settings. With one transfer, tasks run at once
 * on the bean's own connection. After a task has failed, the tasks still queued are skipped and
 * awaitCompletion throws the failure.
 */
public class RemoteFSWorkers implements AutoCloseable {

    /** Work on a connection */
    public interface Task {
        void run(RemoteFS remoteFS) throws RemoteFSException, IOException;
    }

    private final UploadBean uploadBean;
    private final ExecutorService executor;
    /**
     * A CopyOnWriteArrayList, because progress callbacks sum over the slots while other workers
     * add theirs.
     */
    private final List<Slot> slots = new CopyOnWriteArrayList<>();
    /**
     * Each worker thread opens one connection and reuses it for every task it runs.
     */
    private final ThreadLocal<Slot> threadSlot = new ThreadLocal<>();
    private volatile RemoteFSProgressMonitor progressMonitor;
    /**
     * pending and failure are guarded by the lock on this.
     */
    private int pending;
    private Throwable failure;

    public RemoteFSWorkers(UploadBean uploadBean, int maxTransfers) {
        this.uploadBean = uploadBean;
        // With one transfer or fewer there is no pool, and every task runs on the caller's thread.
        if (maxTransfers > 1) {
            executor = Executors.newFixedThreadPool(maxTransfers, r -> {
                Thread t = new Thread(r, "Transfer worker");
                // Daemon threads, so idle workers do not keep the JVM alive.
                t.setDaemon(true);
                return t;
            });
        } else {
            executor = null;
        }
    }

    /** Told the bytes of the transfers in progress, summed over the connections */
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        this.progressMonitor = monitor;
    }

    /**
     * Queues the task.
     * @param item what the task works on (a File or RemoteFile), for the thread name
     */
    public void submit(Object item, Task task) throws RemoteFSException, IOException {
        if (executor == null) {
            // Exceptions from the task are thrown straight out of submit.
            task.run(uploadBean.getRemoteFS());
            return;
        }
        synchronized (this) {
            pending++;
        }
        executor.execute(() -> {
            try {
                // After a failure, the tasks still queued are counted down without running.
                if (failure == null) {
                    Thread.currentThread().setName("Transfer worker: " + item);
                    Slot slot = slot();
                    try {
                        task.run(slot.remoteFS);
                    } finally {
                        // Reset so getBytesInTransfer counts only files that are still in
                        // transfer.
                        slot.bytes = 0;
                    }
                }
            } catch (Throwable t) {
                synchronized (this) {
                    // Only the first failure is kept.
                    if (failure == null) {
                        failure = t;
                    }
                }
            } finally {
                synchronized (this) {
                    pending--;
                    // Wakes awaitCompletion so it can recheck pending.
                    notifyAll();
                }
            }
        });
    }

    /** Runs the task now, on this thread and the bean's own connection */
    public void executeNow(String name, Task task) throws RemoteFSException, IOException {
        task.run(uploadBean.getRemoteFS());
    }

    /** Waits until every queued task has ended, then throws the first failure, if any */
    public void awaitCompletion() throws RemoteFSException, IOException {
        Throwable t;
        synchronized (this) {
            while (pending > 0) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag before reporting the interruption as an I/O
                    // error.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for transfers");
                }
            }
            t = failure;
            // Cleared so the workers can run another batch after this failure has been thrown.
            failure = null;
        }
        if (t instanceof RemoteFSException) {
            throw (RemoteFSException) t;
        } else if (t instanceof IOException) {
            throw (IOException) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        }
    }

    /** Number of connections in use */
    public int getCurrentConnectionCount() {
        // Without a pool, the bean's single connection counts as one even before any task has run.
        return executor == null ? 1 : slots.size();
    }

    /** Bytes transferred so far of the files now in transfer */
    public long getBytesInTransfer() {
        long sum = 0;
        for (Slot slot : slots) {
            sum += slot.bytes;
        }
        return sum;
    }

    /** Stops the workers and closes their connections; queued tasks are dropped */
    @Override
    public void close() {
        if (executor != null) {
            executor.shutdownNow();
        }
        for (Slot slot : slots) {
            try {
                // Only worker connections are disconnected here. The bean's own connection is left
                // open.
                slot.remoteFS.disconnect();
            } catch (RemoteFSException | IOException ex) {
                MileNix.logger.fine("Disconnect failed: " + ex.getMessage());
            }
        }
        slots.clear();
    }

    /** The connection of the current worker thread, opened on first use */
    private Slot slot() throws RemoteFSException, IOException {
        Slot slot = threadSlot.get();
        if (slot == null) {
            slot = new Slot();
            RemoteFSDelegate fs = RemoteFSBean.createInstance();
            fs.setProtocol(uploadBean.getProtocol());
            fs.setForceUTF8(uploadBean.isFtpForceUTF8());
            fs.setPassiveMode(uploadBean.isPassiveMode());
            fs.setPort(uploadBean.getFtpPort());
            fs.setTrackDiskSpaceUsage(uploadBean.isMyjalbum());
            final Slot s = slot;
            // Stores this connection's count and then reports the sum over all connections.
            fs.setProgressMonitor(bytes -> {
                s.bytes = bytes;
                RemoteFSProgressMonitor m = progressMonitor;
                if (m != null) {
                    m.bytesTransferred(getBytesInTransfer());
                }
            });
            // When connect throws, the slot is not stored, so the thread's next task tries to
            // connect again.
            fs.connect(uploadBean.getFtpServer(), uploadBean.getFtpUser(), uploadBean.getFtpPassword());
            slot.remoteFS = fs;
            threadSlot.set(slot);
            slots.add(slot);
        }
        return slot;
    }

    private static class Slot {
        RemoteFSDelegate remoteFS;
        /**
         * Volatile because the transfer thread writes it while other threads sum it.
         */
        volatile long bytes;
    }
}
