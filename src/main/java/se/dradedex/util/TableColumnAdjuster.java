/*
 * Sizes each column of a JTable to fit the wider of its header and its widest cell, plus a fixed
 * spacing. adjustColumns walks the columns in view order, asks headerWidth and cellsWidth for the
 * preferred width of the renderer component the table would draw, then clamps the sum to the
 * column's own limits.
 */
package se.dradedex.util;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sets the preferred width of each table column to what its header and cells need, plus spacing.
 */
public class TableColumnAdjuster {
	private final JTable table;
	private final int spacing;

	public TableColumnAdjuster(JTable table, int spacing) {
		this.table = table;
		this.spacing = spacing;
	}

	public void adjustColumns() {
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			// Example: header 60, widest cell 80, spacing 10 gives 90; a column limited to 15..75
			// then gets 75.
			int width = Math.max(headerWidth(column, col), cellsWidth(col)) + spacing;
			width = Math.max(column.getMinWidth(), Math.min(column.getMaxWidth(), width));
			// Marks the column as the one being resized so the table's layout keeps the new width
			// instead of spreading it over other columns.
			if (table.getTableHeader() != null)
				table.getTableHeader().setResizingColumn(column);
			column.setPreferredWidth(width);
			column.setWidth(width);
		}
	}

	private int headerWidth(TableColumn column, int col) {
		TableCellRenderer r = column.getHeaderRenderer();
		if (r == null && table.getTableHeader() != null)
			r = table.getTableHeader().getDefaultRenderer();
		if (r == null)
			return 0;
		// Row -1 tells the renderer it is drawing a header.
		Component c = r.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
		return c.getPreferredSize().width;
	}

	private int cellsWidth(int col) {
		int width = 0;
		for (int row = 0; row < table.getRowCount(); row++) {
			// prepareRenderer fills the renderer with the cell's value, so the width follows the
			// content; an empty table gives 0 and the header alone decides.
			Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
			width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
		}
		return width;
	}
}
