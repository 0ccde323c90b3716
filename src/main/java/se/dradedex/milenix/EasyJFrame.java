package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A JFrame with simple message boxes. The style of a message box is the sum of one icon flag and
 * the button flags; the answer is the flag of the button pressed (0 when closed).
 */
@SuppressWarnings("serial")
public class EasyJFrame extends JFrame {

    /** Button flags */
    public static final int YES = 1;
    public static final int NO = 2;
    public static final int OK = 4;
    public static final int CANCEL = 8;

    /** Icon flags */
    public static final int WARNING = 16;
    public static final int ERROR = 32;
    public static final int INFORMATION = 64;
    public static final int QUESTION = 128;

    public EasyJFrame() {
    }

    public EasyJFrame(String title) {
        super(title);
    }

    public int messageBox(String message) {
        return messageBox(message, INFORMATION, getTitle());
    }

    public int messageBox(String message, String title) {
        return messageBox(message, INFORMATION, title);
    }

    public int messageBox(String message, int style) {
        return messageBox(message, style, getTitle());
    }

    /**
     * Shows a modal message box.
     *
     * @return the flag of the chosen button, or 0 if the box was closed
     */
    public int messageBox(String message, int style, String title) {
        // Buttons always appear in the order yes, no, ok, cancel, whatever order the flags are
        // added in. For example YES + NO + QUESTION = 131 shows Yes and No with a question icon.
        List<String> labels = new ArrayList<>();
        List<Integer> answers = new ArrayList<>();
        if ((style & YES) != 0) {
            labels.add(Msg.get("ui.yes"));
            answers.add(YES);
        }
        if ((style & NO) != 0) {
            labels.add(Msg.get("ui.no"));
            answers.add(NO);
        }
        if ((style & OK) != 0) {
            labels.add(Msg.get("ui.ok"));
            answers.add(OK);
        }
        if ((style & CANCEL) != 0) {
            labels.add(Msg.get("ui.cancel"));
            answers.add(CANCEL);
        }
        // With no button flag set, a single OK button is shown, so the answer can only be OK or 0.
        if (labels.isEmpty()) {
            labels.add(Msg.get("ui.ok"));
            answers.add(OK);
        }
        // When several icon flags are set, ERROR wins over WARNING, then QUESTION, then
        // INFORMATION. With none set, no icon is shown.
        int type = JOptionPane.PLAIN_MESSAGE;
        if ((style & ERROR) != 0) {
            type = JOptionPane.ERROR_MESSAGE;
        } else if ((style & WARNING) != 0) {
            type = JOptionPane.WARNING_MESSAGE;
        } else if ((style & QUESTION) != 0) {
            type = JOptionPane.QUESTION_MESSAGE;
        } else if ((style & INFORMATION) != 0) {
            type = JOptionPane.INFORMATION_MESSAGE;
        }
        Object[] options = labels.toArray();
        // DEFAULT_OPTION is overridden by the custom options array, and the first button is the
        // default.
        int res = JOptionPane.showOptionDialog(this, message, title, JOptionPane.DEFAULT_OPTION, type, null, options, options[0]);
        // The dialog returns an index into options. answers was filled in the same order, so the
        // index maps to the flag. A negative result means the box was closed.
        return res < 0 ? 0 : answers.get(res);
    }

    /**
     * Asks for a line of text.
     *
     * @return the text entered, or null if cancelled
     */
    public String readString(String prompt, String title, String initial) {
        Object res = JOptionPane.showInputDialog(this, prompt, title, JOptionPane.QUESTION_MESSAGE, null, null, initial);
        // The input dialog returns null when cancelled or closed, and that null is passed on
        // unchanged.
        return res != null ? res.toString() : null;
    }
}
