package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;

/**
 * The script languages of skins and the console. A language is found by its constant name,
 * display name or engine lookup name (valueOf), or by its file extension (extensionOf).
 */
public final class ScriptLanguage {

	/**
	 * Declaration order in VALUES is the search order of valueOf and extensionOf and the order of
	 * getSupportedExtensions, so BeanShell comes first.
	 */
	public static final ScriptLanguage BEANSHELL = new ScriptLanguage("BEANSHELL", "BeanShell", "beanshell", "bsh", "text/java");
	public static final ScriptLanguage GROOVY = new ScriptLanguage("GROOVY", "Groovy", "groovy", "groovy", "text/groovy");
	public static final ScriptLanguage JAVASCRIPT = new ScriptLanguage("JAVASCRIPT", "ECMAScript", "javascript", "js", "text/javascript");

	private static final ScriptLanguage[] VALUES = { BEANSHELL, GROOVY, JAVASCRIPT };

	private final String name;
	private final String languageName;
	private final String lookupName;
	private final String extension;
	private final String mimeType;

	private ScriptLanguage(String name, String languageName, String lookupName, String extension, String mimeType) {
		this.name = name;
		this.languageName = languageName;
		this.lookupName = lookupName;
		this.extension = extension;
		this.mimeType = mimeType;
	}

	public static ScriptLanguage[] values() {
		// Returns a copy, so callers cannot reorder the array the lookups depend on.
		return VALUES.clone();
	}

	/**
	 * @throws IllegalArgumentException if no language has that name
	 */
	public static ScriptLanguage valueOf(String name) {
		for (ScriptLanguage sl : VALUES) {
			// Matching ignores case on all three names. A null name matches nothing and ends in
			// IllegalArgumentException.
			if (sl.name.equalsIgnoreCase(name) || sl.languageName.equalsIgnoreCase(name) || sl.lookupName.equalsIgnoreCase(name)) {
				return sl;
			}
		}
		throw new IllegalArgumentException("No script language " + name);
	}

	/** The language of files with this extension, or null. */
	public static ScriptLanguage extensionOf(String extension) {
		for (ScriptLanguage sl : VALUES) {
			// Extensions are stored without a leading dot, for example "bsh". A null extension
			// matches nothing and returns null.
			if (sl.extension.equalsIgnoreCase(extension)) {
				return sl;
			}
		}
		return null;
	}

	/** Script file extensions in the order skin scripts are looked for. */
	public static List<String> getSupportedExtensions() {
		List<String> exts = new ArrayList<>();
		for (ScriptLanguage sl : VALUES) {
			exts.add(sl.extension);
		}
		return exts;
	}

	public String getLanguageName() {
		return languageName;
	}

	/** The name a ScriptEngineManager knows the engine by. */
	public String getLookupName() {
		return lookupName;
	}

	public String getExtension() {
		return extension;
	}

	/** The syntax style of the console editor. */
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String toString() {
		return languageName;
	}
}
