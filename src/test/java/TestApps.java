/*
 * Builds test data under user.home and reads the journal that StubServer writes. desktop() starts
 * the stub server and returns a freshly emptied Desktop folder. app() lays out a numbered app
 * folder with a title file, an Xcode project folder and an Info.plist. p12() writes a PKCS#12 file
 * holding a self-signed push certificate. Tests then act on these files and call journalGets() to
 * wait until the server has logged the line they expect.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/** Test data in the test home (user.home): the Desktop, app folders, certificates; and the stand-ins' journal. */
class TestApps {
	/** Starts the stand-ins and returns an empty Desktop. */
	static File desktop() throws Exception {
		// StubServer.start() returns at once after its first call, so every test may call
		// desktop() again.
		StubServer.start();
		File desktop = new File(System.getProperty("user.home"), "Desktop");
		delete(desktop);
		desktop.mkdirs();
		return desktop;
	}

	static void delete(File file) {
		File[] inside = file.listFiles();
		// listFiles() gives null for a plain file or a missing path, which ends the recursion
		// there; failed deletes are ignored.
		if (inside != null) for (File f : inside) delete(f);
		file.delete();
	}

	/** App folder n, for bundle id com.sharefaith.churchapp.name, at that version. */
	static File app(File parent, int n, String name, String version) throws Exception {
		File dir = new File(parent, String.valueOf(n));
		File data = new File(dir, "abcdefghijkl");
		data.mkdirs();
		// The title file holds two lines: the display name, then the bundle id. For example, name
		// "grace" gives "Church grace" and "com.sharefaith.churchapp.grace".
		Files.writeString(new File(data, "title_and_id.txt").toPath(), "Church " + name + "\ncom.sharefaith.churchapp." + name + "\n");
		File ios = new File(dir, "Sharefaith ChurchApp/ios");
		new File(ios, "Sharefaith ChurchApp.xcodeproj").mkdirs();
		new File(ios, "Sharefaith ChurchApp").mkdirs();
		NSDictionary info = new NSDictionary();
		info.put("CFBundleIdentifier", "com.sharefaith.churchapp." + name);
		info.put("CFBundleShortVersionString", version);
		info.put("CFBundleVersion", version);
		info.put("hasSermons", true);
		PropertyListParser.saveAsXML(info, new File(ios, "Sharefaith ChurchApp/Sharefaith ChurchApp-Info.plist"));
		return dir;
	}

	/** A Certificates.p12 in dir for that bundle id, expiring in that many days. */
	static File p12(File dir, String id, int days) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("UID=" + id + ",CN=Apple Push Services: " + id + ",C=US");
		Date now = new Date();
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
				new Date(now.getTime() + days * 86400000L), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore p12 = KeyStore.getInstance("pkcs12");
		// Loading from null creates an empty keystore; both the key entry and the stored file use
		// an empty password.
		p12.load(null, null);
		p12.setKeyEntry("push", keys.getPrivate(), new char[0], new Certificate[] { cert });
		dir.mkdirs();
		File file = new File(dir, "Certificates.p12");
		try (FileOutputStream out = new FileOutputStream(file)) {
			p12.store(out, new char[0]);
		}
		return file;
	}

	static String journal() throws Exception {
		return Files.readString(Path.of(System.getProperty("stub.journal")));
	}

	/** Waits up to 30 seconds for the journal to hold that text. */
	static boolean journalGets(String text) throws Exception {
		// 300 polls 100 ms apart make the 30 seconds, and each poll rereads the whole journal
		// file.
		for (int i = 0; i < 300 && !journal().contains(text); i++) Thread.sleep(100);
		return journal().contains(text);
	}
}
