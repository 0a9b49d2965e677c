import java.io.File;

import os.path.Pathutil;

/**
 * Publishes each build that appserve holds as uploaded, and records it complete. A failing app
 * is mailed, and the others go on.
 */
public class MainFinalizer {
	public static void main(String[] args) throws Exception {
		iTunesConnectInterface iTunes = new iTunesConnectInterface();
		// Each id names an app folder on the Desktop.
		for (String id : AppserveRecorder.getRecords(AppserveRecorder.STATUS_BUILD_UPLOADED).values()) {
			try {
				AppData data = new AppData(new File(Pathutil.expanduser("~/Desktop"), id));
				iTunes.publishBuild(data.getShortVersion(), iTunes.findApp(data.getId()));
				// This line is reached only after publishBuild returns, so a failing app is not
				// recorded complete.
				AppserveRecorder.recordBuildCompleted(id);
			} catch (Exception e) {
				SendMailTLS.mail("App Finalize Failed", "Failed to finish setup for " + id + "\nError:\n" + e.getMessage());
			}
		}
		// This runs after the loop; an exception thrown outside the try, as in the constructor,
		// skips the quit.
		iTunes.browser.quit();
	}
}
