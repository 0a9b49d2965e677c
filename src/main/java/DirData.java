import java.io.File;

/**
 * Interface for objects referring to a directory that has attached data.
 */
public interface DirData {
	/** Get the folder number of this data */
	public int getNumericId();
	
	/** Get the package-based id of the app this data exists for */
	public String getId();
	
	/** Return a reference to the directory */
	public File getDataDir();
	
	/** Get the human title of an application */
	public String getTitle();
}
