/*
 * Stopwatch accumulates elapsed time over start/stop intervals and formats it as minutes and
 * seconds. start records System.nanoTime, stop adds the open interval to the running total, and
 * getMillis includes any still-open interval. trace uses a shared static stopwatch, started on its
 * first call, to print the caller's location with the time since then, while printDelta reports
 * the time since the previous printDelta.
 */
package se.dradedex.util;

import java.text.DecimalFormat;

import se.dradedex.milenix.Msg;

/* Somewhat naive stop watch class, useful for measuring running
   times. */
public class Stopwatch implements Comparable {

    private long startTime = 0;
    /**
     * Total of completed intervals only; an open interval is added on read.
     */
    private long nanos = 0;
    private boolean running = false;
    private String label = "";
    /**
     * Millisecond reading at the last printDelta; starting at zero makes the first delta the total
     * so far.
     */
    private long lastSample = 0;
    
    public Stopwatch() {}

    public Stopwatch(String label) {
        this.label = label+": ";
    }
    
    public Stopwatch start() {
        // A start while already running keeps the original start time.
        if (!running) {
            startTime = System.nanoTime();
            running = true;
        }
        return this;
    }

    public Stopwatch stop() {
        if (running) {
            synchronized(this) {
                // Rechecked under the lock so two concurrent stop calls add the interval once.
                if (running) {
                    nanos += (System.nanoTime() - startTime);
                    running = false;
                }
            }
        }
        return this;
    }

    public Stopwatch reset() {
        // Leaves the running state unchanged; a running watch restarts its interval from now.
        startTime = System.nanoTime();
        nanos = 0;
        return this;
    }

    public double getSecs() {
        return getMillis()/1000.0;
    }
            
    public long getMillis() {
        if (running)
            return (System.nanoTime() - startTime + nanos)/1000000L;
        else
            return (nanos/1000000L);
    }

    public void setMillis(long millis) {
        // Replaces the accumulated total; an open interval still counts on top.
        nanos = (millis * 1000000L);
    }
            

    private static Stopwatch stopwatch;
    
    public static String trace() {
        if (stopwatch == null) {
            stopwatch = new Stopwatch();
            stopwatch.start();
        }
        StackTraceElement[] elem = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace and index 1 is trace, so index 2 is trace's caller.
        StackTraceElement last = elem[2];
        String s =  " at "+last.getClassName()+"."+last.getMethodName()+"("+last.getFileName()+":"+last.getLineNumber()+") "+stopwatch;
        System.out.println(s);
        return s;
    }
    
    private static DecimalFormat threeDec = new DecimalFormat("0.###");

    public String toString() {
        // Example: 125500 ms gives 125.5 s, 2 minutes, and 5.5 s left, shown as "2m 5.5s" in the
        // fallback.
        float secs = getMillis()/1000F;
        int mins = ((int)secs)/60;
        secs -= mins * 60;
        try {
            // Any failure of the localized lookup, including errors, falls back to a plain "s"
            // suffix.
            return label + ((mins > 0) ? (mins+"m "):"")
            + Msg.get("ui.nSecondsShort", threeDec.format(secs));
        }
        catch (Throwable ex) {
            return label + ((mins > 0) ? (mins+"m "):"")
                    + threeDec.format(secs) + "s";
        }
    }

    public void print() {
        System.out.println(this);
    }

    public String printDelta(String msg) {
        long current = getMillis();
        long deltaMillis = current-lastSample;
        lastSample = current;
        float secs = deltaMillis/1000F;
        int mins = ((int)secs)/60;
        secs -= mins * 60;
        // Seconds here use default float formatting, not the three-decimal pattern.
        String ret = label + msg + ": " + ((mins > 0) ? (mins+"m "):"")
            + secs +"s";
        System.out.println(ret);
        return ret;
    }

    public boolean isRunning() {
        return running;
    }

    
    public int compareTo(Object o) {
        Stopwatch other = (Stopwatch)o;
        // The millisecond difference is truncated to int.
        return (int)(getMillis()-other.getMillis());
    }
}
