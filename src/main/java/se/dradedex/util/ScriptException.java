package se.dradedex.util;

import java.io.File;

/**
 * A script error placed in the script file it occurred in.
 */
public class ScriptException extends javax.script.ScriptException {

	public ScriptException(String message, String fileName, int lineNumber) {
		super(message, fileName, lineNumber);
	}

	/**
	 * ex located in file f at the given line. An exception already located in another file (a file
	 * the script ran) is returned as it is.
	 */
	public static javax.script.ScriptException of(javax.script.ScriptException ex, File f, int lineNumber) {
		// An error located in another file is kept with that location.
		if (ex.getFileName() != null && !ex.getFileName().equals(f.getPath()))
			return ex;
		String message = ex.getMessage();
		String suffix = (ex.getFileName() != null ? " in " + ex.getFileName() : "")
				+ (ex.getLineNumber() != -1 ? " at line number " + ex.getLineNumber() : "")
				+ (ex.getColumnNumber() != -1 ? " at column number " + ex.getColumnNumber() : "");
		// getMessage() of javax.script.ScriptException appends this suffix; stripping it stops the
		// old location repeating: "x in a.js at line number 3" becomes "x".
		if (message != null && message.endsWith(suffix))
			message = message.substring(0, message.length() - suffix.length());
		ScriptException located = new ScriptException(message, f.getPath(), lineNumber);
		located.initCause(ex);
		return located;
	}
}
