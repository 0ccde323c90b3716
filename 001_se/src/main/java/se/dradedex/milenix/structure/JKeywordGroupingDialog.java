package se.dradedex.milenix.structure;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.util.StringUtil;

/**
 * A dialog that groups the selected files into one folder per keyword. A file with several
 * keywords goes to the folder of its first keyword in alphabetical order; files without keywords
 * stay where they are.
 */
public class JKeywordGroupingDialog extends JOrganizeDialog {

	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	private final Action okAction = new OrganizeAction("Group by keywords") {
		@Override
		protected void organize() throws Exception {
			groupByPath(selectedObjects, destinationFolder,
					Comparator.comparing((AlbumObject ao) -> String.valueOf(getKeyword(ao))).thenComparing(AlbumObject::getName),
					ao -> {
						String keyword = getKeyword(ao);
						return keyword != null ? Collections.singletonList(keyword) : null;
					}, deleteEmptyFolders.isSelected());
		}
	};

	public JKeywordGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupByKeywords"), selectedObjects, dest, insertIndex);
		init();
	}

	private static String getKeyword(AlbumObject ao) {
		String keywords = ao.getKeywords();
		if (keywords == null) {
			return null;
		}
		Set<String> set = StringUtil.stringToSet(keywords);
		return set.isEmpty() ? null : set.iterator().next();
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
