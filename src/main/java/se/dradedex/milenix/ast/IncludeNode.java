/*
 * Resolves the page attribute to a file, gets its parsed template from the engine's AST cache and
 * evaluates that tree's root into the current output with the same evaluator, so the included page
 * sees the current scopes.
 */
package se.dradedex.milenix.ast;

import java.io.File;
import java.io.IOException;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;

/**
 * &lt;ja:include page="file"/&gt; writes another template, evaluated in the current scope. A
 * relative page is looked for beside the including template, then in the skin directory.
 */
public class IncludeNode extends ElementNode {

	/**
	 * The tag's content is not parsed; only its attributes are used.
	 */
	public IncludeNode(Element elem, AST ast) {
		super(elem);
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		String page = getAttributes(ev).get("page");
		if (page == null) {
			throw error("ja:include has no page attribute");
		}
		AlbumBean engine = ev.getAlbumEngine();
		File f = new File(page);
		if (!f.isAbsolute()) {
			File source = element.getPreElement().getSourceFile();
			// Without a source file the page is taken relative to the skin directory; if that is
			// also null, File resolves the page as a plain relative path.
			f = new File(source != null ? source.getParentFile() : engine.skinDir, page);
			if (!f.exists() && engine.skinDir != null) {
				f = new File(engine.skinDir, page);
			}
		}
		if (!f.exists()) {
			throw error("Included page not found: " + page);
		}
		try {
			engine.getASTCache().get(f).getRootNode().eval(ev, out);
		} catch (IOException ex) {
			throw error("Cannot read included page " + f + ": " + ex.getMessage());
		}
	}
}
