/*
 * Places pending ".downloaded" files in lib and ext folders under a temporary program folder, runs
 * Main.main with -help while capturing System.out, then checks how each was installed. With x.jar
 * holding {1} and x.jar.downloaded holding {2,2}, x.jar ends with {2,2} and the old bytes are kept
 * as x.jar.old. A download with no existing jar simply becomes the jar. An empty download is
 * deleted without making a jar, and each install is printed.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main installs pending updates of the program folder before it loads MileNix. */
class MainUpdateTest {

	@Test
	void installsDownloadedJarsAndDiscardsEmptyOnes(@TempDir Path prog) throws Exception {
		Path lib = Files.createDirectories(prog.resolve("lib"));
		Path ext = Files.createDirectories(prog.resolve("ext"));
		Files.write(lib.resolve("x.jar"), new byte[] {1});
		Files.write(lib.resolve("x.jar.downloaded"), new byte[] {2, 2});
		Files.write(ext.resolve("y.jar.downloaded"), new byte[] {3});
		Files.write(lib.resolve("z.jar.downloaded"), new byte[0]);
		// Called with the temporary folder for both arguments, after the files are written so Main
		// finds them at startup.
		TestProgram.use(prog, prog);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush is on so the printed lines are in the buffer when it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[] {"-help"});
		} finally {
			// Restored in finally so a failing main does not leave the test runner writing into
			// the buffer.
			System.setOut(out);
		}

		assertArrayEquals(new byte[] {2, 2}, Files.readAllBytes(lib.resolve("x.jar")));
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(lib.resolve("x.jar.old")));
		assertArrayEquals(new byte[] {3}, Files.readAllBytes(ext.resolve("y.jar")));
		assertFalse(Files.exists(lib.resolve("x.jar.downloaded")));
		assertFalse(Files.exists(lib.resolve("z.jar.downloaded")));
		assertFalse(Files.exists(lib.resolve("z.jar")));
		assertTrue(printed.toString().contains("Installed update of " + lib.resolve("x.jar")));
	}
}
