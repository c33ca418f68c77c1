/*
 * Launches the app under Robolectric with Host standing in for the phone, waits for it to settle,
 * and prints the screen as plain text. The main method makes it runnable outside a test runner,
 * exiting with 0 on success and 1 on failure. screen renders the action bar title, the menu
 * titles, each playlist row with the current one marked, the now-playing title, the times and the
 * play/pause state. ScreenTest asserts on that same text.
 */
package lex.tamilmusic.biz;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric with the Host doing the phone's part, and prints what the
 * screen shows once it has settled.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Runs this class through JUnitCore and prints each failure's stack trace before exiting.
	 */
	public static void main(final String[] args) {
		final Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		final Host host = new Host();
		final Audio51906 activity = host.launch();
		// Lets pending work finish, so the printout shows the settled screen.
		host.settle();
		System.out.println(screen(activity));
	}

	/**
	 * Each list row prints as "text1 | text2", prefixed "> " when it is the playlist's current
	 * index and two spaces otherwise.
	 */
	static String screen(final Audio51906 activity) {
		final StringBuilder out = new StringBuilder();
		out.append("Action bar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
		// A platform menu, as the action bar would hand it in.
		final Menu menu = new PopupMenu(activity, activity.getListView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		out.append("Menu:");
		for (int i = 0; i < menu.size(); i++) {
			out.append(" [").append(menu.getItem(i).getTitle()).append(']');
		}
		out.append('\n');
		final ListAdapter adapter = activity.getListAdapter();
		// A null adapter prints no rows rather than failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final View row = adapter.getView(i, null, activity.getListView());
			out.append(i == activity.playlist.getCurrentIndex() ? "> " : "  ")
					.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(" | ")
					.append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
		}
		out.append("Now playing: ").append(text(activity, R.id.track_title)).append('\n');
		out.append("Time: ").append(text(activity, R.id.time_current)).append(" / ")
				.append(text(activity, R.id.time_total)).append('\n');
		// A visible play button is reported as "play"; otherwise the pause control is showing.
		out.append("Showing: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause");
		return out.toString();
	}

	private static CharSequence text(final Audio51906 activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
