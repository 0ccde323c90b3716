/*
 * Keeps the parsed content of a ja:default tag. evalContent writes it through ElementNode's
 * doEval, while the overriding doEval is empty, so plain eval writes only the MAGIC marks.
 */
package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

/**
 * &lt;ja:default&gt; inside a ja:switch, written when no case matches. Elsewhere it writes
 * nothing.
 */
public class DefaultNode extends ElementNode {

	public DefaultNode(Element elem, AST ast) throws ElementException {
		super(elem);
		// The members are the tree the AST builds from the tag's content.
		setMembers(ast.buildTree(elem.getContent()).getMembers());
	}

	void evalContent(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		super.doEval(ev, out);
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) {
	}
}
