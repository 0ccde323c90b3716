package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * Panel shown over a window's content, near the top and centered, while the rest of the window is
 * dimmed and blocked. activate shows it; close (or a click outside it) removes it.
 *
 * @param <W> the window type
 */
public class JModalPanel<W extends RootPaneContainer> extends JPanel {

	protected final W window;
	private final JComponent shade = new JComponent() {
		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(new Color(0, 0, 0, 40));
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	};

	public JModalPanel(W window) {
		this.window = window;
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(8, 8, 8, 8)));
		// Clicks outside the panel close it; the shade swallows all other mouse input.
		shade.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				close();
			}
		});
		// This empty listener makes the shade the target of mouse motion, so moves and drags do
		// not reach the components beneath.
		shade.addMouseMotionListener(new MouseAdapter() {
		});
	}

	public boolean isActive() {
		return getParent() != null;
	}

	/** Shows the panel over the window. */
	public void activate() {
		JLayeredPane layers = window.getLayeredPane();
		// A second activate only places the panel again; the shade is not added twice.
		if (getParent() != layers) {
			// The shade covers the layered pane at its size at this moment.
			shade.setBounds(0, 0, layers.getWidth(), layers.getHeight());
			layers.add(shade, JLayeredPane.MODAL_LAYER);
			// The panel is one layer above the shade, so clicks inside it reach the panel and do
			// not close it.
			layers.add(this, Integer.valueOf(JLayeredPane.MODAL_LAYER + 1));
		}
		Dimension size = getPreferredSize();
		int width = Math.min(size.width, layers.getWidth());
		// Width is limited to the pane's width. Example: a 900x600 pane and a 400x200 panel give x
		// 250, y 100.
		setBounds((layers.getWidth() - width) / 2, Math.max(0, layers.getHeight() / 6), width, size.height);
		setVisible(true);
		validate();
		layers.repaint();
	}

	/** Removes the panel (and the shade) from the window. */
	public void close() {
		JLayeredPane layers = window.getLayeredPane();
		setVisible(false);
		if (getParent() == layers) {
			layers.remove(this);
			layers.remove(shade);
			layers.repaint();
		}
	}
}
