package se.dradedex.component;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * Shows the wait cursor on a component while tokens are held. Tokens nest: the cursor goes back when the
 * last token is closed. Use with try-with-resources.
 */
public class WaitCursor {

	private final Component component;
	private int tokens;
	private Cursor saved;

	public WaitCursor(Component component) {
		this.component = component;
	}

	public WaitToken getToken() {
		return new WaitToken();
	}

	private synchronized void acquire() {
		if (tokens++ == 0) {
			// Null when the component inherits its cursor, so release restores inheritance;
			// setCursor(null) takes the parent's cursor.
			saved = component.isCursorSet() ? component.getCursor() : null;
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	private synchronized void release() {
		if (--tokens == 0) {
			setCursor(saved);
		}
	}

	private void setCursor(Cursor cursor) {
		// Cursor changes always run on the event thread; calls from other threads are queued in
		// order.
		if (SwingUtilities.isEventDispatchThread()) {
			component.setCursor(cursor);
		}
		else {
			SwingUtilities.invokeLater(() -> component.setCursor(cursor));
		}
	}

	/** Holds the wait cursor until closed; closing twice has no further effect. */
	public class WaitToken implements AutoCloseable {
		/**
		 * Per token, so closing twice does not release twice.
		 */
		private boolean closed;

		WaitToken() {
			acquire();
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				release();
			}
		}
	}
}
