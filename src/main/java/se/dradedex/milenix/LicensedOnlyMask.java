/*
 * Overlays a settings window with a translucent, tiled, angled text watermark while no valid
 * license exists. The component sits on the owner's layered pane at popup layer and tracks its
 * bounds. Its visibility is rechecked whenever the license manager fires licenseValid or the
 * owner's tab selection changes, and it stays hidden on the general panel.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

import net.milenix.filters.TextFilter;

import se.dradedex.util.LaF;

public class LicensedOnlyMask extends JComponent {

	/**
	 * Weakly held cache of the rendered watermark; once the garbage collector clears it, the next
	 * paint renders it again.
	 */
	WeakReference<BufferedImage> buf;
	TextFilter tf = new TextFilter();

	@Override
	protected void paintComponent(Graphics g) {
		BufferedImage bi = buf != null ? buf.get() : null;
		if (bi == null) {
			// Sized to the component's current bounds, so the resize listener must drop the cache
			// for a new size to take effect.
			bi = getGraphicsConfiguration().createCompatibleImage(getWidth(),
					getHeight(), BufferedImage.TRANSLUCENT);
			tf.setText(Msg.get("ui.licensedOnlyMask") + " ");
			tf.filter(bi, new HashMap<String, Object>());
			buf = new WeakReference<>(bi);
		}
		g.drawImage(bi, 0, 0, null);
	}

	public LicensedOnlyMask(final JSettingsWindow owner) {
		tf.setSize(30);
		tf.setStrengthPercent(7);
		tf.setAngle(30);
		tf.setMargin(23);
		tf.setTile(true);
		tf.setAntialias(false);
		tf.setRowOffsetPercent(30);
		tf.setColor(LaF.isDark() ? Color.white : Color.black);
		setBounds(owner.getLayeredPane().getBounds());
		owner.getLayeredPane().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				setBounds(owner.getLayeredPane().getBounds());
				buf = null;
			}
		});
		owner.getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
		owner.getLayeredPane().validate();
		LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
		// Same test as shouldShow, applied once before the listeners exist.
		setVisible(!mgr.isLicenseValid() && owner.buttonBarPane.getSelectedComponent() != owner.generalPanel);
		mgr.addPropertyChangeListener("licenseValid",(pce) -> setVisible(shouldShow(owner)));
		owner.buttonBarPane.addChangeListener((ce) -> setVisible(shouldShow(owner)));
	}

	private boolean shouldShow(JSettingsWindow owner) {
		LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
		return  !mgr.isLicenseValid() && owner.buttonBarPane.getSelectedComponent() != owner.generalPanel;
	}

}
