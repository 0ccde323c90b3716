package se.dradedex.util;

import javax.swing.JComponent;

/**
 * Copying values between a bean and its UI failed. May carry the component whose value was refused.
 */
public class BeanBinderException extends RuntimeException {
	/**
	 * Transient, so a serialized exception leaves the component out and returns null for it after
	 * deserialization.
	 */
	private final transient JComponent component;

	public BeanBinderException(Throwable cause) {
		super(cause);
		component = null;
	}

	public BeanBinderException(String message, Throwable cause, JComponent component) {
		super(message, cause);
		this.component = component;
	}

	/** The component holding the offending value, or null. */
	public JComponent getComponent() {
		return component;
	}
}
