package se.dradedex.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Two column table (name, value) editing a map. The last row is always empty: typing a name there adds
 * an entry. Rows whose name is cleared are left out of getMap.
 */
public class JMapTable extends JTable {

	protected final EntryModel model = new EntryModel();

	public JMapTable() {
		this("Name", "Value");
	}

	public JMapTable(String nameHeader, String valueHeader) {
		setModel(model);
		setHeaderNames(nameHeader, valueHeader);
		// An edit still open when focus leaves the table is committed, so its text is not lost.
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		setSurrendersFocusOnKeystroke(true);
	}

	public void setHeaderNames(String nameHeader, String valueHeader) {
		model.headers[0] = nameHeader;
		model.headers[1] = valueHeader;
		// The loop is bounded by the column count, so calling this before the model's columns
		// exist only stores the names.
		for (int i = 0; i < 2 && i < getColumnModel().getColumnCount(); i++) {
			getColumnModel().getColumn(i).setHeaderValue(model.headers[i]);
		}
		if (getTableHeader() != null) {
			getTableHeader().repaint();
		}
	}

	public void clear() {
		stopEditing();
		model.rows.clear();
		model.fireTableDataChanged();
	}

	/** Appends the map's entries (names and values as given). */
	public void putAll(Map<?, ?> map) {
		stopEditing();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			model.put(String.valueOf(e.getKey()), e.getValue());
		}
		model.fireTableDataChanged();
	}

	/** The entries in table order; a later row with the same name wins. */
	public Map<String, Object> getMap() {
		stopEditing();
		Map<String, Object> map = new LinkedHashMap<>();
		for (Object[] row : model.rows) {
			// Null or blank names are skipped; a null value becomes "".
			String name = row[0] == null ? "" : row[0].toString().trim();
			if (!name.isEmpty()) {
				map.put(name, row[1] == null ? "" : row[1]);
			}
		}
		return map;
	}

	protected void stopEditing() {
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
	}

	/** Rows of {name, value}, plus the empty row at the end. */
	protected static class EntryModel extends AbstractTableModel {
		final String[] headers = { "Name", "Value" };
		final List<Object[]> rows = new ArrayList<>();

		void put(String name, Object value) {
			for (Object[] row : rows) {
				// Names are compared as given (not trimmed). The first row with an equal name gets
				// the new value; otherwise the entry is appended.
				if (name.equals(row[0])) {
					row[1] = value;
					return;
				}
			}
			rows.add(new Object[] { name, value });
		}

		@Override
		public int getRowCount() {
			// One more row than entries: the trailing empty row used for adding.
			return rows.size() + 1;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return headers[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			return row < rows.size() ? rows.get(row)[column] : "";
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return true;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Writing to the trailing row: an empty value is ignored. Otherwise a new entry is
			// stored at that index and a fresh empty row appears after it.
			if (row == rows.size()) {
				if (value == null || value.toString().isEmpty()) {
					return;
				}
				rows.add(new Object[] { "", "" });
				fireTableRowsInserted(row + 1, row + 1);
			}
			rows.get(row)[column] = value;
			fireTableCellUpdated(row, column);
		}
	}
}
