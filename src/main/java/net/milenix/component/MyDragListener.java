package net.milenix.component;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * Shows a hand cursor while the pointer is over an item of the list, telling that items can be
 * dragged. Installs itself on the list given.
 */
public class MyDragListener<T> extends MouseAdapter {

    private final JList<T> list;

    public MyDragListener(JList<T> list) {
        this.list = list;
        // Registers itself for both kinds of event; making a second instance for the same list
        // registers the listener twice.
        list.addMouseMotionListener(this);
        list.addMouseListener(this);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        list.setCursor(Cursor.getPredefinedCursor(isOverItem(e.getPoint()) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        list.setCursor(Cursor.getDefaultCursor());
    }

    private boolean isOverItem(Point p) {
        int index = list.locationToIndex(p);
        // locationToIndex also returns the nearest item for points below the last one, so the cell
        // bounds are checked too.
        return index >= 0 && list.getCellBounds(index, index).contains(p);
    }
}
