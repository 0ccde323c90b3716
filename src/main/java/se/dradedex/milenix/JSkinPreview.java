/*
 * A transparent panel that shows a skin preview in a shadowed, line-bordered label placed below a
 * spacer. It displays a loading message until setImage loads an image file or setText renders a
 * string into an image.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import se.dradedex.component.ShadowBorder;
import se.dradedex.component.buttonbar.PercentLayout;

public class JSkinPreview extends JPanel {

	JLabel imageLabel = new JLabel();

	private String text;

	public JSkinPreview() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() throws Exception {
		setOpaque(false);
		setFocusable(false);
		imageLabel.setFocusable(false);
		Border border = BorderFactory.createLineBorder(new Color(0x333333));
		border = BorderFactory.createCompoundBorder(new ShadowBorder(), border);
		imageLabel.setBorder(border);
		imageLabel.setToolTipText("");
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		imageLabel.setText(Msg.get("edit.loadingPreviewInfo"));
		setLayout(new PercentLayout());
		JPanel imageLabelPanel = new JPanel(new BorderLayout());
		imageLabelPanel.setOpaque(false);
		imageLabelPanel.add(imageLabel, BorderLayout.NORTH);
		add(new JLabel(), "210");
		add(imageLabelPanel);
	}

	/**
	 * Loads the image from the file's absolute path and clears the loading text so only the icon
	 * shows.
	 */
	public void setImage(File imageFile) {
		String fileName = imageFile.getAbsolutePath();
		ImageIcon ii = new ImageIcon(fileName);
		imageLabel.setIcon(ii);
		imageLabel.setText("");
	}

	public void setText(String text) {
		// createImage returns null while the panel is not displayable, in which case the call does
		// nothing. The text is centred on x = 150 and placed a quarter font height below y = 50;
		// for example, a string 100 pixels wide with a 16-pixel font height is drawn at x = 100, y
		// = 54.
		java.awt.Image image = createImage(280, 100);
		if (image != null) {
			Graphics g = image.getGraphics();
			FontMetrics fm = g.getFontMetrics();
			Rectangle2D bounds = fm.getStringBounds(text, g);
			g.drawString(text, 150 - (int)(bounds.getWidth()/2.0), 50 + fm.getHeight()/4);
			g.dispose();
			imageLabel.setIcon(new javax.swing.ImageIcon(image));
			imageLabel.setText("");
		}
	}
}
