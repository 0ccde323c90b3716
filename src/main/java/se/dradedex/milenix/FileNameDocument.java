package se.dradedex.milenix;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** Text field content that cannot take characters that are not allowed in file names. */
public class FileNameDocument extends PlainDocument {

    /** Characters no file system (Windows the strictest) takes in a name. */
    static final String ILLEGAL = "/\\:*?\"<>|";

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // A null insert is ignored and does not beep.
        if (str == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            // ISO control characters such as tab and newline are dropped too.
            if (ILLEGAL.indexOf(c) < 0 && !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        // One beep per insert when anything was dropped, however many characters that was.
        if (sb.length() < str.length()) {
            Toolkit.getDefaultToolkit().beep();
        }
        // Nothing is inserted when every character was dropped.
        if (sb.length() > 0) {
            super.insertString(offs, sb.toString(), a);
        }
    }
}
