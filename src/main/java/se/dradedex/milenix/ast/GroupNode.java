/*
 * Holds an ordered list of child nodes and evaluates each in turn into the same output buffer, so
 * output order is member order; the nested TextNode carries literal template text.
 */
package se.dradedex.milenix.ast;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;

/**
 * A sequence of nodes, evaluated in order.
 */
public class GroupNode extends ASTNode {
	private List<ASTNode> members = new ArrayList<>();

	public void add(ASTNode node) {
		members.add(node);
	}

	/** Adds literal text; an empty or null section adds nothing. */
	public void addTextNode(Section text) {
		if (text != null && text.length() > 0) {
			members.add(new TextNode(text.toString()));
		}
	}

	public List<ASTNode> getMembers() {
		return members;
	}

	/**
	 * Assigns the list as given, without copying, so subclasses adopt the member list of a tree
	 * built elsewhere.
	 */
	public void setMembers(List<ASTNode> members) {
		this.members = members;
	}

	@Override
	public void eval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		for (ASTNode node : members) {
			node.eval(ev, out);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/** Literal template text, copied to the output as it is. */
	static class TextNode extends ASTNode {
		private final String text;

		TextNode(String text) {
			this.text = text;
		}

		@Override
		public void eval(ASTEvaluator ev, StringBuilder out) {
			out.append(text);
		}

		@Override
		public String toString() {
			// Only the first 40 characters are shown, so a 50-character text prints 40 and then
			// "...". Line breaks are written as \n and \r so the result stays on one line.
			String s = text.length() > 40 ? text.substring(0, 40) + "..." : text;
			return "Text \"" + s.replace("\n", "\\n").replace("\r", "\\r") + "\"";
		}
	}
}
