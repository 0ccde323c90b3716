package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Dialog with a row of action buttons below its content. registerActions makes the buttons: the first
 * action is the default button (Enter), the last one also runs on Escape and when the window is closed.
 * getContentPane() is the caller's content area; getRealContentPane() is the container holding it and the
 * buttons (BorderLayout, content in the center).
 */
public class JSmartDialog extends JDialog {

	private JPanel content;
	private JPanel realContent;
	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
	private Action closeAction;

	public JSmartDialog(Window owner) {
		this(owner, null, Dialog.ModalityType.MODELESS);
	}

	public JSmartDialog(Window owner, boolean modal) {
		this(owner, null, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
	}

	public JSmartDialog(Window owner, String title) {
		this(owner, title, Dialog.ModalityType.MODELESS);
	}

	public JSmartDialog(Window owner, String title, boolean modal) {
		this(owner, title, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
	}

	public JSmartDialog(Window owner, String title, Dialog.ModalityType modality) {
		super(owner, title, modality);
		realContent = new JPanel(new BorderLayout());
		content = new JPanel(new BorderLayout());
		realContent.add(content, BorderLayout.CENTER);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 10, 10, 10));
		// Hidden until addAction adds a button, so a dialog without buttons has no empty strip at
		// the bottom.
		buttonPanel.setVisible(false);
		realContent.add(buttonPanel, BorderLayout.SOUTH);
		// From here getContentPane returns the inner panel, so callers fill the center and never
		// replace the button row.
		getRootPane().setContentPane(realContent);
		// Closing goes through the listener below, so the close action decides whether the window
		// really closes.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				// While the close action is disabled, closing the window does nothing and the
				// window stays open.
				if (closeAction != null && closeAction.isEnabled()) {
					closeAction.actionPerformed(new ActionEvent(JSmartDialog.this, ActionEvent.ACTION_PERFORMED, "close"));
				}
				else if (closeAction == null) {
					// Without registered actions, closing just hides the window; it is not
					// disposed.
					setVisible(false);
				}
			}
		});
	}

	/** The caller's content area (above the buttons). */
	@Override
	public Container getContentPane() {
		// Called by JDialog's constructor before the fields are set.
		return content != null ? content : super.getContentPane();
	}

	/** The container holding the content area (center) and the button row (south). */
	public Container getRealContentPane() {
		return realContent;
	}

	/**
	 * Makes one button per action, in order, after any added with addAction. The first is the default button; the last also runs on
	 * Escape and when the window is closed.
	 */
	public void registerActions(Action... actions) {
		JButton first = null;
		for (Action action : actions) {
			JButton button = addAction(action);
			// Keeps the first action's button; later buttons do not replace it.
			first = first == null ? button : first;
		}
		// With no actions nothing changes: default button, Escape and close behaviour stay as they
		// were.
		if (actions.length > 0) {
			getRootPane().setDefaultButton(first);
			// Calling registerActions again makes its last action the close action; buttons from
			// earlier calls stay in the row.
			closeAction = actions[actions.length - 1];
			JComponent root = getRootPane();
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "smartDialogClose");
			root.getActionMap().put("smartDialogClose", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Reads closeAction when the key is pressed, so the latest registration and
					// its enabled state count.
					if (closeAction.isEnabled()) {
						closeAction.actionPerformed(e);
					}
				}
			});
		}
	}

	/** Adds one more button to the button row. */
	public JButton addAction(Action action) {
		JButton button = new JButton(action);
		buttonPanel.add(button);
		buttonPanel.setVisible(true);
		return button;
	}
}
