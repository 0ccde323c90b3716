package se.dradedex.component;

import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import us.monoid.web.Resty;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.dradedex.milenix.MileNixSite;

/**
 * Auto completion window for tags; add tags either as "tag" or "tag1, tag2, ...".
 * 
 * <p>The tags are searched for on the MileNixSite and the
 * tag list will be filtered on each keystroke without reloading the tags until 
 * the text under the caret no longer match the tag from which the tags were loaded.
 */
public class TagAutoCompleter extends MenuBasedAutoCompleter<String> {

	private String postfix = ", ";
	
	/**
	 *  Text of fewer chars than this will not trigger a completion
	 */
	private int threshold = 1;

	/**
	 * Separator characters; only ',' is currently used to find the tag that surrounds the caret
	 */
	private String separatorChars = ",;+";
	
	/**
	 * All tags, loaded from milenix.
	 */
	private Set<String> allTags = new HashSet<String>();
	
	/**
	 * The tag for which tags were loaded.
	 */
	private String previousTagPart = "";

	public TagAutoCompleter(JTextComponent comp) {
		super(comp);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean updateListData() {
		String content = textComp.getText();
		int pos = textComp.getCaretPosition();
		final String tagPart = tagAt(content, pos);

		// If the tag under the caret is unchanged since the last load, the cached tags are
		// filtered locally and no request is made.
		if (tagPart.equals(previousTagPart)) {
			ArrayList<String> tags = new ArrayList<String>();
			// Text shorter than threshold gets an empty list. The match is a case-insensitive
			// prefix match.
			if (tagPart.length()>=threshold) {
				// Filter remaining tags to this tagPart
				for (String t : allTags) {
					if (t.toLowerCase().startsWith(tagPart.toLowerCase())) tags.add(t);
				}
				if (tags.size()==1 && tagPart.equalsIgnoreCase(tags.get(0))) {
					tags.remove(0); // This is our only tag and we have it, why suggest same tag again
				}
			}
			list.setListData(tags.toArray(new String[tags.size()]));
			return true;
		}

		// Set before the load finishes, so keystrokes that keep the same tag filter whatever
		// allTags holds until the new set arrives.
		previousTagPart  = tagPart;
		new Thread("tagFinder") {
			@Override
			public void run() {
				loadMatchingTags(tagPart);
			}
		}.start();
		return true;
	}

	/**
	 * Only ',' separates tags. Leading whitespace is skipped; trailing text up to the next comma
	 * is kept, even past the caret. Example: "red, blue sky" at pos 8 gives "blue sky". pos must
	 * lie within 0..s.length().
	 */
	static String tagAt(String s, int pos) {
		char[] chars = s.toCharArray();
		int start = pos-1;
		while (start>=0 && chars[start]!=',') start--;
		start++;
		while (start<chars.length && Character.isWhitespace(chars[start])) start++;
		int end = pos;
		while (end<chars.length && chars[end]!=',') end++;
		String tag = new String(chars, start, end-start);
		return tag;
		
	}

	private void loadMatchingTags(String tagPart) {
		// An empty tag never triggers a request and leaves allTags unchanged.
		if (tagPart.length()==0) return;
		try {
			String autoCompleteUrl = MileNixSite.getInstance().getAutoCompleteUrl(tagPart);
			Resty r = new Resty();
			NodeList nodes = r.xml(autoCompleteUrl).get("/reply/result/tag", NodeList.class);
			HashSet<String> tags = new HashSet<String>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node item = nodes.item(i);
				tags.add(item.getTextContent());
			}
			// Call back to UI thread what we found
			allTags = tags;
			SwingUtilities.invokeLater(this::showPopup);
		} catch (IOException ignored) {
		} catch (Exception ex) {throw new RuntimeException(ex);}
	}

	@Override
	protected void acceptedListItem(InputEvent ie, String selected) {
		if (selected==null) return;
		String content = textComp.getText();
		int pos = textComp.getCaretPosition();
		String tagPart = tagAt(content, pos);
		try {
			// if followed by separator, do not add separator (else if last)
			int endIndex = indexOfTagEnd(content, pos);
			String post = postfix;
			if (endIndex<content.length() && content.charAt(endIndex)==',') {
				post = "";
			}
			// Only the part of the selection beyond the typed text is inserted: typed "bl" and
			// selected "blue" insert "ue, ". The typed text keeps its own case.
			textComp.getDocument().insertString(indexOfTagEnd(content, pos), selected.substring(tagPart.length())+post, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	private int indexOfTagEnd(String content, int pos) {
		char[] chars = content.toCharArray();
		int end = pos;
		while (end<chars.length && chars[end]!=',') end++;
		return end;
	}
	
}
