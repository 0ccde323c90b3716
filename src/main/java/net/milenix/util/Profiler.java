package net.milenix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sums the time spent in named code sections. Use as
 * {@code try (Profiler.Sample s = Profiler.profile()) { ... }}; without a name the section is named
 * after the calling method. Printing the instance lists the sections.
 */
public class Profiler {

    public static final Profiler instance = new Profiler();

    /**
     * Each value is {call count, total nanoseconds}. Insertion order is kept, so toString lists
     * sections in the order they were first closed.
     */
    private final Map<String, long[]> totals = new LinkedHashMap<>();

    public static Profiler getInstance() {
        return instance;
    }

    public static Sample profile() {
        // skip(1) drops profile() itself, so the first frame left is the caller, named as simple
        // class name dot method, or "?" if there is none.
        String name = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()
                .map(f -> simpleName(f.getClassName()) + "." + f.getMethodName()).orElse("?"));
        return new Sample(name);
    }

    public static Sample profile(String name) {
        return new Sample(name);
    }

    private static String simpleName(String className) {
        // With no dot, lastIndexOf gives -1 and the whole name is kept.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public synchronized void reset() {
        totals.clear();
    }

    synchronized void add(String name, long nanos) {
        long[] t = totals.computeIfAbsent(name, k -> new long[2]);
        t[0]++;
        t[1] += nanos;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, long[]> e : totals.entrySet()) {
            long[] t = e.getValue();
            // Nanoseconds to milliseconds: 2,500,000 ns prints as 2.5 ms.
            sb.append(String.format("%-50s %8d calls %10.1f ms%n", e.getKey(), t[0], t[1] / 1e6));
        }
        return sb.toString();
    }

    /**
     * One timing of a section; closing it adds the elapsed time to the profiler.
     */
    public static class Sample implements AutoCloseable {

        private final String name;
        /**
         * Timing starts when the Sample is created, not when the try body begins.
         */
        private final long start = System.nanoTime();
        private boolean closed;

        Sample(String name) {
            this.name = name;
        }

        @Override
        public void close() {
            // A second close does nothing, so one Sample is counted once.
            if (!closed) {
                closed = true;
                instance.add(name, System.nanoTime() - start);
            }
        }
    }
}
