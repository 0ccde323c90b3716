package se.dradedex.component;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.adapter.JavaBeanBooleanPropertyBuilder;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Action that can be blocked: a blocked action stays disabled whatever setEnabled is called with, and
 * returns to the last requested state when unblocked. enabledProperty lets the enabled state be bound to
 * a JavaFX property.
 */
public abstract class SmartAction extends AbstractAction {

	private boolean blocked;
	/**
	 * The last value passed to setEnabled; the real state is this value and not blocked.
	 */
	private boolean wantsEnabled = true;
	private BooleanProperty enabledProperty;

	public SmartAction() {
	}

	public SmartAction(String name) {
		super(name);
	}

	public SmartAction(String name, Icon icon) {
		super(name, icon);
	}

	@Override
	public void setEnabled(boolean enabled) {
		wantsEnabled = enabled;
		super.setEnabled(enabled && !blocked);
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
		// Blocking disables without forgetting wantsEnabled, and unblocking restores it.
		super.setEnabled(wantsEnabled && !blocked);
	}

	public boolean isBlocked() {
		return blocked;
	}

	/** The "enabled" state as a JavaFX property (setting it calls setEnabled). */
	public synchronized BooleanProperty enabledProperty() {
		if (enabledProperty == null) {
			try {
				// Built once, on first use, over isEnabled and setEnabled, so values set through
				// it pass the block. A missing accessor becomes an IllegalStateException.
				enabledProperty = JavaBeanBooleanPropertyBuilder.create().bean(this).beanClass(SmartAction.class).name("enabled").build();
			} catch (NoSuchMethodException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return enabledProperty;
	}
}
