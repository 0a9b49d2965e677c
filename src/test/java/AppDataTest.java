/*
 * Checks AppData and AppBackupData against app folders that TestApps builds on a new desktop. It
 * covers the ids, title, version and numeric id read from a good folder, and the refusal of a
 * missing title file, a foreign id and a prebaked database that is too small. It also checks that
 * backup certificates sort by expiry.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

import com.almworks.sqlite4java.SQLiteConnection;

class AppDataTest {
	@Test
	void readsAnAppFolder() throws Exception {
		AppData app = new AppData(TestApps.app(TestApps.desktop(), 7, "grace", "2.0.1"));
		assertEquals("com.sharefaith.churchapp.grace", app.getId());
		assertEquals("com.sharefaith.sfchurchapp_grace", app.getAndroID());
		assertEquals("Church grace", app.getTitle());
		assertEquals("2.0.1", app.getShortVersion());
		assertEquals(7, app.getNumericId());
	}

	@Test
	void rejectsAFolderWithoutTitleOrWithAForeignId() throws Exception {
		File dir = TestApps.app(TestApps.desktop(), 8, "hope", "1.0.0");
		// The title file holds the title on its first line and the id on its second. An id outside
		// the expected prefix must be refused with a message that starts with "Weird id".
		File title = new File(dir, "abcdefghijkl/title_and_id.txt");
		Files.writeString(title.toPath(), "Other\ncom.other.hope\n");
		assertTrue(assertThrows(Exception.class, () -> new AppData(dir)).getMessage().startsWith("Weird id"));
		// With the file gone, construction must still fail, but only the exception type is
		// checked, not the message.
		title.delete();
		assertThrows(Exception.class, () -> new AppData(dir));
	}

	/**
	 * JUnit runs this test only when os.arch is amd64 or x86_64 and skips it elsewhere.
	 */
	@Test
	@EnabledIfSystemProperty(named = "os.arch", matches = "amd64|x86_64")
	void rejectsAPrebakedDatabaseOfFewerThanTwoRows() throws Exception {
		File dir = TestApps.app(TestApps.desktop(), 9, "faith", "1.0.0");
		File data = new File(dir, "abcdefghijkl/data");
		data.mkdirs();
		SQLiteConnection db = new SQLiteConnection(new File(data, "com.sharefaith.churchapp.prebaked.sqlite"));
		db.open(true);
		// One row in section_content is below the minimum of two rows, so AppData must fail with
		// exactly "Invalid sqlite?".
		db.exec("CREATE TABLE section_content (id INTEGER); INSERT INTO section_content VALUES (1)");
		db.dispose();
		assertEquals("Invalid sqlite?", assertThrows(Exception.class, () -> new AppData(dir)).getMessage());
	}

	@Test
	void readsBackupCertificatesAndSortsThemByExpiry() throws Exception {
		File backup = new File(TestApps.desktop(), "backup");
		// The two certificates get 300 and 10 as their last argument. Sorting must put the folder
		// given 10 first even though it was added second, so the natural order of AppBackupData
		// runs from the earliest expiry.
		TestApps.p12(new File(backup, "3"), "com.sharefaith.churchapp.late", 300);
		TestApps.p12(new File(backup, "4"), "com.sharefaith.churchapp.early", 10);
		AppBackupData late = new AppBackupData(new File(backup, "3"));
		AppBackupData early = new AppBackupData(new File(backup, "4"));
		assertEquals("com.sharefaith.churchapp.late", late.getId());
		List<AppBackupData> apps = new ArrayList<AppBackupData>(List.of(late, early));
		Collections.sort(apps);
		assertEquals(early, apps.get(0));
	}
}
