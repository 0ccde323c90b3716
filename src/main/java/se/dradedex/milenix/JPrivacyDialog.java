/*
 * Edits the sharing settings of an AlbumBean in a modal dialog. init copies the bean's properties
 * into the UI through BeanBinder and PropertyBinder; OK copies the UI values back into the bean,
 * and Cancel closes without writing. Save-as-default merges only mainPanel's values into the
 * default project file. The password field is disabled for accounts where isMyjalbum is false.
 */
package se.dradedex.milenix;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;

@SuppressWarnings("serial")
public class JPrivacyDialog extends JSmartDialog implements JComponentHolder {

	private AlbumBean engine;

	Action okAction = new AbstractAction(Msg.get("ok")) {
		@Override
		public void actionPerformed(final ActionEvent ae) {
			// Values are gathered from the whole dialog, whereas saveAsDefaultAction reads only
			// mainPanel.
			Properties props = PropertyBinder.getProperties(JPrivacyDialog.this);
			BeanBinder.setProperties(engine, props);
			setVisible(false);
			dispose();
		}
	};

	Action cancelAction = new AbstractAction(Msg.get("cancel")) {
		@Override
		public void actionPerformed(final ActionEvent ae) {
			setVisible(false);
			dispose();
		}
	};

	Action saveAsDefaultAction = new AbstractAction(Msg.get("ui.saveAsDefaultMenu")) {
		{
			putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.saveAsDefaultToolTip"));
		}

		@Override
		public void actionPerformed(final ActionEvent ae) {
			// Only mainPanel is read, so the password field's value is never written to the
			// defaults file.
			final Properties props = PropertyBinder.getProperties(mainPanel);
			try {
				saveAsDefault(props);
			} catch (final IOException ex) {
				Debug.showErrorDialog(JPrivacyDialog.this, ex);
			}
		}
	};

	ControlPanel mainPanel = new ControlPanel(Msg.get("ui.shareOnMilenixNet")) {

		JCheckBox visibleOnProfilePage = new JCheckBox(Msg.get("ui.visibleOnProfilePage"));

		JButton saveAsDefaultButton = new JButton(saveAsDefaultAction);
		{

			// Small size save default button
			saveAsDefaultButton.putClientProperty("JComponent.sizeVariant", "small");
			// The size-variant client property is honoured by some look-and-feels only; everywhere
			// but Mac the font is also shrunk by one point.
			if (!Platform.isMac()) {
				setSmallerFont(saveAsDefaultButton);
			}

			add(visibleOnProfilePage);
			add("p right", saveAsDefaultButton);

			ComponentUtilities.whenSelectedEnable(visibleOnProfilePage);
		}
	};

	JLabel webPasswordLabel = new JLabel(Msg.get("ui.password"));

	JTextField webPassword = new JTextField();

	public JPrivacyDialog(final Dialog d, final AlbumBean engine, final AccountProfile account) throws HeadlessException {
		super(d, Msg.get("ui.privacy"), true);
		init(engine, account);
	}

	private void init(final AlbumBean engine, final AccountProfile account) {

		this.engine = engine;

		webPasswordLabel.setLabelFor(webPassword);

		webPasswordLabel.setToolTipText(Msg.get("publish.leaveBlankHint"));
		webPassword.setToolTipText(Msg.get("publish.leaveBlankHint"));

		setLayout(new RiverLayout());
		add("hfill", mainPanel);

		add("p", webPasswordLabel);
		add("tab hfill", webPassword);

		registerActions(okAction, cancelAction);

		// A failure while loading the bean's values into the UI is rethrown unchecked, so
		// construction fails rather than showing a half-filled dialog.
		try {
			Properties props = BeanBinder.getProperties(engine);
			PropertyBinder.syncUI(props, this);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		// Web password is only available for myjalbum accounts, disable it otherwise
		if (!account.isMyjalbum()) {
			webPasswordLabel.setEnabled(false);
			webPassword.setEnabled(false);
			webPasswordLabel.setToolTipText(Msg.get("ui.passwordDisabledToolTip"));
			webPassword.setToolTipText(Msg.get("ui.passwordDisabledToolTip"));
		}

		setResizable(false);
		pack();
	}

	private static void setSmallerFont(final JComponent comp) {
		Font f = comp.getFont();
		// deriveFont with a float changes only the size, for example 13pt becomes 12pt.
		comp.setFont(f.deriveFont(f.getSize2D() - 1f));
	}

	private static void saveAsDefault(final Properties props) throws IOException {
		FileOutputStream fos = null;
		try {
			Properties defaults = new Properties();
			// If no defaults file exists, the merge starts from an empty set.
			if (MileNixFrame.defaultProjectFile.exists()) {
				defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
			}
			// Incoming values override existing keys and every other key is kept. Example: a file
			// with a=1 and b=2 merged with b=3 is stored as a=1 and b=3.
			defaults.putAll(props);
			fos = new FileOutputStream(MileNixFrame.defaultProjectFile);
			defaults.store(fos, "MileNix Project");
		} finally {
			// Runs even when reading or storing fails, and fos is still null if the stream was
			// never opened.
			IO.close(fos);
		}
	}
}
