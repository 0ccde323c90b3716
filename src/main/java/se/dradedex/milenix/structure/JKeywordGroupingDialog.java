package se.dradedex.milenix.structure;

import java.util.List;
import java.util.Set;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.util.StringUtil;

/**
 * A dialog that groups the selected files into one folder per keyword. A file with several
 * keywords goes to the folder of its first keyword in alphabetical order; files without keywords
 * stay where they are.
 */
public class JKeywordGroupingDialog extends JSimpleGroupingDialog {

	public JKeywordGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupByKeywords"), "Group by keywords", selectedObjects, dest, insertIndex,
				JKeywordGroupingDialog::getKeyword);
	}

	private static String getKeyword(AlbumObject ao) {
		String keywords = ao.getKeywords();
		if (keywords == null) {
			return null;
		}
		Set<String> set = StringUtil.stringToSet(keywords);
		// The folder is named by the first keyword in the set's iteration order. Null or empty
		// keywords leave the file where it is.
		return set.isEmpty() ? null : set.iterator().next();
	}
}
