package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableGroupEdit;
import net.milenix.util.MonitoredWorkQueue;
import net.milenix.util.Operation;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;

/**
 * Class for laying out the visual representations of album-objects.
 */
public abstract class MileNixObjectsPanel extends JPanel {

	/** The explorer-window using this panel. */
	final MileNixExplorer context;

	/** The selection model for this panel. */
	public ExplorerSelectionModel selectionModel = new ExplorerSelectionModel(this);

	/** The size of the thumbnail-icon. */
	protected Dimension iconBounds;

	/** The layout to use for this panel. */
	SmartFlowLayout explorerThumbsLayout = new SmartFlowLayout();

	/** The object that is closest to the mouse */
	MileNixObject closestObject;

	/**
	 * Create an album-objects panel for the specified explorer-window.
	 * 
	 * @param context
	 *            the owning explorer-window
	 */
	public MileNixObjectsPanel(MileNixExplorer context) {
		this.context = context;
	}

	/**
	 * Get the type of label to use.
	 */
	public Config.LabelType getLabelType() {
		return Config.getConfig().getLabelType();
	}

	/**
	 * Get the size to use for thumbnail-icons.
	 * 
	 * @return the size of thumbnail-icons
	 */
	public Dimension getIconBounds() {
		return iconBounds;
	}

	/**
	 * Set the current icon-scale.
	 * 
	 * @param s
	 *            the desired scale
	 */
	public void setIconScale(double s) {
		// Example: scale 0.5 gives 80×80 icons, a horizontal gap of 16 and a vertical gap of 13.
		// Gaps are capped at 32 and 26, so scales above 1 enlarge icons but not gaps.
		iconBounds = new Dimension((int) (THUMBNAIL_DIMENSION.width * s), (int) (THUMBNAIL_DIMENSION.height * s));
		explorerThumbsLayout.setHgap(Math.min(32, (int) (s * 32)));
		explorerThumbsLayout.setVgap(Math.min(26, (int) (s * 26)));
		// Every nested component is invalidated so validate() lays out all thumbnails again at the
		// new size.
		invalidateTree(this);
		validate();
		List<MileNixObject> selected = selectionModel.getSelectedObjects();
		if (selected.size() > 0) {
			// After rescaling, the middle selected object is centred in the view; with five
			// selected that is index 2.
			MileNixObject center = selected.get(selected.size() / 2);
			Rectangle visible = getVisibleRect();
			scrollRectToVisible(new Rectangle(center.getX() - visible.width / 2, center.getY() - visible.height / 2, visible.width, visible.height));
		}
	}

	/**
	 * Children are invalidated before their container, all while holding the AWT tree lock.
	 */
	private static void invalidateTree(Container p) {
		synchronized (p.getTreeLock()) {
			Component[] children = p.getComponents();
			for (int i = 0; i < children.length; i++) {
				if (children[i] instanceof Container)
					invalidateTree((Container) children[i]);
				else if (children[i].isValid())
					children[i].invalidate();
			}
			if (p.isValid())
				p.invalidate();
		}
	}

	/**
	 * Return the album-object component for the specified album-object.
	 * 
	 * @param ao
	 *            the sought object
	 * @return the graphical component for the sought object (or {@code null} if
	 *         this panel doesn't contain the specified object)
	 */
	public MileNixObject getMileNixObject(AlbumObject ao) {
		// Every child is expected to be a MileNixObject, otherwise the cast throws. Matching uses
		// equals(), while indexOf(AlbumObject) compares by identity.
		for (Component element : getComponents()) {
			MileNixObject jao = (MileNixObject) element;
			if (jao.ao.equals(ao))
				return jao;
		}
		return null;
	}

	public int indexOf(MileNixObject jao) {
		for (int i = 0, count = getComponentCount(); i < count; i++)
			if (jao == getComponent(i))
				return i;
		return -1;
	}

	public int indexOf(AlbumObject ao) {
		for (int i = 0, count = getComponentCount(); i < count; i++)
			if (ao == ((MileNixObject) getComponent(i)).ao)
				return i;
		return -1;
	}

	public Stream<MileNixObject> objects() {
		return Stream.of(getComponents()).map(e -> (MileNixObject) e);
	}

	/**
	 * Return the list of selected album-objects.
	 * 
	 * @return a list of the album-objects that are selected
	 */
	public List<AlbumObject> listSelectedAlbumObjects() {
		return objects().filter(jao -> jao.isSelected()).map(jao -> jao.ao).collect(Collectors.toList());
	}

	public AlbumObject[] getSelectedAlbumObjects() {
		List<AlbumObject> selected = listSelectedAlbumObjects();
		return selected.toArray(new AlbumObject[selected.size()]);
	}

	/*
	 * Return the visible album-object nearest to the specified point. 
	 */
	MileNixObject getNearestObject(Point p) {
		// A component containing the point wins at once. Otherwise each bounds is grown to include
		// the point and the smallest resulting area wins. Example: a 100×100 box at the origin and
		// point (150, 50) give 150×100. Returns null when no component is visible.
		Component nearestComp = null;
		Rectangle smallest = null;
		for (Component comp : getComponents()) {
			if (comp.isVisible()) {
				Rectangle bounds = comp.getBounds();
				if (bounds.contains(p)) {
					return (MileNixObject) comp;
				}
				bounds.add(p);
				if (smallest == null || bounds.width * bounds.height < smallest.width * smallest.height) {
					smallest = bounds;
					nearestComp = comp;
				}
			}
		}
		return (MileNixObject) nearestComp;
	}

	protected abstract MouseAdapter getMouseOnComponentAdapter();

	/**
	 * The group edit is registered before any change so all changes undo as one step. Work runs on
	 * a monitored queue and is awaited. The finally block always ends the edit and refreshes the
	 * undo handler, even on failure or an empty selection.
	 */
	protected void forSelected(String editName, Operation<MileNixObject> op) {
		UndoableGroupEdit edit = new UndoableGroupEdit(editName);
		UndoHandler.getInstance().undoableEditHappened(this, edit);
		try {
			MonitoredWorkQueue queue = new MonitoredWorkQueue<>(context, editName);
			for (MileNixObject jao : selectionModel.getSelectedObjects()) {
				queue.submit(() -> op.accept(jao));
			}
			queue.awaitCompletion();
		} catch (Exception ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		} finally {
			edit.end();
			UndoHandler.getInstance().update();
		}
	}

	public void setRating(int rating) {
		forSelected(Msg.get("ui.ratingToolTip", rating), jao -> jao.ao.setRating(rating));
	}

	public void setFlag(Flag flag) {
		forSelected(Msg.get("edit.flag", flag), jao -> jao.ao.setFlag(flag));
	}

	public void toggleIncluded() {
		// Needs a non-empty selection. The first selected object decides the new state, so a mixed
		// selection becomes uniform.
		boolean include = !selectionModel.getSelectedObjects().get(0).isIncluded();
		AlbumSynchronizer sync = new AlbumSynchronizer(context.parent.engine);
		forSelected(Msg.get("edit.exclude"), jao -> {
			// Excluding an object also passes it to the synchronizer's delete.
			if (!include)
				sync.delete(jao.ao);
			jao.setIncluded(include);
		});
	}

	/**
	 * Moves by synthesising a mouse press on the neighbour, so key navigation follows the same
	 * path as a click and keeps the key event's modifiers. Does nothing without a focused object.
	 */
	protected void go(int dir, ActionEvent e) {
		
		MileNixObject focused = selectionModel.getFocusedObject();
		if (focused != null)  {
			MileNixObject jao = selectionModel.getNeighbourObject(focused, dir);
			MouseEvent me = new MouseEvent(jao, 0, e.getWhen(), e.getModifiers(), 0, 0, 1,
					false);
			scrollRectToVisible(jao.getBounds());
			getMouseOnComponentAdapter().mousePressed(me);
		}		
	}

	public void configureKeys(JScrollPane explorerScrollPane) {
		InputMap im = explorerScrollPane.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Shift+arrow bindings reuse the scroll pane's unit-scroll action names, and the action
		// map entries below replace those actions with object navigation.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), "unitScrollUp");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), "unitScrollDown");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "unitScrollLeft");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "unitScrollRight");
		ActionMap am = explorerScrollPane.getActionMap();
		// Directions as understood by ExplorerSelectionModel.getNeighbourObject
		am.put("unitScrollUp", new LambdaAction<>(ae -> go(1, ae)));
		am.put("unitScrollDown", new LambdaAction<>(ae -> go(2, ae)));
		am.put("unitScrollLeft", new LambdaAction<>(ae -> go(3, ae)));
		am.put("unitScrollRight", new LambdaAction<>(ae -> go(4, ae)));
		// Shift+0 to Shift+5 set the rating; Shift+6 to Shift+9 set flags.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.SHIFT_DOWN_MASK), "unrated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK), "1rated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK), "2rated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), "3rated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.SHIFT_DOWN_MASK), "4rated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.SHIFT_DOWN_MASK), "5rated");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.SHIFT_DOWN_MASK), "select");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.SHIFT_DOWN_MASK), "second");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.SHIFT_DOWN_MASK), "approved");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.SHIFT_DOWN_MASK), "review");
		am.put("unrated", new LambdaAction<>(() -> setRating(0)));
		am.put("1rated", new LambdaAction<>(() -> setRating(1)));
		am.put("2rated", new LambdaAction<>(() -> setRating(2)));
		am.put("3rated", new LambdaAction<>(() -> setRating(3)));
		am.put("4rated", new LambdaAction<>(() -> setRating(4)));
		am.put("5rated", new LambdaAction<>(() -> setRating(5)));
		am.put("select", new LambdaAction<>(() -> setFlag(Flag.Select)));
		am.put("second", new LambdaAction<>(() -> setFlag(Flag.Second)));
		am.put("approved", new LambdaAction<>(() -> setFlag(Flag.Approved)));
		am.put("review", new LambdaAction<>(() -> setFlag(Flag.Review)));
		
	}
	
	/** The size to use for thumbnail-icons in small object-mode. */
	static final int SMALL_OBJECT_SIZE = 96;

	/** The base size of thumbnail-icons, scaled by the icon-scale. */
	static final Dimension THUMBNAIL_DIMENSION = new Dimension(160, 160);

}
