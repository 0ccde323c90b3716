package se.dradedex.explorer;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.FileCopier;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The panel of thumbnails of the current folder. Files are added to the album by copy or link as
 * the preference "fileAddMethod" says (ASK asks each time); cut objects are moved on paste.
 */
@SuppressWarnings("serial")
public class JExplorerPanel extends MileNixObjectsPanel {

	/** Typing the start of a name focuses the next object with that name. */
	public final KeyListener typeNavigator = new KeyAdapter() {
		private final StringBuilder prefix = new StringBuilder();
		private long lastTyped;

		@Override
		public void keyTyped(KeyEvent e) {
			char c = e.getKeyChar();
			// Control characters, whitespace and shortcut combinations do not extend the prefix.
			if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c) || Character.isWhitespace(c)
					|| e.isControlDown() || e.isMetaDown() || e.isAltDown()) {
				return;
			}
			// A pause of over a second starts a new prefix. "a" then "b" within a second search
			// "ab"; a "c" two seconds later searches "c".
			if (e.getWhen() - lastTyped > 1000) {
				prefix.setLength(0);
			}
			lastTyped = e.getWhen();
			prefix.append(Character.toLowerCase(c));
			focusNextMatching(prefix.toString());
		}
	};

	private final List<StructureListener> structureListeners = new ArrayList<>();
	private List<MileNixObject> movedObjects;
	private int sourceActions = DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK;

	public JExplorerPanel(MileNixExplorer context) {
		super(context);
		setLayout(explorerThumbsLayout);
		setOpaque(false);
		setFocusable(true);
		selectionModel = new ExplorerSelectionModel(this);
		iconBounds = new java.awt.Dimension(THUMBNAIL_DIMENSION);
	}

	@Override
	protected MouseAdapter getMouseOnComponentAdapter() {
		return context.mouseOnComponentAdapter;
	}

	private void focusNextMatching(String prefix) {
		Component[] comps = getComponents();
		MileNixObject focused = selectionModel.getFocusedObject();
		// If the focused object already matches, focus stays, so typing more of its name does not
		// move away from it.
		if (focused != null && focused.ao.getName().toLowerCase().startsWith(prefix)) {
			return;
		}
		int start = focused != null ? indexOf(focused) + 1 : 0;
		for (int i = 0; i < comps.length; i++) {
			// The search starts after the focused object and wraps to the beginning. Every child
			// is cast, so all of them must be MileNixObjects.
			MileNixObject jao = (MileNixObject) comps[(start + i) % comps.length];
			if (jao.isVisible() && jao.ao.getName().toLowerCase().startsWith(prefix)) {
				selectionModel.selectSingle(jao);
				selectionModel.setFocusedObject(jao);
				jao.requestFocusInWindow();
				scrollRectToVisible(jao.getBounds());
				return;
			}
		}
	}

	public void addStructureListener(StructureListener l) {
		synchronized (structureListeners) {
			if (!structureListeners.contains(l)) {
				structureListeners.add(l);
			}
		}
	}

	public void removeStructureListener(StructureListener l) {
		synchronized (structureListeners) {
			structureListeners.remove(l);
		}
	}

	public void fireStructureChanged(StructureEvent e) {
		List<StructureListener> copy;
		synchronized (structureListeners) {
			// Listeners are called on a copy outside the lock, so one may add or remove listeners
			// during the event.
			copy = new ArrayList<>(structureListeners);
		}
		for (StructureListener l : copy) {
			l.structureChanged(e);
		}
	}

	@Override
	public void remove(Component comp) {
		super.remove(comp);
		if (comp instanceof MileNixObject) {
			fireStructureChanged(new StructureEvent(this, List.of((MileNixObject) comp), "removed"));
		}
	}

	@Override
	public void removeAll() {
		super.removeAll();
		// One event with an empty list stands for all removed objects.
		fireStructureChanged(new StructureEvent(this, List.of(), "removed"));
	}

	/**
	 * Index for new objects: before the object nearest to the drop point, after the focused
	 * object, or at the end.
	 */
	public int findInsertIndex() {
		// The drop point's object counts only while it is still a child of this panel.
		if (closestObject != null && closestObject.getParent() == this) {
			return indexOf(closestObject);
		}
		MileNixObject focused = selectionModel.getFocusedObject();
		if (focused != null && focused.isSelected() && focused.getParent() == this) {
			return indexOf(focused) + 1;
		}
		return getComponentCount();
	}

	/** The objects being dragged: the selection. */
	public List<MileNixObject> getDraggedObjects() {
		return selectionModel.getSelectedObjects();
	}

	//
	// Cut and paste
	//

	public void initiateMove(List<MileNixObject> objects) {
		resetMove();
		movedObjects = new ArrayList<>(objects);
		for (MileNixObject jao : movedObjects) {
			jao.setCut(true);
		}
	}

	public boolean isMoveInitiated() {
		return movedObjects != null && !movedObjects.isEmpty();
	}

	public void resetMove() {
		if (movedObjects != null) {
			for (MileNixObject jao : movedObjects) {
				jao.setCut(false);
			}
		}
		movedObjects = null;
	}

	/** Moves the cut objects to the current folder, at the insert index. */
	public void completeMove() {
		AlbumObject folder = context.getCurrentFolder();
		if (!isMoveInitiated() || folder == null) {
			return;
		}
		// The cut marks are cleared before moving, so they are gone even if a move fails.
		List<MileNixObject> moving = movedObjects;
		resetMove();
		int index = findInsertIndex();
		try {
			for (MileNixObject jao : moving) {
				AlbumObject ao = jao.ao;
				// The folder itself, objects without a parent and objects already in the folder
				// are skipped.
				if (ao == folder || ao.getParent() == null) {
					continue;
				}
				if (ao.getParent().equals(folder)) {
					continue;
				}
				// Each moved object goes after the previous one. The index is clamped to the
				// folder's current child count.
				ao.moveTo(folder, Math.min(index++, folder.getChildren().size()));
			}
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		} finally {
			// Sent even after a failure, so the view shows what was moved before it.
			folder.fireModelChanged();
		}
	}

	//
	// Adding files
	//

	/** Remembers what the drag source allows, for decideDropAction. */
	public void updateSourceActions(DropTargetDragEvent dtde) {
		sourceActions = dtde.getSourceActions();
	}

	public int decideDropAction(DropTargetEvent dte) {
		boolean internal = false;
		if (dte instanceof DropTargetDragEvent) {
			internal = ((DropTargetDragEvent) dte).isDataFlavorSupported(AlbumObject.albumObjectFlavor);
		} else if (dte instanceof DropTargetDropEvent) {
			internal = ((DropTargetDropEvent) dte).isDataFlavorSupported(AlbumObject.albumObjectFlavor);
		}
		return decideDropAction(dte, internal);
	}

	/**
	 * The action for a drop. Objects dragged within the album are moved (copied with the copy
	 * modifier). Files from outside are copied or linked as the preference says; when the user
	 * holds a modifier for the other action, that one is used. The action must be one the source
	 * allows.
	 *
	 * @param internal whether album objects of this explorer are dragged
	 */
	public int decideDropAction(DropTargetEvent dte, boolean internal) {
		int userAction = DnDConstants.ACTION_NONE;
		int allowed = sourceActions;
		if (dte instanceof DropTargetDragEvent) {
			userAction = ((DropTargetDragEvent) dte).getDropAction();
			allowed = ((DropTargetDragEvent) dte).getSourceActions();
		} else if (dte instanceof DropTargetDropEvent) {
			userAction = ((DropTargetDropEvent) dte).getDropAction();
			allowed = ((DropTargetDropEvent) dte).getSourceActions();
		}
		if (internal) {
			// Internal drags ignore the preference: copy only when the user asks for copy,
			// otherwise move.
			return userAction == DnDConstants.ACTION_COPY ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE;
		}
		Config.FileAddMethod method = Config.getConfig().getFileAddMethod();
		int action = method.getAction();
		// A drag with a modifier that asks for the alternative action (the default action of a
		// drag without modifiers is MOVE)
		if (userAction == method.getAltAction()) {
			action = method.getAltAction();
		}
		// If the source does not allow the chosen action, copy is used if allowed, else link, else
		// ACTION_NONE (0). A link-only source with a copy preference gives LINK.
		if ((allowed & action) == 0) {
			action = (allowed & DnDConstants.ACTION_COPY) != 0 ? DnDConstants.ACTION_COPY : allowed & DnDConstants.ACTION_LINK;
		}
		return action;
	}

	/**
	 * Adds files to the album as the preference says.
	 *
	 * @return true if nothing was added (cancelled or failed)
	 */
	public boolean handleFileAdd(List<File> files) {
		Config.FileAddMethod method = Config.getConfig().getFileAddMethod();
		// Only ASK leaves the choice undecided, so the user is asked.
		return handleFileAdd(files, method.getAction(), method != Config.FileAddMethod.ASK);
	}

	/**
	 * Adds files to the folder under the drop point, or to the current folder, at the insert index.
	 *
	 * @param action DnDConstants.ACTION_COPY, ACTION_LINK or ACTION_MOVE (the files are moved in)
	 * @param decided false if the user is still to be asked when the preference is ASK
	 * @return true if nothing was added (cancelled or failed)
	 */
	public boolean handleFileAdd(List<File> files, int action, boolean decided) {
		if (files == null || files.isEmpty()) {
			return true;
		}
		// With no project open, a folder handed over (New project on an existing folder) becomes the project
		if (!context.isProjectLoaded() && files.size() == 1 && files.get(0).isDirectory()) {
			context.parent.initProject(files.get(0));
			return false;
		}
		AlbumObject folder = context.getCurrentFolder();
		int index = findInsertIndex();
		// Dropping on a folder's thumbnail adds into that folder, unless it is one of the dropped
		// files. Index -1 leaves the placing to the folder.
		if (closestObject != null && closestObject.ao.isFolder() && !files.contains(closestObject.ao.getFile())) {
			folder = closestObject.ao;
			index = -1;
		}
		// Cleared so later insert indexes do not use an old drop point.
		closestObject = null;
		if (folder == null) {
			return true;
		}
		// A move is never asked about.
		if (!decided && Config.getConfig().getFileAddMethod() == Config.FileAddMethod.ASK && action != DnDConstants.ACTION_MOVE) {
			Object[] options = { Msg.get("ui.copy"), Msg.get("ui.link"), Msg.get("ui.cancel") };
			int answer = JOptionPane.showOptionDialog(this, Msg.get("ui.copyOrLinkQuestion", files.size()), Msg.get("add"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (answer == 0) {
				action = DnDConstants.ACTION_COPY;
			} else if (answer == 1) {
				action = DnDConstants.ACTION_LINK;
			} else {
				// Closing the dialog (answer -1) counts as cancel.
				return true;
			}
		}
		List<String> names = new ArrayList<>();
		try {
			if (action == DnDConstants.ACTION_LINK) {
				folder.add(files);
				for (File f : files) {
					names.add(f.getName());
				}
			} else if (action == DnDConstants.ACTION_MOVE) {
				for (File f : files) {
					File dest = new File(folder.getFile(), f.getName());
					if (!dest.equals(f)) {
						// Without a replace option this throws if the destination exists, which
						// ends the add. Files moved before it stay moved.
						Files.move(f.toPath(), dest.toPath());
					}
					names.add(f.getName());
				}
			} else {
				FileCopier copier = new FileCopier(context.parent);
				copier.setAllowDuplicates(true);
				// Names come from the files the copier returns, not from the sources.
				for (File f : copier.copyFiles(files, folder)) {
					names.add(f.getName());
				}
			}
			if (names.isEmpty()) {
				return true;
			}
			placeAt(folder, names, index);
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
			return true;
		} finally {
			// The folder is told even after a failure or when nothing was added.
			folder.fireModelChanged();
		}
		return false;
	}

	/** Puts the named children at the index (-1 leaves them where they are). */
	private static void placeAt(AlbumObject folder, List<String> names, int index) throws IOException {
		if (index < 0) {
			return;
		}
		// A LinkedHashSet keeps the order of the names and drops a child named twice.
		Set<AlbumObject> added = new LinkedHashSet<>();
		for (String name : names) {
			AlbumObject child = folder.getChild(name);
			File file = new File(folder.getFile(), name);
			if (child == null && file.exists()) {
				// the folder's listing may be cached from just before the files came in
				child = folder.getFactory().createInstance(file, folder);
			}
			if (child != null) {
				added.add(child);
			}
		}
		if (!added.isEmpty()) {
			// The index is clamped to the current child count.
			folder.add(Math.min(index, folder.getChildren().size()), added);
		}
	}
}
