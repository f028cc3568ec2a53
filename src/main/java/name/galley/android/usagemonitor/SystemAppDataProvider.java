package name.galley.android.usagemonitor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SystemAppDataProvider implements AppDataProvider {
	
	private final String mPackageName;
	private final Context mCtx;

	/**
	 * 
	 * @param ctx context used to access the package manager
	 * @param packageName package name of the application
	 */
	public SystemAppDataProvider(Context ctx, String packageName) {
		mCtx = ctx;
		mPackageName = packageName;
	}
	
	public int getVersionCode() {
		// Stays -1 when the package name is not found.
		int versionCode = -1;
		
		final PackageManager pm = mCtx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(mPackageName, 0);
			
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionCode;
	}

}
