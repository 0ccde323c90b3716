/*
 * Static access point for one installable Editor: each openDocument call forwards to the installed
 * editor and returns true, or returns false when none is installed, and the component getters
 * return null then. A message given with a location is trimmed by cleanMessage first.
 */
package se.dradedex.milenix;

import java.io.File;

import javax.swing.text.JTextComponent;

public class TextEditor {	
	
	private static final String START_STRING = "";
	private static final String END_STRING = ": at Line: ";
	
	/**
	 * start is 0 and START_STRING empty, so the kept text is everything before the first ": at
	 * Line: ", with any "Target exception: " tail added after a blank line; "Bad token: at Line: 5
	 * Target exception: X" gives "Bad token\n\nTarget exception: X". Without ": at Line: " the
	 * message is returned unchanged.
	 */
	private static String cleanMessage(String message) {
		String cleaned = message;
		
		if (message == null)
			return null;
		
		int start = 0;
		int end = message.indexOf(END_STRING);
		int target = message.indexOf("Target exception: ");
		
		if (start > -1 && end > -1) {
			if (end < start) {
				cleaned = message.substring(start + START_STRING.length());			
			} else {
				cleaned = message.substring(start + START_STRING.length(), end);
			}
			
			if (target > -1) {
				cleaned = cleaned + "\n\n" + message.substring(target);
			}
		}
		
		return cleaned;
	}
	
	public interface Editor {
		
		public void openDocument(File f);
		public void openDocument(File f, int lineNumber);
		public void openDocument(File f, int lineNumber, int columnNumber);
		public void openDocument(File f, int lineNumber, int columnNumber, String message);
		public JTextComponent newDocument();
		public JTextComponent getCurrentEditorComponent();
		
	}
	
	private TextEditor(){};
	
	/**
	 * Set only by install; null means no editor and every forwarding call falls back.
	 */
	private static Editor theEditor;

	public static boolean openDocument (File f) {
		if (theEditor != null) {
			theEditor.openDocument(f);
			return true;
		} else {
			return false;
		}
	}
	public static boolean openDocument (File f, int lineNumber) {
		if (theEditor != null) {
			theEditor.openDocument(f, lineNumber);
			return true;
		} else {
			return false;
		}
	}
	public static boolean openDocument (File f, int lineNumber, int columnNumber) {
		if (theEditor != null) {
			theEditor.openDocument(f, lineNumber, columnNumber);
			return true;
		} else {
			return false;
		}
	}
	public static boolean openDocument (File f, int lineNumber, int columnNumber, String message) {
		if (theEditor != null) {
			theEditor.openDocument(f, lineNumber, columnNumber, cleanMessage(message));
			return true;
		} else {
			return false;
		}
	}
	public static JTextComponent getCurrentEditorComponent () {
		if (theEditor != null) {
			return theEditor.getCurrentEditorComponent();
		} else {
			return null;
		}
	}
	public static JTextComponent newDocument() {
		if (theEditor != null) {
			return theEditor.newDocument();
		} else {
			return null;
		}
	}
	
	public static boolean isInstalled() {
		return theEditor != null;
	}

	/**
	 * A later call replaces the earlier editor, and passing null uninstalls it.
	 */
	public static void install(Editor editor) {
		theEditor = editor; 
	}
	
}
