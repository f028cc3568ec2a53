/*
 * Wraps a GoogleAnalyticsTracker instance behind an enabled flag, so page views and events are
 * recorded only while anonymous tracking is on. Each tracking method catches RuntimeException and
 * logs it, so analytics failures never reach callers. The tracker is started with the stored ID
 * only by the trackStart methods or by switching tracking on. Methods taking forceDispatch choose
 * whether to send queued hits at once, and the shorter overloads pass true.
 */
package name.galley.android.commons.tracker;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import name.galley.android.commons.info.InfoHelper;

public class Tracker {
	
	private static final String LOG_TAG = "Tracker";
	
	private String mTrackerId;
	private boolean mAnonymousTrackingEnabled;
	private GoogleAnalyticsTracker mTracker;
	

	/**
	 * Constructor.
	 * 
	 * @param trackerID ID associated with the Android application
	 * @param anonymousTrackingEnabled Start tracking usage
	 */
	public Tracker(String trackerID, boolean anonymousTrackingEnabled) {
		mTrackerId = trackerID;
		mAnonymousTrackingEnabled = anonymousTrackingEnabled;
		
		// The instance is only fetched here, and startTracking starts it later; when tracking is
		// off, mTracker stays null.
		if (mAnonymousTrackingEnabled) {
			mTracker = GoogleAnalyticsTracker.getInstance();
		}
	}
	
	public void trackActivity(String page) {
		trackActivity(page, true);
	}
	
	public void trackActivity(String page, boolean forceDispatch) {
		// Both checks are needed because mTracker is null when the tracker was built with tracking
		// off, and it is cleared again when tracking is disabled.
		if((mTracker != null) && mAnonymousTrackingEnabled) {
			try {
				mTracker.trackPageView(page);
				if (forceDispatch) {
					mTracker.dispatch();
				}
			} catch (RuntimeException re) {
				Log.e(LOG_TAG, "trackActivity ["+page+"] - Exception:"+re);
			}
		}
	}
	
	public void trackActivityWithDetail(String basePage, String detailedInfo) {
		trackActivityWithDetail(basePage, detailedInfo, true);
	}
	
	public void trackActivityWithDetail(String basePage, String detailedInfo, boolean forceDispatch) {
		if((mTracker != null) && mAnonymousTrackingEnabled) {
			try {
				// For example, "/news" and "fr" give "/news/fr", and the base page is also counted
				// so its total includes detailed views.
				String detailedPageToTrack = basePage+"/"+detailedInfo;
				mTracker.trackPageView(basePage);
				mTracker.trackPageView(detailedPageToTrack);
			
				if (forceDispatch) {
					mTracker.dispatch();
				}
			} catch (RuntimeException re) {
				Log.e(LOG_TAG, "trackActivityWithgDetails - Exception:"+re);
			}
		}
	}
	
	public void trackEvent(String category, String action, String label, int value, boolean forceDispatch) {
		if((mTracker != null) && mAnonymousTrackingEnabled) {
			try {
				mTracker.trackEvent(category, action, label, value);
				
				if (forceDispatch) {
					mTracker.dispatch();
				}
			} catch (RuntimeException re) {
				Log.e(LOG_TAG, "trackEvent - Exception:"+re);
			}
		}
	}
	
	/**
	 * performs a dispatch to the server of the pending trackings
	 */
	public void dispatch() {
		if((mTracker != null) && mAnonymousTrackingEnabled) {
			try {
				mTracker.dispatch();
			} catch (RuntimeException re) {
				Log.e(LOG_TAG, "dispatch - Exception:"+re);
			}
		}
	}
	
	public void trackStartWithDeviceInfos(Context ctx) {
		trackStartWithDeviceInfos(ctx, true);
	}
	
	public void trackStartWithDeviceInfos(Context ctx, boolean forceDispatch) {
		// This method has no null check: if startTracking fails to obtain the instance, the
		// NullPointerException from trackPageView is caught below.
		if(mAnonymousTrackingEnabled) {
			try {
				
				String versionName = InfoHelper.getVersionName(ctx);
				
				startTracking(ctx);
				
				// Four page views are recorded, for example "/start/infos/os/" followed by the OS
				// release string.
				mTracker.trackPageView("/start");
				mTracker.trackPageView("/start/infos/device/"+Build.MODEL);
				mTracker.trackPageView("/start/infos/os/"+Build.VERSION.RELEASE);
				mTracker.trackPageView("/start/infos/version/"+versionName);
				
				if (forceDispatch) {
					mTracker.dispatch();
				}
			} catch (RuntimeException re) {
				Log.e(LOG_TAG, "trackStartWithDeviceInfos - Exception:"+re);
			}
		}
	}
	
	public void trackStartWithoutDeviceInfos(Context ctx) {
		if(mAnonymousTrackingEnabled) {
			try {
				startTracking(ctx);
			} catch (RuntimeException re) {
				Log.e(LOG_TAG, "trackStartWithDeviceInfos - Exception:"+re);
			}
		}
	}
	
	public void setAnonymousTrackingEnabled(boolean anonymousTrackingEnabled, Context ctx) {
		// Only a real change of state acts; passing the current value just rewrites the flag.
		if (mAnonymousTrackingEnabled && !anonymousTrackingEnabled) {
			stopTracking();
			if (mTracker != null) {
				mTracker = null;
			}
			Log.i(LOG_TAG, "Tracking disabled");
		} else if (!mAnonymousTrackingEnabled && anonymousTrackingEnabled) {
			startTracking(ctx);
			Log.i(LOG_TAG, "Tracking enabled");
		}
		mAnonymousTrackingEnabled = anonymousTrackingEnabled;
	}
	
	public void stopTracking() {
		try {
			if (mTracker != null) {
				mTracker.stop();
			}
		} catch (RuntimeException re) {
			Log.e(LOG_TAG, "stopTracking - Exception:"+re);
		}
	}
	
	public boolean isAnonymousTrackingEnabled() {
		return mAnonymousTrackingEnabled;
	}
	
	//=========================================================================
	
	private void startTracking(Context ctx){
		try {
			
			// The instance is null here after tracking was disabled, or when tracking was off at
			// construction.
			if (mTracker == null) {
	            mTracker = GoogleAnalyticsTracker.getInstance();
	        }
			
			mTracker.start(mTrackerId, ctx);
		} catch (RuntimeException re) {
			Log.e(LOG_TAG, "startTracking - Exception:"+re);
		}
	}

}
