/*
 * Shows a dialog for web server settings: port, host name, auto-start, port mapping and logging,
 * which can be off, console or file, with a date format and log file name. The fields are
 * package-visible for other code to fill in and read, and the dialog itself only records whether
 * OK closed it. Each time the dialog is shown, that flag is reset and the logging inputs are
 * enabled to match the selected radio button.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JWebServerSettingsDialog extends JDialog implements JComponentHolder {
    JLabel portLabel = new JLabel(Msg.get("share.port"));

    JTextField port = new JSmartTextField(5);

    JLabel hostNameLabel = new JLabel(Msg.get("share.hostName"));

    JTextField hostName = new JSmartTextField(15);

    JCheckBox autoStart = new JCheckBox(Msg.get("share.autoStart"));

    JCheckBox doPortMapping = new JCheckBox(Msg.get("share.doPortMapping"));

    ControlPanel logging = new ControlPanel(Msg.get("share.loggingBorder"));

    /**
     * The group makes the three radio buttons mutually exclusive. Their action commands "no",
     * "console" and "file" identify the selected button through the group's selection model.
     */
    ButtonGroup logType = new ButtonGroup();

    JRadioButton noLogging = new JRadioButton(Msg.get("share.noLogging"));

    JRadioButton consoleLogging = new JRadioButton(Msg.get("share.consoleLogging"));

    JRadioButton fileLogging = new JRadioButton(Msg.get("share.fileLogging"));

    /**
     * Kept in a field so setVisible can run it again with a null event; the listener ignores its
     * event.
     */
    ActionListener logTypeListener;

    JLabel logFormatStringLabel = new JLabel(Msg.get("share.logDateFormat"));

    JTextField logFormatString = new JSmartTextField();

    JLabel logFileNameLabel = new JLabel(Msg.get("share.logFileName"));

    JTextField logFileName = new JSmartTextField();

    JButton okButton = new JButton(Msg.get("ok"));

    JButton cancelButton = new JButton(Msg.get("cancel"));

    /**
     * True only if OK closed the dialog since it was last shown; cancel leaves it false.
     */
    private boolean okPressed;

    public JWebServerSettingsDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        try {
            // Exceptions while building the UI are printed, and the dialog is still constructed.
            jbInit();
            setLocationRelativeTo(owner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    private void jbInit() throws Exception {
        setTitle(Msg.get("share.settingsTitle"));
        noLogging.setActionCommand("no");
        consoleLogging.setActionCommand("console");
        fileLogging.setActionCommand("file");
        logType.add(noLogging);
        logType.add(consoleLogging);
        logType.add(fileLogging);
        logTypeListener = e -> {
            // Console logging enables the format but not the file name; file logging enables both;
            // no logging disables both.
            logFormatString.setEnabled(!noLogging.isSelected());
            logFormatStringLabel.setEnabled(!noLogging.isSelected());
            logFileName.setEnabled(fileLogging.isSelected());
            logFileNameLabel.setEnabled(fileLogging.isSelected());
        };
        noLogging.addActionListener(logTypeListener);
        consoleLogging.addActionListener(logTypeListener);
        fileLogging.addActionListener(logTypeListener);
        hostNameLabel.setToolTipText(Msg.get("share.hostNameToolTip"));
        hostName.setToolTipText(Msg.get("share.hostNameToolTip"));
        okButton.addActionListener(e -> {
            okPressed = true;
            setVisible(false);
        });
        // Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
        cancelButton.addActionListener(e -> {
            setVisible(false);
        });
        Container c = getContentPane();
        c.setLayout(new RiverLayout());
        c.add("br hfill", portLabel);
        c.add("tab", port);
        c.add("br hill", hostNameLabel);
        c.add("tab", hostName);
        c.add("br hfill", autoStart);
        c.add("br hfill", doPortMapping);
        logging.add("hfill", noLogging);
        logging.add("br hfill", consoleLogging);
        logging.add("br hfill", fileLogging);
        logging.add("p", logFormatStringLabel);
        logging.add("tab hfill", logFormatString);
        logging.add("br", logFileNameLabel);
        logging.add("tab hfill", logFileName);
        c.add("p hfill", logging);
        c.add("p center", okButton);
        c.add(cancelButton);
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        // Resetting on show keeps an earlier OK from carrying over. Running the listener again is
        // needed because setSelected fires no action event, so a selection made before showing
        // would not update the inputs. If no button is selected, the format stays enabled and the
        // file name disabled.
        if (visible) {
            logTypeListener.actionPerformed(null);
            okPressed = false;
        }
        super.setVisible(visible);
    }
}
