package se.dradedex.milenix;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Thrown when an operation needs a valid licence that is not present.
 */
@SuppressWarnings("serial")
public class InvalidLicenseException extends RuntimeException {

    public InvalidLicenseException() {
        super(Msg.get("ui.invalidLicense"));
    }

    public InvalidLicenseException(String message) {
        super(message);
    }

    /** Tells the user that the licence is not valid for this operation. */
    public void showDialog(Component parent) {
        // The body is getMessage(), so a message given to the constructor replaces the default
        // translated text; only the title stays fixed.
        JOptionPane.showMessageDialog(parent, getMessage(), Msg.get("ui.invalidLicenseTitle"), JOptionPane.WARNING_MESSAGE);
    }
}
