package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import se.dradedex.milenix.ActionTracker;

/**
 * An action made from a lambda, taking the event or not.
 */
public class LambdaAction<T extends ActionEvent> extends AbstractAction {
	private final Consumer<T> consumer;

	public LambdaAction(Runnable r) {
		this(e -> r.run());
	}

	public LambdaAction(Consumer<T> consumer) {
		this.consumer = consumer;
	}

	public LambdaAction(String name, Runnable r) {
		this(name, e -> r.run());
	}

	public LambdaAction(String name, Consumer<T> consumer) {
		super(name);
		this.consumer = consumer;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent e) {
		consumer.accept((T) e);
	}

	/** Sets the accelerator key; returns this for chaining. */
	public LambdaAction<T> accelerator(KeyStroke ks) {
		putValue(ACCELERATOR_KEY, ks);
		return this;
	}

	/** This action wrapped so that its use is tracked. */
	public Action track() {
		return new ActionTracker(this);
	}
}
