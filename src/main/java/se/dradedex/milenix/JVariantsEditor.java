/*
 * Edits a list of image variants, each a scale and an output format, in a two-column table sorted
 * by scale from highest to lowest. VariantModel holds the list itself, and the add and remove
 * actions change it through that model, converting between view rows of the sorted table and model
 * indices. Outer code loads a list with setData and calls dataChanged after changing variants
 * outside the table.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.milenix.OutputFormat;
import net.milenix.Variant;

import se.dradedex.component.JNumberField;
import se.dradedex.component.JPlainButton;

/**
 * A table-editor for image variant settings.
 */
public class JVariantsEditor extends JPanel {

	private JTable table;
	private VariantModel model;
	private TableRowSorter<VariantModel> sorter;
	private JScrollPane scroller;

	private Action addAction = new AbstractAction(null, Icons.small("plain-plus")) {
		{
			putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.addVariant"));
		}

		// The new scale continues from the last two entries in list order, not sorted order,
		// capped at 4.0. No entries gives 2.0 as JPEG; one at 1.5 gives 2.5; 1.0 then 1.5 gives
		// 2.0. The format is copied from the last entry.
		public void actionPerformed(ActionEvent e) {
			Variant current = null;
			Variant previous = null;
			for (Variant v : model.getVariants()) {
				previous = current;
				current = v;
			}

			// Set new scale intelligently (choose either next in sequence or enlarge by same as last interval)
			OutputFormat format = OutputFormat.JPEG;
			float step = 2.0f;
			if (current != null) {
				format = current.getFormat();
				step = current.getScale() + 1.0f;
			}
			if (previous != null) {
				step = current.getScale() + Math.abs(current.getScale() - previous.getScale());
			}
			step = Math.min(step, 4.0f);
			
			model.addVariant(new Variant(step, format));
		}
		
	};

	private Action removeAction = new AbstractAction(null, Icons.small("plain-minus")) {
		{
			putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.removeVariant"));
		}

		public void actionPerformed(ActionEvent e) {
			// Acts only when a row is selected, passing view indices that removeRows converts.
			if (table.getSelectedRow() > -1) {
				model.removeRows(table.getSelectionModel().getSelectedIndices());
			}
		}
	};

	private JPlainButton addButton = new JPlainButton(addAction);
	private JPlainButton removeButton = new JPlainButton(removeAction);

	public JVariantsEditor() {
		setLayout(new BorderLayout());

		model = new VariantModel(new ArrayList<Variant>());
		table = new JTable(model);
		sorter = new TableRowSorter<VariantModel>(model);
		List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		// Column 0 is the scale, so the largest scale is listed first.
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.DESCENDING));
		sorter.setSortKeys(sortKeys);
		table.setRowSorter(sorter);
		sorter.sort();
		table.setRowHeight(table.getRowHeight()+2);
		table.setPreferredScrollableViewportSize(new Dimension(192, 72));
		table.setFillsViewportHeight(true);

		TableColumn scaleColumn = table.getColumnModel().getColumn(0);
		JNumberField numField = new JNumberField();
		numField.setAllowDecimals(true);
		// Scale cells are edited as text that may contain decimals; setValueAt parses it.
		scaleColumn.setCellEditor(new DefaultCellEditor(numField));
		DefaultTableCellRenderer scaleRenderer = new DefaultTableCellRenderer();
		scaleRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		scaleColumn.setCellRenderer(scaleRenderer);

		TableColumn formatColumn = table.getColumnModel().getColumn(1);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		JComboBox comboBox = new JComboBox(OutputFormat.values());
		formatColumn.setCellEditor(new DefaultCellEditor(comboBox));
		DefaultTableCellRenderer formatRenderer = new DefaultTableCellRenderer();
		formatRenderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
		formatColumn.setCellRenderer(formatRenderer);

		// With this on, editing a scale re-sorts the rows at once.
		sorter.setSortsOnUpdates(true);
		
		scroller = new JScrollPane(table);
		add(scroller);
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(addButton);
		buttonBox.add(removeButton);
		add(buttonBox, BorderLayout.SOUTH);
	}

	/**
	 * For variants changed outside the table; also refreshes the sorter's view-to-model mapping.
	 */
	public void dataChanged() {
		model.fireTableDataChanged();
		sorter.allRowsChanged();
	}

	public void setData(List<Variant> data) {
		model.setData(data);
		sorter.allRowsChanged();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Forwards the flag to the scroll pane, the table and both buttons.
		scroller.setEnabled(enabled);
		table.setEnabled(enabled);
		addButton.setEnabled(enabled);
		removeButton.setEnabled(enabled);
	}

	/**
	 * Wraps the list it is given without copying, so add, remove and clear change the caller's
	 * list.
	 */
	public class VariantModel extends AbstractTableModel {
		private List<Variant> variants;

		public List<Variant> getVariants() {
			return variants;
		}

		public VariantModel(List<Variant> variants) {
			this.variants = variants;
		}

		@Override
		public int getRowCount() {
			return variants.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			String[] names = new String[] { Msg.get("ui.scale"), Msg.get("ui.imageFormat") };
			// Only columns 0 and 1 exist; the names are looked up again on each call.
			return names[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return Float.class;
			case 1:
				return OutputFormat.class;
			default:
				return Object.class;
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Variant v = variants.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return v.getScale();
			case 1:
				return v.getFormat();
			default:
				return null;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			try {
				// A row index outside the list ends in the outer catch and is ignored.
				Variant v = variants.get(rowIndex);
				switch (columnIndex) {
				case 0:
					// NumberFormatException is caught first because it extends
					// IllegalArgumentException: unparsable text silently keeps the old scale,
					// while a value that setScale rejects beeps and shows its message.
					try { 
						v.setScale(Float.parseFloat(aValue.toString()));
					} catch (NumberFormatException e) {
						// Ignore
					} catch (IllegalArgumentException ex) {
						Toolkit.getDefaultToolkit().beep();
						JOptionPane.showMessageDialog(JVariantsEditor.this, ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
					}
					break;
				case 1:
					v.setFormat((OutputFormat) aValue);
					break;
				}
				// Fired even when the scale was left unchanged, so the cell redraws its current
				// value.
				fireTableCellUpdated(rowIndex, columnIndex);
			} catch (IndexOutOfBoundsException e) {
			}
		}

		public void addVariant(Variant v) {
			variants.add(v);
			fireTableRowsInserted(variants.size() - 1, variants.size() - 1);
			// The appended row's view position depends on the sort, so it is converted before
			// being selected.
			int row = table.convertRowIndexToView(variants.size() - 1);
			table.getSelectionModel().setSelectionInterval(row, row);
		}
		
		public void clear() {
			// The size is read before clearing; an empty list fires no deletion event.
			int lastIndex = variants.size() - 1;
			variants.clear();
			if (lastIndex >= 0) {
				fireTableRowsDeleted(0, lastIndex);
			}
		}
		
		public void setData(List<Variant> data) {
			variants = data;
			fireTableDataChanged();
		}
		
		public void removeRows(int[] tableRows) {
			// View rows are mapped to model indices before anything is removed, since removal
			// shifts indices.
			int[] modelRows = new int[tableRows.length];
			for (int i = 0; i < tableRows.length; ++i) {
				modelRows[i] = table.convertRowIndexToModel(tableRows[i]);
			}
			
			Arrays.sort(modelRows);
			
			// Removing from the highest index down keeps the lower ones valid: view rows {0, 2}
			// mapping to model {3, 1} are sorted to {1, 3}, and 3 goes first. remove gets an int,
			// so it removes by position.
			for (int i = modelRows.length - 1; i >= 0; --i) {
				variants.remove(modelRows[i]);
				int tableRow = table.convertRowIndexToView(modelRows[i]);
				fireTableRowsDeleted(tableRow, tableRow);
			}
			
			// tableRows must be non-empty. The first selected view row is selected again, moved
			// back one if it is past the end: removing row 4 of 5 selects row 3, and an emptied
			// list selects nothing.
			int selected = tableRows[0];
			if (selected >= variants.size()) {
				selected--;
			}
			if (selected >= 0) {
				table.getSelectionModel().setSelectionInterval(selected, selected);
			}
			
			sorter.sort();
		}

	}


}
