package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Platform;

/**
 * Alternative implementation of JOptionPane for pop up dialogs. This implementation lets you show a hypertext html message.
 *
 * The message type (error, information, warning or question) selects the icon that is displayed.
 */
@SuppressWarnings("serial")
public class JHyperTextDialog extends JSmartDialog {

	private String htmlMessage;

	private JTextPane infoPane = new JTextPane();

	private JCheckBox confirm = new JCheckBox();

	private String confirmationText;

	private boolean okPressed;

	private Action okAction = new AbstractAction(Msg.get("ok")) {
		public void actionPerformed(final ActionEvent e) {
			// okPressed is set before hiding because hiding the modal dialog returns control to
			// the caller, which then reads isOkPressed().
			okPressed = true;
			setVisible(false);
		}
	};

	private Action cancelAction = new AbstractAction(Msg.get("cancel")) {
		public void actionPerformed(final ActionEvent e) {
			okPressed = false;
			setVisible(false);
		}
	};

	/**
	 * Create dialog to show html message.
	 *
	 * @param parent
	 *            - parent component for dialog window
	 * @param title
	 *            - dialog title
	 * @param htmlMessage
	 *            - html message
	 * @param dialogType
	 *            - message icon type
	 */
	public JHyperTextDialog(final JDialog parent, final String title, final String htmlMessage, final int dialogType) {
		// A null confirmation text makes this an information-only dialog with a single OK button.
		this(parent, title, htmlMessage, dialogType, null);
	}

	/**
	 * Create dialog to show html message.
	 *
	 * @param parent
	 *            - parent component for dialog window
	 * @param title
	 *            - dialog title
	 * @param htmlMessage
	 *            - html message
	 * @param dialogType
	 *            - message icon type
	 */
	public JHyperTextDialog(final Frame parent, final String title, final String htmlMessage, final int dialogType) {
		this(parent, title, htmlMessage, dialogType, null);
	}

	/**
	 * Create check box confirm dialog to show html text message.
	 *
	 * @param parent
	 *            - parent component for dialog window
	 * @param title
	 *            - dialog title
	 * @param htmlMessage
	 *            - html message
	 * @param dialogType
	 *            - message icon type
	 * @param confirmationText
	 *            - text of checkbox confirmation (null if not needed)
	 */
	public JHyperTextDialog(final Frame parent, final String title, final String htmlMessage, final int dialogType, final String confirmationText) {
		super(parent, true);
		init(title, htmlMessage, dialogType, confirmationText);
	}

	/**
	 * Create check box confirm dialog to show html text message.
	 *
	 * @param parent
	 *            - parent component for dialog window
	 * @param title
	 *            - dialog title
	 * @param htmlMessage
	 *            - html message
	 * @param dialogType
	 *            - message icon type
	 * @param confirmationText
	 *            - text of checkbox confirmation (null if not needed)
	 */
	public JHyperTextDialog(final JDialog parent, final String title, final String htmlMessage, final int dialogType, final String confirmationText) {
		super(parent, true);
		init(title, htmlMessage, dialogType, confirmationText);
	}

	/**
	 * @return true if dialog exit with OK buttons pressed, false if cancel
	 */
	public boolean isOkPressed() {
		return okPressed;
	}

	@SuppressWarnings("serial")
	private void init(final String title, final String htmlMessage, final int dialogType, final String confirmationText) {

		setTitle(title);

		this.htmlMessage = htmlMessage;
		this.confirmationText = confirmationText;

		// OK starts disabled whenever a confirmation checkbox is shown, and only ticking the box
		// enables it. A plain message dialog gets OK enabled from the start.
		okAction.setEnabled(confirmationText == null);

		final Container c = getContentPane();
		c.setLayout(new RiverLayout());

		// Info request, print info content message to panel
		infoPane.setFocusable(false);
		infoPane.setContentType("text/html");
		infoPane.setOpaque(false);
		infoPane.setEditable(false);

		infoPane.setText("<html><body><font face=\"sansserif\" size=3>" + htmlMessage + "</font></body></html>");
		if (Platform.isMac()) {
			// On Mac this replaces the text set just above, adding a leading line break and a
			// pixel font size.
			infoPane.setText("<html><body><font face=\"Lucida Grande,sansserif\" size=13px><br>" + htmlMessage + "</font></body></html>");
		}

		// fix font size of text pane
		JLabel dummy = new JLabel();
		// Copies the look-and-feel label font so the pane's base font matches ordinary labels.
		infoPane.setFont(dummy.getFont());

		// Fixing the width at 360 with unbounded height first makes the HTML view wrap at 360. The
		// preferred height then reflects the wrapped text, and the width is pinned to 360.
		infoPane.setSize(360, Integer.MAX_VALUE);
		infoPane.setPreferredSize(new Dimension(360, infoPane.getPreferredSize().height));

		infoPane.addHyperlinkListener(e -> {
			// Only a click (ACTIVATED) opens the link. Hover ENTERED/EXITED events are ignored.
			if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
				try {
					BrowserLauncher.openURL(e.getURL().toExternalForm());
				} catch (final IOException ex) {
					// A failed launch is reported over the owner, and this dialog stays open.
					JOptionPane.showMessageDialog(getOwner(), ex.getMessage(), Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		c.add("hfill vfill", infoPane);

		// Confirm infoHtmlText dialog, check box confirm
		if (confirmationText != null) {

			confirm.setText(confirmationText);
			confirm.addActionListener(e -> {
				// Unticking the box disables OK again, so OK is only usable while the box is
				// ticked.
				okAction.setEnabled(confirm.isSelected());
			});

			c.add("br", confirm);

			registerActions(okAction, cancelAction);
		} else {
			// request info dialog
			registerActions(okAction);
		}

		// Show icon for messages type
		final Icon icon = getIconForType(dialogType);
		if (icon != null) {
			final JLabel iconLabel = new JLabel(icon);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 3, 3));
			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			// The icon goes to the leading edge of the real content pane, outside the RiverLayout
			// container that holds the text.
			getRealContentPane().add(iconLabel, "Before");
		}

		// Packing after the checkbox and icon are added makes the size include them.
		pack();
		setLocationRelativeTo(getOwner());
	}

	protected Icon getIconForType(final int messageType) {
		// Values outside 0..3, such as JOptionPane.PLAIN_MESSAGE (-1), get no icon.
		if (messageType < 0 || messageType > 3) {
			return null;
		}
		final String propertyName;
		switch (messageType) {
			case JOptionPane.ERROR_MESSAGE:
				propertyName = "OptionPane.errorIcon";
				break;
			case JOptionPane.INFORMATION_MESSAGE:
				propertyName = "OptionPane.informationIcon";
				break;
			case JOptionPane.WARNING_MESSAGE:
				propertyName = "OptionPane.warningIcon";
				break;
			case JOptionPane.QUESTION_MESSAGE:
				propertyName = "OptionPane.questionIcon";
				break;
			default:
				return null;
		}
		// The icon comes from the current look and feel and may be null if it defines none.
		return UIManager.getIcon(propertyName);
	}
}
