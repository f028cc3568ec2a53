/*
 * Analytics property IDs, one per app, meant to be passed as trackerID to Tracker.
 */
package name.galley.android.commons.tracker;

public interface TrackerIDs {
	
	public final static String ROUGEFM_PLAYER_ID = "UA-XXXXXXXX-4";
	public final static String BEIRUTNIGHTS_PLAYER_ID = "UA-XXXXXXXX-5";
	public final static String GOOGLE_NEWS_REGION_ID = "UA-XXXXXXXX-3";
	public final static String STORM_ID = "UA-XXXXXXXX-7";
	
}
