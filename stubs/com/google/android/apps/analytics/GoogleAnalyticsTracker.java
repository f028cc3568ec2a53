/*
 * Turns calls into log lines: start and stop log at once, while page views and events are logged
 * only when dispatch empties the queue.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics SDK for Android, which no registry here serves. It has only
 * the members Tracker calls: page views and events wait in a queue, and dispatch() hands them on
 * by writing each to android.util.Log under the tag "GoogleAnalyticsTracker", then empties the
 * queue. Nothing goes over the network. An app brings the real SDK; the library's jar leaves this out.
 */
public class GoogleAnalyticsTracker {
	
	private static final String LOG_TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	
	private final List<String> mPendingHits = new ArrayList<String>();
	
	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}
	
	public void start(String accountId, Context ctx) {
		Log.i(LOG_TAG, "start " + accountId);
	}
	
	public void trackPageView(String page) {
		mPendingHits.add("pageview " + page);
	}
	
	public void trackEvent(String category, String action, String label, int value) {
		mPendingHits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}
	
	public void dispatch() {
		for (String hit : mPendingHits) {
			Log.i(LOG_TAG, "sent " + hit);
		}
		mPendingHits.clear();
	}
	
	public void stop() {
		Log.i(LOG_TAG, "stop");
	}

}
