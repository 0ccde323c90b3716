package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Scope;

/**
 * &lt;ja:coliterator&gt; writes its content once per object of the current row (rowNum, default
 * 1) of the current index page (indexNum, default 1), in the scope of that object's variables
 * with imageNum (1-based, over the folder) and colNum (1-based) set. A last row that is not full
 * has fewer columns.
 */
public class ColIteratorNode extends ElementNode {

	public ColIteratorNode(Element elem, AST ast) throws ElementException {
		super(elem);
		setMembers(ast.buildTree(elem.getContent()).getMembers());
	}

	/** Objects on one index page: rows times columns, with 0 rows meaning AlbumBean.MAX_ROWS. */
	public static int getImagesPerIndex(AlbumBean engine) {
		int rows = engine.getRows();
		// For example, 0 rows and 4 columns gives AlbumBean.MAX_ROWS * 4.
		return (rows == 0 ? AlbumBean.MAX_ROWS : rows) * engine.getCols();
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		Scope scope = ev.getScope();
		AlbumBean engine = ev.getAlbumEngine();
		int cols = engine.getCols();
		// Turned 0-based. An unset or non-numeric variable counts as 1.
		int indexNum = intVar(ev, "indexNum") - 1;
		int row = intVar(ev, "rowNum") - 1;
		AlbumObject[] objects = ev.getCurrentObjects();
		// For example, 3 rows, 4 columns, indexNum 2 and rowNum 3 give first = 1*12 + 2*4 = 20, so
		// imageNum runs from 21 to 24.
		int first = indexNum * getImagesPerIndex(engine) + row * cols;
		// Stops at the end of the objects, so a short last row writes fewer columns and a row past
		// the end writes nothing.
		for (int c = 0; c < cols && first + c < objects.length; c++) {
			Scope locals = objects[first + c].getVars();
			// imageNum and colNum go in their own scope over the object's variables, not into the
			// object's scope.
			Scope fix = new Scope(locals).name("Fix");
			fix.put("imageNum", first + c + 1);
			fix.put("colNum", c + 1);
			// Entered in this order and left in reverse order.
			ev.enterScope(locals);
			ev.enterScope(fix);
			super.doEval(ev, out);
			ev.exitScope(fix);
			ev.exitScope(locals);
		}
	}

	private static int intVar(ASTEvaluator ev, String name) {
		Object v = ev.getVar(name);
		return v instanceof Number ? ((Number) v).intValue() : 1;
	}
}
