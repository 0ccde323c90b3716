package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Offers word completion in a text component, using words from a {@link WordList}.
 */
public class Autocompleter implements DocumentListener {

    /**
     * The text component this autocomleter is associated with.
     */

    private final JTextComponent comp;

    /**
     * The word list.
     */

    private WordList wordList;

    /**
     * ENTER is always bound to this key. Only the action behind it is swapped, between
     * defaultCommit and CommitAction.
     */
    private static final String COMMIT_ACTION = "commit";

    /**
     * INSERT is normal typing. COMPLETION means a suggested tail is selected and ENTER should
     * accept it.
     */
    private enum Mode {
        INSERT,
        COMPLETION
    }

    private Mode mode = Mode.INSERT;

    /**
     * The default ENTER key action, saved here.
     */

    private Action defaultCommit;

    /**
     * The ENTER key action to use during completion.
     */

    private Action newCommitAction = new CommitAction();

    private String postfix = ", ";

    /**
     * Don't activate autocompletion unless this many chars have been entered.
     */

    private int threshold = 1;

    /**
     * All possible word separator characters as a string. After autocompletion
     * kicks in only characters that are not separators will be accepted.
     */
    private String separatorChars = ",;+";

    /**
     * Creates a new Autocompleter for the given text component and word list.
     */

    public Autocompleter(JTextComponent comp, WordList wordList) {
        if (comp == null) {
            throw new IllegalArgumentException("comp is null");
        }
        if (wordList == null) {
            throw new IllegalArgumentException("wordList is null");
        }

        this.comp = comp;
        this.wordList = wordList;
        init();
    }

    private void init() {
        comp.getDocument().addDocumentListener(this);

        InputMap im = comp.getInputMap();
        ActionMap am = comp.getActionMap();

        // The original ENTER action is saved so CommitAction can put it back. It stays null if the
        // component had no ENTER binding.
        Object acceptKey = im.get(KeyStroke.getKeyStroke("ENTER"));
        defaultCommit = am.get(acceptKey);

        im.put(KeyStroke.getKeyStroke("ENTER"), COMMIT_ACTION);
        am.put(COMMIT_ACTION, defaultCommit);
    }

    /**
     * Gets the string to be added after completion. Default is ", ".
     */

    public String getPostfix() {
        return postfix;
    }

    /**
     * Sets the string to be added after completion. Default is ", ".
     */

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    /**
     * Gets the threshold for activation the auto completion.
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Sets the threshold for activation the auto completion.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Gets a concatenated string of all separator chars.
     */
    public String getSeparatorChars() {
        return separatorChars;
    }

    /**
     * Sets the separator chars. Defaults to {@code ",;+"}.
     */
    public void setSeparatorChars(String separatorChars) {
        this.separatorChars = separatorChars;
    }

    /**
     * Gets the word list in use.
     */

    public WordList getWordList() {
        return wordList;
    }

    /**
     * Sets the word list to use.
     */

    public void setWordList(WordList wordList) {
        this.wordList = wordList;
    }

    @Override
    public void changedUpdate(DocumentEvent ev) {
    }

    @Override
    public void removeUpdate(DocumentEvent ev) {
    }

    @Override
    public void insertUpdate(DocumentEvent ev) {
        /*
         * Don't generate completions if we had more than one character (for
         * example on paste).
         */
        if (ev.getLength() != 1) {
            return;
        }

        int pos = ev.getOffset();

        String content = null;
        try {
            // Reads the text up to and including the character just typed at pos.
            content = comp.getText(0, pos + 1);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }

        // Find where the word starts.
        int w;
        // Scans back to the last separator. With no separator the loop ends at -1, and the
        // increment below makes that 0.
        for (w = pos; w >= 0; w--) {
            char c = content.charAt(w);
            if (separatorChars.indexOf(c) != -1) {
                break;
            }
        }
        // Example: typing 'a' at pos 4 in "a, ca" stops the scan at ',' (1). The next loop skips
        // the space, and the step back leaves w = 2. The fragment is then pos - w = 2 characters,
        // "ca".
        w++;

        // Handle spaces after word separators
        for (; w < pos; w++) {
            char c = content.charAt(w);
            if (!Character.isWhitespace(c)) {
                break;
            }
        }

        // Step back so that w + 1 is the first character of the word.
        w--;

        // Do nothing if word threshold is not reached.
        if (pos - w < threshold) {
            return;
        }

        // Get the already entered part of the word.
        String prefix = content.substring(w + 1).toLowerCase();

        // Binary search in the word list for this word.
        List<String> words = wordList.getList();
        // binarySearch needs the list sorted in natural String order. Since the prefix is
        // lowercased, entries have to be lowercase too.
        int n = Collections.binarySearch(words, prefix);

        /*
         * Index -n - 1 in the word list would have been the insertion point
         * for our search result. If n is non-negative the word was found as
         * it is and there is nothing to complete. But if n is negative we must
         * check if any word here starts with our current word fragment. If it
         * does we can do completion.
         */
        if (n < 0 && -n <= words.size()) {
            String match = words.get(-n - 1);

            if (match.startsWith(prefix)) {
                // Drops the pos - w characters already typed from the entry; for "ca" and an entry
                // "cat" that leaves "t".
                String completion = wordList.get(match).substring(pos - w);

                // We cannot modify Document from within notification,
                // so we submit a task that does the change later.
                SwingUtilities.invokeLater(new CompletionTask(completion, pos + 1));
            }
        } else {
            // Reached on an exact match, or when no entry follows the prefix.
            mode = Mode.INSERT;
            comp.getActionMap().put(COMMIT_ACTION, defaultCommit);
        }
    }

    /**
     * Runs after the document notification returns. It inserts the tail after the typed character
     * and selects it, so the next keystroke replaces it, and ENTER switches to CommitAction.
     */
    private class CompletionTask implements Runnable {
        String completion;

        int position;

        CompletionTask(String completion, int position) {
            this.completion = completion;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                comp.getDocument().insertString(position, completion, null);
                comp.setCaretPosition(position + completion.length());
                // The mark stays at the end and the caret moves back to the start, so the
                // selection covers exactly the inserted tail.
                comp.moveCaretPosition(position);
                mode = Mode.COMPLETION;
                comp.getActionMap().put(COMMIT_ACTION, newCommitAction);
            } catch (BadLocationException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * In COMPLETION mode, ENTER appends the postfix after the completion and restores the original
     * ENTER action. In INSERT mode it does nothing.
     */
    private class CommitAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent ev) {
            if (mode == Mode.COMPLETION) {
                try {
                    // The selection is the inserted tail, so its end is the end of the completed
                    // word.
                    int pos = comp.getSelectionEnd();
                    comp.getDocument().insertString(pos, postfix, null);
                    comp.setCaretPosition(pos + postfix.length());
                    mode = Mode.INSERT;
                    comp.getActionMap().put(COMMIT_ACTION, defaultCommit);
                } catch (BadLocationException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }
}
