package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

/**
 * &lt;ja:switch value="expression"&gt; with &lt;ja:case value="text"&gt; and &lt;ja:default&gt;
 * tags inside. Only the first case whose value equals the switch value as text is written, or
 * else the default. Text between the cases is not written.
 */
public class SwitchNode extends ElementNode {

	public SwitchNode(Element elem, AST ast) throws ElementException {
		super(elem);
		setMembers(ast.buildTree(elem.getContent()).getMembers());
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		if (element.getAttribute("value") == null) {
			throw error("ja:switch has no value attribute");
		}
		// String.valueOf turns a null result into the text "null", so a case with value "null"
		// matches it.
		String value = String.valueOf(evalExpression(ev, "value"));
		DefaultNode def = null;
		// Cases are tried in template order, and the first match returns at once, so later
		// duplicates never run.
		for (ASTNode node : getMembers()) {
			if (node instanceof CaseNode && ((CaseNode) node).matches(ev, value)) {
				((CaseNode) node).evalContent(ev, out);
				return;
			}
			// Only the first default counts.
			if (node instanceof DefaultNode && def == null) {
				def = (DefaultNode) node;
			}
		}
		if (def != null) {
			def.evalContent(ev, out);
		}
	}
}
