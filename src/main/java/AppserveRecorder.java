import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.github.ooxi.phparser.SerializedPhpParser;
import com.github.ooxi.phparser.SerializedPhpParserException;

/** To inform appserve of the build currently in development
 * 
 *
 */
public class AppserveRecorder {
	public final static int STATUS_OTHER = 0;
	public final static int STATUS_BUILD_UPLOADED = 1;
	public final static int STATUS_BUILD_READY = 2;
	public final static int STATUS_BUILD_COMPLETE = 3;
	public final static int STATUS_BUILD_REJECTED = 4;
	public final static int STATUS_BUILD_LOCAL_STARTED = 5;
	public final static int STATUS_BUILD_LOCAL_FINISHED = 6;
	public final static String FINALIZE_NOTIFICATION_URL = "https://appserve.app-host.example/server.php?action=markAppSubmitted";
	
	private static void recordStatus(int appid, int buildStatus){
		AppserveRecorder.recordStatus(String.valueOf(appid), buildStatus);
	}

	/**
	 * A non-200 reply or an IO error waits 50 seconds and calls itself again, with no limit; a
	 * server that keeps failing recurses until the stack overflows. Only the call that succeeds
	 * goes on to the finalize request.
	 */
	private static void recordStatus(String appid, int buildStatus){
		URL myUrl = null;
		try {
			// If the URL were malformed myUrl stays null and openConnection throws
			// NullPointerException, which IOException does not catch.
			myUrl = new URL("https://appserve.app-host.example/server.php?action=recordItc&a=" + appid + "&c=" + buildStatus);
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
		try {
			HttpURLConnection urlConn = (HttpURLConnection) myUrl.openConnection();
			urlConn.setConnectTimeout(60000); // long set of connect timeouts
			urlConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:37.0) Gecko/20100101 Firefox/41.0");
			urlConn.connect();
			int code = urlConn.getResponseCode();
			if (code != 200) {
				System.out.println("Received code " + code);
				try { Thread.sleep(50000); } catch (InterruptedException e) { e.printStackTrace(); }
				recordStatus(appid, buildStatus);
				return;
			}
			
		} catch (IOException e1) {
			try { Thread.sleep(50000); } catch (InterruptedException e) { e.printStackTrace(); }
			recordStatus(appid, buildStatus);
			return;
		}

		// A completed build also marks the iOS update as success.
		if (buildStatus == STATUS_BUILD_COMPLETE) try
        {
            String addr = AppserveRecorder.FINALIZE_NOTIFICATION_URL + "&uaid=" + appid + "&platform=ios";
            System.out.println("FINALIZING REQUEST WITH: " + addr);
            URL url = new URL(addr);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            connection.setRequestMethod("GET");
            
            //Get Response 
            StringBuilder result = new StringBuilder();  
            // The body is read only to finish the request; its content is discarded.
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));  
            String line;  
            while ((line = rd.readLine()) != null)  
            {  
                    result.append(line);  
            }  
            rd.close();  

        }
        catch (Exception e)
        {
        	e.printStackTrace();
            System.err.println("FAILED MARKING UPDATE COMPLETE");
        }
		
	}
	
	/** Record that the build process on Mac has begun but not completed */
	public static void recordBuildStarted(int appid) {
		AppserveRecorder.recordStatus(appid, STATUS_BUILD_LOCAL_STARTED);
	}
	
	public static void recordReadyUploaded(int appid) {
		AppserveRecorder.recordStatus(appid, STATUS_BUILD_UPLOADED);
	}
	
	public static void recordBuildCompleted(int appid) {
		AppserveRecorder.recordStatus(appid, STATUS_BUILD_COMPLETE);
	}
	public static void recordBuildCompleted(String appid) {
		AppserveRecorder.recordStatus(appid, STATUS_BUILD_COMPLETE);
	}
	
	/** Returns a hashmap of the ids in appserve where the status is that code */
	public static HashMap<Integer, String> getRecords(int status) throws IOException {
		URL myUrl = null;
		try {
			myUrl = new URL("https://appserve.app-host.example/server.php?action=itcStatusAllForCode&c=" + status);
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
		
		HttpURLConnection urlConn = (HttpURLConnection) myUrl.openConnection();
		urlConn.setConnectTimeout(60000); // long set of connect timeouts
		urlConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:37.0) Gecko/20100101 Firefox/41.0");
		urlConn.connect();
		int code = urlConn.getResponseCode();
		if (code == 200) {
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String inputLine;
			StringBuilder lines = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				lines.append(inputLine);
            }
			in.close();
			// Strips the XML wrapper so only the PHP-serialized map is parsed; its Long keys
			// become Integer keys.
			SerializedPhpParser parser = new SerializedPhpParser(lines.toString().replace("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\t<root>","").replace("\t</root>",""));
			HashMap<Integer, String> records = new HashMap<Integer, String>();
			try {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) parser.parse()).entrySet()) records.put(((Number) e.getKey()).intValue(), (String) e.getValue());
			} catch (SerializedPhpParserException e) {
				throw new IOException(e);
			}
			return records;
			
		} else {
			throw new IOException("Appserve read network error code " + code);
		}
	}
}
