package se.dradedex.milenix;

/**
 * A script gave a result of the wrong kind, for example a ja:ui block that does not end in a
 * class declaration.
 */
public class EvaluationException extends Exception {

	public EvaluationException(String message) {
		super(message);
	}
}
