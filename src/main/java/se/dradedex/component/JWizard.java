/*
 * Shows a dialog that walks through a series of JWizardStep panels held in a CardLayout, with a
 * side image, a bold header per step and a button row along the bottom. addStep appends each step
 * to both the card panel and the steps list, so stepIndex, the visible card and the list have to
 * stay aligned. Back and Next move the card and the index together. They hide the old step first,
 * let update rebuild the buttons, and show the new step after. update also enables actions from
 * stepIndex and each step's allowNext, and refreshes the title. Ok, Cancel and Escape close and
 * dispose the dialog, while Finish goes through onFinish.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import se.dradedex.util.Platform;

public class JWizard extends JDialog {
    protected String title = "";
    /**
     * Steps in the order they were added, matching the card order in stepPanel; stepIndex indexes
     * into this list.
     */
    protected LinkedList steps = new LinkedList();
    protected int stepIndex = 0;
    JPanel content = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    JLabel imageLabel = new JLabel();
    protected JPanel buttonPanel = new JPanel();
    FlowLayout flowLayout1 = new FlowLayout();

    /**
     * Hides the step being left and moves the card back. update then rebuilds buttons for the new
     * index, and only after that does the new step's onShow run. update enables this action only
     * when stepIndex is above 0, so it cannot move before the first step.
     */
    public Action backAction = new AbstractAction("Back") {
        public void actionPerformed(ActionEvent e) {
            currentStep().onHide();
            cardLayout.previous(stepPanel);
            stepIndex--;
            update();
            currentStep().onShow();
        }
    };
    /**
     * Same order as Back, moving forward; update enables it only when a later step exists and the
     * current step's allowNext returns true.
     */
    public Action nextAction = new AbstractAction("Next") {
        public void actionPerformed(ActionEvent e) {
            currentStep().onHide();
            cardLayout.next(stepPanel);
            stepIndex++;
            update();
            currentStep().onShow();
        }
    };
    /**
     * Goes through the overridden setVisible, so the step and dialog hide hooks run before
     * dispose.
     */
    public Action okAction = new AbstractAction("Ok") {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
        }
    };
    /**
     * Delegates to onFinish, whose default only hides the dialog without disposing it; a subclass
     * can override it.
     */
    public Action finishAction = new AbstractAction("Finish") {
        public void actionPerformed(ActionEvent e) {
            onFinish();
        }
    };
    public Action cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
        }
    };
    protected JButton cancelButton = new JButton(cancelAction);
    protected JButton okButton = new JButton(okAction);
    protected JButton finishButton = new JButton(finishAction);
    protected JButton nextButton = new JButton(nextAction);
    protected JButton backButton = new JButton(backAction);
    Border border1;
    JBackgroundPanel stepPanel = new JBackgroundPanel();
    CardLayout cardLayout = new CardLayout();

    public JWizard(JFrame owner, String title, boolean modal, Icon image) {
        super(owner, title, modal);
        this.title = title;
        imageLabel.setIcon(image);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JWizard(JDialog owner, String title, boolean modal, Icon image) {
        super(owner, title, modal);
        this.title = title;
        imageLabel.setIcon(image);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the current step's onShow before the dialog appears, or its onHide and then the
     * dialog's own onHide before it goes away. currentStep() is dereferenced either way, so at
     * least one step must have been added first.
     */
    @Override
    public void setVisible(boolean show) {
        if (show)
            currentStep().onShow();
        else {
            currentStep().onHide();
            onHide();
        }
        super.setVisible(show);
    }

    public void onFinish() {
        setVisible(false);
    }

    public void onHide() {
    }

    public void setBackgroundImage(Image bg) {
        stepPanel.setBackgroundImage(bg);
    }

    void jbInit() throws Exception {
        // Escape anywhere in the focused window runs cancelAction, closing the dialog just as the
        // Cancel button does.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JComponent pane = getLayeredPane();
        Action closeAction = new AbstractAction("close") {
            public void actionPerformed(ActionEvent e) {
                cancelAction.actionPerformed(null);
            }
        };
        pane.registerKeyboardAction(closeAction, "close", ks,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // 12 pixels of padding on top, left and right; none at the bottom, where the button row
        // sets its own spacing.
        border1 = BorderFactory.createEmptyBorder(12, 12, 0, 12);
        getContentPane().setLayout(borderLayout1);
        content.setLayout(borderLayout2);
        content.setOpaque(false);
        content.setBorder(border1);
        stepPanel.setLayout(cardLayout);
        stepPanel.setOpaque(false);

        backAction.setEnabled(false);

        getContentPane().add(content, BorderLayout.CENTER);

        buttonPanel.setLayout(flowLayout1);
        buttonPanel.setOpaque(false);
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        if (Platform.isMac()) {
            buttonPanel.setBorder(new EmptyBorder(0, 0, 6, 0));
        } else {
            buttonPanel.setBorder(new NorthEtchedBorder());
        }

        JPanel imagePanel = new JPanel(new BorderLayout());
        imagePanel.setOpaque(false);
        imagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 9, 12));
        imagePanel.add(imageLabel, BorderLayout.SOUTH);
        content.add(imageLabel, BorderLayout.WEST);

        content.add(buttonPanel, BorderLayout.SOUTH);
        content.add(stepPanel, BorderLayout.CENTER);
    }

    public void allowFinish(boolean allow) {
        finishAction.setEnabled(allow);
        okAction.setEnabled(allow);
    }

    /**
     * Puts the step under a header label in its own card, records it, shows the first card and
     * calls update so buttons and title reflect the new count. Adding a second step, for example,
     * makes Back, Next and Finish visible, hides Ok and adds "Step 1 of 2" to the title.
     */
    public void addStep(JWizardStep step) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        JLabel headerLabel = new JLabel(step.getHeader());
        headerLabel.setBorder(new EmptyBorder(0, 0, 6, 0));
        Font existingFont = headerLabel.getFont();
        Font boldFont = existingFont.deriveFont(Font.BOLD);
        // Check if font can display all glyphs. If not, stick with existing font
        int problemIndex = boldFont.canDisplayUpTo(step.getHeader());
        if (problemIndex == -1 || problemIndex == step.getHeader().length()) {
            headerLabel.setFont(boldFont);
        }
        panel.add(headerLabel, BorderLayout.NORTH);
        panel.add(step, BorderLayout.CENTER);
        // Every card shares the same name, so cards are moved through only with first, next and
        // previous.
        stepPanel.add(panel, "");
        steps.addLast(step);
        cardLayout.first(stepPanel);
        update();
    }

    /**
     * With no step actions, the row shows the standard five buttons, with Cancel before Ok on Mac
     * and after it elsewhere. Otherwise each step action gets its own button. A CompoundAction
     * becomes a popup button listing its sub-actions, icons are dropped on Mac, and the button for
     * the step's default action becomes the root pane's default button.
     */
    protected void update() {
        buttonPanel.removeAll();
        Action actions[] = currentStep().getActions();

        if (actions == null) {
            buttonPanel.add(backButton);
            buttonPanel.add(nextButton);
            buttonPanel.add(finishButton);
            if (Platform.isMac()) {
                buttonPanel.add(cancelButton);
                buttonPanel.add(okButton);
            } else {
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
            }
        } else {
            Action def = currentStep().getDefaultAction();
            for (Action action : actions) {
                JButton button;
                if (action instanceof CompoundAction) {
                    button = new JPopupButton(action);
                    for (Action a : ((CompoundAction) action).getSubActions())
                        ((JPopupButton) button).add(a);
                } else
                    button = new JIconButton(action);
                if (Platform.isMac()) {
                    button.setIcon(null);
                }
                buttonPanel.add(button);
                if (action == def)
                    getRootPane().setDefaultButton(button);
            }
        }
        buttonPanel.repaint();

        // With 3 steps and stepIndex 2, Back is enabled, Next is not since 2 < 2 fails, and Finish
        // and Ok follow allowNext. With one step, only Ok and Cancel stay visible among the
        // standard buttons.
        backAction.setEnabled(stepIndex > 0);
        nextAction.setEnabled(stepIndex < steps.size() - 1 &&
                currentStep().allowNext());
        allowFinish(stepIndex == steps.size() - 1 &&
                currentStep().allowNext());
        finishButton.setVisible(steps.size() > 1);
        okButton.setVisible(steps.size() == 1);

        backButton.setVisible(steps.size() > 1);
        nextButton.setVisible(steps.size() > 1);

        updateTitle();
    }

    protected void updateTitle() {
        // A title of "Import" on the second of three steps reads "Import - Step 2 of 3"; a single
        // step keeps the plain title.
        if (steps.size() > 1)
            setTitle(title + " - " +
                    "Step " + (stepIndex + 1) + " of " + steps.size());
        else
            setTitle(title);
    }

    public JWizardStep currentStep() {
        // Null when stepIndex is past the end of the list, including when no step has been added.
        if (stepIndex >= steps.size()) return null;
        return (JWizardStep) steps.get(stepIndex);
    }
}
