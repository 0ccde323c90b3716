/*
 * Builds a fixed-size about dialog from three stacked areas: a gradient header with the title and
 * slogan, a tabbed centre, and a bottom row with a close button. The centre holds an application
 * tab with version and license details read from LicenseManager, a team tab drawn over a bundled
 * picture, and a table of JVM system properties. The constructor builds everything through init
 * before pack, so every panel's preferred size is known when the dialog is sized. The license
 * panel's colour, rows and optional activation button all depend on the license state at
 * construction time.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.CurvedLineBorder;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.MarginIcon;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.buttonbar.PercentLayout;

/**
 * The about dialog.
 */
class JAboutWindow extends JDialog {

	/**
	 * Logo for the header's east side, with a 10 pixel right inset so it does not touch the dialog
	 * edge.
	 */
	private final Icon dorImage = new MarginIcon(new Insets(0, 0, 0, 10), Icons.get("dor-32-gradient", 64));
	private final ImageIcon teamImage = new ImageIcon(JAboutWindow.class.getResource("images/team.jpg"));
	/**
	 * Black at alpha 70 out of 255, used only for the one-pixel line under the header.
	 */
	private final Color lineColor = new Color(0, 0, 0, 70);

	/**
	 * If init throws, the stack trace is printed and the dialog is still packed and returned,
	 * possibly missing some panels.
	 */
	public JAboutWindow(Frame parent) {
		super(parent, "mileNix");
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}

		setResizable(false);
		pack();
	}

	/**
	 * Header, tabs and button row go into the north, centre and south regions, so only the tab
	 * pane stretches when the dialog is laid out.
	 */
	private void init() throws Exception {
		final Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(createTopPanel(), BorderLayout.NORTH);
		content.add(createCenterPanel(), BorderLayout.CENTER);
		content.add(createBottomPanel(), BorderLayout.SOUTH);
	}

	@SuppressWarnings("serial")
	private JComponent createTopPanel() {
		final JPanel p = new JPanel(new BorderLayout()) {
			@Override
			public void paintComponent(Graphics graphics) {
				Graphics2D g = (Graphics2D) graphics;
				// The gradient runs horizontally from x=80 to the right edge; columns left of 80
				// get the solid start colour. On a 510 pixel wide panel, the blend spans 430
				// pixels.
				Point startPoint = new Point(80, 0);
				Color startColor = MileNixColor.window;
				Point endPoint = new Point(getWidth(), 0);
				Color endColor = MileNixColor.border;
				g.setPaint(new GradientPaint(startPoint, startColor, endPoint, endColor));
				g.fillRect(0, 0, getWidth(), getHeight());
				// Paints the top two and bottom three pixel rows solid in the end colour over the
				// gradient.
				g.setColor(endColor);
				g.fillRect(0, 0, getWidth(), 1);
				g.fillRect(0, 0, getWidth(), 2);
				g.fillRect(0, getHeight() - 3, getWidth(), getHeight());
				g.fillRect(0, getHeight() - 2, getWidth(), getHeight());
			}
		};
		// A fixed preferred size, so the header does not grow with the slogan text.
		p.setPreferredSize(new Dimension(510, 79));

		final Border lineSouth = BorderFactory.createMatteBorder(0, 0, 1, 0, lineColor);
		final Border insets = BorderFactory.createEmptyBorder(9, 12, 3, 3);
		p.setBorder(BorderFactory.createCompoundBorder(lineSouth, insets));

		p.setBackground(Color.white);

		final JPanel left = new JPanel(new BorderLayout());
		left.setOpaque(false);

		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		String header = "<b>" + Msg.get("about.aboutMileNix") + "</b>";
		String slogan = Msg.get("about.slogan");

		// The header is bold, then a new paragraph indented by four non-breaking spaces holds the
		// slogan.
		left.add(html(header + "<p>" + tab + slogan), BorderLayout.WEST);

		p.add(left, BorderLayout.CENTER);
		p.add(new JLabel(dorImage), BorderLayout.EAST);

		return p;
	}

	private JComponent createCenterPanel() {
		final JPanel p = new JPanel(new BorderLayout());
		final JTabbedPane tabPane = new JTabbedPane();
		tabPane.setBorder(BorderFactory.createEmptyBorder(9, 9, 0, 9));

		tabPane.addTab(Msg.get("about.application"), createApplicationTab());

		final JComponent teamTab = createTeamTab();
		final JComponent systemTab = createSystemTab();

		// The system tab takes the team picture's preferred size instead of the scrolling table's
		// own size.
		systemTab.setPreferredSize(teamTab.getPreferredSize());

		tabPane.addTab(Msg.get("about.team"), teamTab);
		tabPane.addTab(Msg.get("about.system"), systemTab);

		p.add(tabPane, BorderLayout.CENTER);
		return p;
	}

	/**
	 * Returns an extra query parameter for the license link only while signed in, otherwise an
	 * empty string, so the URL ends at the referrer parameter.
	 */
	private String attemptSignIn() {
		final SignInManager mgr = SignInManager.getInstance();
		if (mgr.isSignedIn()) {
			return "&cid=" + AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
		}

		return "";
	}

	private JComponent createApplicationTab() {
		final JPanel p = new ControlPanel();
		p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		p.setLayout(new RiverLayout(6, 6));
		// For example, "mileNix <version> - Java 17, 64 bit", using the Java specification version
		// and the JVM data model property.
		p.add("hfill", boldText("mileNix " + AlbumBean.getInternalVersion() + " - Java "
				+ System.getProperty("java.specification.version") + ", " + System.getProperty("sun.arch.data.model") + " bit"));
		p.add("br hfill", text("Copyright 2002-2024 Example Software"));
		p.add("br hfill", text(Msg.get("about.translationInfo")));

		final LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();

		JPanel licensePanel = new ControlPanel(Msg.get("ui.licenseInfo"));

		// Unwraps the titled ControlPanel's border to reach its CurvedLineBorder; this cast chain
		// throws ClassCastException if the border nesting differs.
		final CurvedLineBorder border = (CurvedLineBorder) ((TitledBorder) ((CompoundBorder) licensePanel.getBorder()).getInsideBorder()).getBorder();
		// Translucent green (alpha 80) for a valid license, translucent red otherwise.
		border.setBackgroundColor(mgr.isLicenseValid() ? new Color(70, 255, 70, 80) : new Color(255, 70, 70, 80));

		licensePanel.add(text(Msg.get("about.licenseValid", (mgr.isLicenseValid() ? Msg.get("ui.yes") : Msg.get("ui.no")))));

		// The activation button appears only when the license is invalid and no user name is
		// recorded.
		if (!mgr.isLicenseValid() && mgr.getUserName().length() == 0) {
			Action activateLicenseAction = new AbstractAction(Msg.get("ui.activateLicense")) {
				public void actionPerformed(ActionEvent e) {
					// Close this dialog, then run the frame's license activation on the event thread
					JAboutWindow.this.dispose();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
					}
					// getParent() is cast to MileNixFrame, so this button only works when the
					// dialog was opened with a MileNixFrame as owner; the action runs later on the
					// event thread, after the dispose above has been processed.
					SwingUtilities.invokeLater(() -> ((MileNixFrame) getParent()).actions.activateLicenseAction.actionPerformed(e));
				}
			};

			licensePanel.add(new JButton(activateLicenseAction));
		}

		// A user name beginning with "$" is never shown as the licensee.
		if (mgr.getUserName().length() > 0 && !mgr.getUserName().startsWith("$")) {
			licensePanel.add("br", text(Msg.get("about.licensedTo", mgr.getUserName())));
		}

		if (mgr.getLicenseType() != null) {
			licensePanel.add("br", text(Msg.get("about.licenseType", mgr.getLicenseType())));
		}

		if (mgr.getLicenseUsers() != null) {
			licensePanel.add("br", text(Msg.get("about.licenseUsers", mgr.getLicenseUsers())));
		}

		if (mgr.getLicenseVersion() != null) {
			licensePanel.add("br", text(Msg.get("about.licenseVersion", mgr.getLicenseVersion())));
		}

		if (mgr.getLicenseExpires() != null) {
			// Both expiry dates use the default locale's short date style.
			licensePanel.add("br", text(Msg.get("about.licenseExpires", SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(mgr.getLicenseExpires()))));
		}

		if (mgr.getSupportExpires() != null) {
			licensePanel.add("br", text(Msg.get("about.supportExpires", SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(mgr.getSupportExpires()))));
		}

		JLinkLabel licenseInfoLink = new JLinkLabel(Msg.get("ui.moreInfo"));
		// Tracking parameters are fixed; the sign-in parameter from attemptSignIn is appended
		// last.
		licenseInfoLink.setURL(MileNixSite.getInstance().getMileNixLicenseUrl()
				+ "/?utm_source=client&utm_medium=moreInfoLink&utm_campaign=licenseInfoPanel&referrer=milenixAboutDialog" + attemptSignIn());
		licensePanel.add("br", licenseInfoLink);

		p.add("p hfill", licensePanel);

		p.add("p center", new JLabel(Msg.get("ui.awards") + ":"));
		// The awards badge gets both hfill and vfill, so it takes the remaining space at the
		// bottom of the tab.
		p.add("br hfill vfill", new JAwardsBadge());

		return p;
	}

	private JComponent createTeamTab() {
		final JBackgroundPanel p = new JBackgroundPanel();
		p.setBackgroundImage(teamImage.getImage());

		// The panel's preferred size equals the picture's pixel size, which also sets the system
		// tab's size above.
		p.setPreferredSize(new Dimension(teamImage.getIconWidth(), teamImage.getIconHeight()));

		p.setLayout(new BorderLayout());

		final JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		bottomPanel.setOpaque(false);
		bottomPanel.add(new JLinkLabel(MileNixSite.getInstance().getAboutUsUrl(), Msg.get("about.moreAboutUs")));
		bottomPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		p.add(bottomPanel, BorderLayout.SOUTH);

		return p;
	}

	private JComponent createSystemTab() {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);

		p.setBorder(BorderFactory.createEmptyBorder(0, 6, 12, 6));

		JMapTable table = new JMapTable("Property", "Value");
		// Copies the system properties at construction time; later changes are not reflected.
		table.putAll(System.getProperties());
		// Two extra pixels per row for readability.
		table.setRowHeight(table.getRowHeight() + 2);

		JScrollPane scrollTable = new JScrollPane(table);

		JPanel insetPanel = new JPanel(new BorderLayout());
		insetPanel.setOpaque(false);
		insetPanel.setBorder(BorderFactory.createEmptyBorder(14, 9, 3, 9));
		insetPanel.add(scrollTable, BorderLayout.CENTER);

		p.add(insetPanel, BorderLayout.CENTER);
		return p;
	}

	private JComponent createBottomPanel() {
		final JPanel p = new JPanel(new PercentLayout());
		p.setBorder(BorderFactory.createEmptyBorder(3, 12, 9, 12));

		Action closeAction = new AbstractAction(Msg.get("close")) {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

		// The "*" glue goes before the button so that it absorbs the free width and pushes the
		// close button to the trailing end.
		p.add(Box.createGlue(), "*");
		p.add(new JButton(closeAction));
		return p;
	}

	private static JLabel text(String text) {
		return new JLabel(text);
	}

	private static JLabel boldText(String text) {
		final JLabel label = new JLabel(text);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

	/**
	 * Wrapping in html tags makes JLabel render markup such as the b and p tags used in the
	 * header.
	 */
	private static JLabel html(String text) {
		return new JLabel("<html>" + text + "</html>");
	}
}
