package lex.tamilmusic.biz;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;

/**
 * Action bar helpers that answer from the manifest: the screens it declares, their labels and the
 * parent each one names.
 */
public final class ActionBarUtils {

	private ActionBarUtils() {
	}

	private static ActivityInfo[] getActivities(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES).activities;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The activity's place among the manifest's activities, or -1 when it is not declared.
	 */
	public static int getActivityIndex(final Activity activity) {
		final ActivityInfo[] activities = getActivities(activity);
		if (activities != null) {
			for (int i = 0; i < activities.length; i++) {
				if (activities[i].name.equals(activity.getClass().getName())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The label of the manifest's activity at index, or the application's label for an index
	 * that names none.
	 */
	public static String getActivityTitle(final Context context, final int index) {
		final ActivityInfo[] activities = getActivities(context);
		final PackageManager pm = context.getPackageManager();
		if (activities != null && index >= 0 && index < activities.length) {
			return activities[index].loadLabel(pm).toString();
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}

	/**
	 * The parent activity that the manifest names for this one, or null when it names none or
	 * the class can't be loaded.
	 */
	public static Class<?> getUpClass(final Activity activity) {
		try {
			final String parent = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
					.parentActivityName;
			return parent != null ? Class.forName(parent) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static void setHomeAsUp(final ActionBar actionBar, final boolean homeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setHomeButtonEnabled(homeAsUp);
	}

	/**
	 * Up goes to the manifest's parent through an ACTION_MAIN intent when the parent intent names
	 * a class that isn't in the program.
	 */
	public static boolean shouldRedirectUp(final String className) {
		try {
			Class.forName(className);
			return false;
		} catch (ClassNotFoundException e) {
			return true;
		}
	}

	/**
	 * Whether the program has a dashboard screen to go up to.
	 */
	public static boolean canNavigateToDashboard() {
		return !shouldRedirectUp("lex.tamilmusic.biz.Dashboard_000");
	}
}
