package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * One page of a JWizard. The wizard shows the header above the page and asks the step which buttons to
 * show (null: the standard Back/Next/Finish buttons) and whether it may go on.
 */
public abstract class JWizardStep extends JPanel {

	private final String header;

	public JWizardStep(String header) {
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

	/** The step's own button actions, or null for the wizard's standard buttons. */
	public Action[] getActions() {
		// Returning null keeps the standard Back/Next/Finish buttons.
		return null;
	}

	/** The action of getActions() that is the default button, or null. */
	public Action getDefaultAction() {
		// Only used when getActions returns actions.
		return null;
	}

	/** Whether the user may go to the next step (or finish on the last one). */
	public boolean allowNext() {
		// Subclasses override this to keep the user on the step, for example until its input is
		// complete.
		return true;
	}

	/** Called when the step is shown. */
	public void onShow() {
	}

	/** Called when the step is left or the wizard is hidden. */
	public void onHide() {
	}
}
