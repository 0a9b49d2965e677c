/**
 * Drives the Google Play developer console: adds apps, releases apks, updates listings, publishes.
 */
public class GoogleConnectInterface extends SFSeleniumBase {

	final public String PLAY_URL = "https://playconsole.example/login";
	final public String PLAY_USER = "appdev@playconsole.example";
	final public String PLAY_PASS = "PLAY_PASSWORD";
	final public String PLAY_APPS_URL = "https://playconsole.example/apps";
	
	/** Set for apps whose listing data is left alone. */
	public boolean binaryOnly;
	
	/**
	 * Each instance opens its own browser and signs in, so every new GoogleConnectInterface is a
	 * separate session.
	 */
	public GoogleConnectInterface() {
		openAndLogin(PLAY_URL, PLAY_USER, PLAY_PASS);
	}
	
	/** A new app, its apk as the first production release, published. */
	public void addApp(AppData app) throws Exception {
		browser.get(PLAY_APPS_URL + "/new");
		submitForm("create", "title", app.getTitle(), "packageName", app.getAndroID());
		// The release and the publish each load the app's page by its Android id, so nothing from
		// the create form has to be carried over.
		replacePublishedApk(app);
		finalPublish(app);
	}
	
	/** Opens the app's page; throws when there is no such app. */
	public void findApp(String androidId) throws Exception {
		// appLink throws unless exactly one app link matches, so the browser ends on the single
		// matching page.
		browser.get(appLink(PLAY_APPS_URL + "?q=" + androidId));
	}
	
	/** A new production release with the app's apk and release notes. */
	public void replacePublishedApk(AppData app) throws Exception {
		browser.get(PLAY_APPS_URL + "/" + app.getAndroID());
		submitForm("release", "apk", app.getApkFile().getAbsolutePath(), "notes", readText(app.getWhatsNewFile()));
	}
	
	/** The store listing's data from the app folder. */
	public void replaceData(AppData app) throws Exception {
		browser.get(PLAY_APPS_URL + "/" + app.getAndroID());
		submitForm("listing", "title", app.getTitle());
	}
	
	public void finalPublish(AppData app) throws Exception {
		browser.get(PLAY_APPS_URL + "/" + app.getAndroID());
		// The publish form is submitted with no fields filled in.
		submitForm("publish");
	}
}
