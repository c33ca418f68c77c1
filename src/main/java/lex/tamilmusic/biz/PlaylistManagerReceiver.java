/*
 * Installs playlists delivered by the playlist manager service into the audio list activity. On
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED it takes the playlist from the manager's static slot,
 * applies the repeat and shuffle modes kept in preferences, syncs the service, rebinds the list
 * and updates the indicators; only the loaded case saves the playlist again and refreshes the seek
 * bar. PLAYLIST_NOT_LOADED falls back to expandPlaylist, and a finished expansion or an
 * ERROR_EXPANDING status hides the refresh spinner.
 */
package lex.tamilmusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio51906 activity;

	public PlaylistManagerReceiver(Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean activePlaylistWasUpdated = true;
		String action = intent.getAction();

		if ("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Compares the service's playlist with the one the activity held before the new one
			// replaces it. The flag stays true only when the service is bound and has no playlist
			// or the same one, so the audioService calls guarded by it never run on null.
			if (activity.audioService == null ||
				activity.audioService.getPlaylist() != null &&
				!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				activePlaylistWasUpdated = false;
			}

			/*
			 * Repeat and shuffle modes come from the preferences, so apply them
			 * to the loaded playlist.
			 */
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();

			Playlist loadedPlaylist = Audio51906_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);

				// syncServicePlaylist carries the current track and player state over before the
				// service is given the new playlist.
				activity.syncServicePlaylist(activity.playlist);

				activity.bindPlaylistToList(activity.getListView());

				activity.updateShuffleIcon(activity.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());

				// The loaded playlist is written back through the manager, with the modes just
				// applied.
				activity.savePlaylist();

				if (activePlaylistWasUpdated) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.update();
				}

				activity.updateSeekBar();

				// The time blink restarts when the service holds this playlist in the paused
				// state.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.startTimeBlink();
				}
			}
		} else if ("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved playlist, so it is rebuilt from the resource arrays.
			activity.expandPlaylist();
		} else if ("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService == null ||
				activity.audioService.getPlaylist() != null &&
				!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				activePlaylistWasUpdated = false;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();

			Playlist loadedPlaylist = Audio51906_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.bindPlaylistToList(activity.getListView());

				activity.updateShuffleIcon(activity.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());

				if (activePlaylistWasUpdated) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.update();
				}
			}
			activity.hideRefreshProgress();
		} else if ("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.ERROR".equals(action)) {
			String msg = intent.getStringExtra("lex.tamilmusic.biz.PlaylistManager.extra.STATUS");
			if (msg != null) {
				// valueOf throws if STATUS names no PlaylistStatus; only ERROR_EXPANDING is acted
				// on.
				PlaylistStatus status = PlaylistStatus.valueOf(msg);
				switch (status) {
				case ERROR_EXPANDING :
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
