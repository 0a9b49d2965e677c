/*
 * A Swing window that drives a batch run over numbered app folders on the desktop. It does either
 * a create flow (developer-site setup, push registration, build and store listing) or an update
 * flow (build and new store version). A button starts a SwingWorker, which calls createApp or
 * updateApp. Each of those gets its folder list from getAppDirs and handles one AppData per
 * folder. For each app, an Xcoder build can run on its own thread while the iTunes Connect steps
 * run on the worker thread, and join() brings the two back together. The volatile stop flag and
 * the static buildFailed flag are shared between the UI, the worker and the build thread.
 */
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.openqa.selenium.UnhandledAlertException;
import org.seleniumhq.jetty7.util.BlockingArrayQueue;

import os.path.Pathutil;

public class MainUI {

	private JFrame frmSharefaithUpdateriffic;
	private JLabel lblStatus;
	private JLabel lblStatusDetail;
	private static XcodeExceptionHandler myXcodeErrorHandler;
	/**
	 * Written on the event thread by the buttons and read by the worker thread after each app, so
	 * it must stay volatile. Every assignment in this class sets it to true.
	 */
	private volatile boolean stop = false;
	private JCheckBox chckbxCreateAppId;
	private JCheckBox chckbxCreatePushCertificate;
	private JCheckBox chckbxCreateProvisioningProfiles;
	private JCheckBox chckbxAddToPushserve;
	private JCheckBox chckbxCompileUploadApp;
	private JCheckBox chckbxCreateOnItunesconnect;
	private JCheckBox chckbxIncrementBuildNumber;
	private JRadioButton rdbtnEven;
	private JRadioButton rdbtnOdd;
	/**
	 * Static and shared with the build thread's handler. It is reset before each app and read only
	 * after join(), which makes the handler's write visible to the worker.
	 */
	static boolean buildFailed;
	final static boolean SEND_FAILURE_MESSAGES = true;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JCheckBox chckbxUpdateCompileUpload;
	private JCheckBox chckbxUpdateOnItunesconnect;
	private JPanel newAppOptionPanel;
	private JPanel updateAppOptionPanel;
	

	/**
	 * Launch the application.
	 */
	public static void main(final String[] args) {
		// Builds the window on the event dispatch thread. A failure while constructing it is only
		// printed, and no window appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MainUI window = new MainUI();
					window.frmSharefaithUpdateriffic.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MainUI() {
		// The handler is static, so each new MainUI replaces the one used by every later build
		// thread.
		myXcodeErrorHandler = new XcodeExceptionHandler();
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmSharefaithUpdateriffic = new JFrame();
		frmSharefaithUpdateriffic.setTitle("Acme Updateriffic!");
		frmSharefaithUpdateriffic.setBounds(100, 100, 600, 400);
		frmSharefaithUpdateriffic.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Ten rows, addressed below as cell 0 0 through cell 0 9. The buttons go in row 8 and the
		// status labels in row 9.
		frmSharefaithUpdateriffic.getContentPane().setLayout(new MigLayout("", "[438px,grow]", "[25px,grow][grow][][grow][grow][][][grow][25px][]"));
		
		JPanel panel_4 = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel_4, "cell 0 0,grow");
		panel_4.setLayout(new GridLayout(0, 2, 0, 0));
		
		// A local group makes Create and Update mutually exclusive. The ALL/EVEN/ODD buttons use
		// the separate buttonGroup field, so the two choices are independent.
		ButtonGroup group = new ButtonGroup();
		
		JRadioButton rdbtnCreate = new JRadioButton("Create");
		rdbtnCreate.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (newAppOptionPanel == null )
					return;
				newAppOptionPanel.setVisible(true);
				updateAppOptionPanel.setVisible(false);
				
			}
		});
		group.add(rdbtnCreate);
		rdbtnCreate.setSelected(true);
		panel_4.add(rdbtnCreate);
		
		JRadioButton rdbtnUpdate = new JRadioButton("Update");
		rdbtnUpdate.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (newAppOptionPanel == null )
					return;
				newAppOptionPanel.setVisible(false);
				updateAppOptionPanel.setVisible(true);

			}
		});
		panel_4.add(rdbtnUpdate);
		
		group.add(rdbtnUpdate);
		
		JPanel panel_6 = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel_6, "cell 0 1,grow");
		
		// getAppDirs checks only EVEN and ODD. ALL is the fallback branch, so it never needs to be
		// read.
		JRadioButton rdbtnAll = new JRadioButton("ALL");
		buttonGroup.add(rdbtnAll);
		rdbtnAll.setSelected(true);
		panel_6.add(rdbtnAll);
		
		rdbtnEven = new JRadioButton("EVEN");
		buttonGroup.add(rdbtnEven);
		panel_6.add(rdbtnEven);
		
		rdbtnOdd = new JRadioButton("ODD");
		buttonGroup.add(rdbtnOdd);
		panel_6.add(rdbtnOdd);
		
		JPanel panel_5 = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel_5, "cell 0 2,grow");
		
		// Read once per app inside the loop of both flows, so toggling it mid-run affects the apps
		// that follow.
		chckbxIncrementBuildNumber = new JCheckBox("Increment build number x.x.(x+1) for upload problem");
		
		panel_5.add(chckbxIncrementBuildNumber);
		
		newAppOptionPanel = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(newAppOptionPanel, "cell 0 3,grow");
		newAppOptionPanel.setLayout(new GridLayout(0, 1, 0, 0));
		
		JLabel lblNewappProcess = new JLabel("New-App Process");
		newAppOptionPanel.add(lblNewappProcess);
		
		chckbxCreateAppId = new JCheckBox("Create App ID");
		chckbxCreateAppId.setSelected(true);
		newAppOptionPanel.add(chckbxCreateAppId);
		
		chckbxCreatePushCertificate = new JCheckBox("Create Push Certificate");
		chckbxCreatePushCertificate.setSelected(true);
		newAppOptionPanel.add(chckbxCreatePushCertificate);
		
		chckbxAddToPushserve = new JCheckBox("Add to PushServe");
		chckbxAddToPushserve.setSelected(true);
		newAppOptionPanel.add(chckbxAddToPushserve);
		
		chckbxCreateProvisioningProfiles = new JCheckBox("Create Provisioning Profiles");
		chckbxCreateProvisioningProfiles.setSelected(true);
		newAppOptionPanel.add(chckbxCreateProvisioningProfiles);
		
		JPanel panel_2 = new JPanel();
		newAppOptionPanel.add(panel_2);
		panel_2.setLayout(new GridLayout(0, 2, 0, 0));
		
		chckbxCompileUploadApp = new JCheckBox("Compile, upload app");
		chckbxCompileUploadApp.setSelected(true);
		panel_2.add(chckbxCompileUploadApp);
		
		chckbxCreateOnItunesconnect = new JCheckBox("Create on iTunes-Connect");
		chckbxCreateOnItunesconnect.setSelected(true);
		panel_2.add(chckbxCreateOnItunesconnect);
		
		updateAppOptionPanel = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(updateAppOptionPanel, "cell 0 4,grow");
		updateAppOptionPanel.setLayout(new GridLayout(0, 1, 0, 0));
		// Create is selected at start, so the Update panel starts hidden; the change listener
		// returns early while the panels are still null.
		updateAppOptionPanel.setVisible(false);
				
		JLabel lblUpdateappProcess = new JLabel("Update-App Process");
		updateAppOptionPanel.add(lblUpdateappProcess);
				
		chckbxUpdateCompileUpload = new JCheckBox("Compile, upload");
		updateAppOptionPanel.add(chckbxUpdateCompileUpload);
		chckbxUpdateCompileUpload.setSelected(true);
				
		chckbxUpdateOnItunesconnect = new JCheckBox("Update on iTunes-Connect");
		chckbxUpdateOnItunesconnect.setSelected(true);
		updateAppOptionPanel.add(chckbxUpdateOnItunesconnect);
		
		
		
		JPanel panel = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel, "flowy,cell 0 8,grow");
		
		JButton btnProcessOne = new JButton("Process One");
		panel.add(btnProcessOne);
		
		JButton btnProcessAll = new JButton("Process All");
		panel.add(btnProcessAll);
		
		JButton btnStopAfterCurrent = new JButton("STOP after current");
		// This does not interrupt anything. The create and update loops check the flag only after
		// the current app is finished.
		btnStopAfterCurrent.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				stop = true;
			}
		});
		panel.add(btnStopAfterCurrent);
		
		btnProcessAll.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				// The buttons are hidden so a second worker cannot start alongside the first. No
				// shown code makes them visible again.
				btnProcessOne.setVisible(false);
				btnProcessAll.setVisible(false);
				SwingWorker sw = new SwingWorker() {

					@Override
					public Object doInBackground() {
						try {
							// Create versus update is decided when the worker runs, using the
							// radio state at that moment. Only updateApp throws IOException;
							// createApp catches its own exceptions.
							if (rdbtnCreate.isSelected()) {
								createApp();
							} else {
								updateApp();
							}
							frmSharefaithUpdateriffic.toFront();
							frmSharefaithUpdateriffic.repaint();
							
						} catch (IOException e) {
							lblStatus.setText("Error: " + e.getMessage());
							e.printStackTrace();
						}
						return null;
					}			
				};
				sw.execute();
			}
		});
		
		btnProcessOne.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				btnProcessOne.setVisible(false);
				btnProcessAll.setVisible(false);
				btnStopAfterCurrent.setVisible(false);
				// Setting stop before the worker starts makes either loop break after its first
				// app, so only the lowest-numbered folder is processed.
				stop = true;
				SwingWorker sw = new SwingWorker() {

					@Override
					public Object doInBackground() {
						try {
							if (rdbtnCreate.isSelected()) {
								createApp();
							} else {
								updateApp();
							}
							frmSharefaithUpdateriffic.toFront();
							frmSharefaithUpdateriffic.repaint();
							
						} catch (IOException e) {
							lblStatus.setText("Error: " + e.getMessage());
							e.printStackTrace();
						}
						return null;
					}			
				};
				sw.execute();
			}
		});
		
		JPanel panel_3 = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel_3, "cell 0 9,grow");
		panel_3.setLayout(new GridLayout(0, 1, 0, 0));
		
		lblStatus = new JLabel("Not Started");
		lblStatus.setFont(new Font("Dialog", Font.BOLD, 20));
		panel_3.add(lblStatus);
		
		lblStatusDetail = new JLabel("");
		panel_3.add(lblStatusDetail);

	}
	
	/**
	 * Lists ~/Desktop and returns every subfolder with an all-digit name, filtered by the EVEN/ODD
	 * choice and sorted by numeric value. It returns an empty list with stop set if a previous IPA
	 * is still on the desktop.
	 */
	private ArrayList<File> getAppDirs() throws IOException {
		String datapath = "~/Desktop/";
		ArrayList<File> filesInOrder = new ArrayList<File>();

		DirectoryStream<Path> directory = Files.newDirectoryStream(Pathutil.expanduser(datapath).toPath());
		
		// A leftover IPA aborts the run. The loop in either flow then sees an empty list, so
		// updateApp goes on to show "STOPPED... Now run MainFinalizer." and createApp shows
		// "STOPPED", each replacing this message.
		if (	(new File(Pathutil.expanduser(datapath),"Sharefaith ChurchApp.ipa")).exists() ) { 
			System.err.println("IPA for previous build already on desktop.");
			lblStatus.setText("IPA for previous build already on desktop.");
			directory.close();
			stop = true; return new ArrayList<File>(); 
		}
		
		// only purely numeric directory names are app directories
		for (Path entry: directory) {
	        // Only names made entirely of digits pass. A digit string beyond int range would make
	        // Integer.valueOf throw NumberFormatException.
	        if(entry.getFileName().toString().matches("^\\d+$")) {
				int appNum = Integer.valueOf(entry.getFileName().toString());
	        	// Example: folders 3, 7 and 12 with ODD selected keep 3 and 7 (remainder 1); with
	        	// EVEN only 12 is kept.
	        	if (rdbtnEven.isSelected()) {
	        		if (appNum % 2 == 0)
	        			filesInOrder.add(entry.toFile());
	        	} else if (rdbtnOdd.isSelected()) {
	        		if (appNum % 2 == 1)
	        			filesInOrder.add(entry.toFile());
	        	} else {
					filesInOrder.add(entry.toFile());
	        	}
			}
		}
		directory.close();
		
		// Compares by numeric value rather than by name, so 3, 7, 12 stay in that order instead of
		// the string order 12, 3, 7. Both values are non-negative, so the subtraction cannot
		// overflow.
		Collections.sort(filesInOrder, new Comparator<File>() {
			public int compare(final File o1, final File o2) {
				return Integer.valueOf(o1.getName()) - Integer.valueOf(o2.getName());
			}
		});
		return filesInOrder;
	}

	/**
	 * Runs the update flow for each folder in order. For each app it optionally bumps the build
	 * number, starts the build thread, and fills in a new store version on this thread. After
	 * joining the build, it either mails a failure or queues the app and records it as uploaded.
	 */
	private void updateApp() throws IOException {
	
		ArrayList<File> filesInOrder = getAppDirs();
		
		iTunesConnectInterface itunes = new iTunesConnectInterface();
		
		BlockingArrayQueue<AppData> readyQueue =  new BlockingArrayQueue<AppData>();
		
		// An interrupt during this pause is only printed, and processing goes ahead.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		for (final File item : filesInOrder) {
			try {
				// A new timer per app, so each app's Xcode and Info-fill-in spans are measured
				// separately into UpdateTimings.log.
				SmartTimer timer = new SmartTimer(new File("UpdateTimings.log"));
				AppData app = new AppData(item);
				if (chckbxIncrementBuildNumber.isSelected()) {
					Xcoder.incrementBuildNumber(app);
					app = new AppData(item);  // need to reload so setBuild pick up current, not the old 
				}
				
				lblStatus.setText("Running..." + item.toString());
				lblStatusDetail.setText( app.toString() );
				System.out.println("Starting "+item.getName());
				System.out.println(app.toString());

				// The master build setup is done at this point. Now Xcode and iTunes Connect can run in parallel.
				// the iTunes part is synchronous
				// the Xcode part is run in a separate thread and does not affect the main iTunes thread

				buildFailed = false;			/* set by the build thread's uncaught-exception handler */
				// The thread is always created but started only when the compile box is checked.
				// The join below is guarded by the same check, so an unstarted thread is never
				// joined.
				Thread buildParallel = new Thread(new Xcoder(app));
				buildParallel.setUncaughtExceptionHandler(myXcodeErrorHandler);
				if (chckbxUpdateCompileUpload.isSelected()) {
					timer.start("Xcode");
					buildParallel.start();
				}
				if (chckbxUpdateOnItunesconnect.isSelected()) {
					timer.start("Info-fill-in");
					// This runs on the worker thread while the build, if started, runs at the same
					// time on buildParallel.
					itunes.startNewVersion(app,true);
					timer.end("Info-fill-in");
				}
				if (chckbxUpdateCompileUpload.isSelected()) {
					buildParallel.join();
					timer.end("Xcode");
				}
				// When the compile step was skipped, buildFailed stays false, so the app is still
				// queued and recorded as uploaded.
				if (buildFailed) {
					SendMailTLS.mail("The app didn't fully comple/submit! : " + app.toString());
				} else {
					readyQueue.put(app);
					AppserveRecorder.recordReadyUploaded(app.getNumericId());
				}
		
			} catch (final UnhandledAlertException e) {
				// Unlike other errors, this ends the whole run with return. The final status lines
				// are never set, so the label keeps this error text.
				lblStatus.setText("iTunes-Update UnhandledAlertException Error:" + e.getMessage() + "\n");
				SendMailTLS.mail("iTunes-Update UnhandledAlertException Error:" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
				System.out.println("Whatever happened, a human should look at this so it doesn't blindly bring up a ton of Sikulis and Xcodes");
				stop = true;
				return;
			} catch (final Exception e) {
				// Any other exception is mailed and the loop moves on to the next folder, unless
				// stop is already set.
				SendMailTLS.mail("General iTunes-Update Error, continuing:" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
				e.printStackTrace();
			}
			if (stop) break;
		}
		
		System.out.println("Finished... Now run MainFinalizer.");
		if (stop)
			lblStatus.setText("STOPPED... Now run MainFinalizer.");
		else
			lblStatus.setText("Finished! Now run MainFinalizer.");
	}
	
	
	

	/**
	 * Runs the new-app flow for each folder. The developer-site steps (app ID, push certificate,
	 * push service, provisioning profiles) each run only if checked, all through one
	 * iTunesDeveloperInterface. After that come the parallel build and the store listing. Any
	 * exception ends the whole run: it is mailed, with the app's details when one has been loaded.
	 */
	private void createApp() {
		AppData appData = null;
		try {

			ArrayList<File> filesInOrder = getAppDirs();
			
			iTunesConnectInterface itunes = new iTunesConnectInterface();
			
			BlockingArrayQueue<AppData> readyQueue =  new BlockingArrayQueue<AppData>();
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			for (final File item : filesInOrder) {
				appData = new AppData(item);
				lblStatusDetail.setText( appData.toString() );
				if (chckbxIncrementBuildNumber.isSelected()) {
					Xcoder.incrementBuildNumber(appData);
					appData = new AppData(item);  // need to reload so setBuild pick up current, not the old 
				}
				
				appData.noBinOnly();
				iTunesDeveloperInterface devinterface = new iTunesDeveloperInterface(appData);
	
				System.out.println(appData.toString());
				
				if (chckbxCreateAppId.isSelected()) {
					lblStatus.setText("CreateAppID " + item.toString());
					devinterface.createAppID();
				}
				
				if (chckbxCreatePushCertificate.isSelected()) {
					lblStatus.setText("CreatePushCert " + item.toString());
					devinterface.createPushCert();
				}
				
				if (chckbxAddToPushserve.isSelected()) {
					lblStatus.setText("Add-pushserve " + item.toString());
					// The push service session drives the same browser as devinterface, so this
					// step has to stay before devinterface.close().
					PushServeInterface pushServ = new PushServeInterface(devinterface.browser);
					pushServ.pushserveLogin();
					pushServ.addIOSApp(appData);
				}
				
				if (chckbxCreateProvisioningProfiles.isSelected()) {
					lblStatus.setText("Provisioning-profiles "+ item.toString());
					devinterface.createProvisioningProfiles();
				}
				devinterface.close();
				// The master build setup is done at this point. Now Xcode and iTunes Connect can run in parallel.
				// the iTunes part is synchronous
				// the Xcode part is run in a separate thread and does not affect the main iTunes thread
				lblStatus.setText("Compile/submit " + item.toString());
				buildFailed = false;			/* set by the build thread's uncaught-exception handler */
				Thread buildParallel = new Thread(new Xcoder(appData));
				buildParallel.setUncaughtExceptionHandler(myXcodeErrorHandler);
				if (chckbxCompileUploadApp.isSelected())
					buildParallel.start();
				if (chckbxCreateOnItunesconnect.isSelected())
					itunes.createNewApp(appData);
				// buildFailed is only checked when the build actually ran. If compiling is
				// unchecked, nothing is queued or mailed for this app.
				if (chckbxCompileUploadApp.isSelected()) {
					buildParallel.join();
					if (buildFailed) {
						SendMailTLS.mail("The app didn't fully comple/submit! : " + appData.toString());
					} else {
						readyQueue.put(appData);
					}
				}
	
				System.out.println("Finished "+item.getAbsolutePath());
				// Checked after the full app has finished, which makes STOP act as "after
				// current".
				if (stop ) break;
			}
			if (stop ) 
				lblStatus.setText("STOPPED");
			else
				lblStatus.setText("Finished!");
		}  catch (Exception e) {
			if (appData != null) {
				SendMailTLS.mail("New-App exception for:\n" + appData.toString() + "\n Exception:\n\n" + e.getLocalizedMessage());
			} else {
				SendMailTLS.mail("New-App exception:\n" + e.getLocalizedMessage());
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Called on the build thread when Xcoder.run throws. It only raises the shared flag, which the
	 * worker reads after join(). The exception is otherwise dropped.
	 */
	private class XcodeExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(final Thread t, final Throwable e) {
			buildFailed = true;
		}
	}

}
