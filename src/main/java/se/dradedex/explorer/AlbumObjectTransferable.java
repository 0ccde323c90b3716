/*
 * Wraps a list of selected album objects for drag-and-drop or the clipboard. It offers the list
 * itself under the album-object flavor, or the objects' files under the standard file-list flavor.
 */
package se.dradedex.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

import se.dradedex.milenix.AlbumObject;

public class AlbumObjectTransferable implements Transferable {
    private final List<AlbumObject> selectedObjects;

    public AlbumObjectTransferable(List<AlbumObject> selectedObjects) {
        this.selectedObjects = selectedObjects;
    }
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Under the album-object flavor, the list given to the constructor is returned as is.
        if (flavor.equals(AlbumObject.albumObjectFlavor))
            return selectedObjects;
        else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
            // A new list is built on each call, holding each selected object's file in selection
            // order.
            List fileList = new ArrayList();
            selectedObjects.forEach(ao -> fileList.add(ao.getFile()));
            return fileList;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * @return an array of length two, containing the supported data flavors
     */
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] flavors = new DataFlavor[2];
        flavors[0] = AlbumObject.albumObjectFlavor;
        flavors[1] = DataFlavor.javaFileListFlavor;
        return flavors;
    }

    /**
     * @return true if flavor is either AlbumObject.albumObjectFlavor or DataFlavor.javaFileListFlavor
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return AlbumObject.albumObjectFlavor.equals(flavor) || DataFlavor.javaFileListFlavor.equals(flavor);
    }
}
