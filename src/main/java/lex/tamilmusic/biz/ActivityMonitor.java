package lex.tamilmusic.biz;

import android.app.Activity;

/**
 * Life-cycle hooks that each screen calls. They stood for app-wide tracking that fed ads and
 * analytics; this app has neither (AnalyticsSettings.isEnabled() is false), so the hooks record
 * nothing, and a transition simply runs the next step.
 */
public final class ActivityMonitor {

	private ActivityMonitor() {
	}

	public static void onActivityCreate(final Activity activity) {
	}

	public static void onActivityCreateFinished(final Activity activity) {
	}

	public static void onActivityStart(final Activity activity) {
	}

	public static void onActivityResume(final Activity activity) {
	}

	public static void onActivityPause(final Activity activity) {
	}

	public static void onActivityStop(final Activity activity) {
	}

	public static void onActivityDestroy(final Activity activity) {
	}

	public static void onActivityBackPressed(final Activity activity) {
	}

	public static void reset() {
	}

	/**
	 * Runs the runnable, which starts the next screen.
	 */
	public static void runWithTransition(final Activity activity, final Runnable runnable) {
		runnable.run();
	}
}
