package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * A dialog that groups the selected files into one folder per date, named by a date pattern
 * (e.g. "yyyy-MM-dd" gives a folder per day). The camera date is used, else the file date.
 */
public class JDateGroupingDialog extends JOrganizeDialog {

	/**
	 * The box is editable, so any SimpleDateFormat pattern can be typed; these entries are only
	 * suggestions.
	 */
	protected JComboBox<String> pattern = new JComboBox<>(new String[] { "yyyy-MM-dd", "yyyy-MM", "yyyy", "MMMM yyyy", "yyyy-MM-dd EEEE" });
	protected JLabel example = new JLabel(" ");
	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	private final Action okAction = new OrganizeAction("Group by date") {
		@Override
		protected void organize() throws Exception {
			// The formatter is built once per run, from the pattern showing when OK is pressed.
			SimpleDateFormat format = new SimpleDateFormat((String) pattern.getSelectedItem());
			// Sorting by date places the new folders in the destination in date order.
			groupByPath(selectedObjects, destinationFolder, Comparator.comparingLong(JDateGroupingDialog::getDate),
					ao -> Collections.singletonList(format.format(new Date(getDate(ao)))), deleteEmptyFolders.isSelected());
		}
	};

	public JDateGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupByDate"), selectedObjects, dest, insertIndex);
		init();
	}

	/**
	 * The camera date, or the last-modified date when there is none.
	 */
	static long getDate(AlbumObject ao) {
		long cameraDate = ao.getCameraDate();
		// A camera date of 0 means there is none.
		return cameraDate != 0 ? cameraDate : ao.getLastModified();
	}

	@Override
	protected void init() {
		Msg.maintainTranslated(this);
		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		pattern.setEditable(true);
		pattern.addActionListener(e -> updateExample());
		// Called once here, so the example shows before the user changes the pattern.
		updateExample();
		add(new JLabel(Msg.get("ui.dateAndTimePatterns")));
		add(pattern);
		add(example);
		add(deleteEmptyFolders);
		super.init();
	}

	/**
	 * Shows today's date in the chosen pattern; an invalid pattern disables OK.
	 */
	private void updateExample() {
		try {
			example.setText(new SimpleDateFormat((String) pattern.getSelectedItem()).format(new Date()));
			// The total stays 0 until the background count finishes, so a valid pattern alone
			// leaves OK disabled.
			okAction.setEnabled(counters.getTotalCount() > 0);
		} catch (IllegalArgumentException | NullPointerException ex) {
			example.setText(" ");
			okAction.setEnabled(false);
		}
	}

	@Override
	protected Action getOkAction() {
		return okAction;
	}
}
