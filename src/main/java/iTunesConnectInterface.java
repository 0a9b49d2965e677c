/**
 * Drives the iTunes Connect web site: finds and creates apps, starts versions and submits builds.
 */
public class iTunesConnectInterface extends SFSeleniumBase {

	final public String ITC_URL = "https://itunesconnect.example/login";
	final public String ITC_USER = "appdev@itunesconnect.example";
	final public String ITC_PASS = "ITC_PASSWORD";
	final public String ITC_APPS_URL = "https://itunesconnect.example/apps";
	
	public iTunesConnectInterface() {
		openAndLogin(ITC_URL, ITC_USER, ITC_PASS);
	}
	
	/** Returns the URL of the app's page; throws when there is no such app. */
	public String findApp(String bundleId) throws Exception {
		return appLink(ITC_APPS_URL + "?q=" + bundleId);
	}
	
	public void createNewApp(AppData app) throws Exception {
		browser.get(ITC_APPS_URL + "/new");
		// The sku is the app's numeric id as text.
		submitForm("create", "name", app.getTitle(), "bundleId", app.getId(), "version", app.getShortVersion(), "sku", String.valueOf(app.getNumericId()));
	}
	
	/** Starts version getShortVersion(); whatsNew fills in its text from getWhatsNewiOS(). */
	public void startNewVersion(AppData app, boolean whatsNew) throws Exception {
		// findApp loads the search page and returns the link; this line then opens the app's page.
		browser.get(findApp(app.getId()));
		// When whatsNew is false, the null value makes submitForm leave the field untouched.
		submitForm("version", "version", app.getShortVersion(), "whatsNew", whatsNew ? readText(app.getWhatsNewiOS()) : null);
	}
	
	/** Selects the uploaded build of that version and submits it for review. */
	public void publishBuild(String version, String appUrl) throws Exception {
		browser.get(appUrl);
		// This check runs before q(), which would otherwise throw a bare NoSuchElementException.
		// The version is quoted inside the selector.
		if (qAll("#submit option[value='" + version + "']").isEmpty()) throw new Exception("No build " + version + " uploaded for " + appUrl);
		q("#submit option[value='" + version + "']").click();
		submitForm("submit");
	}
}
