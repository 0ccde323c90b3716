/*
 * A base panel for custom edit tabs that binds its controls to the properties of the current album
 * object. Changing the object first saves the old object's state and then loads the new one.
 * Loading resets the controls to the values captured on the first load, applies the object's
 * stored properties and snapshots the result, so saving writes only when the controls differ from
 * that snapshot. Panels built on a skin-loading thread remove themselves from the edit panel when
 * the skin changes.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.Map;
import java.util.Properties;

import javax.swing.FocusManager;
import javax.swing.JFormattedTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.Debug;
import se.dradedex.util.MapBinder;
import se.dradedex.util.PropertyBinder;

public class JCustomPanel extends ControlPanel implements EditListener2 {

	protected MileNixContext context;
	protected PluginContext pc;
	protected EditPanel editPanel;
	private Properties initiatedValues;
	private Map<String, Object> loadedState;
	protected AlbumObject currentAO;

	public JCustomPanel(MileNixContext context) {
		this.context = context;
		pc = context.getPluginContext();
		editPanel = pc.getEditPanel();
		setBackground(MileNixColor.text);
		setOpaque(true);
		// Only panels created while a skin is loading get this listener; other panels stay
		// registered across skin changes.
		if (Thread.currentThread() instanceof SkinLoadingThread) { // A skin's tab: detach from the edit panel on skin change
			context.getFrame().addMileNixListener(new MileNixAdapter() {
				@Override
				public void skinChanged(MileNixEvent e) {
					editPanel.removeCustomTab(JCustomPanel.this);
					editPanel.removeEditListener(JCustomPanel.this);
				}
			});
		}
	}

	@Override
	public void setAlbumObject(AlbumObject ao) {
		// Saving runs before currentAO is replaced, so edits are written to the object they were
		// made for.
		saveUI();
		currentAO = ao;
		loadUI();
	}

	private void initUI() {
		// The first load captures the controls' values as defaults and registers for edit
		// callbacks, so registration happens only once per panel.
		if (initiatedValues == null) { // First run
			initiatedValues = PropertyBinder.getProperties(this);
			editPanel.addEditListener(this);
		} else {
			PropertyBinder.syncUI(initiatedValues, this); // Reset the UI to its initial values
		}
	}

	/**
	 * Set while loadUI runs, so that control change events during loading do not trigger a save of
	 * half-loaded values.
	 */
	private boolean loadingUI = false;

	protected boolean isLoadingUI() {
		return loadingUI;
	}

	protected void loadUI() {
		try {
			loadingUI = true;
			initUI();
			if (currentAO != null) {
				AlbumObjectProperties props = currentAO.getProperties();
				props.loadUI(this);
				// This snapshot is what saveUI compares against; it is taken after the properties
				// are applied, so a load alone never counts as a change.
				loadedState = MapBinder.getMap(this);
			}
		} finally {
			loadingUI = false;
		}
	}

	protected void init() {
		loadUI();
	}

	protected void saveUI() {
		// Nothing is saved when no object is set or while a load is in progress.
		if (currentAO == null || loadingUI) return;
		Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();
		// A formatted field that has focus may hold typed text it has not committed yet;
		// committing it first makes the snapshot include that text.
		if (focusOwner instanceof JFormattedTextField) {
			JFormattedTextField tf = (JFormattedTextField) focusOwner;
			try {
				tf.commitEdit();
			} catch (ParseException ex) {
				// Keep the last valid value
			}
		}
		Map<String, Object> currentState = MapBinder.getMap(this);
		if (!currentState.equals(loadedState)) {
			AlbumObjectProperties props = currentAO.getProperties();
			try {
				props.saveUI(this);
			} catch (FileNotFoundException ex) {
				Debug.showFriendlyErrorDialog(this, ex);
			}
		}
	}

	// EditListener2
	@Override
	public void saveState() {
		saveUI();
	}

}
