/*
 * Keeps one date-format-style pattern per combo box and text field pair, and rebuilds a sample
 * tree whenever any pattern changes. The groups and patterns arrays run in parallel, so index i of
 * one always pairs with index i of the other. Choosing a combo item that carries a pattern copies
 * that pattern into its field and disables the field; choosing one without a pattern enables the
 * field for free text. patternsUpdated collects the field texts, asks the subclass's
 * createSampleModel for a tree and fires a "patternGroups" property change. setPatternGroups works
 * the other way, driving the controls from a stored list.
 */
package se.dradedex.milenix.structure;

import java.awt.Graphics;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultTreeModel;

import se.dradedex.component.StateMonitor;

abstract class AbstractGroupsPanel extends JPanel {

	public static final String CUSTOM_OPTION = "CUSTOM";
	public static final String NONE_OPTION = "NONE";
	protected JTree tree;
	protected List<String> patternGroups = new ArrayList<String>();
	/**
	 * Combo items must implement HasPattern (cast in bind and getMatching) and be enum constants
	 * (cast in setOption).
	 */
	protected JComboBox[] groups;
	protected JTextField[] patterns;
	public AbstractGroupsPanel(JTree tree, JComboBox ...groups) {
		this.tree = tree;
		this.groups = groups;
		this.patterns = new JTextField[groups.length];

		// One listener is shared by every field, so typing in any field rebuilds the whole list
		// and the sample.
		DocumentListener documentListener = new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				patternsUpdated();
			}

			public void removeUpdate(DocumentEvent e) {
				patternsUpdated();
			}

			public void changedUpdate(DocumentEvent e) {
				patternsUpdated();
			}
		};
		for (int i = 0; i < patterns.length; i++) {
			patterns[i] = new JRespectingTextField(8);
			patterns[i].getDocument().addDocumentListener(documentListener);
		}

		// Binding happens only after every field exists and has its listener, because a selection
		// change writes into the paired field.
		for (int i = 0; i < patterns.length; i++) {
			bind(groups[i], patterns[i]);
		}

	}

	/**
	 * Update the sample tree unconditionally
	 */
	public void updateSample() {
		patternsUpdated();
	}

	public List<String> getPatternGroups() {
		return patternGroups;
	}

	public void setPatternGroups(List<String> patternGroups) {
		this.patternGroups = patternGroups;
		updateGroupsControls();
		patternsUpdated();
	}

	private void bind(final JComboBox cb, final JTextField tf) {
		new StateMonitor() {

			@Override
			public void onChange() {
				// A null pattern marks a free-text choice, which enables the field and moves focus
				// there instead of overwriting it.
				HasPattern value = (HasPattern) cb.getSelectedItem();
				tf.setEnabled(value.getPattern() == null);
				if (value.getPattern() != null) {
					tf.setText(value.getPattern());
					patternsUpdated();
				} else {
					tf.requestFocusInWindow();
				}
			}
		}.add(cb).done();
	}

	protected void patternsUpdated() {
		// A fresh list is built instead of clearing the old one, so the old value sent with the
		// property change, and any list a caller already got, stay unchanged.
		List<String> oldPatternGroups = patternGroups;
		patternGroups = new ArrayList<String>();
		for (JTextField tf : patterns) {
			patternGroups.add(tf.getText());
		}

		TreeNodeImpl root = createSampleModel(patternGroups);
		tree.setModel(new DefaultTreeModel(root));
		// getRowCount grows as rows expand, so this loop also reaches the nested rows and the
		// whole tree ends up open.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		firePropertyChange("patternGroups", oldPatternGroups, patternGroups);
	}

	protected void updateGroupsControls() {
		// Copied first because each selection below can run patternsUpdated, which replaces
		// this.patternGroups; the loop must keep reading the requested list. The list must be no
		// longer than groups.
		ArrayList<String> patternGroups = new ArrayList<String>(this.patternGroups);

		// Set all combo boxes to NONE
		for (JComboBox cb : groups) {
			setOption(cb, NONE_OPTION);
		}

		for (int i = 0; i < patternGroups.size(); i++) {
			JComboBox cb = groups[i];
			JTextField pf = patterns[i];
			String pattern = patternGroups.get(i);
			// Empty entries leave their pair on NONE; a pattern that no combo item carries selects
			// CUSTOM and goes into the field as text.
			if (pattern.length() > 0) {
				HasPattern found = getMatching(pattern, cb);
				if (found != null) {
					cb.setSelectedItem(found);
				} else {
					setOption(cb, CUSTOM_OPTION);
					pf.setText(pattern);
				}
			}
		}
	}

	/**
	 * Returns the first item whose pattern equals the given string; items with a null pattern
	 * never match.
	 */
	protected static HasPattern getMatching(String patternGroup, JComboBox cb) {
		for (int i = 0; i < cb.getItemCount(); i++) {
			HasPattern hp = (HasPattern)cb.getItemAt(i);
			if (patternGroup.equals(hp.getPattern())) {
				return hp;
			}
		}
		return null;
	}

	/**
	 * Selects the first item whose enum name matches; with no match the selection stays as it was.
	 */
	protected static void setOption(JComboBox cb, String optionName) {
		for (int i = 0; i < cb.getItemCount(); i++) {
			Enum item = (Enum)cb.getItemAt(i);
			if (optionName.equals(item.name())) {
				cb.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Options are applied by position, so options[i] goes to groups[i]; extra groups are left
	 * untouched.
	 */
	protected void setOptions(Enum ... options) {
		for (int i = 0; i < options.length; i++) {
			groups[i].setSelectedItem(options[i]);
		}
	}

	/**
	 * Create sample tree model
	 */
	protected abstract TreeNodeImpl createSampleModel(List<String> patternGroups);

	/**
	 * Enable/disable the presets section in correlation with the state of the preset panel
	 */
	protected abstract void setPresetsEnabledState();

	public static class JRespectingLabel extends JLabel {

		// Respect enabled status of parent (label won't take responsibility to disable others)
		@Override
		public boolean isEnabled() {
			// Reports disabled when the parent is disabled, so disabling a container greys its
			// children without changing their own state.
			return super.isEnabled() && (getParent() == null || getParent().isEnabled());
		}
	}

	public static class JRespectingTextField extends JTextField {

		public JRespectingTextField(int columns) {
			super(columns);
		}

		// Respect enabled status of parent
		@Override
		public boolean isEnabled() {
			return super.isEnabled() && (getParent() == null || getParent().isEnabled());
		}
	}

	public static class JRespectingComboBox<E> extends JComboBox {

		public JRespectingComboBox(Object[] items) {
			super(items);
		}

		// Respect enabled status of parent
		@Override
		public boolean isEnabled() {
			return super.isEnabled() && (getParent() == null || getParent().isEnabled());
		}
	}

	public class JRespectingPanel extends JPanel {

		public JRespectingPanel(LayoutManager layout) {
			super(layout);
		}

		// Respect enabled status of parent
		@Override
		public boolean isEnabled() {
			return super.isEnabled() && (getParent() == null || getParent().isEnabled());
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Runs on every repaint, so the subclass's preset actions follow this panel's enabled
			// state.
			setPresetsEnabledState();
		}
	}

}
