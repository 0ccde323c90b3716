/*
 * Filters the explorer's thumbnails by the keywords typed into a text field, calling
 * context.applyFilters after typing pauses, on Enter, and whenever the bar is shown or hidden. The
 * three document callbacks share one non-repeating Swing timer, so each edit pushes the pending
 * filter run back. The close button hands over to the explorer's close action when one is set.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.JSmartTextField;
import se.dradedex.milenix.Msg;

/**
 * The bar above the thumbnails that filters them by keywords (see MileNixExplorer.matchesFilter).
 */
@SuppressWarnings("serial")
public class JFilterBar extends JPanel {

	private final MileNixExplorer context;
	public final JTextField keywordsField = new JSmartTextField(24);
	/** Filters a moment after typing stops */
	private final Timer filterTimer;

	public JFilterBar(MileNixExplorer context) {
		super(new BorderLayout());
		this.context = context;
		// With a 300 ms delay and no repeats, typing "cat" quickly restarts the timer three times,
		// so applyFilters runs once, 300 ms after the "t".
		filterTimer = new Timer(300, e -> context.applyFilters());
		filterTimer.setRepeats(false);
		keywordsField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				filterTimer.restart();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				filterTimer.restart();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				filterTimer.restart();
			}
		});
		// Enter filters at once; a timer still pending from the last edit may filter once more.
		keywordsField.addActionListener(e -> context.applyFilters());
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		left.setOpaque(false);
		left.add(new JLabel(Msg.get("edit.filterBar") + ":"));
		left.add(keywordsField);
		JButton close = new JButton("\u00d7");
		close.addActionListener(e -> {
			if (context.closeFilterBarAction != null) {
				context.closeFilterBarAction.actionPerformed(e);
			}
		});
		close.setToolTipText(Msg.get("close"));
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
		right.setOpaque(false);
		right.add(close);
		add(left, BorderLayout.CENTER);
		add(right, BorderLayout.EAST);
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
	}

	@Override
	public void setVisible(boolean visible) {
		boolean changed = visible != isVisible();
		super.setVisible(visible);
		// Only a real change refilters, so calling setVisible with the current state does no work.
		if (changed && context != null) {
			// Hiding the bar shows all objects again
			context.applyFilters();
		}
	}
}
