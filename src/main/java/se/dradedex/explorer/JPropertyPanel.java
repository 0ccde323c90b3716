package se.dradedex.explorer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.Document;

import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Platform;

/**
 * Panel of object properties; holds the small label and text field used for property rows.
 */
public class JPropertyPanel extends JPanel {

	/**
	 * Label of a property row, in the small font.
	 */
	public static class JSmallLabel extends JLabel {

		public JSmallLabel(String text) {
			super(text);
			setFont(small(getFont()));
		}
	}

	/**
	 * Text field of a property row, in the small font.
	 */
	public static class JSmallTextField extends JSmartTextField {

		public JSmallTextField() {
			setFont(small(getFont()));
		}

		public JSmallTextField(Document doc) {
			// Runs the no-argument constructor first, so the small font is set before the document
			// is swapped in.
			this();
			setDocument(doc);
		}
	}

	/**
	 * Two points smaller on Mac, whose default font is large; one point elsewhere.
	 */
	static java.awt.Font small(java.awt.Font f) {
		// For example, a 13 pt font becomes 11 pt on Mac and 12 pt elsewhere.
		return f.deriveFont(f.getSize2D() - (Platform.isMac() ? 2f : 1f));
	}
}
