/*
 * Measures throughput from a running total. update stores timestamped samples of a cumulative
 * value, doGetCurrent divides the value gained by the time spanned by the buffered samples, and
 * current caches that rate for a second. toString shows the result in kilo or mega units per
 * second.
 */
package se.dradedex.milenix;

import java.text.DecimalFormat;
import java.util.LinkedList;

public class DataRate {

  // Units to use, in increasing order
  private String kiloUnit = "KB";
  private String megaUnit = "MB";

  private DecimalFormat twoDec = new DecimalFormat("0.00");
  private Sample initial;

  private static class Sample {

    long time;
    long value;

    public Sample(long value) {
      this.time = System.nanoTime();
      this.value = value;
    }

  }

  private LinkedList<Sample> buffer = new LinkedList<Sample>();

  double lastValue;
  long timeThreshold;

  public DataRate() {
  }

  public DataRate(String kiloUnit, String MegaUnit) {
    this.kiloUnit = kiloUnit;
    this.megaUnit = MegaUnit;
  }

  public synchronized void update(long value) {
    Sample sample = new Sample(value);
    if (initial == null) {
      initial = sample;
    }
    buffer.add(sample);
    // Trim buffer - keep last few seconds
    Sample old = buffer.getFirst();
    // Drop samples more than three seconds older than the newest one, but always keep at least two
    // so that a rate can still be computed.
    while (old.time < (sample.time - 3000000000L) && buffer.size() > 2) {
      buffer.removeFirst();
      old = buffer.getFirst();
    }
  }

  public synchronized double current() {
    long now = System.nanoTime();
    // Recompute at most once per second; calls in between return lastValue.
    if ((now - timeThreshold) > 1000000000) {
      lastValue = doGetCurrent();
      timeThreshold = now;
    }
    return lastValue;
  }

  // Calculate current rate, as bytes/sec
  public synchronized double doGetCurrent() {
    if (buffer.size() > 1) {
      Sample first = buffer.getFirst();
      Sample last = buffer.getLast();
      // Timestamps are in nanoseconds: going from 0 to 3,000,000 in 1.5e9 ns gives 0.002 per ns,
      // which scales to 2,000,000 per second and prints as "1.91 MB/s".
      double rate = (double) (last.value - first.value) / (double) (last.time - first.time);
      double rateSec = rate * 1000000000;
      return rateSec;
    }
    return 0;
  }

  @Override
  public String toString() {
    double rate = current();
    if (rate > (1024.0 * 1024.0)) {
      return formatAsMega(rate) + " " + megaUnit + "/s";
    } else {
      return formatAsKilo(rate) + " " + kiloUnit + "/s";
    }
  }

  protected String formatAsMega(double value) {
    return twoDec.format(value / 1024.0 / 1024.0);
  }

  protected String formatAsKilo(double value) {
    return twoDec.format(value / 1024.0);
  }

}
