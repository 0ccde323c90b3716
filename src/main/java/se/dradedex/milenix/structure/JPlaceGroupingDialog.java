package se.dradedex.milenix.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import com.adobe.internal.xmp.XMPConst;
import com.adobe.internal.xmp.XMPMeta;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;

/**
 * A dialog that groups the selected files into nested folders by the place in their metadata
 * (IPTC country, state, city and location), one level per chosen part. Files without any of the
 * chosen parts stay where they are.
 */
public class JPlaceGroupingDialog extends JOrganizeDialog {

	/**
	 * Same order as levels: entry i is read only when checkbox i is selected.
	 */
	private static final String[][] PARTS = {
			{ XMPConst.NS_PHOTOSHOP, "Country" },
			{ XMPConst.NS_PHOTOSHOP, "State" },
			{ XMPConst.NS_PHOTOSHOP, "City" },
			{ XMPConst.NS_IPTCCORE, "Location" } };

	protected JCheckBox[] levels = {
			new JCheckBox(Msg.get("ui.country"), true),
			new JCheckBox(Msg.get("ui.state"), false),
			new JCheckBox(Msg.get("ui.city"), true),
			new JCheckBox(Msg.get("ui.location"), false) };
	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	private final Action okAction = new OrganizeAction("Group by place") {
		@Override
		protected void organize() throws Exception {
			// The choices are copied once, so every file uses the same levels.
			boolean[] chosen = new boolean[levels.length];
			for (int i = 0; i < levels.length; i++) {
				chosen[i] = levels[i].isSelected();
			}
			// Files with no chosen part sort together under "null". All files then sort by name
			// within their place.
			groupByPath(selectedObjects, destinationFolder,
					Comparator.comparing((AlbumObject ao) -> String.valueOf(getPlace(ao, chosen))).thenComparing(AlbumObject::getName),
					ao -> getPlace(ao, chosen), deleteEmptyFolders.isSelected());
		}
	};

	public JPlaceGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupByPlace"), selectedObjects, dest, insertIndex);
		init();
	}

	/**
	 * The chosen place parts that the object's metadata has, or null if it has none of them.
	 */
	static List<String> getPlace(AlbumObject ao, boolean[] chosen) {
		List<String> path = new ArrayList<>();
		try {
			XmpManager xmp = ao.getXmpManager();
			XMPMeta meta = xmp != null ? xmp.getXMPMeta() : null;
			if (meta != null) {
				for (int i = 0; i < PARTS.length; i++) {
					// With country and city chosen, a file with both gets the path [country,
					// city]. An unchosen or blank part is left out, so a missing state adds no
					// level.
					String value = chosen[i] ? meta.getPropertyString(PARTS[i][0], PARTS[i][1]) : null;
					if (value != null && !value.trim().isEmpty()) {
						path.add(value.trim());
					}
				}
			}
		} catch (Exception ignore) {
		}
		// Returns null, not an empty list, so the file stays where it is instead of moving into
		// the destination.
		return path.isEmpty() ? null : path;
	}

	@Override
	protected void init() {
		Msg.maintainTranslated(this);
		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		for (JCheckBox level : levels) {
			add(level);
		}
		add(deleteEmptyFolders, "gaptop 8");
		super.init();
	}

	@Override
	protected Action getOkAction() {
		return okAction;
	}
}
