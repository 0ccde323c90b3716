package se.dradedex.component;

import java.util.function.Consumer;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field with an edit popup menu, optional spell checking and change notification.
 */
public class JSmartTextField extends JTextField implements SmartTextComponent {

	private final Support support = Support.withUndo(this);

	public JSmartTextField() {
	}

	public JSmartTextField(int columns) {
		super(columns);
	}

	public JSmartTextField(String text) {
		super(text);
	}

	public JSmartTextField(String text, int columns) {
		super(text, columns);
	}

	@Override
	public Support getSupport() {
		return support;
	}

	/** Turns on spell checking; returns this for chaining. */
	public JSmartTextField spelling() {
		support.spelling();
		return this;
	}

	public JPopupMenu getPopupMenu() {
		return support.getPopupMenu();
	}

	/**
	 * Calls listener on every change of the text, also after setDocument.
	 */
	public void onChange(Consumer<DocumentEvent> listener) {
		DocumentListener dl = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				listener.accept(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				listener.accept(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				listener.accept(e);
			}
		};
		// Each call adds one more listener; calling onChange twice with the same consumer notifies
		// it twice.
		getDocument().addDocumentListener(dl);
		addPropertyChangeListener("document", pce -> {
			// The old document loses the listener so changes to it no longer reach the consumer; a
			// null old value is skipped.
			if (pce.getOldValue() instanceof javax.swing.text.Document) {
				((javax.swing.text.Document) pce.getOldValue()).removeDocumentListener(dl);
			}
			// Fired after the new document is set, so getDocument returns the replacement.
			getDocument().addDocumentListener(dl);
		});
	}
}
