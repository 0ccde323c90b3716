package net.milenix.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Level meter for audio: a bar on a decibel scale, green up to -12 dB, yellow to -3 dB and red
 * above, with a peak mark that falls back slowly.
 */
public class JVUMeter extends JComponent {

    /**
     * The scale spans 48 dB; anything quieter than -48 dB shows as empty.
     */
    private static final double RANGE_DB = 48;

    private final int max;
    private volatile double level;
    private volatile double peak;

    public JVUMeter(int max) {
        this.max = max;
        setPreferredSize(new Dimension(200, 10));
    }

    /**
     * Sets the current amplitude, 0 to the maximum given to the constructor. Safe to call from any
     * thread.
     */
    public void setValue(int value) {
        // abs lets negative samples count as well.
        level = toFraction(Math.abs(value));
        // The peak falls by 0.02 of the width per call, so it decays at a rate set by how often
        // setValue is called: 50 calls take it from full to empty.
        peak = Math.max(level, peak - 0.02);
        repaint();
    }

    private double toFraction(int value) {
        if (value <= 0) {
            return 0;
        }
        // Values above max are clamped, so the fraction stays at most 1. Example: max 32767 and
        // value 8192 give about -12 dB, so (-12 + 48) / 48 = 0.75, where yellow starts.
        double db = 20 * Math.log10((double) Math.min(value, max) / max);
        return Math.max(0, (db + RANGE_DB) / RANGE_DB);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            // Clearing on disable keeps a stale level from showing when the meter is enabled
            // again.
            level = 0;
            peak = 0;
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Color back = UIManager.getColor("ProgressBar.background");
        g.setColor(back != null ? back : Color.darkGray);
        g.fillRect(0, 0, w, h);
        if (!isEnabled()) {
            return;
        }
        int filled = (int) (w * level);
        int yellowStart = (int) (w * (RANGE_DB - 12) / RANGE_DB);
        int redStart = (int) (w * (RANGE_DB - 3) / RANGE_DB);
        g.setColor(new Color(0x3cb043));
        g.fillRect(0, 0, Math.min(filled, yellowStart), h);
        if (filled > yellowStart) {
            g.setColor(new Color(0xf2c230));
            g.fillRect(yellowStart, 0, Math.min(filled, redStart) - yellowStart, h);
        }
        if (filled > redStart) {
            g.setColor(new Color(0xe03c31));
            g.fillRect(redStart, 0, filled - redStart, h);
        }
        int p = (int) (w * peak);
        if (p > 0) {
            g.setColor(getForeground());
            // Kept inside the width, so a full peak still shows its 2 px mark.
            g.fillRect(Math.min(p, w - 2), 0, 2, h);
        }
    }
}
