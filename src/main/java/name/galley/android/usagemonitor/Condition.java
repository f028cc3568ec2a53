/*
 * Test that decides whether a statement's event fires, reading counters from the monitor.
 */
package name.galley.android.usagemonitor;

public interface Condition {
	boolean fulfilled(AbstractUsageMonitor usageMgr);
}
