package se.dradedex.milenix.structure;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;

/**
 * A dialog that groups the selected files into one folder per creator (photographer) in their
 * metadata. Files without a creator stay where they are.
 */
public class JCreatorGroupingDialog extends JOrganizeDialog {

	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	private final Action okAction = new OrganizeAction("Group by creator") {
		@Override
		protected void organize() throws Exception {
			groupByPath(selectedObjects, destinationFolder,
					Comparator.comparing((AlbumObject ao) -> String.valueOf(getCreator(ao))).thenComparing(AlbumObject::getName),
					ao -> {
						String creator = getCreator(ao);
						return creator != null ? Collections.singletonList(creator) : null;
					}, deleteEmptyFolders.isSelected());
		}
	};

	public JCreatorGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupByCreator"), selectedObjects, dest, insertIndex);
		init();
	}

	private static String getCreator(AlbumObject ao) {
		try {
			XmpManager xmp = ao.getXmpManager();
			String creator = xmp != null ? xmp.getCreator() : null;
			return creator != null && !creator.trim().isEmpty() ? creator.trim() : null;
		} catch (Exception ex) {
			return null;
		}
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
