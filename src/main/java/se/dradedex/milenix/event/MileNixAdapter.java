package se.dradedex.milenix.event;

/**
 * Convenience adapter with empty implementations of all listener methods.
 *
 */
public class MileNixAdapter implements MileNixListener {

	/**
	 * Every callback is empty, so a subclass overrides only the events it handles.
	 */
	@Override
	public void skinUIDisplayed(MileNixEvent e) {
		// Do nothing
	}
	
	@Override
	public void skinUIHidden(MileNixEvent e) {
		// Do nothing
	}
	
	@Override
	public void styleChanged(MileNixEvent e) {
		// Do nothing
	}
	
	@Override
	public void skinChanged(MileNixEvent e) {
		// Do nothing
	}
	
	@Override
	public void albumCreationStarted(MileNixEvent e) {
		// Do nothing
	}
	
	@Override
	public void albumCreationFinished(MileNixEvent e) {
		// Do nothing
	}
}
