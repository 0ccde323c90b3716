/*
 * Forwards action events from the language control to JPreferencesWindow.language_actionPerformed.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JPrefsPanel_language_actionAdapter implements ActionListener {
	JPreferencesWindow adaptee;

	JPrefsPanel_language_actionAdapter(final JPreferencesWindow adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		adaptee.language_actionPerformed(e);
	}
}
