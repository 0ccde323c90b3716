package se.dradedex.milenix;

import javax.swing.DefaultComboBoxModel;

/**
 * Model of the skin combo box. It always ends with the "More skins" entry, which is never selected
 * in the model (choosing it opens the skins web page).
 */
@SuppressWarnings("serial")
public class SkinComboBoxModel extends DefaultComboBoxModel<Object> {

    /** The last entry, leading to more skins on the web */
    public static final Object moreSkins = new Object() {
        @Override
        public String toString() {
            return Msg.get("ui.moreSkins") + "...";
        }
    };

    public SkinComboBoxModel() {
        // The super method is called to bypass the clamping override; moreSkins is the only
        // element, at index 0.
        super.insertElementAt(moreSkins, 0);
    }

    @Override
    public void addElement(Object item) {
        // getSize() - 1 is the index of moreSkins, so new items go just before it. The first item
        // added becomes selected here.
        super.insertElementAt(item, getSize() - 1);
        if (getSelectedItem() == null) {
            setSelectedItem(item);
        }
    }

    @Override
    public void insertElementAt(Object item, int index) {
        // Clamps the index so nothing lands after moreSkins. With 3 entries, index 5 becomes 2,
        // pushing moreSkins to index 3.
        super.insertElementAt(item, Math.min(index, getSize() - 1));
    }

    @Override
    public void removeAllElements() {
        super.removeAllElements();
        super.insertElementAt(moreSkins, 0);
    }

    @Override
    public void removeElementAt(int index) {
        if (getElementAt(index) != moreSkins) {
            super.removeElementAt(index);
        }
    }

    @Override
    public void removeElement(Object item) {
        if (item != moreSkins) {
            super.removeElement(item);
        }
    }

    @Override
    public void setSelectedItem(Object item) {
        // Choosing moreSkins leaves the previous selection in place.
        if (item != moreSkins) {
            super.setSelectedItem(item);
        }
    }
}
