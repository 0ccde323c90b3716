package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** A make from the command line (Main -directory dir -outputDirectory out) in its own headless JVM, as the tests run it. */
public record CommandLineMake(int exitValue, String log) {

	/** Runs the make and waits up to a minute for it to end. */
	public static CommandLineMake run(Path dir, Path out, Path appdata) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Dmilenix.installation.dir=" + Path.of("program").toAbsolutePath(),
				"-Dappdata=" + appdata, "-Dmilenix.file.encoding=UTF-8", "-Dmilenix.site=http://127.0.0.1:9",
				"-cp", cp, "se.dradedex.milenix.Main", "-directory", dir.toString(), "-outputDirectory", out.toString())
				.redirectErrorStream(true).start();
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new CommandLineMake(p.exitValue(), log);
	}
}
