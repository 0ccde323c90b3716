/*
 * Builds a small dialog of FTP options: a port field and check boxes for passive mode, forced
 * UTF-8 and showing the server root directory. Closing it by OK, Enter or Escape only hides it, so
 * whatever was entered stays in the components between showings.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JAdvancedAccountSettingsDialog extends JDialog implements JComponentHolder {

	JLabel ftpPortLabel = new JLabel();

	JTextField ftpPort = new JSmartTextField(4);

	JCheckBox passiveMode = new JCheckBox();

	JCheckBox showServerRootDirectory = new JCheckBox();

	JCheckBox ftpForceUTF8 = new JCheckBox();
	
	JButton okButton = new JButton(Msg.get("ok"));

	/**
	 * Bound to Escape during setup; it hides rather than disposes, so the dialog can be shown
	 * again with its fields intact.
	 */
	@SuppressWarnings("serial")
	Action closeAction = new AbstractAction("close") {

		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	};

	public JAdvancedAccountSettingsDialog(JPublishWizard frame, boolean modal) throws HeadlessException {
		super(frame, modal);
		// A failure while building the components is only printed, which can leave a partly built
		// dialog; positioning comes after setup because it needs the packed size.
		try {
			jbInit();
			setLocationRelativeTo(frame);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Component initialization
	private void jbInit() throws Exception {
		setTitle(Msg.get("ui.advancedPanel"));
		JComponent pane = getLayeredPane();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Registered on the layered pane with the focused-window condition, so Escape works
		// whichever component has focus.
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
        ftpPortLabel.setText(Msg.get("ui.portToolTip"));
        showServerRootDirectory.setText(Msg.get("ui.showServerRootDirectory"));
        passiveMode.setText(Msg.get("ui.passiveMode"));
        passiveMode.setToolTipText(Msg.get("ui.passiveModeToolTip"));
        ftpForceUTF8.setText(Msg.get("ui.ftpForceUTF8"));
        ftpForceUTF8.setToolTipText(Msg.get("ui.ftpForceUTF8ToolTip"));
        
		okButton.addActionListener((e)-> setVisible(false));

		// As the default button, OK is also triggered by Enter and hides the dialog the same way.
		getRootPane().setDefaultButton(okButton);

		Container c = getContentPane();
		c.setLayout(new RiverLayout());
		c.add("br", ftpPortLabel);
		c.add("tab", ftpPort);
		c.add("br", passiveMode);
		c.add("br", ftpForceUTF8);
		c.add("br", showServerRootDirectory);
		c.add("p center", okButton);
		// Packing last sizes the dialog to the components just added.
		pack();
	}

	public void setVisible(boolean b) {
		super.setVisible(b);
	}

}
