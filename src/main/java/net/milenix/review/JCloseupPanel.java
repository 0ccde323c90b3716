package net.milenix.review;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.RenderingHints;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;

/**
 * One image of the review grid, scaled to fit. While the pointer is over it, a bar on top shows
 * the file name and a delete button.
 */
@SuppressWarnings("serial")
class JCloseupPanel extends JPanel {

	private final ReviewMode reviewMode;
	private AlbumObject ao;
	private Image image;
	private final JLabel nameLabel = new JLabel();
	private final JPanel glassBar = new JPanel(new BorderLayout());

	JCloseupPanel(ReviewMode reviewMode, AlbumObject ao) {
		super(new BorderLayout());
		this.reviewMode = reviewMode;
		setOpaque(true);
		setBackground(Color.black);
		setBorder(BorderFactory.createLineBorder(Color.black, 2));

		nameLabel.setForeground(Color.white);
		JButton delete = new JButton(Msg.get("slideshow.delete"));
		delete.setFocusable(false);
		delete.addActionListener(e -> {
			if (this.ao != null) {
				reviewMode.thumbStrip.deleteImage(this);
			}
		});
		glassBar.setBackground(new Color(0, 0, 0, 160));
		glassBar.setOpaque(false);
		glassBar.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		glassBar.add(nameLabel, BorderLayout.CENTER);
		glassBar.add(delete, BorderLayout.EAST);
		glassBar.setVisible(false);
		add(glassBar, BorderLayout.NORTH);

		setAO(ao);
	}

	AlbumObject getAO() {
		return ao;
	}

	/**
	 * Shows another album object (null for an empty slot); its image loads in the background.
	 */
	void setAO(AlbumObject ao) {
		if (ao == this.ao && (ao == null || image != null)) {
			return;
		}
		this.ao = ao;
		image = null;
		nameLabel.setText(ao != null ? ao.getName() : "");
		repaint();
		if (ao == null) {
			return;
		}
		new SwingWorker<Image, Void>() {
			@Override
			protected Image doInBackground() throws Exception {
				return reviewMode.slideCache.getImage(ao);
			}

			@Override
			protected void done() {
				try {
					// A newer object may have been set while this one loaded.
					if (JCloseupPanel.this.ao == ao) {
						image = get();
						repaint();
					}
				} catch (InterruptedException | ExecutionException ex) {
					Logger.getLogger(JCloseupPanel.class.getName()).log(Level.WARNING, "Can't load " + ao.getName(), ex);
				}
			}
		}.execute();
	}

	/**
	 * Shows the bar when show is true and the pointer is over this panel.
	 */
	void handleGlassPanelVisibility(boolean show) {
		boolean over = false;
		if (show && ao != null && isShowing()) {
			PointerInfo pi = MouseInfo.getPointerInfo();
			if (pi != null) {
				Point p = pi.getLocation();
				SwingUtilities.convertPointFromScreen(p, this);
				over = contains(p);
			}
		}
		if (glassBar.isVisible() != over) {
			glassBar.setVisible(over);
			revalidate();
			repaint();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Image im = image;
		if (im == null) {
			return;
		}
		int iw = im.getWidth(null);
		int ih = im.getHeight(null);
		if (iw <= 0 || ih <= 0) {
			return;
		}
		int w = getWidth() - 4;
		int h = getHeight() - 4;
		double scale = Math.min((double) w / iw, (double) h / ih);
		int dw = (int) (iw * scale);
		int dh = (int) (ih * scale);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(im, (getWidth() - dw) / 2, (getHeight() - dh) / 2, dw, dh, null);
		g2.dispose();
	}

	@Override
	protected void paintChildren(Graphics g) {
		if (glassBar.isVisible()) {
			g.setColor(glassBar.getBackground());
			g.fillRect(glassBar.getX(), glassBar.getY(), glassBar.getWidth(), glassBar.getHeight());
		}
		super.paintChildren(g);
	}
}
