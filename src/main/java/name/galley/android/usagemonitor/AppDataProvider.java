package name.galley.android.usagemonitor;

/**
 * Interface for an object able to retrieve internal data
 * about an Android application.
 */
public interface AppDataProvider {
	
	/**
	 * Compared numerically against the stored code to detect a newer version.
	 */
	public int getVersionCode();

}
