/*
 * Dialog for choosing password protection when sharing: a checkbox enables or disables the user
 * name and password fields, and OK only hides the dialog. The fields stay on the instance, where
 * code in the same package can read them after the dialog closes.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JShareSecuritySettingsDialog extends JDialog implements JComponentHolder {

    JCheckBox passwordProtect;
    Action passwordProtectAction;
    JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
    JLabel passwordLabel = new JLabel(Msg.get("ui.password"));

    JTextField userName = new JSmartTextField(12);
    JTextField password = new JSmartTextField();

    JButton okButton = new JButton(Msg.get("ok"));

    /**
     * Setup errors are printed rather than thrown, so the caller may get a partly built dialog.
     */
    public JShareSecuritySettingsDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        try {
            jbInit();
            setLocationRelativeTo(owner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        setTitle(Msg.get("share.securitySettingsTitle"));

        // Reads the checkbox state instead of the event, so it also works when called with a null
        // event.
        passwordProtectAction = new AbstractAction(Msg.get("share.passwordProtect")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                userName.setEnabled(passwordProtect.isSelected());
                password.setEnabled(passwordProtect.isSelected());
            }

        };

        passwordProtect = new JCheckBox(passwordProtectAction);

        okButton.addActionListener((ActionEvent e) -> {
            //OK button pressed. Set dialog visibility to false.
            setVisible(false);
        });

        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);

        Container c = getContentPane();

        // Each component's position comes from the constraint string it is added with.
        c.setLayout(new RiverLayout());
        c.add("br", passwordProtect);
        c.add("p", userNameLabel);
        c.add("tab hfill", userName);
        c.add("br", passwordLabel);
        c.add("tab hfill", password);
        c.add("p center", okButton);

        // Sizing happens here so that setLocationRelativeTo in the constructor centers the dialog
        // at its final size.
        pack();

        // Syncs the fields with the checkbox's initial unselected state, so they start out
        // disabled.
        passwordProtectAction.actionPerformed(null);
    }
}
