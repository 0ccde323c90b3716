package se.dradedex.component;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Editable combo box for a SimpleDateFormat pattern, offering common patterns. The editor is a
 * JBackgroundTextField (hint text while empty).
 */
public class JDatePatternComboBox extends JComboBox<String> {

	/**
	 * The empty first entry stands for no pattern, and the constructor selects it.
	 */
	private static final String[] PATTERNS = { "", "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy",
			"dd/MM/yyyy", "MM/dd/yyyy", "d MMM yyyy", "MMMM d, yyyy", "EEE, d MMM yyyy HH:mm", "yyyyMMdd-HHmmss" };

	private final JBackgroundTextField editorField = new JBackgroundTextField(16);

	public JDatePatternComboBox() {
		super(PATTERNS);
		setEditable(true);
		// The same field is returned every time, so the combo's editor and getEditorComponent
		// always share one field.
		setEditor(new BasicComboBoxEditor() {
			@Override
			protected javax.swing.JTextField createEditorComponent() {
				return editorField;
			}
		});
		setSelectedItem("");
	}

	/** The editor's text field. */
	public JBackgroundTextField getEditorComponent() {
		return editorField;
	}
}
