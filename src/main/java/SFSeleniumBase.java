import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Base of the web-site drivers: the browser and the helpers that find and wait for elements.
 */
public class SFSeleniumBase {
	final public int WAIT_SECONDS = 60;
	
	public WebDriver browser;
	
	/** Opens the browser and signs in on the site's login form; PushServeInterface reuses another's browser instead. */
	protected void openAndLogin(String url, String user, String password) {
		// HtmlUnitDriver runs with no window, so the drivers need no display.
		browser = new HtmlUnitDriver();
		browser.get(url);
		q("input[name=email]").sendKeys(user);
		q("input[name=password]").sendKeys(password);
		q("[type=submit]").click();
	}
	
	/**
	 * Fills the fields of the form of that id, name then value (a null value is left out),
	 * submits it and waits for the success alert.
	 */
	protected void submitForm(String formId, String... fields) {
		// Fields must come in name, value pairs. An odd count fails with
		// ArrayIndexOutOfBoundsException before the submit, but earlier fields have already been
		// typed.
		for (int i = 0; i < fields.length; i += 2) {
			// For a file input the value is the file's absolute path, as with the apk and the csr.
			if (fields[i + 1] != null) q("#" + formId + " [name=" + fields[i] + "]").sendKeys(fields[i + 1]);
		}
		q("#" + formId + " [type=submit]").click();
		// If no success alert appears within WAIT_SECONDS, this throws TimeoutException.
		waitFor("div.alert-success");
	}
	
	/** Searches the site for the app and returns its page's URL; throws when there is none. */
	protected String appLink(String searchUrl) throws Exception {
		browser.get(searchUrl);
		List<WebElement> apps = qAll("a.app");
		// Exactly one link must match; zero matches and several matches both throw.
		if (apps.size() != 1) throw new Exception("No app found at " + searchUrl);
		return apps.get(0).getAttribute("href");
	}
	
	/** The text of an optional file, or null. */
	protected static String readText(File file) throws Exception {
		// The bytes are decoded as UTF-8.
		return file == null ? null : new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
	
	/** Waits for the element; a time-out throws. */
	public void waitForXpath(String xpath) {
		wait(By.xpath(xpath), WAIT_SECONDS);
	}
	
	/** Returns false when the element does not appear in time. */
	public boolean waitForXpath(String xpath, int seconds) {
		try {
			wait(By.xpath(xpath), seconds);
			return true;
		} catch (TimeoutException e) {
			return false;
		}
	}
	
	public void waitFor(String css) {
		wait(By.cssSelector(css), WAIT_SECONDS);
	}
	
	private void wait(By by, int seconds) {
		// This waits for presence in the page, not for visibility.
		new WebDriverWait(browser, Duration.ofSeconds(seconds)).until(ExpectedConditions.presenceOfElementLocated(by));
	}
	
	public WebElement qXpath(String xpath) { return browser.findElement(By.xpath(xpath)); }
	
	/**
	 * No implicit wait is set here, so a missing element throws NoSuchElementException at once.
	 */
	public WebElement q(String css) { return browser.findElement(By.cssSelector(css)); }
	
	/**
	 * A missing element gives an empty list rather than an exception.
	 */
	public List<WebElement> qAll(String css) { return browser.findElements(By.cssSelector(css)); }
	
	public void sleep(long ms) {
		// An interrupt ends the sleep early and is only printed.
		try { Thread.sleep(ms); } catch (InterruptedException e) { e.printStackTrace(); }
	}
}
