package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A run of Main with options in its own headless JVM, as the tests run it, with the configuration and preferences in tmp. */
public record CommandLineMake(int exitValue, String log) {

	/** A make (Main -directory dir -outputDirectory out) */
	public static CommandLineMake run(Path dir, Path out, Path tmp) throws Exception {
		// Each run gets fresh appdata and prefs under tmp, so no run reads or writes the user's
		// own settings.
		return main(tmp, "-directory", dir.toString(), "-outputDirectory", out.toString());
	}

	/** Runs Main with the arguments and waits up to a minute for it to end. */
	public static CommandLineMake main(Path tmp, String... args) throws Exception {
		// Surefire's property holds the full test class path. java.class.path is the fallback when
		// the tests run outside Surefire.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Dmilenix.installation.dir=" + Path.of("program").toAbsolutePath(),
				"-Dappdata=" + tmp.resolve("appdata"), "-Djava.util.prefs.userRoot=" + tmp.resolve("prefs"),
				"-Dmilenix.file.encoding=UTF-8", "-Dmilenix.site=http://127.0.0.1:9", "-cp", cp, "se.dradedex.milenix.Main"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read to the end before waitFor. A child that fills an unread pipe blocks,
		// so the minute starts only once its output has closed.
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new CommandLineMake(p.exitValue(), log);
	}
}
