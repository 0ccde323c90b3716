package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import se.dradedex.milenix.AlbumObject;

/**
 * Back and forward through the folders visited in the explorer, like a web browser.
 */
class HistoryNavigator {

	private static final int MAX_HISTORY = 100;

	private final MileNixExplorer context;
	private final List<AlbumObject> history = new ArrayList<>();
	private int position = -1;
	/** Set while going back or forward, so that visit is not recorded as a new one */
	private boolean navigating;

	final Action backAction = new AbstractAction() {
		{
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			go(-1);
		}
	};

	final Action forwardAction = new AbstractAction() {
		{
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			go(1);
		}
	};

	HistoryNavigator(MileNixExplorer context) {
		this.context = context;
		// The folder tree is made after this navigator (maybe off the event thread), so listening starts once it exists
		SwingUtilities.invokeLater(this::listen);
	}

	private void listen() {
		if (context.tree == null) {
			// Swing timers fire on the event thread; this tries again every 50 ms until the tree
			// exists.
			javax.swing.Timer retry = new javax.swing.Timer(50, e -> listen());
			retry.setRepeats(false);
			retry.start();
			return;
		}
		context.tree.addTreeSelectionListener(e -> {
			TreePath path = e.getNewLeadSelectionPath();
			if (path != null && path.getLastPathComponent() instanceof FolderTreeNode) {
				visited(((FolderTreeNode) path.getLastPathComponent()).getAlbumObject());
			}
		});
	}

	/** Records a visit, dropping the forward history. */
	void visited(AlbumObject folder) {
		if (navigating || folder == null) {
			return;
		}
		// Reselecting the current folder adds no entry.
		if (position >= 0 && folder.equals(history.get(position))) {
			return;
		}
		// Entries after the current position are forward history and are dropped on a new visit.
		while (history.size() > position + 1) {
			history.remove(history.size() - 1);
		}
		history.add(folder);
		if (history.size() > MAX_HISTORY) {
			// Past 100 entries the oldest goes; position is then set to the end, so it stays
			// right.
			history.remove(0);
		}
		position = history.size() - 1;
		updateActions();
	}

	private void go(int step) {
		int newPosition = position + step;
		if (newPosition < 0 || newPosition >= history.size()) {
			return;
		}
		position = newPosition;
		// Makes visited ignore the tree selection that selectNode causes.
		navigating = true;
		try {
			context.selectNode(history.get(position));
		} finally {
			navigating = false;
		}
		updateActions();
	}

	private void updateActions() {
		backAction.setEnabled(position > 0);
		forwardAction.setEnabled(position < history.size() - 1);
	}
}
