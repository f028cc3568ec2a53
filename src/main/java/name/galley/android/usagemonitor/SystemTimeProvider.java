package name.galley.android.usagemonitor;

/**
 * Implementation of the TimeProvider interface based on the default
 * system clock.
 *
 */
public class SystemTimeProvider implements TimeProvider {

	public long currentTimeMillis() {
		// Wall-clock time, so it shifts if the device clock is changed.
		return System.currentTimeMillis();
	}

}
