/*
 * Shows both packages working in one Robolectric test. A Tracker reports start-up and a home page
 * view, and the page views and events it hands on are printed. A usage monitor then simulates four
 * app launches one day apart. Its clock is the field now, read through a lambda, so adding DAY
 * moves simulated time without waiting. State lives in shared preferences, so each day's new
 * AppUsageMonitor builds on the days counted before.
 */
package name.galley.android.example;

import android.content.Context;

import name.galley.android.commons.tracker.Tracker;
import name.galley.android.commons.tracker.TrackerIDs;
import name.galley.android.usagemonitor.AbstractUsageMonitor;
import name.galley.android.usagemonitor.Event;
import name.galley.android.usagemonitor.SharedPreferencesUsagePersistence;
import name.galley.android.usagemonitor.SystemAppDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's use of both packages, run under Robolectric: mvn -B -q test -Dtest=UsageExample
 */
@RunWith(RobolectricTestRunner.class)
public class UsageExample {
	
	private long now = System.currentTimeMillis();
	private boolean askedForRating;
	
	/** The app's own monitor: after 3 days of use and no market click yet, ask for a rating, at most once a week. */
	class AppUsageMonitor extends AbstractUsageMonitor {
		AppUsageMonitor(Context ctx) {
			// The clock lambda reads the outer field on every call, so the loop's changes to now
			// reach the monitor.
			super(new SharedPreferencesUsagePersistence(ctx), () -> now, new SystemAppDataProvider(ctx, ctx.getPackageName()));
		}
		
		@Override
		protected void initStatements() {
			registerStatement(monitor -> monitor.getNbDaysOfEffectivUsage() >= 3 && !monitor.didClickToMarketOccured(),
					new Event("ASK_FOR_RATING") {
						public void run() {
							askedForRating = true;
						}
					}, 7, DAY);
		}
		
		void onAppStart() {
			// Calling this on every launch is fine: the monitor tests show that a repeated call
			// keeps the first-execution date.
			recordVeryFirstExecution();
			recordDailyExecution();
			// Evaluating after recording lets today's launch count toward the three-day condition.
			evaluateConditions();
		}
	}
	
	@Test
	public void run() {
		Context ctx = RuntimeEnvironment.getApplication();
		// An app's manifest gives its versionName; here Robolectric's package info stands for it.
		Shadows.shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "1.0";
		
		Tracker tracker = new Tracker(TrackerIDs.STORM_ID, true);
		tracker.trackStartWithDeviceInfos(ctx);
		tracker.trackActivity("/home");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			System.out.println("tracker handed on: " + item.msg);
		}
		
		// Days of use should read 1, 2, 3, 4. The rating request fires on day 3, and day 4 still
		// falls within the week-long quiet period.
		for (int day = 1; day <= 4; day++) {
			// Reset each pass, so the printed flag shows whether this launch alone fired the
			// event.
			askedForRating = false;
			AppUsageMonitor monitor = new AppUsageMonitor(ctx);
			monitor.onAppStart();
			System.out.println("day " + day + ": " + monitor.getNbDaysOfEffectivUsage() + " days of use, asked for a rating: " + askedForRating);
			now += AbstractUsageMonitor.DAY;
		}
	}

}
