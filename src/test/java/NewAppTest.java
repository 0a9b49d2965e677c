/*
 * Checks three things: the new-app run from portal setup to submission, the renewal of the backup
 * certificate nearest expiry, and push-service registration. The first test follows one app
 * through App ID, push certificate, provisioning profile, build, iTunes app creation and
 * submission, checking the journal and the disk. The push test expects addIOSApp to fail until
 * Certificates.p12 exists.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

class NewAppTest {
	/**
	 * This folder, under user.home, is where the first test expects the installed provisioning
	 * profile to appear.
	 */
	static final String PROFILES = "Library/MobileDevice/Provisioning Profiles/";

	@Test
	void newAppRunnerSetsUpAndSubmitsTheApp() throws Exception {
		File dir = TestApps.app(new File(TestApps.desktop(), "incoming_android"), 51, "newapp", "1.0.0");
		AppsRunner.main(new String[] { "itunes-new" });
		assertTrue(TestApps.journalGets("appserve status 51 3"));
		String journal = TestApps.journal();
		assertTrue(journal.contains("portal appid com.sharefaith.churchapp.newapp name=Church newapp push=on"));
		// AppBackupData reads the bundle id from the Certificates.p12 written into the app folder,
		// which ties that certificate to this app.
		assertEquals("com.sharefaith.churchapp.newapp", new AppBackupData(dir).getId());
		long certSize = new File(dir, "Certificates.p12").length();
		// The push service's line must give the certificate's size in bytes, and that size must
		// equal the file on disk.
		assertTrue(journal.contains(" com.sharefaith.churchapp.newapp name=Church newapp platform=APNS cert=" + certSize + " bytes"));
		assertTrue(new File(System.getProperty("user.home"), PROFILES + "com.sharefaith.churchapp.newapp.mobileprovision").exists());
		assertTrue(journal.contains("itunes build com.sharefaith.churchapp.newapp 1.0.0"));
		assertTrue(journal.contains("itunes app com.sharefaith.churchapp.newapp name=Church newapp version=1.0.0 sku=51"));
		assertTrue(journal.contains("itunes submitted com.sharefaith.churchapp.newapp 1.0.0"));
	}

	@Test
	void certRenewRunnerRenewsTheOldestOnly() throws Exception {
		File backup = new File(TestApps.desktop(), "backup");
		TestApps.p12(new File(backup, "61"), "com.sharefaith.churchapp.later", 60);
		TestApps.p12(new File(backup, "62"), "com.sharefaith.churchapp.sooner", 5);
		Date later = new AppBackupData(new File(backup, "61")).getDateTime();
		// Supplies "1\n" as the standard input that CertRenewRunner reads.
		System.setIn(new ByteArrayInputStream("1\n".getBytes()));
		CertRenewRunner.main(new String[0]);
		// The certificate that expires later keeps its date, so only one certificate is renewed.
		assertEquals(later, new AppBackupData(new File(backup, "61")).getDateTime());
		AppBackupData renewed = new AppBackupData(new File(backup, "62"));
		assertEquals("com.sharefaith.churchapp.sooner", renewed.getId());
		// The renewed certificate must last past now plus 300 days. 86400000 ms is one day, and
		// the L makes 300 × 86400000 = 25,920,000,000 a long, beyond the int range.
		assertTrue(renewed.getDateTime().after(new Date(System.currentTimeMillis() + 300 * 86400000L)));
	}

	@Test
	void pushServeTakesTheCertificateThenTheAndroidSettings() throws Exception {
		File desktop = TestApps.desktop();
		AppData twin = new AppData(TestApps.app(desktop, 71, "twin", "1.0.0"));
		PushServeInterface pushServ = new PushServeInterface(new HtmlUnitDriver());
		pushServ.pushserveLogin();
		assertEquals("Certificates.p12 not created yet", assertThrows(Exception.class, () -> pushServ.addIOSApp(twin)).getMessage());
		// The certificate is written into folder 71, the same number as the app, where addIOSApp
		// then finds it.
		File cert = TestApps.p12(new File(desktop, "71"), twin.getId(), 300);
		pushServ.addIOSApp(twin);
		pushServ.setupPush(twin, "GCM-KEY-1");
		assertTrue(TestApps.journal().contains(" com.sharefaith.churchapp.twin name=Church twin package=com.sharefaith.sfchurchapp_twin key=GCM-KEY-1"));

		AppData twins = new AppData(TestApps.app(desktop, 72, "twins", "1.0.0"));
		Files.copy(cert.toPath(), new File(desktop, "72/Certificates.p12").toPath());
		pushServ.addIOSApp(twins);
		// After a second app is added with a copy of the same certificate, setupPush for the first
		// app must fail. Only the fact that an exception is thrown is checked.
		assertThrows(Exception.class, () -> pushServ.setupPush(twin, "GCM-KEY-2"));
	}
}
