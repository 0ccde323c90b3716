package se.dradedex.milenix.ast;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Supplier;

import javax.script.ScriptException;

import se.dradedex.milenix.AST;
import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Scope;

/**
 * This class corresponds to the <code>&lt;ja:fileiterator&gt;</code> tag.
 * 
 *
 */
public class IteratorNode extends ElementNode {
	private final Supplier<AlbumObject[]> objectsSupplier;

	/**
	 * Creates a new object node from the given element.
	 * 
	 * @param elem The underlying element
	 * @param ast The Abstract Syntax Tree used to parse the contents
	 * @param objectsSupplier Supplier for objects to iterate over
	 * @throws ElementException if the content cannot be parsed
	 */
	public IteratorNode(Element elem, AST ast, Supplier<AlbumObject[]> objectsSupplier) throws ElementException {
		super(elem);

		this.objectsSupplier = objectsSupplier;

		GroupNode content = ast.buildTree(elem.getContent());

		setMembers(content.getMembers());
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
		AlbumObject[] localObjects = objectsSupplier.get();
		
		Scope scope = ev.getScope();

		// indexNum in scope is 1-based (default 1), so it is made zero-based. imageNum is then the
		// first object index on the current index page, e.g. indexNum 3 with 12 images per index
		// gives 24.
		int indexNum = ((Integer) scope.getOrDefault("indexNum", 1)) - 1;
		AlbumBean engine = ev.getAlbumEngine();
		int imagesPerIndex = ColIteratorNode.getImagesPerIndex(engine);
		int imageNum = indexNum * imagesPerIndex;

		Attributes a = getAttributes(ev);

		String include = a.getOrDefault("category", a.get("include"));
		String exclude = a.get("exclude");
		// dirs and nodirs are ignored when a category filter is given, so include and exclude take
		// precedence.
		boolean dirs = include == null && a.containsKey("dirs");
		boolean nodirs = exclude == null && a.containsKey("nodirs");
		Set<Category> includes =  include != null ? setOf(include) : null;
		Set<Category> excludes =  exclude != null ? setOf(exclude) : null;
		
		localObjects = Arrays.stream(localObjects)
		.filter(ao -> !dirs || ao.isFolder())
		.filter(ao -> !nodirs || !ao.isFolder())
		.filter(ao -> includes == null  || includes.contains(ao.getCategory()))
		.filter(ao -> excludes == null || !excludes.contains(ao.getCategory()))
		.toArray(AlbumObject[]::new);
		
		// Built after filtering so the "files" variable lines up index for index with the objects
		// iterated.
		File[] files = Arrays.stream(localObjects).map(ao -> ao.getFile()).toArray(File[]::new);
		

		if (!a.containsKey("start") && scope.containsKey("currentRows")) {
			/*
			 * Could be a closeup page. We should iterate over all entries
			 * corresponding to the current index or fewer if fewer exist,
			 * instead of a fixed number or up until the end.
			 */
			final int currentRows = (int) scope.get("currentRows");
			// Covers at most currentRows * cols entries from imageNum, and stops early at the end
			// of the list.
			for (int i = imageNum; i < localObjects.length && (i - imageNum) < currentRows * engine.getCols(); i++) {
				handleIteration(i, localObjects, files, ev, out);
			}
		} else {
			/*
			 * Normal case
			 */
			boolean relative = false;

			String s = a.getOrDefault("start", "0");
			int start;
			if (s.startsWith("+")) {
				relative = true;
				start = Integer.parseInt(s.substring(1));
			} else {
				start = Integer.parseInt(s);
			}

			// A negative start counts back from the current image, like a "+" start counts
			// forward.
			if (start < 0) {
				relative = true;
			}

			int count = a.getOrDefault("count", Integer.MAX_VALUE);
			int step = a.getOrDefault("step", 1);

			if (relative) {
				if (!scope.containsKey("imageNum")) {
					throw new ElementException("Relative indexing in ja:fileiterator not allowed in this scope",
							element.getContent());
				}

				// Scope imageNum is 1-based, so 1 is subtracted to get an array index.
				int current = (int) scope.get("imageNum") - 1;

				start = start + current;
			}

			int oldStart = start;

			if (start < 0) {
				start = 0;
			}

			// Whatever clamping removed from start is also removed from count. For example, start
			// -3 becomes 0, so count 5 becomes 2.
			count -= Math.abs(start - oldStart);

			// The i >= 0 test stops a negative step before it indexes below zero.
			for (int i = start; i >= 0 && i < localObjects.length && count-- > 0; i += step) {
				handleIteration(i, localObjects, files, ev, out);
			}
		}

	}

	private void handleIteration(int i, AlbumObject[] localObjects, File[] files, ASTEvaluator ev, StringBuilder out) throws ElementException, ScriptException {
		Scope locals = localObjects[i].getVars();
		// Create "fix" scope containing variables "imageNum" and "files"
		Scope fix = new Scope(locals).name("Fix");
		// imageNum is exposed 1-based to the template.
		fix.put("imageNum", i + 1);
		fix.put("files", files);
		// The object's own variables are entered first and fix on top, so imageNum and files
		// shadow them. The scopes are exited in reverse order.
		ev.enterScope(locals);
		ev.enterScope(fix);
		super.doEval(ev, out);
		ev.exitScope(fix);
		ev.exitScope(locals);
	}

}
