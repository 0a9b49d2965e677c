import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import os.path.Pathutil;

/**
 * Drives Apple's developer portal for one app: App ID, push certificate, provisioning profile.
 */
public class iTunesDeveloperInterface extends SFSeleniumBase {

	final public String DEV_URL = "https://developer.example/login";
	final public String DEV_USER = "appdev@developer.example";
	final public String DEV_PASS = "DEVELOPER_PASSWORD";
	final public String DEV_HOME = "https://developer.example";
	
	private DirData app;
	
	public iTunesDeveloperInterface(DirData app) {
		this.app = app;
		openAndLogin(DEV_URL, DEV_USER, DEV_PASS);
	}
	
	/** An App ID with the app's title and bundle id, push notifications on. */
	public void createAppID() throws Exception {
		browser.get(DEV_HOME + "/appids/new");
		// This box is ticked by a click because submitForm only types into fields. One click turns
		// it on only if the page opens with it off.
		q("#appid [name=push]").click();
		submitForm("appid", "name", app.getTitle(), "bundleId", app.getId());
	}
	
	/** Writes Certificates.p12 into the app folder, where PushServeInterface.addIOSApp reads it. */
	public void createPushCert() throws Exception {
		pushCert(app.getDataDir().getParentFile());
	}
	
	/** Writes the renewed Certificates.p12 into the backup folder. */
	public void renewPushCert() throws Exception {
		pushCert(app.getDataDir());
	}
	
	/** Has the portal sign a new key's request, and stores the certificate with its key, password empty. */
	private void pushCert(File folder) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The new push key is 2048-bit RSA.
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		File csr = File.createTempFile("push", ".certSigningRequest");
		// The request's subject is CN=<bundle id>, signed with SHA256withRSA by the new private
		// key and written in encoded form to a temp file for the upload field.
		Files.write(csr.toPath(), new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + app.getId()), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
		browser.get(DEV_HOME + "/certificates/push");
		submitForm("push", "bundleId", app.getId(), "csr", csr.getAbsolutePath());
		KeyStore p12 = KeyStore.getInstance("pkcs12");
		// A KeyStore must be loaded before any entry is set; loading with null gives an empty
		// store.
		p12.load(null, null);
		// The alias is the bundle id and the key password is empty. The chain holds only the
		// certificate that the page offers for download after the submit.
		p12.setKeyEntry(app.getId(), keys.getPrivate(), new char[0], new Certificate[] { CertificateFactory.getInstance("X.509").generateCertificate(download()) });
		try (FileOutputStream out = new FileOutputStream(new File(folder, "Certificates.p12"))) {
			// The file password is empty too, so readers must open the file with an empty
			// password.
			p12.store(out, new char[0]);
		}
	}
	
	/** Creates the App Store profile and installs it, as a Mac user does, by opening it. */
	public void createProvisioningProfiles() throws Exception {
		browser.get(DEV_HOME + "/profiles/new");
		submitForm("profile", "bundleId", app.getId());
		File profile = new File(System.getProperty("java.io.tmpdir"), app.getId() + ".mobileprovision");
		// The profile is named <bundle id>.mobileprovision; REPLACE_EXISTING lets a rerun
		// overwrite an older download.
		Files.copy(download(), profile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Pathutil.osOpen(profile);
	}
	
	private InputStream download() throws Exception {
		// This reads #download on the current page, so call it right after the form that shows the
		// link.
		return new URL(q("#download").getAttribute("href")).openStream();
	}
	
	public void close() {
		// The constructor opened this browser; without this call it stays open.
		browser.quit();
	}
}
