package se.dradedex.milenix.ast;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.Section;

/**
 * &lt;ja:if test="expression"&gt;...&lt;/ja:if&gt;, optionally followed (after white space only)
 * by &lt;ja:else&gt;...&lt;/ja:else&gt;. The content is written when the test is true: a true
 * Boolean, a non-zero number, a non-empty collection, map or array, a string other than "" and
 * "false", or any other non-null object.
 */
public class IfElseNode extends ElementNode {
	private static final String ELSE = "ja:else";
	private final Element elseElement;
	private final GroupNode elseNode;

	public IfElseNode(Element elem, AST ast) throws ElementException {
		super(elem);
		setMembers(ast.buildTree(elem.getContent()).getMembers());
		Section post = elem.getPostElement();
		// Only white space may come between the end of ja:if and the start of ja:else.
		int i = 0;
		while (i < post.length() && Character.isWhitespace(post.charAt(i))) {
			i++;
		}
		// The character after the name must not continue an identifier, so a tag such as
		// <ja:elsewhere> is not taken as an else.
		if (post.charAt(i) == '<' && post.startsWith(ELSE, i + 1)
				&& !Character.isJavaIdentifierPart(post.charAt(i + 1 + ELSE.length()))) {
			elseElement = Elements.getNextElement(new String[] { ELSE }, post, i, false);
			// The else content is parsed once, when the node is built.
			elseNode = ast.buildTree(elseElement.getContent());
		} else {
			elseElement = null;
			elseNode = null;
		}
	}

	/** The ja:else element that follows this ja:if, or null. */
	public Element getElseElement() {
		return elseElement;
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		// Checked when the tag is evaluated, so a ja:if without a test fails only when it is
		// reached.
		if (element.getAttribute("test") == null) {
			throw error("ja:if has no test attribute");
		}
		if (isTrue(evalExpression(ev, "test"))) {
			super.doEval(ev, out);
		} else if (elseNode != null) {
			elseNode.eval(ev, out);
		}
	}

	/**
	 * For example, null, 0.0, "  FALSE " and an empty list are false, while the string "0" and a
	 * list holding one null are true.
	 */
	static boolean isTrue(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			// Compared as a double, so NaN counts as true.
			return ((Number) o).doubleValue() != 0;
		}
		if (o instanceof CharSequence) {
			String s = o.toString().trim();
			return !s.isEmpty() && !s.equalsIgnoreCase("false");
		}
		if (o instanceof Collection) {
			return !((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return !((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) > 0;
		}
		// Any other non-null object counts as true.
		return true;
	}

	@Override
	public String toString() {
		return super.toString() + (elseElement != null ? " with else" : "");
	}
}
