package se.dradedex.util;

/**
 * Told by BeanBinder before it writes the model and after it has read the model into the UI.
 */
public interface BinderListener {
	/**
	 * Called before BeanBinder copies UI values into the model.
	 */
	void writeModel();

	/**
	 * Called after the model's values have been shown in the UI.
	 */
	void modelRead();
}
