package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

/**
 * &lt;ja:widget/&gt; places the widget script (the widgetJavaScript variable) when widget
 * injection is on.
 */
public class WidgetNode extends ElementNode {

	public WidgetNode(Element elem) {
		super(elem);
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		Object code = ev.getVar("widgetJavaScript");
		// Both are needed. A script with injection off, or injection on with no script, writes
		// nothing.
		if (code != null && ev.getAlbumEngine().isWidgetInjection()) {
			// The script text is written unchanged, with only a newline after the opening tag.
			out.append("<script>\n").append(code).append("</script>");
		}
	}
}
