/*
 * Updates the audio list activity's controls from playback broadcasts, which the activity
 * registers in onStart for state, position, now-playing text and error actions. Broadcasts are
 * ignored unless the service is playing the activity's own playlist. A state change adjusts the
 * title, seek bar, play and pause buttons and the paused-time blink, then redraws the list;
 * position changes move the seek bar and time, and text and error broadcasts set the title.
 */
package lex.tamilmusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class AudioServiceReceiver extends BroadcastReceiver {

	final Audio51906 activity;

	public AudioServiceReceiver(Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		/*
		 * Only respond to playlist events if a playlist is being played.
		 */
		if (!activity.isPlayingPlaylist()) return;

		if ("lex.tamilmusic.biz.broadcast.STATE_CHANGED".equals(action)) {
			String stateText =
				intent.getStringExtra("lex.tamilmusic.biz.extra.STATE");
			intent.getIntExtra(
				"lex.tamilmusic.biz.extra.PLAYER_TYPE", 0
			);

			// valueOf throws if the STATE extra is missing or names no PlayerState.
			PlayerState state = PlayerState.valueOf(stateText);
			switch(state) {
			case Preparing:
				if (activity.audioService != null) {
					activity.setTrackTitle(
						activity.audioService.getNowPlayingText()
					);
				}
				activity.updatePlayPauseVisibility(true);
				activity.stopTimeBlink();

				if (activity.seekBar != null) activity.seekBar.setProgress(0);
				activity.setCurrentTimeText("0:00");
				break;

			case Stopped:
				activity.resetSeekBar();
				activity.updatePlayPauseVisibility(false);
				activity.stopTimeBlink();

				// When stopped, the title is cleared unless it already shows the no-track text.
				if (
					activity.statusText != null &&
					!activity.statusText.equals(activity.getString(R.string.no_track))
				) {
					activity.setTrackTitle("");
				}
				break;

			case Playing:
				activity.updateSeekBar();
				activity.updatePlayPauseVisibility(true);
				activity.stopTimeBlink();
				break;

			case Paused:
				activity.updatePlayPauseVisibility(false);
				activity.startTimeBlink();
				break;

			default:
				break;
			}
			// Rows are redrawn after every state change so each shows the new player state.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		} else if ("lex.tamilmusic.biz.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				int progress = intent.getIntExtra("lex.tamilmusic.biz.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(progress);
				activity.setCurrentTimeText(TimeFormatter.format(progress));
			}
		} else if ("lex.tamilmusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlaying = intent.getStringExtra("lex.tamilmusic.biz.extra.NOW_PLAYING_TEXT");
			// Empty now-playing text becomes the no-track string; while the service is stopped,
			// any other text is blanked unless the title already shows that string.
			if (
				nowPlaying == null ||
				nowPlaying.length() == 0
			) {
				nowPlaying = activity.getString(R.string.no_track);
			} else if (
				activity.audioService != null &&
				activity.audioService.getState() == PlayerState.Stopped &&
				activity.statusText != null && !activity.statusText.equals(
					activity.getString(R.string.no_track)
				)
			) {
				nowPlaying = "";
			}
			activity.setTrackTitle(nowPlaying);
		} else if ("lex.tamilmusic.biz.broadcast.ERROR".equals(action)) {
			String msg = intent.getStringExtra("lex.tamilmusic.biz.extra.ERROR_MESSAGE");
			if (msg != null) {
				activity.setTrackTitle(msg);
			}
		}
	}
}
