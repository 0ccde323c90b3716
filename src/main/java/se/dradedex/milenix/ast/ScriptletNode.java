package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.Section;

/**
 * &lt;% code %&gt;, &lt;%! code %&gt; and &lt;ja:eval&gt;code&lt;/ja:eval&gt; run script code and
 * write nothing; &lt;%= expression %&gt; writes the value of the expression (nothing for null).
 */
public class ScriptletNode extends ASTNode {
	private final Section content;
	private final String code;
	private final boolean expression;

	public ScriptletNode(Element elem) {
		this.content = elem.getContent();
		this.code = content.toString();
		// Only the <%= %> form writes its value.
		this.expression = elem.isEvalScriptlet();
	}

	@Override
	public void eval(ASTEvaluator ev, StringBuilder out) throws ScriptException {
		Object value;
		try {
			// The code runs in both forms, so its side effects always happen.
			value = ev.eval(code);
		} catch (ScriptException ex) {
			throw located(ex, content, 0);
		}
		if (!expression) {
			out.append(MAGIC);
		} else if (value != null) {
			out.append(value);
		}
	}

	@Override
	public String toString() {
		String s = code.trim();
		// Long code is cut for display. For example, 50 characters show as the first 40 followed
		// by "...".
		return (expression ? "<%= " : "<% ") + (s.length() > 40 ? s.substring(0, 40) + "..." : s) + " %>";
	}
}
