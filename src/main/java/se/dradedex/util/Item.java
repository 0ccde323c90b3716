package se.dradedex.util;

import java.io.Serializable;

/**
 * Utility class; associating a value with text to be shown on screen.
 * Use this class for combo box items when you want to show a text
 * different from the value. The value should implement equals() and hashCode()
 * to be able to be part of a HashMap. If the item class implements Comparable,
 * you can sort on this class. You may put an arbitrary object in the item field,
 * this object's toString method will be used when displaying the Item. Note that
 * when the item class implement Comparable, only the item field will be used
 * in the natural order.
 *
 */
public class Item implements Serializable, Comparable {
    /**
     * item is what is displayed and sorted; value is what equality and hashing use.
     */
    public Object item;
    public Object value;
    /**
     * The same object serves as both display and value.
     */
    public Item(Object item) {
        this.item = item;
        this.value = item;
    }
    public Item(Object value, Object item) {
        this.value = value;
        this.item = item;
    }
    @Override  
    public String toString() { return item.toString(); }
    @Override  
    public int hashCode() { return value.hashCode(); }
    @Override  
    public boolean equals(Object o) { 
        if ( o instanceof Item )
            return value.equals(((Item) o).value);
        else
            return value.equals(o);
    }

    @Override
    public int compareTo(Object o) { 
        if ( o instanceof Item ) {
            Comparable me = (Comparable) item;
            return me.compareTo(((Item) o).item); 
        }
        else
            return -1; // any item is smaller than a non-item 
    }
    
}
