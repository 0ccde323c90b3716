package net.milenix.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.Timer;

/**
 * Plays time based animations on the Swing event thread. Each running animation is called back
 * about 60 times a second with its {@link Control}, whose normalized time runs from 0 to 1 over the
 * duration (and back to 0 again when auto reversing).
 */
public class Animator {

    private static final Animator instance = new Animator();

    /**
     * Copy-on-write so tick can remove entries while iterating, and a frame callback can start a
     * new animation mid-tick.
     */
    private final List<Control> running = new CopyOnWriteArrayList<>();
    /**
     * 16 ms is about 60 frames a second. Coalescing merges ticks that fall behind into one.
     */
    private final Timer timer = new Timer(16, e -> tick());

    public static Animator getInstance() {
        return instance;
    }

    private Animator() {
        timer.setCoalesce(true);
    }

    /**
     * Starts an animation lasting the given number of milliseconds per cycle.
     */
    public Control playFor(int millis, Consumer<Control> frame) {
        Control c = new Control(millis, frame);
        running.add(c);
        if (!timer.isRunning()) {
            timer.start();
        }
        return c;
    }

    private void tick() {
        // One timestamp per tick, so all animations in a frame agree on the time.
        long now = System.currentTimeMillis();
        for (Control c : running) {
            if (!c.aborted) {
                c.step(now);
            }
            // Removed only after stepping, so a finished animation still gets its final frame.
            if (c.aborted || c.done) {
                running.remove(c);
            }
        }
        if (running.isEmpty()) {
            timer.stop();
        }
    }

    /**
     * Handle of one running animation.
     */
    public static class Control {

        private final int duration;
        private final Consumer<Control> frame;
        private final long startTime = System.currentTimeMillis();
        private int cycleCount = 1;
        private boolean autoReverse;
        private float current;
        /**
         * Volatile so an abort from another thread is seen by the next tick.
         */
        private volatile boolean aborted;
        private boolean done;
        private Runnable onDone;

        Control(int duration, Consumer<Control> frame) {
            // At least 1 so the divisions in step never divide by zero.
            this.duration = Math.max(1, duration);
            this.frame = frame;
        }

        private void step(long now) {
            int cycleLength = autoReverse ? 2 * duration : duration;
            long elapsed = now - startTime;
            // Example: duration 200 with auto reverse and 2 cycles ends at 2 × 400 = 800 ms. A
            // cycle count of 0 or less ends on the first step.
            if (elapsed >= (long) cycleLength * cycleCount) {
                done = true;
                // An auto-reversing animation ends at its start value of 0; otherwise it ends at
                // 1.
                current = autoReverse ? 0 : 1;
            } else {
                long inCycle = elapsed % cycleLength;
                // Example: duration 200 with auto reverse and 300 ms into the cycle gives (400 −
                // 300) / 200 = 0.5 on the way back.
                current = inCycle <= duration ? inCycle / (float) duration : (cycleLength - inCycle) / (float) duration;
            }
            frame.accept(this);
            // Runs after the final frame, and not if the frame callback aborted the animation.
            if (done && !aborted && onDone != null) {
                onDone.run();
            }
        }

        /**
         * Normalized time of the current cycle, 0 to 1.
         */
        public float getCurrentTimeNormalized() {
            return current;
        }

        public Control setCycleCount(int cycleCount) {
            this.cycleCount = cycleCount;
            return this;
        }

        /**
         * When set, each cycle plays forward and then backward.
         */
        public Control setAutoReverse(boolean autoReverse) {
            this.autoReverse = autoReverse;
            return this;
        }

        /**
         * Runs when the animation has played to its end; not after an abort.
         */
        public void onDone(Runnable onDone) {
            this.onDone = onDone;
        }

        public void abort() {
            aborted = true;
        }

        public boolean isAborted() {
            return aborted;
        }
    }
}
