package se.dradedex.component.tags;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * Shows the known tags (keywords) side by side, wrapping into rows, for picking one or more.
 */
public class JTagPicker extends JList<String> {

    @SuppressWarnings("unchecked")
    public JTagPicker(ListModel model) {
        super(model);
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // -1 rows lets HORIZONTAL_WRAP put as many tags in a row as the width allows.
        setVisibleRowCount(-1);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
}
