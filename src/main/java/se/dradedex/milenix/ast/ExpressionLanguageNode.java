package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Section;

/**
 * ${expression}: writes the value of a variable name, or of a script expression. Null and unset
 * values write nothing.
 */
public class ExpressionLanguageNode extends ASTNode {
	private final Section content;
	private final String expression;
	private final boolean name;

	public ExpressionLanguageNode(Section content) {
		this.content = content;
		// Trimmed, so "${ title }" looks up the variable title.
		this.expression = content.toString().trim();
		// Decided once per node, not on each evaluation.
		this.name = isName(expression);
	}

	private static boolean isName(String s) {
		if (s.isEmpty() || !Character.isJavaIdentifierStart(s.charAt(0))) {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			if (!Character.isJavaIdentifierPart(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void eval(ASTEvaluator ev, StringBuilder out) throws ScriptException {
		Object value = ev.getVar(expression); // also names with dots, such as text.key
		// An unset plain name writes nothing rather than being run as a script. Anything else that
		// the lookup leaves null is evaluated as a script.
		if (value == null && !name) {
			try {
				value = ev.eval(expression);
			} catch (ScriptException ex) {
				// Offset 0 places the error at the start of the expression.
				throw located(ex, content, 0);
			}
		}
		if (value != null) {
			out.append(value);
		}
	}

	@Override
	public String toString() {
		return "${" + expression + "}";
	}
}
