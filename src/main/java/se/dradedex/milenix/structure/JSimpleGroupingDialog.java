package se.dradedex.milenix.structure;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * An organize dialog whose only option is whether folders left empty are deleted: the files go to
 * the folder path that pathOf gives, in the given order (see JOrganizeDialog.groupByPath).
 */
public abstract class JSimpleGroupingDialog extends JOrganizeDialog {

	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	private final Action okAction;

	protected JSimpleGroupingDialog(MileNixFrame window, String title, String traceName, List<AlbumObject> selectedObjects,
			AlbumObject dest, int insertIndex, Comparator<AlbumObject> order, Function<AlbumObject, List<String>> pathOf) {
		super(window, title, selectedObjects, dest, insertIndex);
		// Built here rather than as a field, because it uses the constructor's order and pathOf.
		okAction = new OrganizeAction(traceName) {
			@Override
			protected void organize() throws Exception {
				groupByPath(JSimpleGroupingDialog.this.selectedObjects, destinationFolder, order, pathOf, deleteEmptyFolders.isSelected());
			}
		};
		// Called after okAction is set, since init calls getOkAction.
		init();
	}

	/**
	 * One folder per value of folderOf, in the order of that value and then of name; files whose
	 * value is null stay where they are.
	 */
	protected JSimpleGroupingDialog(MileNixFrame window, String title, String traceName, List<AlbumObject> selectedObjects,
			AlbumObject dest, int insertIndex, Function<AlbumObject, String> folderOf) {
		this(window, title, traceName, selectedObjects, dest, insertIndex,
				Comparator.comparing((AlbumObject ao) -> String.valueOf(folderOf.apply(ao))).thenComparing(AlbumObject::getName),
				ao -> {
					String folder = folderOf.apply(ao);
					// A null path leaves the file where it is.
					return folder != null ? Collections.singletonList(folder) : null;
				});
	}

	@Override
	protected void init() {
		Msg.maintainTranslated(this);
		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		add(deleteEmptyFolders);
		super.init();
	}

	@Override
	protected Action getOkAction() {
		return okAction;
	}
}
