/*
 * Tests Tracker by reading what the analytics SDK logs under the tag "GoogleAnalyticsTracker"
 * through Robolectric's ShadowLog. handedOn collects those messages and clears the log, so each
 * assertion sees only what was handed on since the previous call. The tests check immediate
 * against deferred dispatch of page views, events, start-up page views carrying device and version
 * details, and switching tracking on and off.
 */
package name.galley.android.commons.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What reaches the analytics SDK is read from the stand-in's log lines. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
	
	/**
	 * Robolectric's application, whose shadowed package manager lets a test set the versionName
	 * that Tracker reports.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	
	private static List<String> handedOn() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			messages.add(item.msg);
		}
		// Without this reset, messages would pile up and later assertions would also see earlier
		// lines.
		ShadowLog.reset();
		return messages;
	}
	
	@Test
	public void pageViewsWaitForDispatchUnlessForced() {
		// With tracking enabled, the one-argument trackActivity is expected to dispatch at once,
		// so its page view is logged straight away.
		Tracker tracker = new Tracker(TrackerIDs.GOOGLE_NEWS_REGION_ID, true);
		tracker.trackActivity("/home");
		assertEquals(Arrays.asList("sent pageview /home"), handedOn());
		
		// Passing false only queues; the later dispatch shows that a detail call queues two page
		// views, the page and then page/detail.
		tracker.trackActivityWithDetail("/news", "sports", false);
		tracker.trackActivity("/about", false);
		assertEquals(Arrays.asList(), handedOn());
		tracker.dispatch();
		assertEquals(Arrays.asList("sent pageview /news", "sent pageview /news/sports", "sent pageview /about"), handedOn());
	}
	
	@Test
	public void trackEventIsHandedOn() {
		new Tracker(TrackerIDs.ROUGEFM_PLAYER_ID, true).trackEvent("player", "play", "stream", 3, true);
		assertEquals(Arrays.asList("sent event player/play/stream/3"), handedOn());
	}
	
	@Test
	public void startWithDeviceInfosRecordsTheDeviceAndTheVersionName() {
		// Sets the versionName the package manager returns, so the expected
		// "/start/infos/version/2.1" page view can be checked.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "2.1";
		Tracker tracker = new Tracker(TrackerIDs.STORM_ID, true);
		tracker.trackStartWithDeviceInfos(ctx);
		// The start line comes first because the SDK logs start at once, while the four page views
		// appear only after dispatch.
		assertEquals(Arrays.asList("start UA-XXXXXXXX-7", "sent pageview /start",
				"sent pageview /start/infos/device/" + Build.MODEL,
				"sent pageview /start/infos/os/" + Build.VERSION.RELEASE,
				"sent pageview /start/infos/version/2.1"), handedOn());
		
		// With false, the same four page views stay queued, and only the start line is logged
		// until dispatch hands them on.
		tracker.trackStartWithDeviceInfos(ctx, false);
		assertEquals(Arrays.asList("start UA-XXXXXXXX-7"), handedOn());
		tracker.dispatch();
		assertEquals(4, handedOn().size());
		
		tracker.trackStartWithoutDeviceInfos(ctx);
		assertEquals(Arrays.asList("start UA-XXXXXXXX-7"), handedOn());
	}
	
	@Test
	public void nothingReachesTheSdkWhileTrackingIsOff() {
		// With false, nothing is started, queued or stopped, so the log stays empty.
		Tracker tracker = new Tracker(TrackerIDs.BEIRUTNIGHTS_PLAYER_ID, false);
		tracker.trackStartWithDeviceInfos(ctx);
		tracker.trackActivity("/off");
		tracker.trackEvent("c", "a", "l", 1, true);
		tracker.stopTracking();
		assertEquals(Arrays.asList(), handedOn());
		
		tracker.setAnonymousTrackingEnabled(true, ctx);
		tracker.trackActivity("/on");
		assertEquals(Arrays.asList("start UA-XXXXXXXX-5", "sent pageview /on"), handedOn());
		
		// After disabling, the later page view is never queued, so dispatch adds nothing after
		// "stop".
		tracker.setAnonymousTrackingEnabled(false, ctx);
		tracker.trackActivityWithDetail("/off", "again");
		tracker.dispatch();
		assertEquals(Arrays.asList("stop"), handedOn());
	}

}
