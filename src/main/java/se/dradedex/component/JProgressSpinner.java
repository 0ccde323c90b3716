package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Spinning wheel showing that work is going on. workStarted/workDone count running jobs; it spins while
 * the count is above zero (or while setSpinning(true)). A hidden spinner keeps its size but paints
 * nothing while idle.
 */
public class JProgressSpinner extends JComponent {

	private static final int SPOKES = 12;

	private final int size;
	private final Timer timer;
	private int frame;
	private int work;
	private boolean spinning;
	private boolean hidden;

	public JProgressSpinner() {
		this(16);
	}

	public JProgressSpinner(int size) {
		this(size, false);
	}

	/** @param spinning whether it spins from the start */
	public JProgressSpinner(int size, boolean spinning) {
		this.size = size;
		// 80 ms per frame over 12 spokes: one turn in 960 ms.
		timer = new Timer(80, e -> {
			frame = (frame + 1) % SPOKES;
			repaint();
		});
		setOpaque(false);
		setSpinning(spinning);
	}

	public void setDelay(int millis) {
		timer.setDelay(millis);
	}

	/**
	 * Jobs are counted, so the spinner stops only when every started job is done. A surplus
	 * workDone leaves the count at zero.
	 */
	public synchronized void workStarted() {
		work++;
		update();
	}

	public synchronized void workDone() {
		work = Math.max(0, work - 1);
		update();
	}

	public void setSpinning(boolean spinning) {
		this.spinning = spinning;
		update();
	}

	public boolean isSpinning() {
		// Spins while either the flag is set or jobs are running.
		return spinning || work > 0;
	}

	/** When hidden, nothing is painted while idle; the space stays reserved. */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		repaint();
	}

	public boolean isHidden() {
		return hidden;
	}

	private void update() {
		if (isSpinning()) {
			timer.start();
		}
		else {
			timer.stop();
		}
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		// A preferred size set from outside wins over the computed one.
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Insets in = getInsets();
		return new Dimension(size + in.left + in.right, size + in.top + in.bottom);
	}

	@Override
	public Dimension getMinimumSize() {
		// The minimum equals the preferred size, so layouts do not shrink the wheel.
		return getPreferredSize();
	}

	@Override
	public void removeNotify() {
		// The timer stops when the spinner is removed. addNotify starts it again through update if
		// it should still spin.
		timer.stop();
		super.removeNotify();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		update();
	}

	@Override
	protected void paintComponent(Graphics g) {
		boolean active = isSpinning();
		// A hidden idle spinner paints nothing, but getPreferredSize still reserves its space.
		if (hidden && !active) {
			return;
		}
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		// Spokes run from 25% to 45% of the smaller side. Example: 16 px gives 4 to 7.2 px, with a
		// 1.6 px stroke.
		int d = Math.min(w, h);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.translate(in.left + w / 2.0, in.top + h / 2.0);
		g2.setStroke(new BasicStroke(Math.max(1.5f, d / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Color fg = getForeground() != null ? getForeground() : Color.GRAY;
		for (int i = 0; i < SPOKES; i++) {
			// The spoke at the current frame is darkest; the others fade behind it. Idle: all faint.
			int age = (frame - i + SPOKES) % SPOKES;
			// Example: age 0 gives 255, age 11 gives 72; idle spokes all use 60.
			int alpha = active ? 255 - age * 200 / SPOKES : 60;
			g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), alpha));
			// Angle 0 points right and y grows downward, so the darkest spoke moves clockwise as
			// frame increases.
			double angle = 2 * Math.PI * i / SPOKES;
			double r1 = d * 0.25, r2 = d * 0.45;
			g2.drawLine((int) Math.round(Math.cos(angle) * r1), (int) Math.round(Math.sin(angle) * r1),
					(int) Math.round(Math.cos(angle) * r2), (int) Math.round(Math.sin(angle) * r2));
		}
		g2.dispose();
	}
}
