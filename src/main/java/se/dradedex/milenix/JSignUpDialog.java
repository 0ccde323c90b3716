/*
 * Shows a modal form for creating an account from a user name, an email and a password typed
 * twice. signUp checks the fields on the event thread, then sends them from a SwingWorker to the
 * activation address and reads the result element of the answer. done() runs back on the event
 * thread and either sets signupOk and closes the dialog or shows the error. Callers read
 * isSignupOk, and the public userName and password fields, once the modal dialog has closed.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import net.milenix.resty.web.RobustResty;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;

/**
 * Creates a milenix.net account. The form goes to the site's activation address ("activate");
 * the answer is a result element with status="ok" or a message.
 */
@SuppressWarnings("serial")
public class JSignUpDialog extends JDialog {

    public final JTextField userName = new JTextField(20);
    public final JPasswordField password = new JPasswordField(20);
    private final JPasswordField confirmPassword = new JPasswordField(20);
    private final JTextField email = new JTextField(20);
    private final JButton signUpButton = new JButton(Msg.get("ui.signUp"));
    /**
     * Set only in done() after a successful answer, so it stays false when the dialog is
     * cancelled, closed or the request fails.
     */
    private boolean signupOk = false;

    public JSignUpDialog(Window owner) {
        super(owner, Msg.get("ui.signUp"), ModalityType.APPLICATION_MODAL);
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        addRow(form, 0, Msg.get("ui.userName"), userName);
        addRow(form, 1, Msg.get("ui.email"), email);
        addRow(form, 2, Msg.get("ui.password"), password);
        addRow(form, 3, Msg.get("ui.confirmPassword"), confirmPassword);
        JButton cancel = new JButton(Msg.get("ui.cancel"));
        cancel.addActionListener(e -> dispose());
        signUpButton.addActionListener(e -> signUp());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(signUpButton);
        buttons.add(cancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in any field runs signUp, as the button's action does.
        getRootPane().setDefaultButton(signUpButton);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * The label keeps the default RELATIVE gridx, so it is the first cell of the row. The field
     * sits in column 1 and is the only cell with weightx, so extra width goes to the fields.
     */
    private static void addRow(JPanel p, int row, String label, java.awt.Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.EAST;
        p.add(new JLabel(label), c);
        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        p.add(field, c);
    }

    /** Whether an account was created */
    public boolean isSignupOk() {
        return signupOk;
    }

    private void signUp() {
        String user = userName.getText().trim();
        char[] pw = password.getPassword();
        // The user name is trimmed, the password is not. The email needs an '@' after at least one
        // character: "@x" gives index 0 and is rejected, "a@x" gives 1 and passes.
        if (user.isEmpty() || pw.length == 0 || email.getText().trim().indexOf('@') < 1) {
            JOptionPane.showMessageDialog(this, Msg.get("ui.signUpFieldsMissing"), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Arrays.equals compares the two char arrays by content.
        if (!Arrays.equals(pw, confirmPassword.getPassword())) {
            JOptionPane.showMessageDialog(this, Msg.get("ui.passwordsDiffer"), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The worker sends only these copied values, so edits made to the fields while the request
        // runs are not sent.
        Properties data = new Properties();
        data.setProperty("userName", user);
        data.setProperty("password", new String(pw));
        data.setProperty("email", email.getText().trim());
        // Blocks a second submission while the request runs; done() enables the button again in
        // every outcome.
        signUpButton.setEnabled(false);
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws IOException, ElementException {
                String doc = new RobustResty().text(MileNixSite.getTrueInstance().getMyMileNixActivationUrl(), RobustResty.form(data)).toString();
                Element result = Elements.getElementByName("result", doc, false);
                if (result == null) {
                    throw new IOException(Msg.get("ui.unexpectedServerResponse"));
                }
                // null means success (as for verify-cid: result "ok"); otherwise the server's error code or message
                if ("ok".equals(result.getAttribute("status")) || "ok".equals(String.valueOf(result.getContent()).trim())) {
                    return null;
                }
                // An errorCode element wins and is looked up as a text key, e.g. code X becomes
                // Msg.get("ui.X"). Otherwise the result's message attribute is used, else the
                // generic text.
                String errorCode = Elements.contentOfElement("errorCode", doc);
                return errorCode != null ? Msg.get("ui." + errorCode.trim())
                        : result.getAttribute("message") != null ? result.getAttribute("message") : Msg.get("ui.unexpectedServerResponse");
            }

            @Override
            protected void done() {
                signUpButton.setEnabled(true);
                try {
                    // get() wraps an exception from doInBackground, such as the IOException for a
                    // missing result, in an ExecutionException; its cause is shown so the user
                    // sees the inner message.
                    String error = get();
                    if (error == null) {
                        signupOk = true;
                        // Disposing ends the modal wait of whoever opened the dialog.
                        dispose();
                    } else {
                        JOptionPane.showMessageDialog(JSignUpDialog.this, error, getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(JSignUpDialog.this, cause.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
