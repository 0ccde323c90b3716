/*
 * Installs Find and Find Next key bindings on a text area, adds Replace for an editable RTextArea,
 * and drives a modeless find/replace dialog. The find-next, replace-next and replace-all actions
 * read the dialog's fields on each call, build a fresh SearchContext and pass it to SearchEngine,
 * which selects a match. The next-actions beep on a miss and report through the optional status
 * consumer. The dialog is an inner class, so its buttons share this instance's actions and text
 * area.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

import se.dradedex.milenix.Msg;

public class FindAndReplace {
  
  /**
   * Platform menu shortcut modifier (Ctrl or Command), so Find is Ctrl+F or Cmd+F.
   */
  static final int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

  enum Mode { FIND, REPLACE }
  
  /**
   * Created in the constructor, so every action below assumes it is non-null.
   */
  private JFindDialog findDialog;
  private JTextArea textArea;
  private Consumer<String> logger;
  
  /**
   * Find and Replace only switch the dialog's mode and show it. The accelerator appears in menus
   * built from these actions.
   */
  Action findAction = new AbstractAction(Msg.get("fr.find") + "...") {
    { putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, menuShortcutKeyMask)); }
    public void actionPerformed(ActionEvent e) {
      findDialog.setMode(Mode.FIND);
      findDialog.setVisible(true);
    }
  };

  Action replaceAction = new AbstractAction(Msg.get("fr.replace") + "...") {
    { putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, menuShortcutKeyMask)); }
    public void actionPerformed(ActionEvent e) {
      findDialog.setMode(Mode.REPLACE);
      findDialog.setVisible(true);
    }
  };

  Action findNextAction = new AbstractAction(Msg.get("fr.findNext")) {
    { putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0)); }
    public void actionPerformed(ActionEvent e) {
      
      // With an empty search field, Find Next opens the Find dialog instead of searching.
      if (findDialog.toFind.getText().length() == 0) {
        findAction.actionPerformed(e);
        
      } else {

        boolean found = false;

        boolean searchDown = !findDialog.up.isSelected();

        // Kept so the caret can be put back when nothing matches.
        int oldCaretPosition = textArea.getCaretPosition();
        SearchContext sc = new SearchContext();
        sc.setSearchFor(findDialog.toFind.getText());
        sc.setMatchCase(findDialog.matchCase.isSelected());
        // Direction follows the Down radio button. Up and Down share a ButtonGroup with Down
        // selected at first, so exactly one of them is selected.
        sc.setSearchForward(findDialog.down.isSelected());
        sc.setWholeWord(findDialog.wholeWords.isSelected());
        sc.setRegularExpression(findDialog.regExp.isSelected());
        // Mark-all highlighting is left at its default only for an RTextArea.
        if (!(textArea instanceof org.fife.ui.rtextarea.RTextArea)) {
          sc.setMarkAll(false);
        }

        SearchResult result = SearchEngine.find(textArea, sc);
        // On a match SearchEngine has already selected the text, so nothing else is done.
        if (result.wasFound()) {
          return;
        }
        textArea.setCaretPosition(oldCaretPosition);
        if (!found) {
          Toolkit.getDefaultToolkit().beep();
          status(Msg.get("fr.notFoundInfo"));
        }
      }
    }
  };

  Action replaceNextAction = new AbstractAction(Msg.get("fr.replaceNext")) {
    public void actionPerformed(ActionEvent e) {

      if (findDialog.toFind.getText().length() == 0) {
        findAction.actionPerformed(e);
        
      } else {
        
        boolean found = false;
        
        boolean searchDown = !findDialog.up.isSelected();

        int oldCaretPosition = textArea.getCaretPosition();
        SearchContext sc = new SearchContext();
        sc.setSearchFor(findDialog.toFind.getText());
        sc.setReplaceWith(findDialog.replaceWith.getText());
        sc.setMatchCase(findDialog.matchCase.isSelected());
        sc.setSearchForward(findDialog.down.isSelected());
        sc.setWholeWord(findDialog.wholeWords.isSelected());
        sc.setRegularExpression(findDialog.regExp.isSelected());

        // The cast requires the text area to be an RTextArea; a plain JTextArea throws
        // ClassCastException here.
        SearchResult result = SearchEngine.replace((org.fife.ui.rtextarea.RTextArea)textArea, sc);
        if (result.wasFound()) {
          return;
        }
        
        textArea.setCaretPosition(oldCaretPosition);
        if (!found) {
          Toolkit.getDefaultToolkit().beep();
          status(Msg.get("fr.notFoundInfo"));
        }
      }
    }
  };

  /**
   * Replaces every match regardless of direction, then reports the count. An empty search field
   * does nothing here rather than opening the dialog.
   */
  Action replaceAllAction = new AbstractAction(Msg.get("fr.replaceAll")) {
    public void actionPerformed(ActionEvent e) {
      if (findDialog.toFind.getText().length() == 0) {
        return;
      }
      int total = 0;
      SearchContext sc = new SearchContext();
      sc.setSearchFor(findDialog.toFind.getText());
      sc.setReplaceWith(findDialog.replaceWith.getText());
      sc.setMatchCase(findDialog.matchCase.isSelected());
      sc.setWholeWord(findDialog.wholeWords.isSelected());
      sc.setRegularExpression(findDialog.regExp.isSelected());
      // Needs an RTextArea, as Replace Next does.
      SearchResult result = SearchEngine.replaceAll((org.fife.ui.rtextarea.RTextArea)textArea, sc);
      total += result.getCount();
      status(Msg.get("fr.replacedInfo", total, findDialog.toFind.getText()));
    }
  };

  /**
   * Installs find and replace key bindings on the given text area.
   * 
   * @param window the window to use as the owner for the find dialog
   * @param textArea the text area to search in
   */
  public FindAndReplace(Window window, JTextArea textArea) {
    // Field initializers have already created the actions by this point, and the dialog's buttons
    // need them.
    findDialog = new JFindDialog(window);
    this.textArea = textArea;

    // getInputMap() returns the WHEN_FOCUSED map, so these shortcuts work only while the text area
    // has focus.
    InputMap im = textArea.getInputMap();
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, menuShortcutKeyMask), "find");
    // Replace is bound only for an editable RTextArea, which matches the casts in the replace
    // actions.
    if (textArea instanceof org.fife.ui.rtextarea.RTextArea && textArea.isEditable()) {
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, menuShortcutKeyMask), "replace");
    }
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext");

    ActionMap am = textArea.getActionMap();
    am.put("find", findAction);
    am.put("findNext", findNextAction);
    // Replace is always put in the action map, but without a bound key it runs only when code
    // invokes it.
    am.put("replace", replaceAction);
  }
  
  
  /**
   * Sets the single status consumer. A later call replaces the earlier one, and null turns
   * reporting off.
   */
  public void onStatus(Consumer<String> logger) {
    this.logger = logger;
  }
  
  public class JFindDialog extends JDialog {

    private Window owner;

    JTextField toFind = new JTextField(15);

    JLabel toReplaceLabel = new JLabel(Msg.get("fr.replaceWith") + ":");
    JTextField replaceWith = new JTextField(15);

    JCheckBox matchCase = new JCheckBox(Msg.get("fr.matchCase"));
    JCheckBox wholeWords = new JCheckBox(Msg.get("fr.wholeWords"));
    JCheckBox regExp = new JCheckBox(Msg.get("fr.regularExpression"));

    JRadioButton up = new JRadioButton(Msg.get("fr.up"));
    JRadioButton down = new JRadioButton(Msg.get("fr.down"), true);

    JButton replaceNextButton;
    JButton replaceAllButton;

    Action closeAction;

    {
      // The instance initializer runs before the constructor body, so closeAction exists when init
      // binds it.
      closeAction = new AbstractAction(Msg.get("close")) {
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
        }
      };
    }

    /**
     * Constructs a new dialog instance.
     * 
     * @param window the window to use as the owner for this dialog
     */
    public JFindDialog(Window window) {
      // Modeless, so the text area stays usable while the dialog is open.
      super(window, Msg.get("fr.find"), Dialog.ModalityType.MODELESS);
      this.owner = window;
      init();
    }

    /**
     * Shows or hides the dialog and focuses the search field.
     * 
     * @param b if true, makes the dialog visible
     */
    @Override
    public void setVisible(boolean b) {
      super.setVisible(b);
      // Runs on hide as well as show. Each show leaves the search text selected so it can be typed
      // over.
      toFind.requestFocusInWindow();
      toFind.selectAll();
    }

    private void init() {
      // ESC key closes the dialog
      KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

      // Get the top level pane
      JComponent pane = getLayeredPane();

      // Define our own action for closing dialog
      String actionName = "close-dialog";

      // Insert the new action to the proper maps
      pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(esc, actionName);
      // Escape closes the dialog from anywhere in the window through the layered pane.
      pane.getActionMap().put(actionName, closeAction);
      
      toFind.registerKeyboardAction(closeAction, esc, JComponent.WHEN_FOCUSED);

      ButtonGroup bg = new ButtonGroup();
      bg.add(up);
      bg.add(down);

      JButton findNextButton = new JButton(findNextAction);
      // Enter in the dialog triggers Find Next.
      getRootPane().setDefaultButton(findNextButton);
      replaceNextButton = new JButton(replaceNextAction);
      replaceAllButton = new JButton(replaceAllAction);

      setLayout(new BorderLayout());

      JPanel c = new JPanel();
      c.setLayout(new RiverLayout());

      c.add(new JLabel(Msg.get("fr.findWhat") + ":"));
      c.add("tab hfill", toFind);
      c.add("br", toReplaceLabel);
      c.add("tab hfill", replaceWith);

      JPanel cbPanel = new JPanel();
      cbPanel.setLayout(new GridLayout(0, 1));
      cbPanel.add(matchCase);
      cbPanel.add(wholeWords);
      cbPanel.add(regExp);

      c.add("br", cbPanel);

      ControlPanel directionPanel = new ControlPanel(Msg.get("fr.direction"));
      directionPanel.add(up);
      directionPanel.add(down);
      c.add(directionPanel);

      JPanel actionPanel = new JPanel();
      actionPanel.setLayout(new RiverLayout(4, 2));

      actionPanel.add("hfill", findNextButton);
      actionPanel.add("br hfill", replaceNextButton);
      actionPanel.add("br hfill", replaceAllButton);
      actionPanel.add("br hfill", new JButton(closeAction));

      JPanel content = new JPanel();
      content.setLayout(new BorderLayout());
      content.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
      content.add(c, BorderLayout.CENTER);
      content.add(actionPanel, BorderLayout.LINE_END);

      getContentPane().add(content, BorderLayout.CENTER);

      // Starts in Find mode, which hides the replace row and buttons.
      setMode(Mode.FIND);
    }

    public void setMode(Mode mode) {
      boolean replaceMode = (mode == Mode.REPLACE);
      setTitle(replaceMode ? Msg.get("fr.replace") : Msg.get("fr.find"));
      toReplaceLabel.setVisible(replaceMode);
      replaceWith.setVisible(replaceMode);
      replaceNextButton.setVisible(replaceMode);
      replaceAllButton.setVisible(replaceMode);
      // Repacked so the dialog resizes when the replace controls appear or disappear.
      pack();
    }

    class ControlPanel extends JPanel {
      public ControlPanel(String title) {
        setLayout(new RiverLayout());
        setBorder(BorderFactory.createTitledBorder(title));
      }
    }
  }
  
  // Passes status messages to the registered logger, if any
  public void status(String msg) {
    if (logger != null) {
      logger.accept(msg);
    }
  }
  
}
