package se.dradedex.component;

import java.util.Map;

import net.milenix.util.Parameters;

/**
 * Name/value table editing Parameters (e.g. ffmpeg options), in their order.
 */
public class JParametersTable extends JMapTable {

	public JParametersTable() {
	}

	public void setData(Parameters parameters) {
		clear();
		if (parameters != null) {
			for (Map.Entry<String, String> e : parameters) {
				// Unlike putAll, rows are appended without merging equal names, so repeated names
				// each keep their row.
				model.rows.add(new Object[] { e.getKey(), e.getValue() });
			}
		}
		model.fireTableDataChanged();
	}

	/** The named rows as Parameters, in table order. */
	public Parameters getData() {
		stopEditing();
		Parameters parameters = new Parameters();
		for (Object[] row : model.rows) {
			String name = row[0] == null ? "" : row[0].toString().trim();
			if (!name.isEmpty()) {
				// Every named row is added, repeats included, in table order; values become
				// strings.
				parameters.add(name, row[1] == null ? "" : row[1].toString());
			}
		}
		return parameters;
	}
}
