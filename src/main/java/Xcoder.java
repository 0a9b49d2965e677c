import java.io.File;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import os.path.Pathutil;

/**
 * Builds the app with Xcode and uploads it to iTunes Connect. A failing step throws, so that the
 * thread's uncaught-exception handler marks the build failed and the ipa stays on the Desktop.
 */
public class Xcoder implements Runnable {
	final static String SCHEME = "Sharefaith ChurchApp";
	final static String PROJECT_DIR = SCHEME + "/ios";
	/**
	 * The path is relative to the app folder, the parent of the data dir: Sharefaith
	 * ChurchApp/ios/Sharefaith ChurchApp/Sharefaith ChurchApp-Info.plist.
	 */
	final static String PLIST = PROJECT_DIR + "/" + SCHEME + "/" + SCHEME + "-Info.plist";
	final static String ITC_USER = "appdev@itunesconnect.example";
	final static String ITC_PASS = "@keychain:ITC_PASSWORD";
	
	private AppData app;
	
	public Xcoder(AppData app) {
		this.app = app;
	}
	
	/** Raises the last part of x.x.x of the build number and the version, which these apps keep equal. */
	public static void incrementBuildNumber(AppData app) throws Exception {
		File plist = new File(app.getDataDir().getParentFile(), PLIST);
		NSDictionary info = (NSDictionary) PropertyListParser.parse(plist);
		// The split pattern is a regex, so the dot must be escaped. A missing CFBundleVersion
		// throws NullPointerException.
		String[] parts = info.get("CFBundleVersion").toString().split("\\.");
		// For example, "4.0.9" becomes "4.0.10", not "4.1.0". A non-numeric last part throws
		// NumberFormatException.
		parts[parts.length - 1] = String.valueOf(Integer.parseInt(parts[parts.length - 1]) + 1);
		info.put("CFBundleVersion", String.join(".", parts));
		// Any short version that differed from the build number is overwritten.
		info.put("CFBundleShortVersionString", String.join(".", parts));
		PropertyListParser.saveAsXML(info, plist);
	}
	
	public void run() {
		// The build is recorded as started before any step, so a failure later still leaves that
		// record.
		AppserveRecorder.recordBuildStarted(app.getNumericId());
		File desktop = Pathutil.expanduser("~/Desktop");
		// The upload reads the ipa that the export writes to the Desktop under the scheme's name.
		File ipa = new File(desktop, SCHEME + ".ipa");
		try {
			// Each app number gets its own archive in the temp folder.
			File archive = new File(System.getProperty("java.io.tmpdir"), "build" + app.getNumericId() + ".xcarchive");
			File options = File.createTempFile("ExportOptions", ".plist");
			NSDictionary export = new NSDictionary();
			export.put("method", "app-store");
			PropertyListParser.saveAsXML(export, options);
			command("xcodebuild", "-project", new File(app.getDataDir().getParentFile(), PROJECT_DIR + "/" + SCHEME + ".xcodeproj").getPath(),
					"-scheme", SCHEME, "archive", "-archivePath", archive.getPath());
			command("xcodebuild", "-exportArchive", "-archivePath", archive.getPath(), "-exportPath", desktop.getPath(), "-exportOptionsPlist", options.getPath());
			command("xcrun", "altool", "--upload-app", "-t", "ios", "-f", ipa.getPath(), "-u", ITC_USER, "-p", ITC_PASS);
		} catch (Exception e) {
			// run() cannot throw checked exceptions, so the failure is wrapped.
			throw new RuntimeException("Build failed for " + app.toString(), e);
		}
		// Only a successful upload reaches this line; a failed build leaves its ipa in place.
		ipa.delete();
	}
	
	private static void command(String... args) throws Exception {
		// Tool output goes straight to this process's console. A nonzero exit throws with the full
		// command line.
		if (new ProcessBuilder(args).inheritIO().start().waitFor() != 0) throw new Exception(String.join(" ", args) + " failed");
	}
}
