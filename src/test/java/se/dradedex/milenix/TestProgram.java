package se.dradedex.milenix;

import java.io.IOException;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import net.milenix.site.SiteStandIn;

/** Points a test's program at a program folder and at its own preferences and configuration folders, with no site. */
public final class TestProgram {

	private TestProgram() {
	}

	/** The repository's program folder */
	public static void use(Path tmp) {
		use(Path.of("program").toAbsolutePath(), tmp);
	}

	/** Loads the plugins and the program's own effect, as MileNix does before it opens the window */
	public static void loadPlugins() {
		PluginManager.loadPlugins();
	}

	/** Starts the site stand-in on its folder and points the program at it */
	public static HttpServer site(Path folder) throws IOException {
		HttpServer site = SiteStandIn.start(folder, 0);
		System.setProperty("milenix.site", "http://127.0.0.1:" + site.getAddress().getPort());
		return site;
	}

	public static void use(Path programDir, Path tmp) {
		System.setProperty("milenix.installation.dir", programDir.toString());
		System.setProperty("java.util.prefs.userRoot", tmp.resolve("prefs").toString());
		System.setProperty("appdata", tmp.resolve("config").toString());
		System.setProperty("milenix.file.encoding", "UTF-8");
		System.setProperty("milenix.site", "http://127.0.0.1:9");
	}
}
