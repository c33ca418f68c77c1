package lex.tamilmusic.biz;

import android.content.Context;

/**
 * Builds a screen's playlist. loadTracks adds the tracks of the screen's four arrays as they are;
 * without it the playlist starts empty (Audio51906_PlaylistManager fills it when expanding).
 */
public class PlaylistBuilder {

	private final Context context;
	private String folder;
	private String activityClassName;
	private PlaylistRefreshMode refreshMode = PlaylistRefreshMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String[][] tracks;
	private boolean tracksMissing;

	public PlaylistBuilder(final Context context) {
		this.context = context;
	}

	public PlaylistBuilder setFolder(final String folder) {
		this.folder = folder;
		return this;
	}

	public PlaylistBuilder setRefreshMode(final PlaylistRefreshMode mode) {
		refreshMode = mode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(final PlaylistMode mode) {
		playlistMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(final RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	public PlaylistBuilder setActivityClassName(final String className) {
		activityClassName = className;
		return this;
	}

	/**
	 * Reads the screen's arrays <ScreenClass>_track_files, _titles, _descriptions and _types, the
	 * screen being the given context's class.
	 */
	public PlaylistBuilder loadTracks(final Context screen) {
		tracks = new String[][] { getTrackArray(screen, "_track_files"), getTrackArray(screen, "_track_titles"),
				getTrackArray(screen, "_track_descriptions"), getTrackArray(screen, "_track_types") };
		for (final String[] array : tracks) {
			tracksMissing |= array == null || tracks[0] == null || array.length != tracks[0].length;
		}
		return this;
	}

	/**
	 * Null without a folder, or when loadTracks found an array missing or of another length. The
	 * activity class name defaults to the builder's context, the screen.
	 */
	public Playlist build() {
		if (folder == null || tracksMissing) return null;
		final Playlist playlist = new Playlist(folder,
				activityClassName != null ? activityClassName : context.getClass().getName(), refreshMode,
				playlistMode, repeatMode);
		if (tracks != null) {
			for (int i = 0; i < tracks[0].length; i++) {
				playlist.add(new AudioItem(tracks[0][i], tracks[1][i], tracks[2][i], TrackType.fromName(tracks[3][i])));
			}
		}
		return playlist;
	}

	/**
	 * The string array named after the screen's class and the suffix, or null when there is none.
	 */
	static String[] getTrackArray(final Context screen, final String suffix) {
		final int id = screen.getResources().getIdentifier(screen.getClass().getSimpleName() + suffix, "array",
				screen.getPackageName());
		return id != 0 ? screen.getResources().getStringArray(id) : null;
	}
}
