/*
 * A panel that builds the embed code for the current album in the background and offers it for
 * copying. Each time the panel becomes visible it loads the width and height from the engine into
 * its fields, disables copying and starts an update. The update runs in a SwingWorker that pushes
 * the UI and the field values into the engine and asks it for the code. When the worker finishes,
 * the code is shown, selected and copying is enabled. Closing the panel cancels any unfinished
 * worker.
 */
package se.dradedex.milenix;

import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.ShareIcons;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;

public class JEmbedPanel extends ControlPanel {

	Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard")) {
		public void actionPerformed(ActionEvent e) {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Copies the whole code area, not just the current selection.
			clipboard.setContents(new StringSelection(codeArea.getText()), null);
		}
	};
	Action closeAction = new AbstractAction(Msg.get("close")) {

		public void actionPerformed(ActionEvent e) {
			// An unfinished generation is cancelled so that its done handler does not fill the
			// area after the panel is closed.
			if (codeWorker != null && !codeWorker.isDone()) codeWorker.cancel(true);
			setVisible(false);
		}

	};
	Action updateAction = new AbstractAction(Msg.get("edit.update")) {
		public void actionPerformed(ActionEvent e) {
			// The spinner starts and the button is disabled, so only one generation runs at a time
			// from this action.
			spinner.workStarted();
			updateAction.setEnabled(false);
			codeWorker = new SwingWorker<String, Object>() {

				@Override
				protected String doInBackground() throws Exception {
					// Runs off the Swing thread. The UI values are pushed into the engine first,
					// and the panel's own fields are bound onto the engine next, so the width and
					// height typed here take effect.
					window.ui2Engine();
					AlbumBean engine = context.getEngine();
					BeanBinder.setProperties(engine, JEmbedPanel.this);
					return engine.makeEmbedCode();
				}

				@Override
				protected void done() {
					try {
						spinner.workDone();
						updateAction.setEnabled(true);
						// After cancellation the earlier code text is left in place; calling get
						// would throw here instead.
						if (isCancelled()) return;
						String code = get();
						codeArea.setText(code);
						codeArea.selectAll();
						copyToClipboardAction.setEnabled(true);
					} catch (InterruptedException e) {
						;
					} catch (ExecutionException ex) {
						Throwable t;
						try {
							// The cause is rethrown so that it can be handled by type. An
							// ElementException shows the full stack trace, while any other cause
							// is walked to its root.
							throw ex.getCause();
						} catch (ElementException elex) {
							Debug.showStackTraceDialog(window, ex.getCause());
						} catch (Throwable e) {
							// Follows getCause to the last link; for example, a wrapper around an
							// IOException shows the IOException in the dialog.
							for (t = e; t.getCause() != null; t = t.getCause())
								;
							Debug.showFriendlyErrorDialog(window, t);
						}
					}
				}
			};
			codeWorker.execute();
		}
	};
	MileNixContext context;
	MileNixFrame window;
	JLabel embedInfo = new JLabel(Msg.get("ui.embedInfo"));
	JLabel albumWidthLabel = new JLabel(Msg.get("ui.albumWidth"));
	JTextField albumWidth = new JSmartTextField(4);
	JLabel albumHeightLabel = new JLabel(Msg.get("ui.albumHeight"));
	JTextField albumHeight = new JSmartTextField(4);
	JLabel embedCodeLabel = new JLabel(Msg.get("ui.embedCode"));
	JProgressSpinner spinner = new JProgressSpinner();
	JTextArea codeArea = new JSmartTextArea(8, 50);
	SwingWorker codeWorker;

	public JEmbedPanel(MileNixContext context) throws HeadlessException {
		super(Msg.get("ui.embedAlbum"));
		this.context = context;
		window = context.getFrame();
		init();
	}

	private void init() {
		TitledBorder border = getTitledBorder();
		border.setTitleFont(border.getTitleFont().deriveFont(16.0f));
		setOpaque(false);
		embedInfo.setIcon(ShareIcons.embed);
		// Null traversal keys make the area inherit its parent's focus keys, so Tab and Shift+Tab
		// move focus out of the read-only area.
		codeArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		codeArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		codeArea.setEditable(false);
		codeArea.setLineWrap(true);
		codeArea.setWrapStyleWord(true);
		add("p", embedInfo);
		add("p", albumWidthLabel);
		add("", albumWidth);
		add("tab", albumHeightLabel);
		add("", albumHeight);
		add("tab", new JButton(updateAction));
		add("", spinner);
		add("p", embedCodeLabel);
		add("br hfill vfill", new JScrollPane(codeArea));
		add("p right", new JButton(copyToClipboardAction));

		// Regenerate the embed code each time the panel becomes visible
		addHierarchyListener(e -> {
			// Hierarchy events fire for many changes; only a change in showing state that leaves
			// the panel showing starts a refresh.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
				spinner.setHidden(true);
				AlbumBean engine = context.getEngine();
				// Reads the current engine values into the width and height fields before
				// generating, so each time the panel opens it starts from the engine's settings.
				BeanBinder.getProperties(engine, this);
				copyToClipboardAction.setEnabled(false);
				// Runs the update directly with a null event; that action's handler does not use
				// the event.
				updateAction.actionPerformed(null);
			}
		});
	}

}
