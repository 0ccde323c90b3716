package net.milenix.component;

/**
 * Companion list that always shows every item. Items dragged from it are copied, and items
 * dropped on it are only removed from the list they came from.
 */
public class JStaticList<E> extends JDraggableList<E> {

    /**
     * The items are passed on unchanged to JDraggableList.
     */
    public JStaticList(Object[] listData) {
        super(listData);
    }
}
