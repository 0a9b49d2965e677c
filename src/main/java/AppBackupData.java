/*
 * Reads an app backup folder's Certificates.p12 keystore to get the app id and the certificate
 * expiry date, and orders backups by that expiry. The constructor reads only when that file
 * exists; otherwise the id stays null, the number stays 0 and the date stays null. getInfo walks
 * every alias, so when the keystore holds several certificates, the last one read sets the date
 * and the last UID found sets the id.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stores a reference to a folder
 * Stores and reads the ID and the certificate expiry date of a folder
 */
public class AppBackupData implements DirData, Comparable<AppBackupData>{
	/**
	 * Set from a certificate subject's UID entry; stays null when there is no keystore or no UID
	 * entry.
	 */
	private String _id;
	private int _numId;
	private File _dataDir;
	private Date dateTime;
	private String _title;
	
	public AppBackupData(File appBackupDir) throws Exception{
		File p12File = new File(appBackupDir, "Certificates.p12");
		if (p12File.exists()) {
			this.getInfo(p12File);
			// The folder name must be a decimal integer, so "1042" gives 1042; any other name
			// throws NumberFormatException out of the constructor.
			_numId = Integer.valueOf(appBackupDir.toPath().getFileName().toString());
			_dataDir = appBackupDir;
		}
	}
	
	public int getNumericId() { return _numId; }
	public String getId() { return _id; }
	public File getDataDir() { return _dataDir; }
	
	private void getInfo(File p12File) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
		String alias;
		KeyStore p12 = KeyStore.getInstance("pkcs12");
		try (FileInputStream in = new FileInputStream(p12File)) {
			p12.load(in, "".toCharArray());	
		}
		Enumeration<String> e = p12.aliases();
		while (e.hasMoreElements()) {
			alias = e.nextElement();
			X509Certificate c = (X509Certificate) p12.getCertificate(alias);
			
			Principal subject = c.getSubjectDN();
			dateTime = c.getNotAfter();
			// The app id is held in the UID entry of the subject
			String subjectArray[] = subject.toString().split(",");
			for(String s : subjectArray)
			{
				 // For a subject of "CN=Foo, UID=a.b.c", the comma split and trim give
				 // "UID=a.b.c", so the key is UID and the value is a.b.c.
				 String[] parts = s.trim().split("=");
				 String key = parts[0];
				 String value = parts[1];
				 
				 if (key.equals("UID")) {
					 _id = value;
				 }
			}
		}
	}
	
	public String toString() {
		return _numId + " ==> " + _id + " expires " + dateTime;
	}
	
	public Date getDateTime() {
		return dateTime;
	}

	/**
	 * Sorts by earliest expiry first; a backup without a date throws NullPointerException here.
	 */
	public int compareTo(AppBackupData o) {
	    return getDateTime().compareTo(o.getDateTime());
	}
	
	public String getTitle() { return _title; }
	
}
