package lex.tamilmusic.biz;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the asset folder they live in, the current track, the player
 * state and the shuffle and repeat modes. Two playlists are the same playlist when they belong to
 * the same screen and folder, whatever their items, order or state.
 */
public class Playlist {

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private final String folder;
	private final String activityClassName;
	final PlaylistRefreshMode refreshMode;
	/** When the items were expanded from the track arrays (ms since the epoch); 0 when never. */
	long expandedAt;
	private int currentIndex = -1;
	private PlayerState playerState = PlayerState.Stopped;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	/** Item indices in shuffled play order; null until shuffled, and after the items change. */
	private int[] order;

	Playlist(final String folder, final String activityClassName, final PlaylistRefreshMode refreshMode,
			final PlaylistMode playlistMode, final RepeatMode repeatMode) {
		this.folder = folder;
		this.activityClassName = activityClassName;
		this.refreshMode = refreshMode;
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
	}

	final void add(final AudioItem item) {
		items.add(item);
		order = null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index outside the playlist. */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(final int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(final int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) return i;
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).getUri(), uri)) return i;
		}
		return -1;
	}

	public String getFolder() {
		return folder;
	}

	String getActivityClassName() {
		return activityClassName;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(final PlayerState state) {
		playerState = state;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(final PlaylistMode mode) {
		playlistMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(final RepeatMode mode) {
		repeatMode = mode;
	}

	/**
	 * A new random play order for SHUFFLE. The current track comes first, so every other track
	 * follows it before the order ends.
	 */
	public void shuffle() {
		final Random random = new Random();
		final int[] shuffled = new int[items.size()];
		for (int i = 0; i < shuffled.length; i++) {
			final int j = random.nextInt(i + 1);
			shuffled[i] = shuffled[j];
			shuffled[j] = i;
		}
		for (int i = 0; i < shuffled.length; i++) {
			if (shuffled[i] == currentIndex) {
				shuffled[i] = shuffled[0];
				shuffled[0] = currentIndex;
			}
		}
		order = shuffled;
	}

	/** The item index at a position of the play order. */
	private int indexAt(final int position) {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			if (order == null) shuffle();
			return order[position];
		}
		return position;
	}

	/** The current track's position in the play order, -1 when there is none. */
	private int currentPosition() {
		for (int position = 0; position < items.size(); position++) {
			if (indexAt(position) == currentIndex) return position;
		}
		return -1;
	}

	/**
	 * Makes the next track of the play order current; with no current track that is the first.
	 * ONE_TRACK keeps the current track when advancing AUTOMATIC and acts as OFF when MANUAL;
	 * ALL_TRACKS wraps to the start; OFF has no next after the last track. False, with the current
	 * index unchanged, when there is no next track.
	 */
	public boolean moveToNext(final AdvanceMode mode) {
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = currentPosition() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Makes the previous track of the play order current, wrapping to the last only under
	 * ALL_TRACKS. False, with the current index unchanged, when there is no previous track.
	 */
	public boolean moveToPrevious() {
		int position = currentPosition() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Same screen and asset folder; false for null.
	 */
	public boolean isSamePlaylist(final Playlist other) {
		return other != null && TextUtils.equals(folder, other.folder)
				&& TextUtils.equals(activityClassName, other.activityClassName);
	}

	/**
	 * The same playlist with the same items at the same places and the same current track.
	 */
	public boolean isIdenticalTo(final Playlist other) {
		if (!isSamePlaylist(other) || other.items.size() != items.size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSame(items.get(i), other.items.get(i))) return false;
		}
		return true;
	}

	/**
	 * Whether both play their items in the same sequence (shuffled or not).
	 */
	public boolean hasSameOrder(final Playlist other) {
		if (other == null || other.items.size() != items.size()) return false;
		for (int position = 0; position < items.size(); position++) {
			if (!AudioItem.isSame(items.get(indexAt(position)), other.items.get(other.indexAt(position)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the playlist handed between the screen and Audio51906_PlaylistManager: its current
	 * index is -1 or one of its items, and a shuffle order has a place for every item. Logs and
	 * answers false when not.
	 */
	public static boolean checkConsistency() {
		final Playlist playlist = Audio51906_PlaylistManager.getPlaylist();
		final boolean consistent = playlist == null
				|| (playlist.currentIndex == -1 || playlist.isValidIndex(playlist.currentIndex))
				&& (playlist.order == null || playlist.order.length == playlist.items.size());
		if (!consistent) Log.w("Playlist", "Inconsistent playlist in " + playlist.folder);
		return consistent;
	}

	/**
	 * True when the screen's track types (its <ScreenClass>_track_types array) name a playlist
	 * file, which Audio51906_PlaylistManager expands.
	 */
	public static boolean isExpandable(final Context context) {
		final String[] types = PlaylistBuilder.getTrackArray(context, "_track_types");
		if (types != null) {
			for (final String type : types) {
				if (TrackType.fromName(type) == TrackType.PLAYLIST) return true;
			}
		}
		return false;
	}
}
