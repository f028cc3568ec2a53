/*
 * Links a condition to its event and to the minimum gap between firings, maxFireRate times
 * maxFireRateUnit milliseconds, so 3 and DAY give three days.
 */
package name.galley.android.usagemonitor;

class Statement {
	public Event event;
	public Condition condition;
	public long maxFireRate;
	public long maxFireRateUnit;
}
