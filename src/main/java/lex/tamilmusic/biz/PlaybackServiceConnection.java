package lex.tamilmusic.biz;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the bound AudioService in the screen and brings the screen in step with it: a recreated
 * screen takes its playlist back from the service, then the list, seek bar, indicators and title
 * follow the service.
 */
public class PlaybackServiceConnection implements ServiceConnection {

	private final Audio51906 activity;

	public PlaybackServiceConnection(final Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		final AudioService service = ((AudioService.LocalBinder) binder).getService();
		activity.audioService = service;
		activity.serviceBound = true;

		final Playlist servicePlaylist = service.getPlaylist();
		if (activity.playlist == null && servicePlaylist != null
				&& activity.getClass().getName().equals(servicePlaylist.getActivityClassName())) {
			activity.playlist = servicePlaylist;
		}
		if (activity.playlist != null) {
			activity.bindPlaylistToList(activity.getListView());
		}
		activity.updateSeekBar();
		activity.updateShuffleIcon(activity.getPlaylistMode());
		activity.updateRepeatIcon(activity.getRepeatMode());
		if (activity.isPlayingPlaylist() && service.hasCurrentTrack()) {
			activity.setTrackTitle(service.getNowPlayingText());
			if (service.getState() == PlayerState.Paused) activity.startTimeBlink();
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
		activity.updateSeekBar();
	}
}
