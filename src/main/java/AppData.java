/*
 * Scans a numbered incoming folder, collects an app's files and metadata, and checks them,
 * throwing when something expected is missing or wrong. The first scan of the folder picks out the
 * data subfolder, the apk, the release-note files and the BINARYONLY marker. The second scan,
 * inside that subfolder, reads the title and id and checks the bundled SQLite database. Then the
 * id prefix is checked, the iOS short version is read from the plist through InfoGetter, and a
 * warning mail is sent if the app has no sermons. Getters expose the results, and noBinOnly clears
 * the binary-only flag for iOS runs.
 */
import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Object to store details about an incoming android app.
 *
 */
public class AppData implements DirData {

	/**
	 * Any entry whose name is exactly 12 characters is taken; if several match, the last one
	 * listed wins. The second scan reads from it.
	 */
	private File _dir;
	private String _appTitle;
	private String _id;
	private int _numId;
	private String _iosversion;
	private File _apkFile;
	private File _whatsNewFile;
	private File _whatsNewiOS;
	/**
	 * Set only by a file named BINARYONLY being present.
	 */
	private boolean _binaryOnly = false;
	
	public AppData(File dir) throws Exception {
		if (!dir.isDirectory()) { throw new Exception("not dir?"); } else {
			DirectoryStream<Path> directory = Files.newDirectoryStream(dir.toPath());
			// The folder name must parse as an integer, so "57" gives 57.
			_numId =  Integer.valueOf(dir.toPath().getFileName().toString());
			for (Path entry : directory) {
				if (entry.getFileName().toString().length() == 12) {
					_dir = entry.toFile();
					
				} else if (entry.getFileName().toString().equals("app-release.apk")) {
					_apkFile = entry.toFile();
					
				} else if (entry.getFileName().toString().equals("whats_new_android.txt")) {
					_whatsNewFile = entry.toFile();
							
				} else if (entry.getFileName().toString().equals("whats_new.txt")) {
					_whatsNewiOS = entry.toFile();
					
				} else if (entry.getFileName().toString().equals("BINARYONLY")) {
					_binaryOnly = true;
				}
			}
			directory.close();
			
			// Needs _dir from the first scan, so the first scan must finish before this one
			// starts.
			directory = Files.newDirectoryStream(_dir.toPath());
			for (Path entry : directory) {
				if (entry.getFileName().toString().equals("title_and_id.txt")) {
					BufferedReader br = new BufferedReader(new FileReader(entry.toFile()));
					// The first line is the title and the second is the id, with surrounding
					// whitespace removed.
					_appTitle = br.readLine();
					_id = br.readLine().trim();
					br.close();
				} else if (entry.getFileName().toString().equals("data")) {
					File dbFile = new File(entry.toFile(), "com.sharefaith.churchapp.prebaked.sqlite");
					if (dbFile.exists()) {
						SQLiteConnection conn = new SQLiteConnection(dbFile);
						// Runs only after the existence check, so an absent database raises the
						// "Expected a sqlite file" exception instead.
						conn.open(true);
						SQLiteStatement st = conn.prepare("SELECT count(*) FROM section_content");
						st.step();
						long count = st.columnLong(0);
						st.dispose();
						conn.dispose();
						// A database with 0 or 1 rows in section_content is rejected; 2 or more
						// pass.
						if (count < 2){
							throw new Exception("Invalid sqlite?");
						}
					} else {
						throw new Exception("Expected a sqlite file!");
					}
				}
			}
			directory.close();
			// Runs after both scans because _id comes from title_and_id.txt in the second scan.
			if (!_id.startsWith("com.sharefaith.churchapp")) { throw new Exception("Weird id " + _id);  }
			
			// The plist path is relative to the numbered folder, not to the data subfolder.
			InfoGetter infos = new InfoGetter(new File(dir, "/Sharefaith ChurchApp/ios/Sharefaith ChurchApp/Sharefaith ChurchApp-Info.plist"));
			_iosversion = infos.getInfo("CFBundleShortVersionString");
			if (infos.hasSermons == false) {
				// The mail only warns; construction carries on and the app is still returned.
				SendMailTLS.mail("Warning - no-sermons app", "This app will not include sermons:\n" + this.toString());
			}
			
		}
		
	}
	
	public File getDataDir() { return _dir; }
	public int getNumericId() { return _numId; } 
	
	public File getApkFile() {	return _apkFile; }
	
	public File getWhatsNewFile() { return _whatsNewFile; }
	
	public File getWhatsNewiOS() { return _whatsNewiOS; }
	
	/** Return the iOS bundle ID of the app */
	public String getId() { return _id; }
	
	/** Return the Android package ID of the app */
	public String getAndroID() { return _id.replace("com.sharefaith.churchapp.", "com.sharefaith.sfchurchapp_"); }
	/** Gets the title of this app */
	public String getTitle() { return _appTitle; }
	
	public String getShortVersion() { return _iosversion; }
	
	public boolean isBinaryOnly() { return _binaryOnly; }
	
	public String toString() {
		return "id=" + _id + "\ntitle=" + _appTitle + "\nversion=" + _iosversion;
	}
	/**
	 * Reads the same field as isBinaryOnly.
	 */
	public boolean isBinOnly() {
		return _binaryOnly;
	}
	/**
	 * Clears the marker flag because binary-only applies only to the Google runners.
	 */
	public void noBinOnly() {
		_binaryOnly = false;
		
	}
}
