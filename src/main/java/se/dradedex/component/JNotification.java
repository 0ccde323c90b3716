package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;

import se.dradedex.milenix.JHtmlBox;
import se.dradedex.milenix.Msg;

/**
 * A message bar shown above the explorer: a colored type marker, the message (HTML text or any component)
 * and a close button. It hides itself when closed or after its expiration time. Notifications can be
 * remembered as shown or dismissed (by type and text) so they are not shown again.
 */
public class JNotification extends JPanel {

	public enum Type {
		INFO(new Color(0x3a7bd5)),
		TIP(new Color(0x2e9e4f)),
		WARNING(new Color(0xe0a000)),
		ERROR(new Color(0xd03030)),
		SKIN(new Color(0x8a4fc0)),
		MILENIX(new Color(0xf07800));

		public final Color color;

		Type(Color color) {
			this.color = color;
		}
	}

	public enum Priority {
		LOW, NORMAL, HIGH
	}

	/**
	 * Per-user preferences, kept between runs. Keys are "shown." or "dismissed." followed by
	 * key().
	 */
	private static final Preferences remembered = Preferences.userNodeForPackage(JNotification.class).node("notifications");

	/** Closes (dismisses) the notification. */
	public final JButton abortButton = new JPlainButton(new javax.swing.AbstractAction("\u00d7") {
		@Override
		public void actionPerformed(ActionEvent e) {
			setDismissed(true);
		}
	}, true, 2);

	private Type type = Type.INFO;
	private Priority priority = Priority.NORMAL;
	private JComponent content;
	private int expiration;
	private boolean dismissed;
	private boolean rememberDismissed;
	private boolean rememberShown;
	private Timer expirationTimer;

	public JNotification() {
		super(new BorderLayout(6, 0));
		abortButton.setToolTipText(Msg.get("close"));
		add(abortButton, BorderLayout.EAST);
		updateBorder();
	}

	/** A notification showing text (HTML allowed; links are reported to onLinkClicked). */
	public JNotification(String text, Type type) {
		this(new JHtmlBox(text), type);
	}

	public JNotification(JComponent content, Type type) {
		this();
		setType(type);
		setContent(content);
	}

	public void setContent(JComponent content) {
		if (this.content != null) {
			remove(this.content);
		}
		this.content = content;
		if (content != null) {
			add(content, BorderLayout.CENTER);
		}
		revalidate();
	}

	public JComponent getContent() {
		return content;
	}

	public void setType(Type type) {
		// A null type is refused, since the border and key() both read it.
		this.type = Objects.requireNonNull(type);
		updateBorder();
	}

	public Type getType() {
		return type;
	}

	private void updateBorder() {
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 5, 1, 0, type.color),
				BorderFactory.createEmptyBorder(4, 8, 4, 4)));
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public Priority getPriority() {
		return priority;
	}

	/** Seconds the notification stays after being shown; 0 means until closed. */
	public void setExpiration(int seconds) {
		this.expiration = seconds;
	}

	public int getExpiration() {
		return expiration;
	}

	/** Reports clicked links of the text content. */
	public void onLinkClicked(Consumer<HyperlinkEvent> consumer) {
		// Only HTML box content reports links. It must already be the content when this is called.
		if (content instanceof JHtmlBox) {
			((JHtmlBox) content).onLinkClicked(consumer);
		}
	}

	public void setCloseButtonToolTipText(String text) {
		abortButton.setToolTipText(text);
	}

	public void addCloseListener(ActionListener listener) {
		abortButton.addActionListener(listener);
	}

	/** Dismissing hides the notification (and remembers it if setRememberDismissed was set). */
	public void setDismissed(boolean dismissed) {
		// setDismissed(false) only clears the flag. It neither shows the notification again nor
		// forgets a remembered dismissal.
		this.dismissed = dismissed;
		if (dismissed) {
			if (rememberDismissed) {
				remembered.putBoolean("dismissed." + key(), true);
			}
			setVisible(false);
		}
	}

	public boolean isDismissed() {
		return dismissed;
	}

	public void setRememberDismissed(boolean remember) {
		this.rememberDismissed = remember;
	}

	/** Whether an equal notification was dismissed with setRememberDismissed set. */
	public boolean isDismissedBefore() {
		return remembered.getBoolean("dismissed." + key(), false);
	}

	/** Marks the notification to be remembered as shown once it is shown. */
	public void setRememberShown(boolean remember) {
		this.rememberShown = remember;
	}

	public boolean isShownBefore() {
		return remembered.getBoolean("shown." + key(), false);
	}

	/** Forgets all remembered shown and dismissed notifications. */
	public static void forgetAllShown() throws BackingStoreException {
		// Clears both shown and dismissed entries for every notification.
		remembered.clear();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Recorded each time the notification is added to a displayed hierarchy, not when it
		// actually becomes visible.
		if (rememberShown) {
			remembered.putBoolean("shown." + key(), true);
		}
		if (expiration > 0) {
			if (expirationTimer != null) {
				expirationTimer.stop();
			}
			// Example: expiration 5 gives a 5000 ms one-shot timer. Expiry only hides the
			// notification; it does not set dismissed or remember anything. Each new addNotify
			// restarts the count.
			expirationTimer = new Timer(expiration * 1000, e -> setVisible(false));
			expirationTimer.setRepeats(false);
			expirationTimer.start();
		}
	}

	@Override
	public void removeNotify() {
		// Removing the notification stops the pending expiry.
		if (expirationTimer != null) {
			expirationTimer.stop();
			expirationTimer = null;
		}
		super.removeNotify();
	}

	/** The message text; for remembering and comparing. */
	public String getText() {
		if (content instanceof JHtmlBox) {
			// For an HTML box the text comes from the box's toString.
			return content.toString();
		}
		if (content instanceof javax.swing.text.JTextComponent) {
			return ((javax.swing.text.JTextComponent) content).getText();
		}
		return content != null ? content.toString() : "";
	}

	private String key() {
		// Example: a TIP gives "TIP." plus the hex hash of getText(). Texts with equal hash codes
		// share one remembered entry.
		return type.name() + "." + Integer.toHexString(getText().hashCode());
	}

	/** Equal when of the same type with the same text. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JNotification)) {
			return false;
		}
		JNotification other = (JNotification) obj;
		// Compares the content objects themselves, not getText(); hashCode uses the same two
		// fields.
		return type == other.type && Objects.equals(content, other.content);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, content);
	}
}
