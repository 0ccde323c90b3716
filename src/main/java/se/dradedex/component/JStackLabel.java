package se.dradedex.component;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JLabel;

/**
 * Status label whose text can be stacked: pushText shows a text on top of the current one and popText
 * removes it again, showing what was below. setText replaces the base text.
 */
public class JStackLabel extends JLabel {

	private final Deque<String> stack = new ArrayDeque<>();
	private String base = "";

	public JStackLabel() {
		super(" ");
	}

	@Override
	public void setText(String text) {
		base = text;
		// JLabel's constructor calls setText before the fields exist.
		if (stack == null || stack.isEmpty()) {
			show(text);
		}
	}

	public synchronized void pushText(String text) {
		stack.push(text);
		show(text);
	}

	/** Removes text from the stack (wherever it is) and shows the text now on top. */
	public synchronized void popText(String text) {
		// Removes only the first match, so a text pushed twice needs two pops; a text not on the
		// stack changes nothing but reshows the top.
		stack.remove(text);
		show(stack.isEmpty() ? base : stack.peek());
	}

	private void show(String text) {
		// An empty label would collapse to zero height.
		super.setText(text == null || text.isEmpty() ? " " : text);
	}
}
