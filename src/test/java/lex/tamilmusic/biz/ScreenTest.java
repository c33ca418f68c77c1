/*
 * Checks what the main screen shows and what its menus do. That covers the rendered text, the
 * share texts for the whole screen and for a single row, the About dialog's version, and whether
 * shuffle and repeat settings persist. Most tests launch the activity through Host and render it
 * as text with Start.screen. Sharing is read back from the next activity the test activity
 * started.
 */
package lex.tamilmusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Reads the text of the share intent that the activity started last.
	 */
	private static String shareText(final Audio51906 activity) {
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launcherOpensTheScreenWithTheShippedTracks() {
		// Expects the action bar title, the Share and About entries, four shipped tracks, and the
		// first track marked current.
		final Audio51906 activity = new Host().launch();
		final String screen = Start.screen(activity);
		assertTrue(screen, screen.contains("Action bar: Tamil Music"));
		assertTrue(screen, screen.contains("[Share]") && screen.contains("[About]"));
		assertEquals(4, activity.getListAdapter().getCount());
		assertTrue(screen, screen.contains("> First tone"));
	}

	@Test
	public void shareWithNothingPlayedTellsTheScreenTitle() {
		// No service and nothing played: the screen's title.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
		// Built without Host and with AudioService unbindable, the activity has played nothing, so
		// sharing falls back to the screen title.
		final Audio51906 idle = Robolectric.buildActivity(Audio51906.class).setup().get();
		shadowOf(idle).clickMenuItem(R.id.share);
		assertEquals("Listening to Tamil Music", shareText(idle));
	}

	@Test
	public void shareTellsThePlayingTrack() {
		final Audio51906 activity = new Host().launch();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to First tone", shareText(activity));
	}

	@Test
	public void rowShareNamesArtistAlbumAndYear() {
		final Audio51906 activity = new Host().launch();
		// Replaces the playlist with one track that has artist, album and year.
		activity.playlist = new Playlist(Host.FOLDER, Audio51906.class.getName(), PlaylistRefreshMode.AUTOMATIC,
				PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
		activity.playlist.add(new AudioItem("http://127.0.0.1/a.mp3", "Song", "", TrackType.AUDIO, "Singer", "Album", "1999"));
		final RoboMenuItem share = new RoboMenuItem(0);
		// The context item with group 4 and id 0 shares row 0, giving the format "title (artist,
		// album, year) uri".
		share.setGroupId(4);
		activity.onContextItemSelected(share);
		assertEquals("Listening to Song (Singer, Album, 1999) http://127.0.0.1/a.mp3", shareText(activity));
	}

	@Test
	public void aboutShowsTheManifestVersion() {
		final Audio51906 activity = new Host().launch();
		shadowOf(activity).clickMenuItem(R.id.about);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The About dialog shows the version from the manifest.
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void menuShuffleAndRepeatSurviveARestart() {
		final Host host = new Host();
		// One Host is reused so the second launch sees what the first one stored. Shuffle is set
		// through the menu, then repeat-all on the same activity, before it is paused, stopped and
		// destroyed.
		shadowOf(host.launch()).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(host.controller.get()).clickMenuItem(R.id.repeat_mode_all);
		host.controller.pause().stop().destroy();

		final Audio51906 again = host.launch();
		// After relaunch, shuffle comes back on the playlist, repeat-all on the service, and the
		// repeat indicator shows the repeat-all icon.
		assertEquals(PlaylistMode.SHUFFLE, again.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
		final Drawable icon = ((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable();
		assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(icon).getCreatedFromResId());
	}
}
