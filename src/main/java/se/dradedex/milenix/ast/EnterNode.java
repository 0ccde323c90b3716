package se.dradedex.milenix.ast;

import java.util.Map;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Scope;

/**
 * &lt;ja:enter object="expression"&gt; writes its content in the scope of the variables of an
 * album object (or of a map or scope) that the expression gives.
 */
public class EnterNode extends ElementNode {

	public EnterNode(Element elem, AST ast) throws ElementException {
		super(elem);
		setMembers(ast.buildTree(elem.getContent()).getMembers());
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		Object o = evalExpression(ev, "object");
		Scope scope;
		// An album object's vars and a Scope are entered as they are. A map is wrapped in a new
		// scope built with the current scope.
		if (o instanceof AlbumObject) {
			scope = ((AlbumObject) o).getVars();
		} else if (o instanceof Scope) {
			scope = (Scope) o;
		} else if (o instanceof Map) {
			scope = new Scope((Map<String, Object>) o, ev.getScope()).name("Entered");
		} else {
			// This includes null, so a missing object attribute also fails here.
			throw error("ja:enter object is not an album object or map: " + o);
		}
		ev.enterScope(scope);
		// The finally block makes sure the scope is left even when the content throws.
		try {
			super.doEval(ev, out);
		} finally {
			ev.exitScope(scope);
		}
	}
}
