/*
 * Runnable fired by the monitor, whose name is also the key of its last-fired timestamp.
 */
package name.galley.android.usagemonitor;

public abstract class Event implements Runnable {
	
	private String mName;
	
	public Event(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}

	@Override
	public String toString() {
		return "Event ["+mName+"]";
	}
	
	
}
