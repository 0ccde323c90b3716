package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import javax.swing.JOptionPane;

import net.milenix.resty.web.RobustResty;

import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.WindowUtilities;

public class LicenseManagerImpl implements LicenseManager {
	protected final MileNixContext context;
	public final static String MILENIX_SUPPORTER = "mileNixSupporter";
	private PropertyChangeSupport changeSupport;
	protected Preferences preferences = Preferences
			.userNodeForPackage(LicenseManager.class);
	private JBackgroundTextField uacField;
	/**
	 * Field initializers run in textual order, so preferences is already set when this reads the
	 * stored flag.
	 */
	private ReadOnlyBooleanWrapper licenseValidProperty = new ReadOnlyBooleanWrapper(isLicenseValid());

	/**
	 * Add a PropertyChangeListener to the listener list. The listener is registered for all
	 * properties.
	 * 
	 * @param listener
	 *            The PropertyChangeListener to be added
	 * @see #removePropertyChangeListener
	 */
	@Override
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Add a PropertyChangeListener for a specific property. The listener will be invoked only when a
	 * call on firePropertyChange names that specific property.
	 * 
	 * @param propertyName
	 *            The name of the property to listen on
	 * @param listener
	 *            The PropertyChangeListener to be added
	 * @see #removePropertyChangeListener
	 */
	@Override
	public synchronized void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Remove a PropertyChangeListener from the listener list.
	 * 
	 * @param listener
	 *            The PropertyChangeListener to be removed
	 * @see #addPropertyChangeListener
	 */
	@Override
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null || changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Report a bound property update to any registered listeners. No event is fired if old and new
	 * are equal and non-null.
	 * 
	 * @param propertyName
	 *            The programmatic name of the property that was changed.
	 * @param oldValue
	 *            The old value of the property.
	 * @param newValue
	 *            The new value of the property.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * The listener added here mirrors every licenseValid event into the JavaFX property. It also
	 * creates changeSupport, so events fired later always reach it.
	 */
	LicenseManagerImpl(MileNixContext context) {
		this.context = context;
		addPropertyChangeListener("licenseValid",pce -> licenseValidProperty.setValue((Boolean)pce.getNewValue()));
	}

	public void activateLicense() {
		// The field is created once and kept, so a code typed earlier is still there when the
		// dialog reopens after a failed attempt.
		if (uacField == null) {
			uacField = new JBackgroundTextField(26);
			uacField.setBackgroundText("nnnnnn-xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
			WindowUtilities.setDefaultFocus(uacField);
		}
		WrappableJLabel info = new WrappableJLabel(Msg.get("ui.activateLicenseInfo"));
		info.setPreferredWidth(360);
		Object[] options = { Msg.get("ui.activateLicense"), Msg.get("ui.signIn"), Msg.get("cancel") };
		int answer = JOptionPane.showOptionDialog(getWindow(),
				new Object[] { info, uacField }, Msg.get("ui.activateLicense"),
				JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
				options, options[0]);
		// Answer 0 is activate and 1 is sign in. Cancel (2) or closing the dialog (-1) does
		// nothing.
		if (answer == 0)
			checkLicenseStatus(uacField.getText().trim());
		else if (answer == 1) {
			SignInManager.getInstance().showDialog();
		}
	}

	public void backgroundCheckLicenseStatus() {
		// Runs only when a UIC is already stored. Network errors keep the cached license state,
		// while an authentication failure drops it.
		Thread backgroundThread = new Thread("License authenticator") {
			@Override
			public void run() {
				try {
					String uic = preferences.get("uic", null);
					if (uic == null)
						return;
					AccountManager.AccountStatus status = AccountManager.getMilenixAccountStatus(uic);
					checkLicenseStatus(status);
				} catch (IOException ex) {
					// Not fatal, ignore
				} catch (AuthenticationException ex) {
					detachLicense();
				}
			}
		};
		// Daemon, so a slow server reply never keeps the JVM alive at exit.
		backgroundThread.setDaemon(true);
		backgroundThread.start();
	}

	private void checkLicenseStatus(final String uic) {
		Thread backgroundThread = new Thread("License authenticator") {
			@Override
			public void run() {
				try {
					getWindow().progressSpinner.workStarted();
					AccountManager.AccountStatus status = AccountManager.getMilenixAccountStatus(uic);
					// The status is stored before the check below, so isLicenseValid reflects this
					// server reply.
					checkLicenseStatus(status);
					if (!isLicenseValid()) {
						JOptionPane.showMessageDialog(getWindow(),
								Msg.get("activation.noLicenseError", getUserName()), Msg
										.get("ui.activateLicense"),
								JOptionPane.WARNING_MESSAGE);
					}
					// Success returns here. Every error path falls through and reopens the
					// activation dialog for another try.
					return;
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(getWindow(), Msg.get(
							"activation.ioProblem", ex.getMessage()), Msg
							.get("ui.activateLicense"), JOptionPane.ERROR_MESSAGE);
				} catch (AuthenticationException ex) {
					JOptionPane.showMessageDialog(getWindow(), Msg.get("ui." + ex.getMessage()), Msg.get("ui.activateLicense"), JOptionPane.ERROR_MESSAGE);
				} finally {
					// We can never leave the busy indicator running...
					getWindow().progressSpinner.workDone();
				}
				activateLicense();
			}
		};
		backgroundThread.setDaemon(true);
		backgroundThread.start();
	}

	void detachLicense() {
		// Only acts when a user is stored, so a second call fires no duplicate events.
		if (getUserId() != -1) {
			if (uacField != null)
				uacField.setText("");
			preferences.putBoolean("validLicense", false);
			preferences.remove("username");
			preferences.remove("uic");
			preferences.remove("license");
			preferences.remove("licenseVersion");
			preferences.remove("licenseExpires");
			try {
				preferences.flush();
			} catch (BackingStoreException ex) {
				throw new RuntimeException(ex);
			}
			// Fired after the flush, so listeners reading preferences see the cleared state.
			firePropertyChange("licenseValid", true, false);
			firePropertyChange("identified", true, false);
		}
	}

	void checkLicenseStatus(AccountManager.AccountStatus status) {
		boolean wasIdentified = getUserId() != -1;
		String userName = status.get("username");
		String uic = status.get("uic");
		String validLicense = status.get("validLicense");
		boolean isValid = "true".equals(validLicense);
		boolean wasValid = preferences.getBoolean("validLicense", false);
		// While a valid license is stored, an invalid reply can only revoke it when it names the
		// same UIC.
		if (!isValid && wasValid) {
			if (!uic.equals(getUIC()))
				return; // Ignore invalid requests for other UiCs!
		}
		// All preferences are written before any event fires, so listeners querying this manager
		// see the new values.
		preferences.put("username", userName);
		preferences.put("uic", uic);
		ifExistsAddToPreferences("license", status);
		ifExistsAddToPreferences("licenseUsers", status);
		ifExistsAddToPreferences("licenseVersion", status);
		ifExistsAddToPreferences("licenseExpires", status);
		ifExistsAddToPreferences("supportExpires", status);
		preferences.putBoolean("validLicense", isValid);
		if (!wasIdentified) {
			firePropertyChange("identified", false, true);
		}
		// Fires only on a real change, so repeated identical replies stay silent.
		if (isValid != wasValid) {
			firePropertyChange("licenseValid", wasValid, isValid);
		}
	}

	/**
	 * Keys missing from the reply are removed, so no stale value from an earlier account survives.
	 */
	private void ifExistsAddToPreferences(String key, AccountManager.AccountStatus status) {
		if (status.containsKey(key)) {
			preferences.put(key, status.get(key));
		} else {
			preferences.remove(key);
		}
	}

	@Override
	public String getUserName() {
		return preferences.get("username", "");
	}

	/**
	 * Extracts the user ID from the UIC.
	 * 
	 * @return user ID, -1 if none.
	 */
	@Override
	public int getUserId() {
		String uic = preferences.get("uic", null);
		try {
			if (uic == null)
				return -1;
			int dashIndex = uic.indexOf('-');
			// Uses the part before the first dash, e.g. "123-abc" gives 123. A non-numeric prefix
			// gives -1.
			return Integer.parseInt(uic.substring(0, dashIndex));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * This is the UiC in its native form.
	 */
	public String getUIC() {
		return preferences.get("uic", null);
	}

	@Override
	public boolean isLicenseValid() {
		return preferences.getBoolean("validLicense", false);
	}

	@Override
	public ReadOnlyBooleanProperty licenseValidProperty() {
		return licenseValidProperty.getReadOnlyProperty();
	}
	
	/**
	 * Asks the server whether the stored UIC holds a valid license for the given version.
	 */
	public boolean isLicenseValidFor(String versionNumber) throws IOException {
		// Any failure, including a malformed reply, surfaces as IOException. Only the exact string
		// "true" counts as valid.
		try {
			Map<String, String> data = new HashMap<>();
			data.put("uic", "" + getUIC());
			data.put("internalVersion", versionNumber);
			data.put("guid", "" + MileNix.getGUID());
			data.put("os.name", "" + System.getProperty("os.name"));
			RobustResty r = new RobustResty();
			return "true".equals(r.xml(MileNixSite.getInstance().getVerifyCidUrl(), RobustResty.form(data))
					.get("/reply/result/@validLicense", String.class));
		} catch(Exception ex) {
			throw new IOException(ex);
		}
	}
	
	@Override
	public String getLicenseCode() {
		// Not at all secret...
		return isLicenseValid() ? DigestUtil.md5(getUserName() + "partofit") : "";
	}

	@Override
	public boolean isOldDonor() {
		return preferences.getBoolean(MILENIX_SUPPORTER, false);
	}

	protected MileNixFrame getWindow() {
		return context.getFrame();
	}

	@Override
	public String getLicenseType() {
		return preferences.get("license", null);
	}

	@Override
	public Integer getLicenseVersion() {
		try {
			// A missing key also gives null, because Integer.valueOf(null) throws
			// NumberFormatException.
			return Integer.valueOf(preferences.get("licenseVersion", null));
		} catch(NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public Integer getLicenseUsers() {
		try {
			return Integer.valueOf(preferences.get("licenseUsers", null));
		} catch(NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public Date getLicenseExpires() {
		try {
			// A missing or unparsable date gives null.
			return new SimpleDateFormat("yyyy-MM-dd").parse(preferences.get("licenseExpires", ""));
		} catch (ParseException ex) {
			return null;
		}
	}

	@Override
	public Date getSupportExpires() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(preferences.get("supportExpires", ""));
		} catch (ParseException ex) {
			return null;
		}
	}

	public long getStartDate() {
		return MileNix.getTSD();
	}

	/**
	 * The trial days left is based on the trial timestamp, account server time and the v25 configuration file timestamp.
	 * Once the trial days have run out, the "v25" preference is set to "0".
	 */
	@Override
	public int getTrialDaysLeft() {
		long trialStart = MileNix.getTSD();
		File from = new File(Config.getConfig().progDir, "system/album.rss");
		String destName = "albumv25.rss";
		File to = Config.getConfigFile(destName, destName);
		// The copy is made once, and its modification time then acts as a second record of the
		// trial start.
		if (!to.exists()) {
			try {
				String text = IO.readTextFile(from);
				IO.writeTextFile(text, to);
			} catch (IOException ex) {
				// Ignore
			}
		}
		// The file time is never later than the recorded start, and the earlier of the two is
		// used.
		if (trialStart > 0 && to.lastModified() > trialStart) {
			to.setLastModified(trialStart);
		}
		trialStart = Math.min(trialStart, to.lastModified());
		// Uses the later of the local clock and the site timestamp.
		long now = Math.max(System.currentTimeMillis(), MileNixSite.getInstance().getTimeStamp());
		// Whole days only, e.g. 10.5 days elapsed counts as 10, leaving 20.
		long daysLeft = 30 - (now - trialStart) / 1000 / 3600 / 24;
		daysLeft = Math.min(daysLeft, 30); // Set timestamp in future?
		daysLeft = Math.max(daysLeft, 0);
		// With no recorded start (0) the flag is not written.
		if (daysLeft == 0 && trialStart > 0) {
			// Trial exhausted
			Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
			prefs.put("v25", "0");
		}
		return (int)daysLeft;
	}

}
