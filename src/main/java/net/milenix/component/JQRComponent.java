package net.milenix.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import se.dradedex.milenix.Msg;

/**
 * Shows a URL as a QR code for a phone camera to scan. Made without a URL (to be set later), it
 * also offers a "keep open" check box for the window that shows it.
 */
public class JQRComponent extends JPanel {

    /**
     * Visible only with the no-argument constructor, so only then can isKeepOpen return true.
     */
    private final JCheckBox keepOpen = new JCheckBox(Msg.get("ui.keepOpen"));
    private BitMatrix matrix;

    private final JComponent code = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(Color.white);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (matrix == null) {
                return;
            }
            // Whole pixels per module keep the code sharp; the white margin is the quiet zone.
            int modules = matrix.getWidth();
            int size = Math.min(getWidth(), getHeight());
            // Dividing by modules + 8 leaves a four-module quiet zone on each side. Example: 240
            // px and 25 modules give 240 / 33 = 7 px per module, a 175 px code centred at 32 px.
            int module = Math.max(1, size / (modules + 8));
            int x0 = (getWidth() - modules * module) / 2;
            int y0 = (getHeight() - modules * module) / 2;
            g.setColor(Color.black);
            for (int y = 0; y < modules; y++) {
                for (int x = 0; x < modules; x++) {
                    if (matrix.get(x, y)) {
                        g.fillRect(x0 + x * module, y0 + y * module, module, module);
                    }
                }
            }
        }
    };

    public JQRComponent() {
        this(null);
        // Set after this(null), as that constructor hides the box.
        keepOpen.setVisible(true);
    }

    public JQRComponent(String url) {
        super(new BorderLayout());
        code.setPreferredSize(new Dimension(240, 240));
        add(code, BorderLayout.CENTER);
        keepOpen.setVisible(false);
        add(keepOpen, BorderLayout.SOUTH);
        setUrl(url);
    }

    /**
     * Encodes a new URL; null clears the code.
     */
    public void setUrl(String url) {
        matrix = null;
        if (url != null && !url.isEmpty()) {
            try {
                // A size of 0 by 0 and margin 0 give one matrix cell per module; painting does the
                // scaling and draws the quiet zone.
                matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0,
                        Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                                EncodeHintType.MARGIN, 0,
                                EncodeHintType.CHARACTER_SET, "UTF-8"));
            } catch (WriterException ex) {
                // matrix is already null here, so a URL that cannot be encoded leaves no code.
                throw new IllegalArgumentException("Can't encode as QR code: " + url, ex);
            }
        }
        code.setToolTipText(url);
        repaint();
    }

    /**
     * True when the user asked the window showing the code to stay open.
     */
    public boolean isKeepOpen() {
        return keepOpen.isVisible() && keepOpen.isSelected();
    }
}
