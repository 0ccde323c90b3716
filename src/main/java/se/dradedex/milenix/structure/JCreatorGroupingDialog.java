package se.dradedex.milenix.structure;

import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;

/**
 * A dialog that groups the selected files into one folder per creator (photographer) in their
 * metadata. Files without a creator stay where they are.
 */
public class JCreatorGroupingDialog extends JSimpleGroupingDialog {

	public JCreatorGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupByCreator"), "Group by creator", selectedObjects, dest, insertIndex,
				JCreatorGroupingDialog::getCreator);
	}

	private static String getCreator(AlbumObject ao) {
		try {
			XmpManager xmp = ao.getXmpManager();
			String creator = xmp != null ? xmp.getCreator() : null;
			// A blank creator counts as none; returning null leaves the file where it is.
			return creator != null && !creator.trim().isEmpty() ? creator.trim() : null;
		} catch (Exception ex) {
			return null;
		}
	}
}
