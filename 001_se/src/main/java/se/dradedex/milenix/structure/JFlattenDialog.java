package se.dradedex.milenix.structure;

import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * A dialog that moves all files of the selected folders, at any depth, into the destination folder.
 */
public class JFlattenDialog extends JOrganizeDialog {

	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	private final Action okAction = new OrganizeAction("Flatten") {
		@Override
		protected void organize() throws Exception {
			groupByPath(selectedObjects, destinationFolder, null, ao -> Collections.emptyList(), deleteEmptyFolders.isSelected());
		}
	};

	public JFlattenDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.flatten"), selectedObjects, dest, insertIndex);
		init();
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
