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
	
	/** Opens the browser; PushServeInterface reuses another's instead. */
	protected void openBrowser() {
		browser = new HtmlUnitDriver();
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
		new WebDriverWait(browser, Duration.ofSeconds(seconds)).until(ExpectedConditions.presenceOfElementLocated(by));
	}
	
	public WebElement qXpath(String xpath) { return browser.findElement(By.xpath(xpath)); }
	
	public WebElement q(String css) { return browser.findElement(By.cssSelector(css)); }
	
	public List<WebElement> qAll(String css) { return browser.findElements(By.cssSelector(css)); }
	
	public void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { e.printStackTrace(); }
	}
}
