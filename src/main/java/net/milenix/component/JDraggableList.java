/*
 * Drag-and-drop list that can be paired with a companion list: the primary list holds the chosen
 * items and the secondary list holds the rest. setSecondaryList links the two both ways.
 * setContent rebuilds both from a list of string keys, and getContent turns the primary items back
 * into such keys, so the two form a persistable selection. When the companion is a JStaticList, it
 * keeps every item and the primary may hold repeats. Row count, font size and viewport size are
 * kept in step across the pair.
 */
package net.milenix.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.ListUI;

import se.dradedex.util.Item;
import se.dradedex.util.NameValue;
import se.dradedex.util.PersistentList;

@SuppressWarnings("unchecked")
public class JDraggableList<E> extends JList<E> implements PersistentList {

    // Never instantiated; only gives the data flavor a representation class.
    private static class ListItems {
    }

    /**
     * Public flavor whose representation class is the private ListItems.
     */
    public static final DataFlavor listItemsFlavor;

    static {
        listItemsFlavor = new DataFlavor(ListItems.class, "List items");
    }

    boolean useBorders;
    /**
     * Companion list; the link is set on both sides by setSecondaryList.
     */
    private JDraggableList otherList;
    /**
     * False only on the secondary side of a pair; setContent does nothing there.
     */
    private boolean primary = true;
    private boolean small;
    private ListUI myUI;

    public JDraggableList(DefaultListModel<E> dataModel) {
        super(dataModel);
        init();
    }

    /**
     * Builds a DefaultListModel so the DefaultListModel casts used throughout hold.
     */
    public JDraggableList(Object[] listData) {
        super(new DefaultListModel());
        DefaultListModel model = (DefaultListModel)getModel();
        for (Object element : listData) {
            model.addElement(element);
        }
        init();
    }

    public boolean contains(E item) {
        return ((DefaultListModel)getModel()).contains(item);
    }

    public JDraggableList(Object[] listData, String[] primaryItemKeys) {
        this(listData, primaryItemKeys, false);
    }

    /**
     * Keys must be Enum constants; setContent(E...) rejects anything else. A String[] argument
     * selects the String[] overload instead.
     */
    public JDraggableList(Object[] listData, E... primaryItemKeys) {
        this(listData);
        try {
            createSecondaryList();
            setContent(primaryItemKeys);
        }
        catch (Exception ex) {
            // Prints the stack trace, then rethrows the same exception.
            ex.printStackTrace(System.err);
            throw ex;
        }
    }

    public JDraggableList(Object[] listData, boolean allowDuplicates) {
        // With no keys, the primary starts empty: every item goes to the new companion, or with
        // duplicates allowed, the JStaticList built from the same data shows them all.
        this(listData, new String[0], allowDuplicates);
    }

    public JDraggableList(Object[] listData, String[] primaryItemKeys, boolean allowDuplicates) {
        this(listData);
        try {
            if (allowDuplicates) {
                JStaticList secList = new JStaticList(listData);
                setSecondaryList(secList);
            }
            else {
                createSecondaryList();
            }
            setContent(Arrays.asList(primaryItemKeys));
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw ex;
        }
    }

    @Override
    public void setModel(ListModel<E> model) {
        super.setModel(model);
        // The row count depends on model size, so it is recomputed whenever the model is replaced.
        calcVisibleRowCount();
    }

    private void calcVisibleRowCount() {
        // Horizontal wrap keeps the single row set by horizontal().
        if (getLayoutOrientation() == JList.HORIZONTAL_WRAP) return;
        int rows = getModel().getSize();
        // Counting both lists gives the pair the same height. For example, 5 + 6 items gives 11
        // rows, which is capped to 8.
        if (otherList != null) rows += otherList.getModel().getSize();
        if (rows > 8) rows = 8;
        setVisibleRowCount(rows);
    }

    private JDraggableList createSecondaryList() {
        // A list can have only one companion.
        if (otherList != null) throw new IllegalStateException("This list already has a companion list");
        // The no-argument constructor gives an empty list with no companion of its own.
        JDraggableList secondary = new JDraggableList();
        setSecondaryList(secondary);
        return secondary;
    }

    public JDraggableList getSecondaryList() {
        // Creates the companion on first request.
        if (otherList == null) createSecondaryList();
        return otherList;
    }

    public void setSecondaryList(JDraggableList secondaryList) {
        this.primary = true;
        this.otherList = secondaryList;
        // Any companion the argument already had is replaced.
        secondaryList.otherList = this;
        secondaryList.primary = false;
        // Both row counts change because each one includes the other list's size.
        calcVisibleRowCount();
        secondaryList.calcVisibleRowCount();
    }

    public JDraggableList() {
        this(new String[0]);
    }

    public void includeItem(Object item, boolean include) {
        DefaultListModel model = (DefaultListModel)getModel();
        // An item already present is not added twice; include false removes one occurrence if
        // present.
        if (!model.contains(item) && include) model.addElement(item);
        else if (!include) model.removeElement(item);
    }

    @Override
    public List<String> getContent() {
        DefaultListModel model = (DefaultListModel)getModel();
        ArrayList<String> content = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            Object item = model.getElementAt(i);
            // Keys are derived in list order. Item and NameValue use their value, Component its
            // name, Enum its name, and anything else toString().
            String val = null;
            if (item instanceof Item) val = ((Item)item).value.toString();
            else if (item instanceof NameValue) val = ((NameValue)item).value.toString();
            else if (item instanceof Component) {
            	val = ((Component)item).getName();
            	// A nameless component yields null and is left out of the result.
            	if (val == null) System.err.println("Using unnamed component in JDraggableList");
            }
            else if (item instanceof Enum) val = ((Enum)item).name();
            else val = item.toString();
            if (val != null) content.add(val);
        }
        return content;
    }

    public void setContent(E... data) {
        ArrayList<String> keys = new ArrayList<>();
        for (E key : data) {
            if (key instanceof Enum) keys.add(((Enum) key).name());
            else {
            	// Throws before any content changes.
            	throw new IllegalArgumentException("Only Enums allowed for primaryItemKeys");
            }
        }
    	setContent(keys);
    }

    
    @Override
    public void setContent(List<String> data) {
        // Only the primary rebuilds the pair.
        if (!primary) return;
        
        DefaultListModel model = (DefaultListModel)getModel();
        Object[] items = model.toArray();
        if (otherList != null) {
        	// Builds a pool of primary items followed by companion items, so on equal keys the
        	// item already chosen wins.
        	Object[] otherItems = ((DefaultListModel)otherList.getModel()).toArray();
        	Object[] allItems = new Object[items.length + otherItems.length];
        	System.arraycopy(items, 0, allItems, 0, items.length);
        	System.arraycopy(otherItems, 0, allItems, items.length, otherItems.length);
        	items = allItems;
        }
        
        model.clear();
        
        List newItems = new ArrayList<>();
        // The outer loop runs over keys, so the new order follows the keys; keys matching no
        // pooled item are skipped.
        for (String key : data) {
            for (int i=0; i<items.length; i++) {
                // A null slot is an item already taken by an earlier key.
                if (items[i] == null) continue;
                String test;
                // Matches keys the same way getContent derives them, so saved content restores.
                if (items[i] instanceof Component) test = ((Component)items[i]).getName();
                else if (items[i] instanceof Item) test = ((Item)items[i]).value.toString();
                else if (items[i] instanceof NameValue) test = ((NameValue)items[i]).value.toString();
                else if (items[i] instanceof Enum) test = ((Enum)items[i]).name();
                else test = items[i].toString();
                if  (key.equals(test)) {
                    newItems.add(items[i]);
                    // With a JStaticList companion, a matched item stays in the pool and a
                    // repeated key picks it again. Otherwise a repeated key can only match another
                    // item with the same key.
                    if (!(otherList instanceof JStaticList)) items[i] = null; // Keep only if no static intermediate
                    break;
                }
            }
        }

        model.addAll(newItems);
        
        if (!(otherList instanceof JStaticList)) { // Don't add any items to secondary list if there is static intermediate (they are in the model anyway)
            // Without a companion, leftovers go back into this list after the chosen items. For
            // example, pool [A, B, C] with keys [C] gives [C, A, B].
            DefaultListModel targetModel = model;
            if (otherList != null) {
                targetModel = (DefaultListModel)otherList.getModel();
                targetModel.clear();
            }
            try {
                targetModel.addAll(Arrays.asList(items).stream().filter((item) -> item != null).collect(Collectors.toList()));
            }
            catch (NoSuchMethodError ex) {
                for (Object item : items) {
                    if (item != null) targetModel.addElement(item);
                }
            }
        }
    }

    public JDraggableList horizontal() {
        // Returns this so calls can be chained.
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        setPrototypeCellValue(null);
        setVisibleRowCount(1);
        return this;
    }

    public JDraggableList small() {
        Font f = getFont();
        // Shrinks the font by 3 points but not below 9; for example, 13 gives 10 and 11 gives 9.
        float newSize = Math.max(f.getSize2D() - 3, 9);
        small = true;
        setFont(f.deriveFont(newSize));
        if (otherList != null) {
            otherList.small  = true;
            // The companion takes the same font, so both lists stay alike.
            otherList.setFont(getFont());
        }
        return this;
    }

    public boolean isSmall() {
        return small;
    }

    public boolean isUseBorders() {
        return useBorders;
    }

    public JDraggableList setUseBorders(boolean useBorders) {
        this.useBorders = useBorders;
        return this;
    }

    private Dimension getOriginalPreferredScrollableViewportSize() {
        // Lets the companion read the plain JList size without going through the override below,
        // which would recurse back into this list.
        return super.getPreferredScrollableViewportSize();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        if (otherList != null) {
            // An empty list sizes itself like its companion so the pair lines up.
            if (getModel().getSize() == 0) return otherList.getOriginalPreferredScrollableViewportSize();
            if (otherList.getModel().getSize() == 0) return getOriginalPreferredScrollableViewportSize();
        }
        Dimension dim = super.getPreferredScrollableViewportSize();
        if (otherList != null) {
            Dimension otherDim = otherList.getOriginalPreferredScrollableViewportSize();
            // Otherwise each side takes the larger of both sizes. For example, 100x80 and 140x60
            // give 140x80.
            return new Dimension(Math.max(dim.width, otherDim.width), Math.max(dim.height, otherDim.height));
        }
        else {
            return dim;
        }
    }

    private void init() {
        calcVisibleRowCount();
        // Multiple selection allows several items to be dragged or moved at once.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setDragEnabled(true);
        setDropMode(DropMode.INSERT);
        setTransferHandler(new DraggableListDropHandler<>(this));
        new MyDragListener<>(this);
        setCellRenderer(new DraggableListCellRenderer());
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Delete or Backspace in a primary with a companion removes the selected items.
                // They return to the companion unless it is a JStaticList, which already holds
                // them.
                if ((e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) && primary && otherList != null) {
                    DefaultListModel otherModel = (DefaultListModel)otherList.getModel();
                    DefaultListModel model = (DefaultListModel)getModel();
                    for (E item : getSelectedValuesList()) {
                        model.removeElement(item);
                        if (!(otherList instanceof JStaticList)) otherModel.addElement(item);
                    }
                }
            }
        });
    }
}
