package se.dradedex.util;

/**
 * Tells which operating system the program runs on.
 */
public class Platform {
	/**
	 * Lower-cased once; an unset property gives an empty string, so every check is false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean isLinux() {
		return OS.contains("linux");
	}
}
