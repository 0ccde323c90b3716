package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Scope;

/**
 * &lt;ja:rowiterator&gt; writes its content once per row of the index page, with rowNum (1-based)
 * set. The rows are currentRows of the page, or else enough rows for the folder's objects, at most
 * the rows of one index page.
 */
public class RowIteratorNode extends ElementNode {

	public RowIteratorNode(Element elem, AST ast) throws ElementException {
		super(elem);
		setMembers(ast.buildTree(elem.getContent()).getMembers());
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		Scope scope = ev.getScope();
		int rows;
		// A set currentRows overrides the count computed from the objects.
		if (scope.get("currentRows") != null) {
			rows = ((Number) scope.getUnwrapped("currentRows")).intValue();
		} else {
			// At least 1, so a column setting of zero cannot divide by zero.
			int cols = Math.max(1, ev.getAlbumEngine().getCols());
			int count = Math.min(ev.getCurrentObjects().length, ColIteratorNode.getImagesPerIndex(ev.getAlbumEngine()));
			// Rounds up. For example, 13 objects in 4 columns give 4 rows.
			rows = (count + cols - 1) / cols;
		}
		for (int r = 0; r < rows; r++) {
			// A fresh scope per row, so variables set in one row do not reach the next.
			Scope row = new Scope(scope).name("Row");
			row.put("rowNum", r + 1);
			ev.enterScope(row);
			super.doEval(ev, out);
			ev.exitScope(row);
		}
	}
}
