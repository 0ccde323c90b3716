/*
 * Shows a horizontal strip of thumbnails labelled by file name, built from the explorer's visible
 * objects that have a displayable image. Mouse presses, arrow navigation in go, and index jumps in
 * goTo all drive the shared selection model, and each asks the review mode's slide cache to
 * preload neighbouring images. go replays a synthetic press through the same mouse adapter, so
 * keyboard and mouse selection follow one set of rules. deleteImage deletes a file, removes its
 * thumbnail and reselects a neighbour when nothing is left selected.
 */
package net.milenix.review;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.explorer.MileNixObjectsPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PermissionException;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;

class JThumbnailStrip extends MileNixObjectsPanel {

	@Override
	public Config.LabelType getLabelType() {
		return Config.LabelType.fileName;
	}
	
	/**
	 * Portable-control toggles one item unless the press is a popup trigger, shift selects from
	 * the last clicked index to this one, and a plain press selects only this item; in every case
	 * the pressed item becomes focused.
	 */
	MouseAdapter mouseOnComponentAdapter = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			MileNixObject jao = (MileNixObject) e.getComponent();
			// Recorded before the selection changes, so later handling can tell whether the press
			// landed on an already selected item.
			selectionModel.wasAlreadySelected = jao.isSelected();
			if (MileNixExplorer.isPortableControlDown(e) && !e.isPopupTrigger()) {
				jao.setSelected(!jao.isSelected());
			} else if (e.isShiftDown()) {
				int clickedIndex = selectionModel.indexOf(jao);
				selectionModel.deselectAll();
				selectionModel.selectRange(selectionModel.lastClickedIndex, clickedIndex);
			} else {
				selectionModel.selectSingle(jao);
			}
			selectionModel.setFocusedObject(jao);
			
			// preload on click
			int index = indexOf(jao);
			// Preloads only the following thumbnail, and nothing when the last one is pressed.
			index++;
			if (index < getComponentCount()) {
				MileNixObject next = (MileNixObject) getComponent(index);
				reviewMode.slideCache.preload(next.ao);
			}			

		}

		@Override
		public void mouseEntered(MouseEvent e) {
			final MileNixObject jao = (MileNixObject) e.getComponent();
			// Hovering a thumbnail moves keyboard focus onto it.
			if (!jao.isFocusOwner()) {
				jao.requestFocusInWindow();
			}
		}
	};
	private final ReviewMode reviewMode;

	JThumbnailStrip(ReviewMode reviewMode) {
		super(reviewMode.explorer);
		this.reviewMode = reviewMode;
		setIconScale(0.6);

		// Adds one thumbnail per matching explorer object, in explorer order.
		reviewMode.explorer.explorer.objects()
				.filter(jao -> jao.isVisible() && jao.ao.hasDisplayableImage())
				.map(jao -> jao.ao)
				.forEach(ao -> {
					MileNixObject jao = new MileNixObject(ao, this);
					jao.addMouseListener(mouseOnComponentAdapter);
					add(jao);
				});
		validate();
	}
	@Override
	protected MouseAdapter getMouseOnComponentAdapter() {
		return mouseOnComponentAdapter;
	}
	@Override
	protected void go(int dir, ActionEvent e) {
		MileNixObject focused = selectionModel.getFocusedObject();
		if (focused != null) {
			MileNixObject jao = selectionModel.getNeighbourObject(focused, dir);
			// The object one step beyond the target is preloaded, so it is ready if navigation
			// continues in the same direction.
			MileNixObject next = selectionModel.getNeighbourObject(jao, dir);
			reviewMode.slideCache.preload(next.ao);
			// The synthetic press carries the action's modifiers, so a held shift or control goes
			// through the same rules as a real click.
			MouseEvent me = new MouseEvent(jao, 0, e.getWhen(), e.getModifiers(), 0, 0, 1, false);
			scrollRectToVisible(jao.getBounds());
			getMouseOnComponentAdapter().mousePressed(me);
			
		}
	}
	
	void goTo(int index, ActionEvent ae) {
		// Clamps out-of-range indexes; with 10 thumbnails, index 12 becomes 9 and only index 8 is
		// preloaded. On an empty strip the clamp yields -1 and getComponent throws.
		index = ensureWithinBounds(index);
		final MileNixObject jao = (MileNixObject) getComponent(index);
		if (index > 0) { 
			MileNixObject previous = (MileNixObject) getComponent(index - 1);
			reviewMode.slideCache.preload(previous.ao);
		}
		if (index < getComponentCount() - 1) { 
			MileNixObject next = (MileNixObject) getComponent(index + 1);
			reviewMode.slideCache.preload(next.ao);
		}
      scrollRectToVisible(jao.getBounds());
		// Shift extends from the last clicked index as the mouse path does; otherwise only this
		// thumbnail is selected.
		if ((ae.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
			int clickedIndex = selectionModel.indexOf(jao);
			selectionModel.deselectAll();
			selectionModel.selectRange(selectionModel.lastClickedIndex, clickedIndex);
		} else {
			selectionModel.selectSingle(jao);
		}		
	}
	
	// added 'incl/excl' shortcut
	@Override
	public void configureKeys(JScrollPane explorerScrollPane) {
		super.configureKeys(explorerScrollPane);

		InputMap im = explorerScrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Plain minus key, active while anything inside the scroll pane has focus.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "toggleIncluded");		
		
		ActionMap am = explorerScrollPane.getActionMap();
		am.put("toggleIncluded", new LambdaAction<>(() -> toggleIncluded()));
	}
	
	void deleteImage(JCloseupPanel panel) {
		AlbumObject ao = panel.getAO();
		AlbumObject folder = ao.getParent();
		// Links are deleted without asking; any other object needs a yes in the confirmation
		// dialog.
		if (!ao.isLink()) {
			// On Mac, full-screen is released while the dialog is shown and restored afterwards.
			if (Platform.isMac()) {
				getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
			}
			int answer = JOptionPane.showConfirmDialog(panel, Msg.get("slideshow.deleteMessage"),
					Msg.get("slideshow.deleteTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (Platform.isMac()) {
				getGraphicsConfiguration().getDevice().setFullScreenWindow(SwingUtilities.getWindowAncestor(this));
			}
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
		}
		try {
			MileNixObject jao = getMileNixObject(ao);
			jao.setSelected(false);
			// The index is taken before removal, so the thumbnail that slides into this slot can
			// be selected next.
			int index = indexOf(jao);
			ao.delete();
			remove(index);
			validate();
			
			if (selectionModel.getSelectedObjects().isEmpty()) {
				// When the last thumbnail was deleted, this steps back to the new last one; for
				// example, with 5 thumbnails, deleting index 4 selects index 3. An emptied strip
				// gives -1, and nothing is selected.
				if (index >= getComponentCount()) {
					index--;
				}
				if (index >= 0) {
					jao = (MileNixObject) getComponent(index);
					selectionModel.selectSingle(jao);
				}
			}
		} catch (IOException | PermissionException ex) {
			// If delete throws, the thumbnail is not removed and the failure is only logged.
			Logger.getLogger(ReviewMode.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Runs whether or not deletion succeeded, so the folder's listeners are always notified.
		folder.fireModelChanged();
	}

	private int ensureWithinBounds(int index) {
		if (index < 0) {
			index = 0;
		} else if (index >= getComponentCount()) {
			index = getComponentCount() - 1;
		}
		return index;
	}
}
