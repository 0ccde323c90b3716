package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.KeyStroke;

import se.dradedex.component.SmartAction;
import se.dradedex.milenix.Tracer;

/**
 * An action made from a lambda, taking the event or not.
 */
public class LambdaAction<T extends ActionEvent> extends SmartAction {
	private final Consumer<T> consumer;
	private boolean tracked;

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
		if (tracked) {
			// A nameless action is traced as "null".
			Tracer.getInstance().trace("action", String.valueOf(getValue(NAME)));
		}
		// The cast is unchecked, so a consumer typed for an ActionEvent subclass gets a
		// ClassCastException when passed a plain ActionEvent.
		consumer.accept((T) e);
	}

	/** Sets the accelerator key; returns this for chaining. */
	public LambdaAction<T> accelerator(KeyStroke ks) {
		putValue(ACCELERATOR_KEY, ks);
		return this;
	}

	/** Makes the use of this action tracked; returns this for chaining. */
	public LambdaAction<T> track() {
		tracked = true;
		return this;
	}
}
