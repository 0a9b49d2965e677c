/*
 * Drives the Swing window that MainUI.main opens, finding components by their exact button or
 * label text and clicking them on the event thread. One test switches to the update view, picks
 * the ODD filter and processes everything, then runs MainFinalizer to publish. The other runs
 * Process One on the new-app view. Each test waits by polling a status label for about a minute.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives the window as a person would; needs a display (xvfb-run). */
class MainUITest {
	/**
	 * open() sets this to a frame that is showing, and close() disposes of it after each test.
	 */
	JFrame window;

	@Test
	void updatesTheOddAppsThenMainFinalizerPublishes() throws Exception {
		File desktop = TestApps.desktop();
		iTunesConnectInterface itunes = new iTunesConnectInterface();
		// Apps 21 and 22 both exist in iTunes Connect, so the update run has versions to start.
		// The ODD filter must pick only 21.
		itunes.createNewApp(new AppData(TestApps.app(desktop, 21, "odd", "3.1.0")));
		itunes.createNewApp(new AppData(TestApps.app(desktop, 22, "even", "3.1.0")));
		open();
		assertFalse(find("Update-App Process").isShowing());
		click("Update");
		assertTrue(find("Update-App Process").isShowing());
		assertFalse(find("New-App Process").isShowing());
		click("ODD");
		// The label is captured while its text is still "Not Started", because find matches by
		// text and could not locate it once processing changes that text.
		JLabel status = (JLabel) find("Not Started");
		click("Process All");
		// Polls every 100 ms for up to 600 rounds, about 60 seconds. On failure, the assertion
		// below reports the last status text.
		for (int i = 0; i < 600 && !status.getText().startsWith("Finished"); i++) Thread.sleep(100);
		assertTrue(status.getText().startsWith("Finished"), status.getText());
		String journal = TestApps.journal();
		assertTrue(journal.contains("itunes version com.sharefaith.churchapp.odd 3.1.0"));
		assertTrue(journal.contains("itunes build com.sharefaith.churchapp.odd 3.1.0"));
		assertTrue(journal.contains("appserve status 21 1"));
		assertFalse(journal.contains("appserve status 22"));

		// MainFinalizer then submits the builds that appserve holds as uploaded. The journal must
		// show 21 submitted and at status 3.
		MainFinalizer.main(new String[0]);
		assertTrue(TestApps.journal().contains("itunes submitted com.sharefaith.churchapp.odd 3.1.0"));
		assertTrue(TestApps.journal().contains("appserve status 21 3"));
	}

	@Test
	void createsOnlyTheFirstAppThroughProcessOne() throws Exception {
		File desktop = TestApps.desktop();
		TestApps.app(desktop, 26, "second", "1.0.0");
		// This app is created second but numbered 25. Process One must set it up and leave the app
		// numbered 26 untouched.
		TestApps.app(desktop, 25, "first", "1.0.0");
		open();
		JLabel status = (JLabel) find("Not Started");
		click("Process One");
		// Waits for STOPPED rather than Finished. If STOPPED never appears, the loop simply ends
		// and the journal checks decide the outcome.
		for (int i = 0; i < 600 && !status.getText().equals("STOPPED"); i++) Thread.sleep(100);
		String journal = TestApps.journal();
		assertTrue(journal.contains("portal appid com.sharefaith.churchapp.first"));
		assertTrue(journal.contains("portal pushcert com.sharefaith.churchapp.first"));
		// The match leaves out the leading word, so only the app id, name and APNS platform of the
		// push registration are checked.
		assertTrue(journal.contains(" com.sharefaith.churchapp.first name=Church first platform=APNS"));
		assertTrue(journal.contains("portal profile com.sharefaith.churchapp.first"));
		assertTrue(journal.contains("itunes build com.sharefaith.churchapp.first 1.0.0"));
		assertTrue(journal.contains("itunes app com.sharefaith.churchapp.first"));
		assertFalse(journal.contains("com.sharefaith.churchapp.second"));
	}

	void open() throws Exception {
		MainUI.main(new String[0]);
		// MainUI.main may return before its frame shows, so this polls Frame.getFrames for up to
		// about 10 seconds.
		for (int i = 0; i < 100 && window == null; i++) {
			Thread.sleep(100);
			for (Frame frame : Frame.getFrames()) if (frame.isShowing()) window = (JFrame) frame;
		}
	}

	Component find(String text) {
		return find(window.getContentPane(), text);
	}

	static Component find(Container container, String text) {
		for (Component c : container.getComponents()) {
			// && binds tighter than ||, so this matches a button or a label with exactly that
			// text. The search is depth first and returns the first match.
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) || c instanceof JLabel && text.equals(((JLabel) c).getText())) return c;
			Component inside = c instanceof Container ? find((Container) c, text) : null;
			if (inside != null) return inside;
		}
		return null;
	}

	void click(String text) throws Exception {
		// invokeAndWait runs doClick on the event thread and returns once the click's listeners
		// have finished; work those listeners start on other threads may still be running.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(text)).doClick());
	}

	@AfterEach
	void close() {
		if (window != null) window.dispose();
	}
}
