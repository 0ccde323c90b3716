/*
 * Borderless startup window sized to its splash image, taken from res/splash.png under the program
 * directory when that file exists, otherwise from a bundled image. A panel paints the image; for
 * the bundled image it also draws a badge picked by license type and a version string, and clicks
 * on the window are handled. The first paint reveals the spinner and asks for a repaint, so the
 * version text appears from the second paint on. Hiding the window stops the spinner, and onError
 * hides it and opens an error frame.
 */
package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JWindow;

import se.dradedex.component.JProgressSpinner;

class SplashScreen extends JWindow {
    private final int AWARD_YOFFSET = 100;
    private BufferedImage splash;
    private Image background;
    /**
     * Checked with exists() during init and on every paint, so the extra drawing follows whether
     * the file is present at that moment.
     */
    private File customSplash = new File(Config.getConfig().progDir, "res/splash.png");
    boolean firstPaint = true;
    private JProgressSpinner spinner = new JProgressSpinner(34);
    private ImageIcon licenseBadge;

    public SplashScreen() {
        // JWindow needs an owner, so a new unshown Frame is passed.
        super(new Frame());
        // Failures during init are only printed, and the window is still built.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (!b) {
            spinner.setSpinning(false);
        }
    }

    private void init() throws Exception{
        LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
        String type = mgr.getLicenseType();
        // For a license type T the resource is /icons/standard/badges/T-badge.png; if it is not
        // found licenseBadge stays null and no badge is drawn.
        URL url = LicenseManager.class.getResource("/icons/standard/badges/" + type + "-badge.png");
        if (url != null) {
            licenseBadge = new ImageIcon(url);
        }
        ImageIcon ii = customSplash.exists() ? new ImageIcon(customSplash.getPath())
                : new ImageIcon(getClass().getResource("images/splash.png"));
        // The splash image is copied into an ARGB buffer because its size is used for the
        // window and it is drawn with Src compositing.
        splash = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = splash.getGraphics();
        g.drawImage(ii.getImage(), 0, 0, splash.getWidth(), splash.getHeight(), null);

		setSize(splash.getWidth(), splash.getHeight());
		setLocationRelativeTo(null);
		setBackground(Color.black);

        // Only the bundled splash gets the click handler: an Alt-click dumps threads, any other
        // click calls ribbit().
        if (!customSplash.exists()) {
            addMouseListener(new MouseAdapter(){
                @Override
                public void mouseClicked(MouseEvent e){
                    if (e.isAltDown()) {
                        MileNix.dumpThreads();
                    } else {
                        Frog dor = new Frog();
                        dor.ribbit();
                    }
                }
            });
        }
        add(new JSplashPanel(), BorderLayout.CENTER);
        validate();
    }

    private class JSplashPanel extends JPanel {
        public JSplashPanel() {
            init();
        }

        public JSplashPanel(LayoutManager layout) {
            init();
        }

        private void init() {
            setBackground(Color.black);
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
            setOpaque(true);

            // The spinner stays hidden until the first paint of the bundled splash.
            spinner.setHidden(true);
            spinner.setVisible(false);
            spinner.setForeground(Color.white);
            add(spinner, BorderLayout.SOUTH);
        }

        @Override
        public void paintComponent(Graphics gg) {
            Graphics2D g = (Graphics2D)gg;
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            if (background != null) {
                g.drawImage(background, 0, 0, null);
            }
            Composite oldComposite = g.getComposite();
            // Src compositing replaces destination pixels, alpha included, so the splash is copied
            // as is rather than blended with what was drawn beneath it.
            g.setComposite(AlphaComposite.Src);
            g.drawImage(splash, 0, 0, this);
            // The previous composite is restored so the badge and text are drawn with normal
            // blending.
            g.setComposite(oldComposite);
            if (customSplash.exists()) return;

            if (licenseBadge != null) {
                g.drawImage(licenseBadge.getImage(), 228, 75, null);
            }

            // The first paint shows the spinner and schedules a repaint instead of drawing the
            // version text.
            if (!firstPaint) {
                g.setFont(new Font("SansSerif", Font.BOLD, 12));
                g.setColor(Color.lightGray);
				String versionText = "34.2.1";
                g.drawString(versionText, 228, 68);
            } else {
                spinner.setHidden(false);
                spinner.setVisible(true);
                firstPaint = false;
                repaint();
            }
        }
    }

    /**
     * Hides the splash so the error frame is not covered by it.
     */
    void onError(Throwable t) {
        setVisible(false);
        new JErrorFrame(t);
    }

}
