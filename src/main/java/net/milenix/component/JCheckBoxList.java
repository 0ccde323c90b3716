/*
 * Single-selection JList of Selectable wrappers drawn as check boxes. A click or the space key
 * flips a row by writing the toggled value back into the list's DefaultListModel. Rows can also be
 * reordered by drag and drop through the shared drop handler and drag listener.
 */
package net.milenix.component;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

@SuppressWarnings({"serial", "unchecked"})
public class JCheckBoxList<T> extends JList<Selectable<T>> {

    private DefaultListModel<Selectable<T>> model = new DefaultListModel<>();

    // Passes the array straight to JList, so the model field, renderer, toggling listeners and
    // drag support set up by the no-argument constructor are not applied here.
    public JCheckBoxList(Selectable<T>[] listData) {
        super(listData);
    }

    /**
     * Creates a <code>JCheckBoxList</code> with the specified list items.
     */
    public JCheckBoxList(T[] listData) {
        // Runs the no-argument setup first, then wraps each value in a Selectable, keeping array
        // order.
        this();
        model.addAll(Arrays.asList(listData)
                .stream()
                .map(o -> new Selectable<>(o))
                .toList());
    }
    /**
     * Constructs an empty JCheckBoxList.
     */
    public JCheckBoxList() {
        super();
        setModel(model);
        setCellRenderer(new MyCellRenderer());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setDragEnabled(true);
        setDropMode(DropMode.INSERT);
        setTransferHandler(new DraggableListDropHandler<>(this));
        new MyDragListener<>(this);
        addMouseListener(new MouseAdapter() {
            public  void mouseClicked(MouseEvent e) {
                // locationToIndex returns the nearest row, and -1 only when the list is empty.
                int index = locationToIndex(e.getPoint());
                if (index != -1) {
                    // Setting the result back at the same index makes the model fire a change, so
                    // the row repaints.
                    model.set(index, model.get(index).toggleSelection());
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Space toggles the row that is currently selected; with single selection that is
                // at most one row.
                if (e.getKeyChar() == ' ') {
                    int index = getSelectedIndex();
                    if (index != -1) {
                        model.set(index, model.get(index).toggleSelection());
                    }
                }
            }
        });
    }

    // One check box paints every row, so each call resets all of its state.
    protected class MyCellRenderer<T> implements ListCellRenderer<Selectable<T>> {

        private JCheckBox checkBox;

        protected MyCellRenderer() {
            checkBox = new JCheckBox();
            checkBox.setBorder(DraggableBorder.getInstance(false, false));
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Selectable<T>> list, Selectable<T> value, int index, boolean isSelected, boolean cellHasFocus) {
            // Colours and font come from the enclosing list, not from the list argument.
            checkBox.setBackground(isSelected ? getSelectionBackground() : getBackground());
            checkBox.setForeground(isSelected ? getSelectionForeground() : getForeground());
            checkBox.setEnabled(isEnabled());
            checkBox.setFont(getFont());
            checkBox.setFocusPainted(false);
            checkBox.setBorderPainted(true);
            checkBox.setText(value.getObject().toString());
            checkBox.setSelected(value.isSelected());
            checkBox.setEnabled(true);
            return checkBox;
        }

    }

}
