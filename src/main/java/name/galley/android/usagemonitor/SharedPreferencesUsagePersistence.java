/*
 * Reads go straight to SharedPreferences, while each write opens an editor and commits
 * synchronously before returning.
 */
package name.galley.android.usagemonitor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Stores every value in the private "UsageMonitor" preferences file.
 */
public class SharedPreferencesUsagePersistence implements UsagePersistence {
	
	private final String PREFS_NAME = "UsageMonitor";
	
	private Context mCtx;
	private SharedPreferences mSettings;
	
	public SharedPreferencesUsagePersistence(Context ctx) {
		mSettings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mCtx = ctx;	
	}

	/**
	 * All entries go through one editor and a single commit, so the values are stored together
	 * rather than one commit per key.
	 */
	public void updateMultipleValues(Map<String, ? extends Long> map) {
		SharedPreferences.Editor editor = mSettings.edit();
		
		for (String key : map.keySet()) {
			long value = map.get(key);
			editor.putLong(key, value);
		}
		
		editor.commit();
	}

	/**
	 * If the key was stored with a non-long type, SharedPreferences.getLong throws
	 * ClassCastException instead of returning the default.
	 */
	public long getLong(String id, long defaultValue) {
		return mSettings.getLong(id, defaultValue);
	}

	public void writeLong(String id, long value) {
		SharedPreferences.Editor editor = mSettings.edit();

		editor.putLong(id, value);

		editor.commit();
	}

}
