/*
 * Stores a start time for each step name in a map, and on end appends one line with the name and
 * the elapsed milliseconds to the log file. end needs an earlier start with the same name, and a
 * reused name overwrites its earlier start.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * Times named steps and appends each one's elapsed time to a log.
 */
public class SmartTimer {
	private File log;
	private HashMap<String, Long> starts = new HashMap<String, Long>();
	
	public SmartTimer(File log) {
		this.log = log;
	}
	
	public void start(String name) {
		starts.put(name, System.currentTimeMillis());
	}
	
	public void end(String name) {
		try (FileWriter out = new FileWriter(log, true)) {
			out.write(name + " " + (System.currentTimeMillis() - starts.get(name)) + " ms\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
