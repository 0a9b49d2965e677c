/*
 * Automates the push service's web pages through a Selenium WebDriver inherited from
 * SFSeleniumBase, reusing a browser the caller already opened. pushserveLogin signs in once and
 * remembers it. addIOSApp uploads an app's Certificates.p12 as a new APNS app. setupPush searches
 * for an app by bundle ID and saves its Android name, ID and GCM key.
 */
import java.io.File;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class PushServeInterface extends SFSeleniumBase {

	final public String PUSHSERVE_URL = "https://pushserve.example/users/login";
	final public String PUSHSERVE_USER = "appdev@pushserve.example";
	final public String PUSHSERVE_PASS = "PUSHSERVE_PASSWORD";
	final public String PUSHSERVE_MANAGE_URL = "https://pushserve.example/apps/manage-apps";
	
	final public String PUSH_LOGIN_SELECTOR = "//input[contains(@type,'text') and contains(@name,'email')]"; 
	final public String PUSH_PASSWORD_SELECTOR = "//input[contains(@type,'password') and contains(@name,'password')]"; 
	final public String PUSH_LOGIN_BTN_SELECTOR = "//button[contains(text(),'Sign In')]"; 
	final public String PUSH_TABLE_HEADER_SELECTOR = "//th[contains(text(),'Apple App Name')]"; 
	final public String PUSH_SEARCH_RESULT_SELECTOR = "a[href^='https://pushserve.example/apps/edit-app/']"; 
	final public String PUSH_APP_NAME_SELECTOR = "//input[contains(@type,'text') and contains(@id,'android_app_name')]";
	final public String PUSH_BUNDLE_ID_SELECTOR = "//input[contains(@type,'text') and contains(@id,'android_app_id')]";
	final public String PUSH_API_KEY_SELECTOR = "//input[contains(@type,'text') and contains(@id,'gcm_api_key')]";
	final public String PUSH_SAVE_BTN_SELECTOR = "//button[contains(@type,'submit') and contains(text(),'Save')]";
	final public String PUSH_SUCCESS_SELECTOR = "//div[contains(@class,'alert-success')]";
	
	/**
	 * Set only after the sign-in form has been submitted without an exception. Whether the site
	 * accepted the credentials is not checked.
	 */
	private boolean pushserveLoggedIn;
	
	public PushServeInterface(final WebDriver existingdriver) {
		browser = existingdriver;
		pushserveLoggedIn = false;
	}
	
	
	/**
	 * A second call returns at once while the flag is true. Any failure while filling in the form
	 * is rethrown as a generic "Could not login" exception after its stack trace is printed.
	 */
	public void pushserveLogin() throws Exception {
		if (pushserveLoggedIn) return;
		
		browser.get(PUSHSERVE_URL);
		waitForXpath(PUSH_LOGIN_SELECTOR);
		try {
			
			final WebElement loginInput = qXpath(PUSH_LOGIN_SELECTOR);
			final WebElement passwordInput = qXpath(PUSH_PASSWORD_SELECTOR);
			final WebElement submitBtn = qXpath(PUSH_LOGIN_BTN_SELECTOR);
			
			loginInput.click(); loginInput.sendKeys(PUSHSERVE_USER);
			passwordInput.click(); passwordInput.sendKeys(PUSHSERVE_PASS);
			submitBtn.click();
		} catch (final Exception e) {
			e.printStackTrace();
			throw new Exception("Could not login to pushserve");
		}
	
		pushserveLoggedIn = true;
	}
	
	
	/**
	 * Searches the manage page for the bundle ID, opens the only match, overwrites the Android
	 * fields, saves, and waits for a success alert.
	 */
	public void setupPush(final AppData data, final String gcmKey) throws Exception {
		
		final String bundleId = data.getId();
		
		browser.get(PUSHSERVE_MANAGE_URL + "?q=" + bundleId);
		// If the results table header is missing, the session is assumed to have expired: the
		// method logs in again and calls itself. Each missed header repeats this with no limit on
		// retries.
		final boolean found = waitForXpath(PUSH_TABLE_HEADER_SELECTOR, 15);
		if (!found) {
			pushserveLoggedIn = false;
			pushserveLogin();
			setupPush(data, gcmKey);
			return ;
		}

		try {
			final List<WebElement> searchResults = qAll(PUSH_SEARCH_RESULT_SELECTOR);
			
			// Zero or several matches both throw here. The catch below replaces this message (and
			// its count) with "Could not find any search results".
			if (searchResults.size() != 1) throw new Exception("I got the wrong number of search results: " + searchResults.size());
			searchResults.get(0).click();
			
		} catch (final Exception e) {
			e.printStackTrace();
			throw new Exception("Could not find any search results");
		}
		
		waitForXpath(PUSH_APP_NAME_SELECTOR);
		try {
			
			final WebElement nameInput = qXpath(PUSH_APP_NAME_SELECTOR);
			final WebElement idInput = qXpath(PUSH_BUNDLE_ID_SELECTOR);
			final WebElement apiInput = qXpath(PUSH_API_KEY_SELECTOR);
			final WebElement saveBtn = qXpath(PUSH_SAVE_BTN_SELECTOR);
			
			nameInput.clear(); nameInput.sendKeys(data.getTitle());
			idInput.clear(); idInput.sendKeys(data.getAndroID());
			apiInput.clear(); apiInput.sendKeys(gcmKey);
			saveBtn.click();
		} catch (final Exception e) {
			e.printStackTrace();
			throw new Exception("Could not save complete Android pushserve actions");
		}
		
		waitForXpath(PUSH_SUCCESS_SELECTOR);

	}
	
	
	/**
	 * This method does not log in, so callers run pushserveLogin first, as createApp does. The
	 * certificate file is expected in the parent of the app's data folder; if it is absent, the
	 * method throws before any page is loaded.
	 */
	public void addIOSApp(final AppData data) throws Exception {
		final File pk12 = new File(data.getDataDir().getParentFile(), "Certificates.p12");
		if (!pk12.exists()) {
			throw new Exception("Certificates.p12 not created yet");
		}
		
		browser.get("https://pushserve.example/apps/new-app");
		
		q("#apple_app_name").sendKeys(data.getTitle());
		q("#apple_app_id").sendKeys(data.getId());
		q("#apple_apns_platform >[value=\"APNS\"]").click();
		// A file path is typed into the file input to upload it, so the absolute path must exist
		// on the machine running the browser.
		q("[for=\"apns_cert\"] ~.fileupload input[type=file]").sendKeys(pk12.getAbsolutePath());
		q("form[action*='/apps/update-app'] [type=submit]").click();
		
		waitFor("div.alert.alert-success");
		
	}
	
	
}
