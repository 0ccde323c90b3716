/*
 * Holds the parsed content of a ja:case tag. matches compares its evaluated value attribute with a
 * switch value, and evalContent writes the content. doEval is empty, so plain eval writes only the
 * two MAGIC marks.
 */
package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

/**
 * &lt;ja:case value="text"&gt; inside a ja:switch. Written only by its switch; elsewhere it
 * writes nothing.
 */
public class CaseNode extends ElementNode {

	public CaseNode(Element elem, AST ast) throws ElementException {
		super(elem);
		setMembers(ast.buildTree(elem.getContent()).getMembers());
	}

	/**
	 * switchValue must not be null; a case without a value attribute gets null here and never
	 * matches.
	 */
	boolean matches(ASTEvaluator ev, String switchValue) throws ScriptException, ElementException {
		return switchValue.equals(getAttributes(ev).get("value"));
	}

	void evalContent(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		super.doEval(ev, out);
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) {
	}
}
