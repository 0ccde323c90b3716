/*
 * Groups the chosen files by date into nested folders, one level for each non-empty pattern taken
 * from the groups panel. The formatted parts become the folder path that groupByPath creates below
 * the destination. Files are handled in date order, and emptied folders are removed when the
 * checkbox is set. init lays out the options before the base class adds the buttons and starts
 * counting.
 */
package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * A dialog that groups the selected files into nested folders by date, one level per date pattern
 * (e.g. year, then month), as the calendar structure of an album does. A sample tree shows the
 * resulting folders.
 */
public class JCalendarGroupingDialog extends JOrganizeDialog {

	/**
	 * Handed to the groups panel at construction, so the panel can show its example folders here.
	 */
	protected JTree samplesTree = new JTree();
	protected JDateGroupsPanel groupsPanel = new JDateGroupsPanel(samplesTree);
	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	private final Action okAction = new OrganizeAction("Group by calendar") {
		@Override
		protected void organize() throws Exception {
			List<SimpleDateFormat> formats = new ArrayList<>();
			for (String pattern : groupsPanel.getPatternGroups()) {
				// An empty pattern adds no folder level, so it is skipped.
				if (pattern.length() > 0) {
					formats.add(new SimpleDateFormat(pattern));
				}
			}
			// Sorting by date means folders created directly in the destination appear in
			// chronological order.
			groupByPath(selectedObjects, destinationFolder, Comparator.comparingLong(JDateGroupingDialog::getDate), ao -> {
				// Builds one path part per pattern in panel order, outermost folder first.
				Date date = new Date(JDateGroupingDialog.getDate(ao));
				List<String> path = new ArrayList<>();
				for (SimpleDateFormat format : formats) {
					path.add(format.format(date));
				}
				return path;
			}, deleteEmptyFolders.isSelected());
		}
	};

	public JCalendarGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupByCalendar"), selectedObjects, dest, insertIndex);
		init();
	}

	@Override
	protected void init() {
		Msg.maintainTranslated(this);
		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		samplesTree.setRootVisible(false);
		JScrollPane scrollPane = new JScrollPane(samplesTree);
		scrollPane.setBorder(BorderFactory.createTitledBorder(Msg.get("ui.example")));
		add(groupsPanel);
		// MigLayout constraint that fixes the example tree's height at 150 pixels.
		add(scrollPane, "h 150!");
		add(deleteEmptyFolders);
		// Must come last: the base init appends the OK and Cancel buttons below these options and
		// packs the dialog.
		super.init();
	}

	@Override
	protected Action getOkAction() {
		return okAction;
	}
}
