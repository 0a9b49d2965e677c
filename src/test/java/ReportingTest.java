/*
 * Checks appserve status recording through StubServer, and the warning mail AppData sends for an
 * app without sermons. A build recorded as uploaded must appear among the uploaded records.
 * Starting the build must write no submission line, and completing it must move it to complete and
 * write an ios submission line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

class ReportingTest {
	@Test
	void recordsAStatusAndReadsItBack() throws Exception {
		StubServer.start();
		AppserveRecorder.recordReadyUploaded(41);
		HashMap<Integer, String> uploaded = AppserveRecorder.getRecords(AppserveRecorder.STATUS_BUILD_UPLOADED);
		assertTrue(uploaded.containsValue("41"));
		// The first value the iteration returns must sit at key 0, so the records are keyed from
		// 0.
		assertEquals(uploaded.values().iterator().next(), uploaded.get(0));
		AppserveRecorder.recordBuildStarted(41);
		assertFalse(TestApps.journal().contains("appserve submitted 41 "));
		AppserveRecorder.recordBuildCompleted("41");
		assertTrue(TestApps.journal().contains("appserve submitted 41 ios"));
		assertFalse(AppserveRecorder.getRecords(AppserveRecorder.STATUS_BUILD_UPLOADED).containsValue("41"));
		assertTrue(AppserveRecorder.getRecords(AppserveRecorder.STATUS_BUILD_COMPLETE).containsValue("41"));
	}

	@Test
	void mailsTheNoSermonsWarning() throws Exception {
		File dir = TestApps.app(TestApps.desktop(), 12, "psalm", "1.0.0");
		File plist = new File(dir, "Sharefaith ChurchApp/ios/Sharefaith ChurchApp/Sharefaith ChurchApp-Info.plist");
		NSDictionary info = (NSDictionary) PropertyListParser.parse(plist);
		// Removing hasSermons makes InfoGetter read false, because it needs a boolean true.
		// Constructing AppData then mails the no-sermons warning.
		info.remove("hasSermons");
		PropertyListParser.saveAsXML(info, plist);
		new AppData(dir);
		assertTrue(TestApps.journalGets("subject=Warning - no-sermons app body=This app will not include sermons: id=com.sharefaith.churchapp.psalm"));
	}
}
