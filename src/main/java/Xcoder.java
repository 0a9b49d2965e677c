/**
 * Builds the app with Xcode and uploads it to iTunes Connect.
 */
public class Xcoder implements Runnable {
	private AppData app;
	
	public Xcoder(AppData app) {
		this.app = app;
	}
	
	public static void incrementBuildNumber(AppData app) throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}
	
	public void run() {
		throw new UnsupportedOperationException("not written yet");
	}
}
