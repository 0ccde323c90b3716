package net.milenix.component;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Moves items by drag and drop within a list and between paired lists. A JStaticList gives copies
 * and takes items back without keeping them.
 */
public class DraggableListDropHandler<T> extends TransferHandler {

    private final JList<T> list;

    public DraggableListDropHandler(JList<T> list) {
        this.list = list;
    }

    /**
     * What is dragged: the source list and the dragged items with their indices.
     */
    private static class ListItems implements Transferable {
        final JList<?> source;
        final int[] indices;
        final List<?> values;
        // Set when items are dropped in their own list, so removal can skip the new copies.
        int addIndex = -1;
        int addCount;

        ListItems(JList<?> source, int[] indices, List<?> values) {
            this.source = source;
            this.indices = indices;
            this.values = values;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {JDraggableList.listItemsFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return JDraggableList.listItemsFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            // Returns this same object, so the drop side can see the source and record addIndex
            // for exportDone to read.
            return this;
        }
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only a DefaultListModel can be edited in place, so other models offer nothing to drag.
        if (!(list.getModel() instanceof DefaultListModel)) {
            return NONE;
        }
        // A static list only offers COPY, and exportDone acts only on MOVE, so it never loses
        // items.
        return list instanceof JStaticList ? COPY : MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        int[] indices = list.getSelectedIndices();
        // Null means there is nothing to drag.
        if (indices.length == 0) {
            return null;
        }
        return new ListItems(list, indices, list.getSelectedValuesList());
    }

    private static ListItems items(TransferSupport support) {
        try {
            return (ListItems) support.getTransferable().getTransferData(JDraggableList.listItemsFlavor);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public boolean canImport(TransferSupport support) {
        if (!support.isDrop() || !support.isDataFlavorSupported(JDraggableList.listItemsFlavor)
                || !(list.getModel() instanceof DefaultListModel)) {
            return false;
        }
        ListItems items = items(support);
        if (items == null) {
            return false;
        }
        if (items.source == list) {
            // Reordering a static list makes no sense; it always shows every item.
            return !(list instanceof JStaticList);
        }
        // Between lists only the two kinds that share the item model take part.
        return items.source instanceof JDraggableList && list instanceof JDraggableList;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        ListItems items = items(support);
        if (list instanceof JStaticList) {
            // Taken back: the source removes the items in exportDone, nothing is added here.
            return true;
        }
        DefaultListModel<Object> model = (DefaultListModel<Object>) list.getModel();
        JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
        int index = dl.getIndex();
        // A missing or out of range drop index appends at the end.
        if (index < 0 || index > model.getSize()) {
            index = model.getSize();
        }
        // Within one list, records where the copies go so exportDone can shift the old indices.
        if (items.source == list) {
            items.addIndex = index;
            items.addCount = items.values.size();
        }
        int first = index;
        for (Object value : items.values) {
            // index++ keeps the dragged order; afterwards index is one past the last inserted
            // item.
            model.add(index++, value);
        }
        list.setSelectionInterval(first, index - 1);
        return true;
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        if (action != MOVE || !(data instanceof ListItems)) {
            return;
        }
        ListItems items = (ListItems) data;
        // exportDone runs on the source's handler, so this list is the drag source.
        DefaultListModel<?> model = (DefaultListModel<?>) list.getModel();
        int[] indices = items.indices.clone();
        if (items.addIndex >= 0) {
            // Items inserted before an index pushed it down.
            for (int i = 0; i < indices.length; i++) {
                // E.g. rows 1 and 2 dropped at 0: the copies take rows 0 and 1, so the originals
                // are now at 3 and 4.
                if (indices[i] >= items.addIndex) {
                    indices[i] += items.addCount;
                }
            }
        }
        // Removes from the highest index down so each removal leaves the lower indices in place.
        for (int i = indices.length - 1; i >= 0; i--) {
            // Indices beyond the current size are skipped.
            if (indices[i] < model.getSize()) {
                model.remove(indices[i]);
            }
        }
    }
}
