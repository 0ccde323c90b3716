package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.dradedex.explorer.event.SelectionListener;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.milenix.AlbumObject;

/**
 * Manages selection in the explorer panel. 
 * 
 */
public class ExplorerSelectionModel implements StructureListener {
	
	/**
	 * Direction codes for getNeighbourObject. Any other value leaves the probe point at the
	 * object's own location.
	 */
	public static final int NORTH = 1;
	public static final int SOUTH = 2;
	public static final int WEST = 3;
	public static final int EAST = 4;
	
	private MileNixObjectsPanel objectsPanel;

	public int lastClickedIndex = 0;
	public boolean wasAlreadySelected = false;

	private SoftReference<MileNixObject> focusedObject; // soft reference, to avoid memory leak
	private int selectionCount = 0;

	/** Registered SelectionListeners */
	private transient ArrayList<SelectionListener> selectionListeners;

	
	public ExplorerSelectionModel(MileNixObjectsPanel panel) {
		objectsPanel = panel;
	}
	
	/**
	 * Registers for structure events so that selectionCount is recounted whenever the panel's
	 * objects change.
	 */
	public ExplorerSelectionModel(JExplorerPanel panel) {
		objectsPanel = panel;
		panel.addStructureListener(this);
	}
	
	/**
	 * Returns the index of the specified component in the model, or -1 if not found.
	 * @param c the component
	 * @return the index (0-based), or -1 if not found
	 */
	int indexOf(Component c) {
		// Every component of objectsPanel is cast to MileNixObject throughout this class, so the
		// panel must hold nothing else.
		Component[] comps = objectsPanel.getComponents();
		for (int i = 0; i < comps.length; i++)
			if (comps[i] == c)
				return i;
            
		return -1;
	}

	/** 
	 * Deselects all albums in the model.
	 */
	public void deselectAll() {
		// While the field is null, fireSelectionChange notifies nobody, so changes made inside the
		// loop raise no events. One event is fired after the field is restored.
		ArrayList<SelectionListener> tmpListeners = selectionListeners;
		selectionListeners = null;
		Component[] comps = objectsPanel.getComponents();
		for (Component comp : comps)
			((MileNixObject) comp).setSelected(false);

		selectionListeners = tmpListeners;
		selectionCount = 0;
		fireSelectionChange();
	}
	
	public int getSelectionCount() {
		return selectionCount;
	}

	/** 
	 * Selects all albums that are visible in the model
	 */
	void selectAll() {
		ArrayList<SelectionListener> tmpListeners = selectionListeners;
		selectionListeners = null;
		Component[] comps = objectsPanel.getComponents();
		int selCount = 0;
    
		// Hidden objects are neither selected nor counted.
		for (Component comp : comps) {
			MileNixObject jao = (MileNixObject) comp;
			if (jao.isVisible()) {
				jao.setSelected(true);
				selCount++;
			}
		}
    
		selectionListeners = tmpListeners;
		selectionCount = selCount;
		fireSelectionChange();
	}

	/** 
	 * Inverts the selection of all albums that are visible in the model.
	 */
	public void invertSelection() {
		ArrayList<SelectionListener> tmpListeners = selectionListeners;
		selectionListeners = null;
		Component[] comps = objectsPanel.getComponents();
    
		for (Component comp : comps) {
			MileNixObject jao = (MileNixObject) comp;
			if (jao.isVisible()) {
				boolean sel = !jao.isSelected();
				jao.setSelected(sel);
			}
		}
    
		selectionListeners = tmpListeners;
		fireSelectionChange();
	}

	/**
	 * Selects the specified MileNixObject. All other objects
	 * are deselected.
	 * @param jao MileNixObject to select
	 */
	public void selectSingle(MileNixObject jao) {
		ArrayList<SelectionListener> tmpListeners = selectionListeners;
		selectionListeners = null; // optimization
		Component[] comps = objectsPanel.getComponents();
		for (Component comp : comps)
			((MileNixObject) comp).setSelected(false);
    
		// Listeners are restored before jao is selected, so only that final change can notify
		// them.
		selectionCount = 0;
		selectionListeners = tmpListeners;
		jao.setSelected(true);
		lastClickedIndex = indexOf(jao);
		focusedObject = new SoftReference<MileNixObject>(jao);
	}
  
	/**
	 * Selects all albums in this model that are in the specified list.
	 * @param list List<AlbumObject> to select
	 */
	public void selectMatching(List<AlbumObject> list) {
		ArrayList<SelectionListener> tmpListeners = selectionListeners;
		selectionListeners = null;
		Component[] comps = objectsPanel.getComponents();
		selectionCount = 0;
    
		for (Component comp : comps) {
			MileNixObject jao = (MileNixObject) comp;
			// Matching uses the list's contains, so it costs one list scan per component.
			boolean select = list.contains(jao.ao);
			jao.setSelected(select);
			if (select)
				selectionCount++;
		}
    
		selectionListeners = tmpListeners;
		fireSelectionChange();
	}
  
	/**
	 * Selects all albums in the model over a range.
	 * @param startIndex the startIndex int
	 * @param endIndex   the endIndex int
	 */
	public void selectRange(int startIndex, int endIndex) {
		ArrayList<SelectionListener> tmpListeners = selectionListeners;
		selectionListeners = null;
		Component[] comps = objectsPanel.getComponents();
		// Just in case we got the indexes backwards
		if (startIndex > endIndex) {
			int tmp = startIndex;
			startIndex = endIndex;
			endIndex = tmp;
		}
    
		int selCount = 0;
		// Both indexes must lie within 0..component count - 1, or the array access throws.
		for (int i = startIndex; i <= endIndex; i++) {
			MileNixObject jao = (MileNixObject) comps[i];
			if (jao.isVisible()) {
				jao.setSelected(true);
				selCount++;
			}
		}
    
		selectionCount = selCount;
		selectionListeners = tmpListeners;
		fireSelectionChange();
	}
	    
    /**
     * Adjusts the running count by one instead of recounting, so each real state change must be
     * reported exactly once.
     */
    void objectSelected(MileNixObject jao, boolean selected) {
		if (selected)
			selectionCount++;
		else
			selectionCount--;
		fireSelectionChange();
    }
    
	/**
	 * Returns all selected objects.
	 */
	public List<MileNixObject> getSelectedObjects() {
		return objectsPanel.objects()
				.filter(jao -> jao.isSelected())
				.collect(Collectors.toCollection(ArrayList::new));
	}

    
	/**
	 * Returns the selected object if this model contains exactly one selected object.
	 * @return the single selected object, or null
	 */
	public MileNixObject getSingleSelected() {
		// Returns null when nothing is selected, and stops at the second selected object it finds.
		MileNixObject selected = null;
		Component[] comps = objectsPanel.getComponents();
		for (Component comp : comps) {
			MileNixObject jao = (MileNixObject) comp;
			if (jao.isSelected()) {
				if (selected != null)
					return null;
				else
					selected = jao;
			}
		}
    	    
		return selected;
	}

	/**
	 * Returns the currently focused MileNixObject
	 */
	public MileNixObject getFocusedObject() {
		// Null if no object was ever focused or if the referent has been collected.
		return focusedObject != null ? focusedObject.get() : null;
	}

	/**
	 * Sets the specified MileNixObject as the currently focused MileNixObject.
	 * @param jao MileNixObject to set
	 */
	public void setFocusedObject(MileNixObject jao) {
		focusedObject = new SoftReference<MileNixObject>(jao);
		// jao must be non-null.
		if (!jao.isFocusOwner())
			jao.requestFocusInWindow();
	}

	public int indexOf(MileNixObject jao) {
		Component[] comps = objectsPanel.getComponents();
		for (int i = 0; i < comps.length; i++)
			if (comps[i] == jao)
				return i;
            
		return -1;
	}

	/**
	 * Walks back from jao's index to the first component lying higher up, which is the previous
	 * row's top. On the first row it returns jao's own y.
	 */
	private int getPreviousRowY(MileNixObject jao) {
		for (int i = indexOf(jao); i >= 0 && i != -1; i--) {
			int y = objectsPanel.getComponent(i).getY();
			if (y < jao.getY())
				return y;
		}
            
		return jao.getY();
	}
        
	private int getNextRowY(MileNixObject jao) {
		for (int i = indexOf(jao); i < objectsPanel.getComponentCount() && i != -1; i++) {
			int y = objectsPanel.getComponent(i).getY();
			if (y > jao.getY())
				return y;
		}
            
		return jao.getY();
	}

	/** Returns the object neighbouring this object. */
	public MileNixObject getNeighbourObject(MileNixObject jao, int direction) {
		Point p = jao.getLocation();
		Dimension dim = jao.getSize();
		switch (direction) {
		case NORTH :
			// Aims at the vertical middle of the row above. The probe keeps jao's x, so the
			// nearest object in that row is in the same column.
			p.y = getPreviousRowY(jao)+dim.height/2;
			break;
		case SOUTH :
			p.y = getNextRowY(jao)+dim.height/2;
			break;
		case WEST :
			// Width 100, hgap 10, x 220: the probe moves to 160, the centre of a left neighbour
			// spanning 110..210. y stays at jao's top edge.
			p.x -= (dim.width/2+objectsPanel.explorerThumbsLayout.getHgap());
			break;
		case EAST :
			// Width 100, hgap 10, x 220: 220+100+50+10 = 380, the centre of a right neighbour
			// spanning 330..430.
			p.x += jao.getWidth()+dim.width/2+objectsPanel.explorerThumbsLayout.getHgap();
			break;
		}
		return objectsPanel.getNearestObject(p);
	}

	/**
	 * Removes a SelectionListener from this model.
	 * @param l the SelectionListener to remove
	 */
	public synchronized void removeSelectionListener(SelectionListener l) {
		if (selectionListeners != null && selectionListeners.contains(l)) {
			// Copy-on-write: a published list is never modified, so a listener may add or remove
			// listeners during fireSelectionChange without disturbing the iteration.
			ArrayList<SelectionListener> newList = new ArrayList<SelectionListener>(selectionListeners);
			newList.remove(l);
			selectionListeners = newList;
		}
	}

	/**
	 * Adds a SelectionListener to listen for changes to the selection in this model.
	 * @param l the SelectionListener to add
	 */
	public synchronized void addSelectionListener(SelectionListener l) {
		ArrayList<SelectionListener> newList = selectionListeners == null ?
				new ArrayList<SelectionListener>(2) : new ArrayList<SelectionListener>(selectionListeners);
				// Duplicates are ignored, and the field is replaced only when something was added.
				if (!newList.contains(l)) {
					newList.add(l);
					selectionListeners = newList;
				}
	}

	protected void fireSelectionChange() {
		if (selectionListeners != null)
			for (SelectionListener listener : selectionListeners)
				listener.selectionChange(this);
	}

	@Override
	public void structureChanged(StructureEvent e) {
		// Recounted from scratch, because objects may have been added or removed without
		// individual selection events.
		selectionCount = (int) objectsPanel.objects()
				.filter(jao -> jao.isSelected())
				.count();

		fireSelectionChange();
	}
}
