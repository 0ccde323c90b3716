package se.dradedex.component;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Label that does not keep mouse events to itself: after its own handling (tooltips) every mouse event is
 * passed on to its parent, so clicks on it act on the component below.
 */
public class JSilentLabel extends JLabel {

	public JSilentLabel(Icon icon) {
		super(icon);
	}

	public JSilentLabel(String text) {
		super(text);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// The label's own handling (tooltips) comes first.
		super.processMouseEvent(e);
		forward(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
		forward(e);
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		super.processMouseWheelEvent(e);
		forward(e);
	}

	private void forward(MouseEvent e) {
		Container parent = getParent();
		// Consumed events stop here; without a parent the event goes no further.
		if (parent != null && !e.isConsumed()) {
			// Converted to parent coordinates, so the parent sees the event at the same screen
			// point.
			parent.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, parent));
		}
	}
}
