/**
 * Drives the Google Play developer console.
 */
public class GoogleConnectInterface extends SFSeleniumBase {
	public boolean binaryOnly;
	public void addApp(AppData app) throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void findApp(String androidId) throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void replacePublishedApk(AppData app) throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void replaceData(AppData app) throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void finalPublish(AppData app) throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
