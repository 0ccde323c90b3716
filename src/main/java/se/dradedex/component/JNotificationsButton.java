/*
 * Paints a count badge over a tool bar button: setNotifications stores the count and repaints, and
 * paintComponent draws a red rounded badge with the number at the top right corner after the
 * normal button painting.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;

/**
 * Tool bar button for the earlier notifications, with a red badge showing how many there are.
 */
public class JNotificationsButton extends JToolBarButton {

	private int notifications;

	public JNotificationsButton(Action action) {
		super(action, false);
	}

	public void setNotifications(int count) {
		// Negative counts are clamped to zero, so a badge never shows a negative number.
		this.notifications = Math.max(0, count);
		repaint();
	}

	public int getNotifications() {
		return notifications;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A zero count paints only the plain button, with no badge.
		if (notifications == 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Counts above 99 show as "99+", keeping the badge narrow.
		String text = notifications > 99 ? "99+" : Integer.toString(notifications);
		// The badge font is 3 points smaller than the button font, but never below 8: a 12 point
		// font gives 9, a 10 point font gives 8.
		g2.setFont(getFont().deriveFont(Font.BOLD, Math.max(8f, getFont().getSize2D() - 3f)));
		FontMetrics fm = g2.getFontMetrics();
		int h = fm.getAscent() + 2;
		// The width is never below the height, so a single digit gives a circle and longer text a
		// pill.
		int w = Math.max(h, fm.stringWidth(text) + 6);
		int x = getWidth() - w - 1;
		g2.setColor(new Color(0xd03030));
		g2.fillRoundRect(x, 1, w, h, h, h);
		g2.setColor(Color.WHITE);
		g2.drawString(text, x + (w - fm.stringWidth(text)) / 2, 1 + fm.getAscent());
		g2.dispose();
	}
}
