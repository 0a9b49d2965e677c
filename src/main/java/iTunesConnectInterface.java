/**
 * Drives the iTunes Connect web site.
 */
public class iTunesConnectInterface extends SFSeleniumBase {
	public String findApp(String bundleId) throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void createNewApp(AppData app) throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void startNewVersion(AppData app, boolean whatsNew) throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void publishBuild(String version, String appUrl) throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
