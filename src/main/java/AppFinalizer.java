/*
 * Runs as a consumer thread: it takes each built AppData from a shared blocking queue, finds the
 * app on iTunes by id, publishes the build for its short version and records completion with
 * appserve. A failure for one app is mailed and the loop moves on; an interrupt while waiting ends
 * the thread.
 */
import java.util.Arrays;

import org.seleniumhq.jetty7.util.BlockingArrayQueue;

/** Takes built apps from the queue and completes their publication
 * stages on iTunes, blocking while waiting for the next one.
 *
 */
public class AppFinalizer implements Runnable {
	private iTunesConnectInterface iTunes;
	private BlockingArrayQueue<AppData> receiver;
	
	public AppFinalizer(iTunesConnectInterface iTunes, BlockingArrayQueue<AppData> receiver) {
		this.iTunes = iTunes;
		this.receiver = receiver;
		
	}
	
	private void publishBuild(AppData data){
		try {
			String url = iTunes.findApp(data.getId());
			iTunes.publishBuild(data.getShortVersion(), url);
			AppserveRecorder.recordBuildCompleted(data.getNumericId());
		} catch (Exception e) {
			SendMailTLS.mail("App Finalize Failed","Failed to finish setup for" + data.toString() + "\nError:\n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
		}
	}
	
	@Override
	public void run() {	
		try {
			while (true){
				// Blocks until a producer puts an app on the queue.
				AppData data = receiver.take();
				publishBuild(data);
			}
				
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			return;
		}
	}
}
