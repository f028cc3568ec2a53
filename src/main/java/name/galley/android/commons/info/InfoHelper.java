/*
 * Reads the versionName that the package manager records for the context's own package, giving
 * null when that package cannot be found.
 */
package name.galley.android.commons.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class InfoHelper {
	
	/**
	 * @param ctx context of the application
	 * @return the versionName of the context's own package, or null when it is not found
	 */
	public static String getVersionName(Context ctx) {
		String versionName = null;
		
		final PackageManager pm = ctx.getPackageManager();
		try {
			// Flags of 0 ask for no optional package details; only versionName is read.
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}

}
