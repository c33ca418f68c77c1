package lex.tamilmusic.biz;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * The versionName of this package's manifest, or "" when it can't be read.
	 */
	public static String getVersionName(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
