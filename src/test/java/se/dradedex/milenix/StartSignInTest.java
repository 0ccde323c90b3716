package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Sign in at start: the program started as Main starts it signs in by itself with the saved account. */
class StartSignInTest {

	@Test
	void savedAccountIsSignedInAtStart(@TempDir Path tmp) throws Exception {
		TestProgram.use(tmp);
		Path folder = Files.createDirectories(tmp.resolve("site"));
		Files.writeString(folder.resolve("accounts.txt"), "ann:secret\n");
		HttpServer site = TestProgram.site(folder);
		// "Sign in at start" on, with the account the sign-in dialog saves
		Path config = Files.createDirectories(tmp.resolve("config/MileNix"));
		Files.writeString(config.resolve("defaults.jap"), "backgroundSignInOnStart=true\nuserName=ann\npassword=secret\n");
		try {
			Main.main(new String[0]);
			SettingsJobsTest.waitFor(() -> SignInManager.getInstance().isConfirmedSignedIn());
			assertTrue(SignInManager.getInstance().isConfirmedSignedIn());
			assertEquals("ann", SignInManager.getInstance().getUserName());
			assertEquals("FREE", SignInManager.getInstance().getAccountStatus().get("accountType"));
		} finally {
			site.stop(0);
		}
	}
}
