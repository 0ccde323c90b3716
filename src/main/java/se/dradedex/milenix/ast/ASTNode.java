package se.dradedex.milenix.ast;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;

/**
 * A node of a page template tree. Tags and scriptlets that write no text leave a MAGIC character
 * in the output, so AST.eval can drop the lines that held nothing but them.
 */
public abstract class ASTNode {
	/**
	 * Character 12 (form feed). stripMagicChars removes every one of them, so a form feed written
	 * by the template itself is removed too.
	 */
	public static final char MAGIC = (char) 12;

	public abstract void eval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException;

	public static String stripMagicChars(String s) {
		// Returns the same string, without a copy, when there is nothing to remove.
		return s.indexOf(MAGIC) == -1 ? s : s.replace(String.valueOf(MAGIC), "");
	}

	/** The script error, with the template file and line of the code that failed. */
	static ScriptException located(ScriptException ex, Section sec, int offset) {
		String file = sec.getSourceFile() != null ? sec.getSourceFile().getPath() : null;
		// The line is looked up from the offset within the section, so callers pass the offset
		// where the failing code starts.
		ScriptException located = new ScriptException(ex.getMessage(), file, sec.getLineNumber(offset));
		located.initCause(ex);
		return located;
	}
}
