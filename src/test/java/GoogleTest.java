/*
 * Exercises the Play console path. With no arguments, AppsRunner adds every Android app in
 * incoming_android. With google-update, it releases a new apk and notes for apps already added,
 * and touches the listing only for apps without a BINARYONLY marker. The assertions look for
 * journal lines that name each submitted form, the app and its values.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class GoogleTest {
	/**
	 * Makes an Android app folder with a zero-filled apk of 1234 bytes, whose size the release
	 * line must repeat, and release notes that name the app.
	 */
	static File androidApp(File folder, int n, String name) throws Exception {
		File dir = TestApps.app(folder, n, name, "1.0.0");
		Files.write(new File(dir, "app-release.apk").toPath(), new byte[1234]);
		Files.writeString(new File(dir, "whats_new_android.txt").toPath(), "New " + name);
		return dir;
	}

	@Test
	void appsRunnerAddsEachIncomingApp() throws Exception {
		File folder = new File(TestApps.desktop(), "incoming_android");
		// The apps are created numbered 82 then 81, and the loop below checks each app without
		// depending on their order.
		androidApp(folder, 82, "psalms");
		androidApp(folder, 81, "hymns");
		AppsRunner.main(new String[0]);
		String journal = TestApps.journal();
		for (String name : new String[] { "hymns", "psalms" }) {
			assertTrue(journal.contains("play app com.sharefaith.sfchurchapp_" + name + " title=Church " + name));
			assertTrue(journal.contains("play release com.sharefaith.sfchurchapp_" + name + " apk=app-release.apk size=1234 notes=New " + name));
			assertTrue(journal.contains("play publish com.sharefaith.sfchurchapp_" + name + " production"));
		}
	}

	@Test
	void updateRunnerLeavesTheListingOfBinaryOnlyApps() throws Exception {
		File folder = new File(TestApps.desktop(), "incoming_android");
		File full = androidApp(folder, 83, "full");
		File binary = androidApp(folder, 84, "binary");
		// The empty BINARYONLY file marks this app as binary-only for the update run.
		new File(binary, "BINARYONLY").createNewFile();
		GoogleConnectInterface google = new GoogleConnectInterface();
		google.addApp(new AppData(full));
		google.addApp(new AppData(binary));
		Files.writeString(new File(full, "whats_new_android.txt").toPath(), "Second release");
		Files.writeString(new File(binary, "whats_new_android.txt").toPath(), "Binary release");
		AppsRunner.main(new String[] { "google-update" });
		String journal = TestApps.journal();
		// For the full app, the release, listing and publish lines must be adjacent and in that
		// order. The binary-only app must go straight from release to publish.
		assertTrue(journal.contains("play release com.sharefaith.sfchurchapp_full apk=app-release.apk size=1234 notes=Second release\nplay listing com.sharefaith.sfchurchapp_full title=Church full\nplay publish com.sharefaith.sfchurchapp_full production"));
		assertTrue(journal.contains("play release com.sharefaith.sfchurchapp_binary apk=app-release.apk size=1234 notes=Binary release\nplay publish com.sharefaith.sfchurchapp_binary production"));
		assertFalse(journal.contains("play listing com.sharefaith.sfchurchapp_binary"));
		// findApp fails through appLink when the search finds anything other than exactly one app
		// link.
		assertThrows(Exception.class, () -> google.findApp("com.sharefaith.sfchurchapp_unknown"));
	}
}
