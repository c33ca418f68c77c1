/*
 * Launches the screen through Host, whose shadow media player knows the shipped tracks' durations.
 * The tests drive the screen by clicks, row taps, menu items and seek-bar callbacks, checking both
 * the bound AudioService and the views. Playback time moves only when a test advances the main
 * looper with idleFor, so positions and track ends are exact. Each helper settles after acting, so
 * posted work and started service intents run before the asserts.
 */
package lex.tamilmusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playback through the running screen: the controls, the track ends under each mode, the seek
 * bar, and a source that can't play.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * JUnit makes a new instance for each test, so each test also gets its own Host and media
	 * table.
	 */
	private final Host host = new Host();
	private Audio51906 activity;
	private AudioService service;

	@Before
	public void launch() {
		// After launch the first track starts by itself, and the setup waits for that before any
		// test acts.
		activity = host.launch();
		service = host.service(AudioService.class);
		// From the start, track 0 plays by itself.
		assertTrue(host.settleUntil(() -> service.isPlaying()));
		assertEquals("First tone", service.getNowPlayingText());
	}

	private void click(final int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void tapRow(final int position) {
		// Taps with no row view, using the position as both position and id. The method then waits
		// for the service to play that row's title.
		activity.getListView().performItemClick(null, position, position);
		host.settle();
		assertTrue(host.settleUntil(() -> service.isPlaying()));
		assertEquals(activity.playlist.getItem(position).getTitle(), service.getNowPlayingText());
	}

	private String text(final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets the current track play to its end. */
	private void finishTrack() {
		// Advances by the time left in the track. For example, a 3000 ms track at 1200 ms advances
		// 1800 ms, which reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() - service.getPosition()));
		host.settle();
	}

	@Test
	public void rowTapPlaysThatTrackAndPauseThenPlayResumes() {
		tapRow(2);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals("Third tone", service.getNowPlayingText());
		assertEquals("Third tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		// Plays 1.2 s of looper time before pausing, so the paused position must be at least 1200.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(PlayerState.Paused, activity.playlist.getPlayerState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		final int position = service.getPosition();
		assertTrue(position >= 1200);
		// While paused the current time blinks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals("Third tone", service.getNowPlayingText());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		// It goes on from where it was; the time spent paused does not count.
		assertTrue(service.getPosition() >= position && service.getPosition() < position + 700);

		// Stop is a menu item rather than a view, so it goes through the shadow's clickMenuItem.
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousPlayOnThisPlaylistAndOnlyMoveWithNoServiceBound() {
		click(R.id.next);
		assertTrue(host.settleUntil(() -> service.isPlaying() && "Second tone".equals(service.getNowPlayingText())));
		assertEquals(1, activity.playlist.getCurrentIndex());
		click(R.id.prev);
		assertTrue(host.settleUntil(() -> service.isPlaying() && "First tone".equals(service.getNowPlayingText())));

		// The service goes away: the controls only move the screen's own current track.
		for (final ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
			// Only the activity's playback connection is told of the disconnect. The service
			// itself keeps running, and its still-playing First tone is checked below.
			if (connection instanceof PlaybackServiceConnection) {
				connection.onServiceDisconnected(new ComponentName(activity, AudioService.class));
			}
		}
		assertNull(activity.audioService);
		// From index 0, two nexts reach 2 and one prev returns to 1, while the service goes on
		// playing First tone.
		click(R.id.next);
		click(R.id.next);
		assertEquals(2, activity.playlist.getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, activity.playlist.getCurrentIndex());
		assertEquals("First tone", service.getNowPlayingText());
	}

	@Test
	public void recreatedScreenTakesItsPlaylistBackFromTheService() {
		tapRow(1);
		// recreate builds a new activity instance. assertSame shows that the new screen reuses the
		// service's playlist object instead of building its own.
		host.controller.recreate();
		activity = host.controller.get();
		assertSame(service.getPlaylist(), activity.playlist);
		assertEquals(4, activity.getListAdapter().getCount());
		assertEquals("Second tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void trackEndsFollowTheRepeatMode() {
		// OFF: the last track's end stops playback.
		tapRow(3);
		// Track 3 is the last of four. With repeat off, its end stops playback and leaves the
		// index at 3.
		finishTrack();
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(3, activity.playlist.getCurrentIndex());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		// ONE_TRACK: the same track plays again from its start.
		click(R.id.indicator_repeat_box);
		// Each click on the repeat box steps the mode from OFF to ONE_TRACK here, and to
		// ALL_TRACKS on the next click.
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		tapRow(1);
		finishTrack();
		assertTrue(host.settleUntil(() -> service.isPlaying()));
		assertEquals(1, activity.playlist.getCurrentIndex());
		// A position under 1000 ms shows the track restarted from its start rather than moving on.
		assertTrue(service.getPosition() < 1000);

		// ALL_TRACKS: the last track's end wraps to the first.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		tapRow(3);
		finishTrack();
		assertTrue(host.settleUntil(() -> service.isPlaying()));
		assertEquals(0, activity.playlist.getCurrentIndex());
		assertEquals("First tone", text(R.id.track_title));
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() {
		// Shuffle is switched on while track 0 plays. Three more track ends then give four
		// distinct indices out of four tracks, so nothing repeats. The fifth end stops playback.
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
		final Set<Integer> played = new HashSet<Integer>();
		played.add(activity.playlist.getCurrentIndex());
		for (int i = 0; i < 3; i++) {
			finishTrack();
			assertTrue(host.settleUntil(() -> service.isPlaying()));
			played.add(activity.playlist.getCurrentIndex());
		}
		assertEquals(4, played.size());
		finishTrack();
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void draggingTheSeekBarShowsTheTimeAndSeeksWhenLetGo() {
		tapRow(1);
		final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The seek bar's range is the track duration in milliseconds.
		assertEquals(service.getDuration(), seekBar.getMax());
		final SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		// Calls the listener by hand with fromUser true, as a drag would. While dragging, only the
		// label changes: 2500 ms reads "0:02", and a position still under 1000 shows no seek has
		// happened yet.
		seekBar.setProgress(2500);
		listener.onProgressChanged(seekBar, 2500, true);
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(service.getPosition() < 1000);

		// Letting go seeks to 2500. The upper bound allows under 100 ms of play during the settle
		// that follows.
		listener.onStopTrackingTouch(seekBar);
		host.settle();
		assertTrue(service.getPosition() >= 2500 && service.getPosition() < 2600);
		assertTrue(seekBar.getProgress() >= 2500);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void unplayableSourceShowsItsErrorMessage() {
		// The .invalid domain never resolves, so this source can't play. It becomes row 4, after
		// the four shipped tracks.
		activity.playlist.add(new AudioItem("http://example.invalid/gone.mp3", "Gone", "", TrackType.AUDIO));
		activity.getListView().performItemClick(null, 4, 4);
		host.settle();
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(activity.getString(R.string.playback_unable_to_play, "Gone"), text(R.id.track_title));
	}
}
