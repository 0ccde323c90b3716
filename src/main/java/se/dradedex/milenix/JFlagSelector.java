/*
 * A horizontal row of icon-only radio buttons, one for each Flag constant in declaration order,
 * placed in one ButtonGroup. Clicking any button passes the button's own event, not a new one from
 * this component, to the ActionListeners registered here. The selected flag is found by scanning
 * the buttons and set by indexing them with the flag's ordinal. The listener vector is
 * copy-on-write, as in the other listener lists.
 */
package se.dradedex.milenix;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.plaf.basic.BasicRadioButtonUI;

@SuppressWarnings("serial")
public class JFlagSelector extends JComponent implements ActionListener {
	
	/**
	 * Parallel arrays: flagButtons[i] belongs to flags[i]; values() returns constants in ordinal
	 * order, which setSelectedFlag depends on.
	 */
	protected Flag[] flags = Flag.values();
	protected JRadioButton[] flagButtons = new JRadioButton[flags.length];
	protected Vector<ActionListener> listeners;
	
	public JFlagSelector() {
		init();
	}
	
	public Flag getSelectedFlag() {
		// Returns null when no button is selected, as is the case before the first click or
		// setSelectedFlag call.
		for (int i = 0; i < flagButtons.length; i++) if(flagButtons[i].isSelected()) return flags[i];
		return null;
	}

	public void setSelectedFlag(Flag flag) {
		// The ButtonGroup deselects the previously selected button; a null flag throws a
		// NullPointerException at ordinal().
		flagButtons[flag.ordinal()].setSelected(true);
	}

	private void init() {
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 3));
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		setOpaque(false);
		ButtonGroup buttonGroup = new ButtonGroup();
		for (int i = 0; i < flagButtons.length; i++) {
			JRadioButton button = new JFlagButton(flags[i].getIcon());
			button.setSelectedIcon(flags[i].getSelectedIcon());
			// Hovering over a button shows the selected icon as a preview.
			button.setRolloverIcon(flags[i].getSelectedIcon());
			button.setBorder(BorderFactory.createEmptyBorder());
			button.setOpaque(false);
			button.setToolTipText(flags[i].toString());
			button.addActionListener(this);
			buttonGroup.add(button);
			flagButtons[i] = button;
			add(button);
		}
		validate();
	}
	
	public synchronized void removeActionListener(ActionListener l) {
		if (listeners != null && listeners.contains(l)) {
			@SuppressWarnings("unchecked")
            Vector<ActionListener> v = (Vector<ActionListener>) listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}

	public synchronized void addActionListener(ActionListener l) {
		@SuppressWarnings("unchecked")
        Vector<ActionListener> v = listeners == null ? new Vector<>(2) : (Vector<ActionListener>) listeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}

	protected void fireActionOccured(ActionEvent e) {
		// The field is read once, so listeners added or removed while firing only affect later
		// events.
		Vector<ActionListener> snapshot = listeners;
		if (snapshot != null) {
			int count = snapshot.size();
			for (int i = 0; i < count; i++) {
				snapshot.elementAt(i).actionPerformed(e);
			}
		}
	}

	/**
	 * An action was performed on one of the flag-buttons
	 */
	public void actionPerformed(ActionEvent e) {
		fireActionOccured(e);
	}

	private static class JFlagButton extends JRadioButton {
		
		public JFlagButton(Icon icon) {
			super(icon);
			// The superclass constructor calls updateUI before the ui field initializer has run,
			// so this call installs the real UI instance.
			setUI(ui);
		}
		
		private BasicRadioButtonUI ui = new BasicRadioButtonUI();
		
		// avoid changing the UI of this component
		public void updateUI() {
			// Keeps the basic radio button UI when the look and feel is changed or reapplied, so
			// the flag icons are drawn the same way.
			setUI(ui);
		}
	}
}
