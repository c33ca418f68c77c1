/*
 * Drives one MediaPlayer through reset, data source, asynchronous prepare and start, with the
 * playlist's current index choosing the track and setState mirroring each transition into the
 * playlist and a STATE_CHANGED broadcast. Commands arrive through onStartCommand, and the player's
 * callbacks either move on or stop when a track ends or fails. A receiver for the cache's
 * DOWNLOADED and ALREADY_IN_CACHE broadcasts can switch to a freshly cached copy. The prepared
 * flag guards calls that need a prepared player. PLAY, PREVIOUS and NEXT do nothing until
 * setPlaylist has given the service a playlist.
 */
package lex.tamilmusic.biz;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it (action START) and send
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT through startService; every change goes out as a broadcast
 * that AudioServiceReceiver reads. The playlist's player state is kept in step.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Lets a client in the same process reach this service object directly; onBind hands out the
	 * single instance held in binder.
	 */
	public class LocalBinder extends Binder {
		public AudioService getService() {
			return AudioService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * Changed only through setState, so the playlist and the broadcast receivers hear of every
	 * change.
	 */
	private PlayerState state = PlayerState.Stopped;
	/** The item loaded into the player; null while stopped. */
	private AudioItem currentItem;
	/**
	 * True only from onPrepared until the next reset; while false, getPosition and getDuration
	 * return -1, and seekTo and resuming are skipped.
	 */
	private boolean prepared;
	/** Whether a download reported with AUTOPLAY starts playing; a screen's own command turns it off. */
	private boolean autoPlay = true;
	/**
	 * The last PLAYER_TYPE extra sent with a command; it is kept when a command lacks the extra
	 * and is echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The downloaded URI is looked up in the playlist; when the index is valid, that track
			// becomes current and plays from TO_PATH, the local copy, rather than from its remote
			// URI.
			if (!autoPlay || !intent.getBooleanExtra("lex.tamilmusic.biz.extra.AUTOPLAY", false) || playlist == null)
				return;
			final int index = playlist.indexOfUri(intent.getStringExtra("lex.tamilmusic.biz.extra.FROM_URI"));
			if (playlist.isValidIndex(index)) {
				playlist.setCurrentIndex(index);
				playCurrent(intent.getStringExtra("lex.tamilmusic.biz.extra.TO_PATH"));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// This one player is reused for every track through reset and is released only in
		// onDestroy.
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// These are the cache service's actions, not FileDownloader's; the DEFAULT category lets
		// intents that carry it match.
		final IntentFilter filter = new IntentFilter("lex.tamilmusic.biz.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("lex.tamilmusic.biz.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Unregistering comes before release, so no further cache broadcast can reach playCurrent
		// once the player is null.
		unregisterReceiver(cacheReceiver);
		player.release();
		player = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent, or one without an action, is ignored; START_NOT_STICKY keeps the system
		// from recreating the service just to redeliver nothing.
		final String action = intent != null ? intent.getAction() : null;
		if (action == null) return START_NOT_STICKY;
		// Read before dispatch, so the state broadcasts sent by this same command already carry
		// the new player type.
		playerType = intent.getIntExtra("lex.tamilmusic.biz.extra.PLAYER_TYPE", playerType);
		if (action.equals(getPlayAction())) {
			// -1 when TRACK_INDEX is missing; play treats it as invalid and falls back to the
			// current or the first index.
			play(intent.getIntExtra("lex.tamilmusic.biz.extra.TRACK_INDEX", -1));
		} else if (action.equals(getPauseAction())) {
			// Pause only applies while playing; a pause sent during Preparing is ignored, and
			// onPrepared still starts the track.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getPreviousAction())) {
			// The playlist moves its own current index; playCurrent runs only when the move is
			// reported as done. MANUAL marks a user's skip, as opposed to the AUTOMATIC advance
			// after a track ends.
			if (playlist != null && playlist.moveToPrevious()) playCurrent(null);
		} else if (action.equals(getNextAction())) {
			if (playlist != null && playlist.moveToNext(AdvanceMode.MANUAL)) playCurrent(null);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Screens can build their command intents from these getters; onStartCommand compares against
	 * the same strings.
	 */
	public String getPlayAction() {
		return "lex.tamilmusic.biz.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "lex.tamilmusic.biz.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "lex.tamilmusic.biz.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "lex.tamilmusic.biz.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "lex.tamilmusic.biz.audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Does not push the player's state to the new playlist; call update afterwards for that.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	/** Gives the (possibly new) playlist the player's state. */
	public void update() {
		if (playlist != null) playlist.setPlayerState(state);
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		// Empty when nothing is loaded or the title is null; AudioServiceReceiver shows its
		// no_track text for empty.
		return currentItem != null && currentItem.getTitle() != null ? currentItem.getTitle() : "";
	}

	public int getPosition() {
		// -1 while no track is prepared, for example during Preparing or after stop.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(final int position) {
		if (prepared) {
			// POSITION_CHANGED carries the requested position and is sent right after seekTo is
			// called, not when the seek finishes.
			player.seekTo(position);
			final Intent intent = broadcastIntent("lex.tamilmusic.biz.broadcast.POSITION_CHANGED");
			intent.putExtra("lex.tamilmusic.biz.extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(final RepeatMode mode) {
		if (playlist != null) playlist.setRepeatMode(mode);
	}

	public RepeatMode getRepeatMode() {
		// Without a playlist, OFF and SEQUENTIAL are reported, and setRepeatMode has no effect.
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/** A paused track asked for again resumes; any other track starts from its beginning. */
	private void play(final int requestedIndex) {
		if (playlist == null) return;
		// A valid requested index wins, then the playlist's current index, then 0. Example:
		// TRACK_INDEX missing (-1) with a valid current index 3 plays track 3; if 0 is also
		// rejected, the next check returns without any change.
		final int index = playlist.isValidIndex(requestedIndex) ? requestedIndex
				: playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		if (!playlist.isValidIndex(index)) return;
		playlist.setCurrentIndex(index);
		// Same URI, title and type as the loaded item on a prepared player: a paused track resumes
		// where it stopped, and a playing one is left alone. During Preparing, prepared is false,
		// so asking for the same track restarts its preparation.
		if (prepared && AudioItem.isSame(currentItem, playlist.getItem(index))) {
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
		} else {
			playCurrent(null);
		}
	}

	/**
	 * Loads the playlist's current track, from path when one is given (a cached copy), else from
	 * the playlist's asset folder or its own URI, and prepares it; onPrepared starts it.
	 */
	private void playCurrent(final String path) {
		// reset comes first so setDataSource is legal whatever state the player was in.
		// currentItem is set before the broadcasts so that receivers calling getNowPlayingText see
		// the new track.
		final AudioItem item = playlist.getCurrentItem();
		player.reset();
		prepared = false;
		currentItem = item;
		sendBroadcast(broadcastIntent("lex.tamilmusic.biz.broadcast.TRACK_CHANGED"));
		final Intent textIntent = broadcastIntent("lex.tamilmusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("lex.tamilmusic.biz.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(textIntent);
		setState(PlayerState.Preparing);
		try {
			// A given path wins even for an asset item. Assets are opened as a descriptor with an
			// offset and a length because the track is only a slice of the package file.
			if (path == null && item.isAsset()) {
				// The playlist's folder and the item's URI are joined with a slash; folder "songs"
				// and URI "a.mp3" give "songs/a.mp3".
				final AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// Closed in finally, whether or not setDataSource succeeded.
					fd.close();
				}
			} else {
				player.setDataSource(path != null ? path : item.getUri());
			}
			// Returns at once; the state stays Preparing until onPrepared or onError runs.
			player.prepareAsync();
		} catch (final IOException e) {
			// Every one of these setup failures stops the player and broadcasts an ERROR that
			// names the item.
			fail(item);
		} catch (final IllegalArgumentException e) {
			fail(item);
		} catch (final IllegalStateException e) {
			fail(item);
		} catch (final SecurityException e) {
			fail(item);
		}
	}

	private void stop() {
		// reset returns the player to idle without releasing it, so the next playCurrent can reuse
		// it.
		player.reset();
		prepared = false;
		currentItem = null;
		setState(PlayerState.Stopped);
	}

	/** Stops, then reports that the item could not be played. */
	private void fail(final AudioItem item) {
		stop();
		final Intent intent = broadcastIntent("lex.tamilmusic.biz.broadcast.ERROR");
		// Names the title, or the URI when the title is null or empty.
		intent.putExtra("lex.tamilmusic.biz.extra.ERROR_MESSAGE", getString(R.string.playback_unable_to_play,
				item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : item.getUri()));
		sendBroadcast(intent);
	}

	private void setState(final PlayerState newState) {
		// Assigned before update so the playlist gets the new value. AudioServiceReceiver turns
		// the broadcast name back into a PlayerState with valueOf.
		state = newState;
		update();
		final Intent intent = broadcastIntent("lex.tamilmusic.biz.broadcast.STATE_CHANGED");
		intent.putExtra("lex.tamilmusic.biz.extra.STATE", newState.name());
		intent.putExtra("lex.tamilmusic.biz.extra.PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private Intent broadcastIntent(final String action) {
		final Intent intent = new Intent(action);
		// Every broadcast from this service carries the DEFAULT category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		// Set before start, so code reacting to the Playing broadcast finds a prepared player.
		prepared = true;
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	/** A finished track gives way to the next one the playlist's modes allow, or playback stops. */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		// When moveToNext reports no next track, stop resets the player, clears currentItem and
		// broadcasts Stopped.
		if (playlist != null && playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
			playCurrent(null);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		if (currentItem != null) {
			fail(currentItem);
		} else {
			stop();
		}
		return true;
	}
}
