/*
 * Detects a hung event dispatch thread with a heartbeat. Every CHECK_MILLIS a daemon timer
 * compares the last heartbeat with the current time, then posts a task to the event thread that
 * renews the heartbeat. A gap longer than HANG_MILLIS logs all thread stacks once, and the
 * reported flag is cleared only after the event thread answers again. run and stop only schedule
 * or cancel the task, and the timer thread is kept for reuse.
 */
package se.dradedex.milenix;

import java.awt.EventQueue;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Watches the event dispatch thread: when it has not answered for a while (the user interface
 * hangs) the stacks of all threads are written to the log, once per hang. Can be paused while a
 * native dialog legitimately blocks the thread.
 */
public class Watchdog {

    static final long CHECK_MILLIS = 2000;
    static final long HANG_MILLIS = 10000;

    private static final Watchdog instance = new Watchdog();

    private final AtomicLong lastAnswer = new AtomicLong();
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> task;
    private volatile boolean enabled = true;
    /**
     * Only check reads and writes this, and check runs on the single timer thread, so it needs no
     * locking.
     */
    private boolean reported;

    private Watchdog() {
    }

    public static Watchdog getInstance() {
        return instance;
    }

    /** Starts watching. */
    public synchronized void run() {
        if (isRunning()) {
            return;
        }
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Watchdog");
                t.setDaemon(true);
                return t;
            });
        }
        // Setting the heartbeat to now keeps the first check from counting the time before start
        // as a hang.
        lastAnswer.set(System.currentTimeMillis());
        task = timer.scheduleWithFixedDelay(this::check, CHECK_MILLIS, CHECK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    public synchronized boolean isRunning() {
        return task != null;
    }

    /** While disabled a blocked event thread is not reported. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Resetting the heartbeat on every change restarts the hang clock, so a long native dialog
        // is not reported the moment checking resumes.
        lastAnswer.set(System.currentTimeMillis());
    }

    private void check() {
        long now = System.currentTimeMillis();
        if (!enabled) {
            lastAnswer.set(now);
        } else if (now - lastAnswer.get() > HANG_MILLIS) {
            if (!reported) {
                reported = true;
                report(now - lastAnswer.get());
            }
        } else {
            reported = false;
        }
        // The heartbeat is posted after the comparison, so the next check shows whether the event
        // thread ran it within the interval. A hung event thread never runs it, and the gap keeps
        // growing.
        EventQueue.invokeLater(() -> lastAnswer.set(System.currentTimeMillis()));
    }

    private static void report(long millis) {
        StringBuilder sb = new StringBuilder("Watchdog: the user interface has not answered for ")
                .append(millis / 1000).append(" s. Thread stacks:\n");
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            sb.append(e.getKey()).append('\n');
            for (StackTraceElement el : e.getValue()) {
                sb.append("    at ").append(el).append('\n');
            }
        }
        Logger.getLogger("milenix").warning(sb.toString());
    }
}
