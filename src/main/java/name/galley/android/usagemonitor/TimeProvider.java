package name.galley.android.usagemonitor;

/**
 * Interface for implementations dedicated to providing the current
 * time (in milliseconds since 1970) 
 *
 */
public interface TimeProvider {
	
	/**
	 * Milliseconds since 1970, used for fire-rate and day calculations.
	 */
	long currentTimeMillis();

}
