/*
 * Covers the iOS update run, the build-number bump in the Info.plist, and findApp on an unknown
 * bundle id. The update test registers two apps, one with its Xcode project deleted. It expects
 * the good app to get a version with its what's-new text and a submitted build. The broken app
 * must be mailed and must never reach appserve status 3.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ItunesTest {
	@Test
	void updateRunnerSubmitsGoodBuildsAndMailsAFailedOne() throws Exception {
		File desktop = TestApps.desktop();
		File folder = new File(desktop, "incoming_android");
		File good = TestApps.app(folder, 31, "update", "1.2.0");
		Files.writeString(new File(good, "whats_new.txt").toPath(), "Bug fixes");
		File broken = TestApps.app(folder, 32, "broken", "1.0.0");
		// Deleting the project makes this app's run fail, and the runner must report that by mail
		// while still finishing the good app.
		TestApps.delete(new File(broken, "Sharefaith ChurchApp/ios/Sharefaith ChurchApp.xcodeproj"));
		iTunesConnectInterface itunes = new iTunesConnectInterface();
		itunes.createNewApp(new AppData(good));
		itunes.createNewApp(new AppData(broken));

		AppsRunner.main(new String[] { "itunes-update" });
		assertTrue(TestApps.journalGets("subject=App process failure body=The app didn't fully comple/submit! : id=com.sharefaith.churchapp.broken"));
		assertTrue(TestApps.journalGets("appserve status 31 3"));
		String journal = TestApps.journal();
		assertTrue(journal.contains("itunes version com.sharefaith.churchapp.update 1.2.0 whatsNew=Bug fixes"));
		assertTrue(journal.contains("itunes submitted com.sharefaith.churchapp.update 1.2.0"));
		assertFalse(journal.contains("itunes submitted com.sharefaith.churchapp.broken"));
		assertFalse(journal.contains("appserve status 32 3"));
		assertFalse(new File(desktop, "Sharefaith ChurchApp.ipa").exists());
	}

	@Test
	void incrementsTheLastPartOfTheBuildNumber() throws Exception {
		// The version 4.0.9 becomes 4.0.10. The last part is parsed as an integer, so 9 + 1 gives
		// 10 with no carry into the middle part, and the short version and CFBundleVersion must
		// both match.
		File dir = TestApps.app(TestApps.desktop(), 33, "bump", "4.0.9");
		Xcoder.incrementBuildNumber(new AppData(dir));
		assertEquals("4.0.10", new AppData(dir).getShortVersion());
		assertEquals("4.0.10", new InfoGetter(new File(dir, Xcoder.PLIST)).getInfo("CFBundleVersion"));
	}

	@Test
	void findAppFailsForAnUnknownApp() throws Exception {
		// desktop() is called only for its setup; its returned folder is not used.
		TestApps.desktop();
		assertThrows(Exception.class, () -> new iTunesConnectInterface().findApp("com.sharefaith.churchapp.unknown"));
	}
}
