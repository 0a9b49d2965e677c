/*
 * Path helpers: expanding a leading tilde to the home directory, and running an external "open"
 * command on a file while waiting for it to finish.
 */
package os.path;

import java.io.File;
import java.util.regex.Matcher;

public class Pathutil {
    public static File expanduser(String datapath) {
        // Only a leading "~" is replaced; quoteReplacement keeps any "$" or "\" in the home path
        // literal.
        return new File(datapath.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
    }

    public static void osOpen(File file) throws Exception {
        ProcessBuilder opener = new ProcessBuilder( "open", file.getAbsolutePath());
        opener.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        Process process = opener.start();
        // Blocks until the command exits; any nonzero exit status raises an exception.
        if (process.waitFor()!=0) { throw new Exception("osOpen fail on "+file.getAbsolutePath()); }
    }
}
