/*
 * Entry point. It lists the all-digit subfolders of the incoming folder, sorts them by number and
 * passes them to one of four runners chosen by the first argument. The Google runners build an
 * AppData per folder and drive GoogleConnectInterface. The iTunes runners start an Xcoder build on
 * a second thread while this thread fills in the iTunes pages, join the build, and then queue
 * successful apps for a background AppFinalizer. The build thread reports failure only through the
 * static buildFailed flag, which its uncaught exception handler sets and which is read after the
 * join.
 */
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.openqa.selenium.UnhandledAlertException;
import org.seleniumhq.jetty7.util.BlockingArrayQueue;

import os.path.Pathutil;

/** Static class to run the app processes
 *
 */
public class AppsRunner {
	/**
	 * A single handler instance is shared by every build thread.
	 */
	private static XcodeExceptionHandler myXcodeErrorHandler = new XcodeExceptionHandler();
	/**
	 * Reset before each build and read only after join, so the handler's write on the build thread
	 * is visible to the main thread.
	 */
	static boolean buildFailed;
	static final boolean SEND_FAILURE_MESSAGES = false;
	
	public static void main(String [] args) throws Exception {
		String datapath = "~/Desktop/incoming_android";

		ArrayList<File> filesInOrder = new ArrayList<File>();
		DirectoryStream<Path> directory = Files.newDirectoryStream(Pathutil.expanduser(datapath).toPath());
		// Exits with status 1 before any folder is processed when an .ipa is still in the incoming
		// folder.
		if ((new File(Pathutil.expanduser(datapath),"Sharefaith ChurchApp.ipa")).exists()) {
			System.err.println("IPA for previous build already on desktop.");
			System.exit(1);
		}
		
		for (Path entry : directory) {
			// Accepts only names made entirely of digits, such as "12", and skips names like
			// "12a".
			if (entry.getFileName().toString().matches("^\\d+$")) {
				filesInOrder.add(entry.toFile());
			}
		}
		directory.close();
		
		Collections.sort(filesInOrder, new Comparator<File>() {
		    @Override
		    public int compare(File o1, File o2) {
		        // Compares by number, so "9" sorts before "10"; plain string order would put "10"
		        // first.
		        return Integer.valueOf(o1.getName()) - Integer.valueOf(o2.getName());
		    }
		});
		
		// The first argument names the runner; none adds the new Android apps.
		if (args.length == 0) googleNewAppRunner(filesInOrder);
		else if (args[0].equals("google-update")) googleUpdateRunner(filesInOrder);
		else if (args[0].equals("itunes-update")) itunesUpdateRunner(filesInOrder);
		else if (args[0].equals("itunes-new")) itunesNewAppRunner(filesInOrder);
	}
	
	/**
	 * The try wraps the whole loop, so an exception on any folder stops every folder after it.
	 */
	public static void googleNewAppRunner(ArrayList<File> filesInOrder) {
		try {
			GoogleConnectInterface google = new GoogleConnectInterface();
			for (File item : filesInOrder) {
				
				AppData appData = new AppData(item);
				System.out.println("********************************** Starting addition of " + item.getName());
				System.out.println(appData.toString());
				google.addApp(appData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void googleUpdateRunner(ArrayList<File> filesInOrder) {
		try {
			GoogleConnectInterface google = new GoogleConnectInterface();

			for (File item : filesInOrder) {
	
				AppData app = new AppData(item);
				// Copies the app's flag so that binary-only apps skip replaceData below.
				google.binaryOnly = app.isBinaryOnly();
				System.out.println("********************************** Starting update for " + item.getName());
				System.out.println(app.toString());
				google.findApp(app.getAndroID());
				google.replacePublishedApk(app);
				if (!google.binaryOnly) google.replaceData(app);
				google.sleep(1000);
				google.finalPublish(app);
				System.out.println("yay");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Finished.....");
	}
	
	public static void itunesUpdateRunner(ArrayList<File> filesInOrder) {
		iTunesConnectInterface itunes = new iTunesConnectInterface();				
		AppData app;
		// Shared with the finalizer thread: this loop puts apps on it and the finalizer takes
		// them.
		BlockingArrayQueue<AppData> readyQueue = new BlockingArrayQueue<AppData>();
		
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// This will record the previous iteration's transaction(s), allowing itunes to process.
		Thread appFinisher = new Thread(new AppFinalizer(new iTunesConnectInterface(), readyQueue));
		// The finalizer publishes earlier apps while this loop builds the next one.
		appFinisher.start();
		
		for (File item : filesInOrder) {
			// The try is per folder, so a general exception is mailed and the loop moves on to the
			// next folder.
			try {	
				SmartTimer timer = new SmartTimer(new File("UpdateTimings.log"));
				app = new AppData(item);
				System.out.println("Starting " + item.getName());
				System.out.println(app.toString());
				
				//check app on iTunes before running other time consuming processes
				timer.start("Find-app");
				// Done first so that an app missing on iTunes fails before the long build starts.
				itunes.findApp(app.getId());
				timer.end("Find-app");
				
				// Cleared before each build so an earlier failure does not carry over.
				AppsRunner.buildFailed = false;
				Thread buildParallel = new Thread(new Xcoder(app));
				buildParallel.setUncaughtExceptionHandler(myXcodeErrorHandler);
				timer.start("Xcode");
				buildParallel.start();
				
				timer.start("Info-fill-in");
				// Runs on this thread while Xcoder builds in parallel.
				itunes.startNewVersion(app, true);
				timer.end("Info-fill-in");
				// Must come before reading buildFailed; otherwise the build might not have
				// finished or reported yet.
				buildParallel.join();
				timer.end("Xcode");
				
				if (!AppsRunner.buildFailed) {
					// Only apps whose build thread threw nothing reach the finalizer.
					readyQueue.put(app);
				} else {
					SendMailTLS.mail("The app didn't fully comple/submit! : " + app.toString());
				}
				
				
			}	catch (UnhandledAlertException e) {
				SendMailTLS.mail("iTunes-Update UnhandledAlertException Error:"+ e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
				System.out.println("Whatever happened, a human should look at this so it doesn't blindly bring up a ton of Sikulis and Xcodes");
				// Ends the whole process, including the finalizer thread, instead of going on to
				// the next folder.
				System.exit(1);
			} catch (Exception e) {
				SendMailTLS.mail("General iTunes-Update Error, continuing:" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
				e.printStackTrace();
			}
		}
		System.out.println("Finished.....");
	}
	public static void itunesNewAppRunner(ArrayList<File> filesInOrder) {
		AppData appData = null;
		
		// One try covers the whole loop, so the first exception stops every remaining folder.
		try {
			iTunesConnectInterface itunes = new iTunesConnectInterface();
			BlockingArrayQueue<AppData> readyQueue = new BlockingArrayQueue<AppData>();
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// This will record the previous iteration's transaction(s), allowing itunes to process.
			Thread appFinisher = new Thread(new AppFinalizer(new iTunesConnectInterface(), readyQueue));
			appFinisher.start();
			
			for (File item : filesInOrder) {
				appData = new AppData(item);
				// Forced to false because the marker applies only to the Google runners.
				appData.noBinOnly(); // this call is only valid for google play. Force as false
				
				iTunesDeveloperInterface devinterface = new iTunesDeveloperInterface(appData);
								
				System.out.println(appData.toString());
				
				devinterface.createAppID();
				devinterface.createPushCert();
								
				// Reuses the developer interface's browser, so it must run before
				// devinterface.close().
				PushServeInterface pushServ = new PushServeInterface(devinterface.browser);
				
				pushServ.pushserveLogin();
				pushServ.addIOSApp(appData);
				
				devinterface.createProvisioningProfiles();
				devinterface.close();
				
				
				
				AppsRunner.buildFailed = false;
				Thread buildParallel = new Thread(new Xcoder(appData));
				buildParallel.setUncaughtExceptionHandler(myXcodeErrorHandler);
				buildParallel.start();
				itunes.createNewApp(appData);
				buildParallel.join();
				
				if (!AppsRunner.buildFailed) {
					readyQueue.put(appData);
				} else {
					SendMailTLS.mail("The app didn't fully comple/submit! : " + appData.toString());
				}
				
				System.out.println("Finished " + item.getAbsolutePath());
			}
		} catch (Exception e) {
			// If the AppData constructor threw, appData still holds the previous folder's app, so
			// the mail names that app.
			if (appData != null) {
				SendMailTLS.mail("New-App exception for:\n" + appData.toString() + " exception:\n\n" + e.getLocalizedMessage());
			} else {
				SendMailTLS.mail("New-App exception:\n" + e.getLocalizedMessage());
			}

			e.printStackTrace();
		}
		
	}
	/**
	 * Any throwable that escapes a build thread marks the build as failed; the thread argument is
	 * ignored.
	 */
	private static class XcodeExceptionHandler implements Thread.UncaughtExceptionHandler {
		public void uncaughtException(Thread t, Throwable e){
			buildFailed = true;
		}
	}
	
}
