import java.io.File;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

/**
 * Reads an app's Info.plist.
 */
public class InfoGetter {
	private NSDictionary info;
	/** True when the plist holds the boolean hasSermons set to true. */
	public boolean hasSermons;
	
	public InfoGetter(File plist) throws Exception {
		info = (NSDictionary) PropertyListParser.parse(plist);
		// A missing key, or a value that is not a boolean such as the string "true", leaves
		// hasSermons false.
		hasSermons = info.get("hasSermons") instanceof NSNumber && ((NSNumber) info.get("hasSermons")).boolValue();
	}
	
	/** Returns the value of that key as a string, or null when the key is missing. */
	public String getInfo(String key) {
		// Numbers and booleans come back as their text, for example "4.0.10".
		return info.containsKey(key) ? info.get(key).toJavaObject().toString() : null;
	}
}
