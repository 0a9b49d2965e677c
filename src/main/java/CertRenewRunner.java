import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import os.path.Pathutil;

/**
 * Class to renew the iTunes push certs, oldest first.
 * 
 * Keychain should be quit before renewing.
 */
public class CertRenewRunner {
	public static void main(String[] args) throws Exception {
		ArrayList<AppBackupData> apps = new ArrayList<AppBackupData>();
		
		// Only subfolders are read; a folder without Certificates.p12 still gets an empty entry,
		// whose null id throws below.
		DirectoryStream<Path> directory = Files.newDirectoryStream(Pathutil.expanduser("~/Desktop/backup").toPath());
		for (Path appbackup : directory) {
			if (appbackup.toFile().isDirectory()) {
				try {
					AppBackupData backupObj = new AppBackupData(appbackup.toFile());
					apps.add(backupObj);
					// The app is added before this check, and this Exception is not an
					// IOException, so it ends main.
					if (backupObj.getId() == null) {
						throw new Exception("oops - missing? " + appbackup.toFile().toString());
					}
				} catch (IOException e) {
					System.err.println(appbackup.toFile().toString());
					e.printStackTrace();
				}
			}
			// Sorting inside the loop repeats work but leaves the final order by expiry, earliest
			// first.
			Collections.sort(apps);
		}
		directory.close();
		
		// Now they are sorted by date, older first.
		for (AppBackupData app : apps) {
			System.out.println(app.toString());
		}
		
		
		System.out.println("\nNow renewing... old certs will be removed from keychain or it will export old ones.\nQuit Keychain now.\n");
		System.out.println("How many (starting at oldest, top) should be renewed?");
		Scanner in = new Scanner(System.in);
		int todo = in.nextInt();
		int total = todo;
		
		
		for (AppBackupData app : apps) {
			// Stops after the requested count; entering 0 renews none.
			if (todo < 1) { break; }
			System.out.println("\n");
			
			System.out.println(app.toString());
			iTunesDeveloperInterface devBrowser = new iTunesDeveloperInterface(app);
			
			// Renews the push cert of this app
			devBrowser.renewPushCert();
			devBrowser.close();
			
			
			todo--;
		}
		
		System.out.println("\nCertificates.p12 created in the folders, for the " + total + " oldest certs on record. ADD TO SNS!!");

	}
	
}
