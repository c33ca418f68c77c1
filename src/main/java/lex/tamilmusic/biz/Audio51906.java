/*
 * Drives a list screen that shows a playlist of audio tracks and controls a bound playback
 * service. onCreate builds the controls and either builds a fixed playlist from resources or asks
 * the playlist manager service to load or expand one. In the second case the result comes back by
 * broadcast to PlaylistManagerReceiver, which installs it through syncServicePlaylist and
 * bindPlaylistToList. onStart binds the playback service and registers three receivers, and onStop
 * undoes both, so audioService may be null and is checked before use. Commands go to the service
 * as intents; state changes return through AudioServiceReceiver, and shuffle and repeat modes are
 * kept in shared preferences.
 */
package lex.tamilmusic.biz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio51906 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog ids for showDialog, switched on in onCreateDialog and onPrepareDialog; the track-info
	 * choice opens DIALOG_PROGRESS_INDETERMINATE_DOWNLOAD, whose preparation starts the lookup
	 * task.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS_INDETERMINATE_DOWNLOAD = 3;

	/**
	 * Context-menu group ids: onCreateContextMenu puts the action in the group id and the row
	 * position in the item id, and onContextItemSelected switches on the group.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AUTOPLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD_SONG = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_SONG = 14;
	private static final int MENU_GROUP_PLAY_CACHED_SONG = 15;
	private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
	private static final int MENU_GROUP_STOP_PLAYBACK = 17;
	private static final int MENU_GROUP_SET_AUDIO_TIME = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	private static boolean debugEnabled = true;
	/**
	 * Static, so the home-as-up decision made in onCreate is computed on the first create in the
	 * process and reused by every later instance.
	 */
	private static HomeAsUpSettings settings = new HomeAsUpSettings();

	/**************************************************************************/
	/*** Audio Players */
	/**************************************************************************/

	AudioService audioService;

	/**
	 * When non-null it is called directly for downloads, deletions and progress resets; download
	 * and delete fall back to starting AudioCacheService with an intent when it is null.
	 */
	AudioCacheService audioCacheService;

	boolean cacheServiceBound;

	/**************************************************************************/
	/*** Service Connections */
	/**************************************************************************/

	private ServiceConnection playbackConnection = new PlaybackServiceConnection(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**************************************************************************/
	/*** Broadcast Receivers */
	/**************************************************************************/

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop, so it is registered once per start.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private BackgroundTask backgroundTask;
	ListLoaderTask listLoader;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**************************************************************************/
	/*** User Interface Elements */
	/**************************************************************************/

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;

	/**************************************************************************/
	/*** Track Info Dialog */
	/**************************************************************************/

	private View trackInfoView;
	/**
	 * Track-info values are saved in onSaveInstanceState and read back in onCreate, so
	 * onPrepareDialog can refill the dialog after recreation; trackInfoScrollY keeps the
	 * description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is pending; onPrepareDialog dismisses the progress dialog
	 * when it finds this null.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;

	/**************************************************************************/
	/*** Playlist state */
	/**************************************************************************/

	Playlist playlist;
	/**
	 * Added to list positions to get playlist indices in the click and context-menu handlers.
	 */
	private int listOffset;
	/**
	 * Scroll state taken in onRestoreInstanceState, then applied and cleared in onResume.
	 */
	private Parcelable listState;
	/**
	 * True when the playlist comes from the playlist manager service; gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh create; bindPlaylistToList may then start track 0, and clears it once
	 * the service is bound.
	 */
	boolean initialPlaylistLoad;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * then shows the spinner.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean refreshNeeded;
	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no-track
	 * string by AudioServiceReceiver.
	 */
	String statusText;
	/**
	 * Activity index from ActionBarUtils, filled in onCreate while still -1 and used for the
	 * fallback share title.
	 */
	int currentIndex = -1;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text on screen instead of
	 * queueing.
	 */
	private Toast toast = null;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice
	 * before the connection reports; onStop unbinds when either flag is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**************************************************************************/
	/*** Menu state */
	/**************************************************************************/

	private boolean ringtoneMenuEnabled = false;
	/**
	 * Gates for context-menu entries; each is checked when the menu is built and again when an
	 * item is chosen.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether the action bar share item gets a ShareActionProvider or is removed.
	 */
	private boolean shareActionEnabled = true;

	boolean resumeFlag = false;

	/**
	 * Posts track-info error and dismiss runnables from onPrepareDialog, so they run after dialog
	 * preparation returns.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	// Makes the current time blink while playback is paused.
	Blinker blinker = new Blinker(new CurrentTimeBlinkRunnable(this));
	/**
	 * Posted by updateSeekBar one second later while the service is playing.
	 */
	Runnable seekBarUpdater = new SeekBarUpdateRunnable(this);

	/**
	 * Builds the share sentence for one playlist item: the title with any of artist, album and
	 * year in parentheses, joined by commas, then the URI for remote items. For title T, artist A
	 * and album B the text is "T (A, B)"; with no title the URI alone is used, and a null item
	 * gives an empty string. Every path ends by formatting the text through R.string.listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// A remote item's URI follows the title and details, separated by one space.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks the request and hands the work to SetRingtoneService; success or failure arrives
	 * later through SetRingtoneReceiver, registered in onStart. External storage must be mounted,
	 * a playlist must exist, the index must be valid and the item must not be a live stream; only
	 * a ringtone, not a notification or alarm sound, also needs telephony. type must be one of the
	 * three RingtoneManager types, since getRingtoneTypeName throws for any other.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("lex.tamilmusic.biz.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("lex.tamilmusic.biz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("lex.tamilmusic.biz.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with a maximum age. The
	 * outcome is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver
	 * answers the latter by calling expandPlaylist. onCreate passes 0 instead of 24 hours while
	 * track info is being restored; onRestart passes 24 hours.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("lex.tamilmusic.biz.Audio51906.PlaylistManager.action.LOAD", null, this,
				Audio51906_PlaylistManager.class);
		intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.FILENAME", "Audio51906_playlist.json");
		intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the playlist in the list, creating the PlaylistAdapter once and afterwards only
	 * swapping its playlist. The scroll position stored by savePlaybackState is reapplied with
	 * setSelectionFromTop, defaulting to the top row. On the first load of a fresh create, and
	 * only once the service is bound, track 0 may start; if the service is not bound yet,
	 * initialPlaylistLoad stays set for a later call.
	 */
	void bindPlaylistToList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (initialPlaylistLoad && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is active on another playlist.
				if (audioService.isStopped() || audioService.isActive() && !samePlaylist) {
					playTrackAt(0);
				}
				initialPlaylistLoad = false;
			}
		}
	}

	/**
	 * Null or empty text shows nothing; the Toast is created on first use.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIcon(PlaylistMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's, updates the
	 * indicator and stores the mode under PLAYLIST_MODE, where getPlaylistMode reads it back. The
	 * service's playlist is reshuffled only when its order differs from the freshly shuffled local
	 * one, or there is no local playlist, so matching orders are not shuffled a second time. A
	 * non-empty message is shown as a toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// The same preferences file is used by both mode setters and getters; commit writes
		// synchronously before returning.
		SharedPreferences preferences = getSharedPreferences("lex.tamilmusic.biz.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Same steps as setPlaylistMode for repeat: sets the mode on service and playlist, updates the
	 * indicator and stores it under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getSharedPreferences("lex.tamilmusic.biz.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Toggles the play and pause buttons opposite each other. Pause appears only when playing is
	 * true and the service is playing this activity's playlist, so playback of another playlist
	 * leaves play visible. Button lookups are cached in the fields after the first find.
	 */
	void updatePlayPauseVisibility(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the path the
	 * service maps it to exists.
	 */
	boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes index current, hands the activity's playlist to the service and starts it with the
	 * play action and TRACK_INDEX. Clearing trackTitleView makes the next updateSeekBar look the
	 * view up again and fill it with the service's now-playing text. If the service is not bound
	 * it is bound here; otherwise the seek bar is refreshed at once. Nothing is sent when the
	 * adapter has no item at index or the service is null, though the playlist's current index has
	 * already moved.
	 */
	void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		if (getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.update();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("lex.tamilmusic.biz.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Keeps the service's playlist in step with a newly loaded one, carrying
	 * over the current track and the player state.
	 */
	void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkConsistency();
				// When the service already holds exactly the activity's playlist no index mapping
				// is needed and only the player state is carried over.
				if (!currentPlaylist.isIdenticalTo(playlist)) {
					// A different playlist in the service is left alone: the early return also
					// skips setPlaylist and update below.
					if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service playlist's index is kept only if it still points at the item
					// being played; otherwise that item is looked up in the loaded playlist, first
					// as an item and then by URI. For example, index -1 with a playing item whose
					// URI sits at position 5 of the loaded playlist gives 5; no match leaves -1,
					// and the loaded playlist's index is then not changed.
					if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							index = loadedPlaylist.indexOf(trackItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(trackItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Player state is copied whenever the service had a playlist, whichever branch ran
				// above.
				loadedPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist, in which case the loaded one is
			// installed without copied state.
			audioService.setPlaylist(loadedPlaylist);
			audioService.update();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Records the text in statusText even when the title view cannot be found, so it still reaches
	 * onSaveInstanceState.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager service to build the playlist from the track resource arrays and
	 * save it afterwards. A playlist built without loadTracks, carrying the folder and current
	 * modes, goes into the manager's static slot first, and the intent carries only resource ids
	 * and the file name. The refresh spinner stays until PlaylistManagerReceiver gets
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder returns null, the existing
	 * playlist is rebound instead.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("lex.tamilmusic.biz.Audio51906.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio51906_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Audio51906/playlist_414844_271569_51906")
				.setRefreshMode(PlaylistRefreshMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio51906_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51906_track_files);
			intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51906_track_titles);
			intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio51906_track_descriptions);
			intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio51906_track_types);
			intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.FILENAME", "Audio51906_playlist.json");
			intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindPlaylistToList(getListView());
		}
	}

	/**
	 * Reads the mode stored by setRepeatMode, defaulting to OFF when none is stored; valueOf
	 * throws IllegalArgumentException if the stored string names no constant. The playlist, then
	 * the service, are consulted only when mode is still null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("lex.tamilmusic.biz.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences preferences = getSharedPreferences("lex.tamilmusic.biz.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Records the first visible row and its pixel offset so bindPlaylistToList can return the list
	 * to the same place; a list with no children stores offset 0. Player state and current track
	 * are added when a playlist exists. Called from onPause and before a refresh.
	 */
	private void savePlaybackState() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service is bound and its playlist is the same playlist as this activity's; the
	 * UI updates and AudioServiceReceiver use it to ignore playback of other playlists.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Cancels any pending blink step and forces the time visible, so the time shows steadily once
	 * blinking stops. Does nothing until currentTimeView has been looked up.
	 */
	void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Picks share text in order: the service's now-playing text, skipped when it is the no-track
	 * placeholder, plus the URI of a remote current item; otherwise the activity playlist's
	 * current item through buildListeningText; and, if that leaves nothing, the activity title.
	 * The text goes out in a plain-text ACTION_SEND intent.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String currentTrack = audioService.getNowPlayingText();
			if (currentTrack != null && currentTrack.length() > 0) {
				if (!currentTrack.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, currentTrack);
				}
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isRemote()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = buildListeningText(playlist.getCurrentItem());
		}

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarUtils.getActivityTitle(this, currentIndex));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		return intent;
	}

	/**
	 * Swaps a spinner into the refresh item, or remembers the request in progressPending while the
	 * menu does not exist yet.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// The menu is not ready yet; show the progress once it is created.
			progressPending = true;
		}
	}

	/**
	 * Used when playback stops, so the bar and time return to the start.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Clears progressPending even without a menu item, so a later menu creation shows no stale
	 * spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes seek bar, times, title and play/pause from the service. The bar is enabled only
	 * while the service plays this activity's playlist. Its maximum is the service's duration and
	 * its progress the position; -1 from either means unknown and shows as 0:00. While playing,
	 * seekBarUpdater is posted after 1000 ms, and the change listener is reinstalled on every
	 * call.
	 */
	final void updateSeekBar() {
		// Looked up again on each call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled only when the view reference was cleared, as playTrackAt
					// and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is passed through
	 * Audio51906_PlaylistManager.setPlaylist before the service is started.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("lex.tamilmusic.biz.Audio51906.PlaylistManager.action.SAVE", null, this,
				Audio51906_PlaylistManager.class);
		intent.putExtra("lex.tamilmusic.biz.PlaylistManager.extra.FILENAME", "Audio51906_playlist.json");
		Audio51906_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Posts the first blink step only when not already running, so repeated Paused broadcasts do
	 * not stack callbacks.
	 */
	void startTimeBlink() {
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityMonitor.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play reinstalls the activity's playlist in the service and asks it to play the
			// current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.update();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("lex.tamilmusic.biz.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("lex.tamilmusic.biz.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it plays this playlist; otherwise they
				// just move the playlist's current item and redraw the list.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between the two modes and stores the choice.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// for each step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		/**********************************************************************/
		/*** | Music Player Controls */
		/**********************************************************************/

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub inflates the music_controls layout; with NO_ID the inflated view keeps the id
		// from its layout, so the later findViewById calls reach the controls.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView text = (TextView) view.findViewById(R.id.track_title);
				if (text != null) {
					try {
						String customColor = "#00ddff";

						// A leading # marks a hex color; four or five characters are the short
						// #rgb or #argb form, so "#abc" becomes "#aabbcc". The seven-character
						// value here takes the default branch.
						if (customColor.charAt(0) == '#') {
							/*
							 * Short forms (#rgb, #argb) are expanded by doubling
							 * each digit.
							 */
							switch (customColor.length()) {
							case 4:
							case 5:
								String newColor = "#";
								for (int idx = 1; idx < customColor.length(); ++idx) {
									char v = customColor.charAt(idx);
									newColor = newColor + v;
									newColor = newColor + v;
								}
								text.setTextColor(Color.parseColor(newColor));
								break;

							default:
								text.setTextColor(Color.parseColor(customColor));
								break;
							}
						} else {
							text.setTextColor(Color.parseColor(customColor));
						}
					} catch (IllegalArgumentException e) {
						// Color wasn't valid, so don't bother doing anything
						// with it.
					}
				}
			}
		}

		/**********************************************************************/
		/*** || Player Controls */
		/**********************************************************************/

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// The controls found here all route to onClick, which dispatches on the view id.
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev); if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		/**********************************************************************/
		/*** || Playlist Shuffle and Repeat Indicators */
		/**********************************************************************/

		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) view.setOnClickListener(this);
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) view.setOnClickListener(this);

		/**********************************************************************/
		/*** |* ActionBar */
		/**********************************************************************/

		if (currentIndex == -1) {
			currentIndex = ActionBarUtils.getActivityIndex(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// settings is static, so getUpClass runs on the first create in the process only.
			if (!settings.initialized) {
				// Home-as-up is used only when ActionBarUtils.getUpClass finds a class.
				settings.useHomeAsUp = ActionBarUtils.getUpClass(this) != null;
				settings.initialized = true;
			}
			ActionBarUtils.setHomeAsUp(ab, settings.useHomeAsUp);
		}

		ListView list = getListView();
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		/**********************************************************************/
		/*** |** Background image */
		/**********************************************************************/

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			Resources resources = getResources();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Read only the image size first to pick a sample size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(resources, R.drawable.audio51906_background_image, options);
			// BitmapUtils picks the sample size from the measured bounds and a 1024 by 1024
			// target, so the full image is decoded at reduced size on the second call.
			options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 1024, 1024);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.audio51906_background_image, options);
			if (bitmap != null) {
				backgroundImage.setImageBitmap(bitmap);
			}
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB color whose alpha byte 0x7F makes the grey layer about half transparent over
			// the background image.
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			/******************************************************************/
			/*** | Track Info Dialog */
			/******************************************************************/

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a lookup was pending or the dialog was
			// open; this forces the zero maximum age below.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			/******************************************************************/
			/*** | Status Message */
			/******************************************************************/

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			/******************************************************************/
			/*** | Playlist Manager */
			/******************************************************************/

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// These three flags decide the refresh item and its spinner in onCreateOptionsMenu.
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		/**********************************************************************/
		/*** | Playlist Manager */
		/**********************************************************************/

		initialPlaylistLoad = (savedInstanceState == null);
		// When the manager service has already started, no new load is requested: a fresh create
		// only recomputes whether the playlist expands, and an expansion in progress gets its
		// spinner back.
		if (Audio51906_PlaylistManager.isStarted(this)) {
			if (savedInstanceState == null) refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
			if (Audio51906_PlaylistManager.isExpanding(this)) showRefreshProgress();
		} else {
			// Otherwise an expandable playlist is loaded from its saved file and bound later by
			// PlaylistManagerReceiver, while a fixed one is built from resources and bound now.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshNeeded = true;

				/*
				 * Check for changes to playlist data once every 24 hours
				 * (86,400,000 msecs), unless track info is being restored.
				 */
				long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
				loadPlaylistFile(maxAgeMillis);
			} else {
				/*
				 * Totally new (non-expanding) playlist
				 */
				playlist = new PlaylistBuilder(this).setFolder("Audio51906/playlist_414844_271569_51906").loadTracks(this)
					.setRefreshMode(PlaylistRefreshMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

				bindPlaylistToList(list);
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityMonitor.onActivityCreate(this);

		Intent intent = getIntent();
		if (intent != null && !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
			String action = intent.getAction();
			if (action != null) {
				action.equals(Intent.ACTION_MAIN);
			}
		}

		ActivityMonitor.onActivityCreateFinished(this);

		// The rotation is stored in displayRotation, which stays -1 if no display is returned.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	} // onCreate

	/**
	 * Builds the long-press menu for one row. Each entry's item id is the row's list position and
	 * its group id the action, which onContextItemSelected decodes. Nothing is added when there is
	 * no playlist or the index is invalid; a null item still gets the generic header and the sound
	 * and share entries, but no track-info entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View focusedView, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, focusedView, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int selectedIndex = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			final AudioItem item = playlist.getItem(selectedIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			/**********************************************************************/
			/*** Ring / Alarm / Notification Sound */
			/**********************************************************************/

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Turns the item id back into a playlist index by adding listOffset and dispatches on the
	 * group. Every listed group counts as handled even when its action did nothing; unknown groups
	 * and items with id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		int index = item.getItemId();
		if (index != -1) {
			int selectedIndex = index + listOffset;

			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				// The enable flags are checked again here, so a disabled action never runs.
				if (ringtoneMenuEnabled) {
					setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (alarmMenuEnabled) {
					setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					// Share builds its text from the chosen row rather than from what is playing,
					// falling back to the activity title on empty text.
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(selectedIndex);
						if (shareItem != null) {
							String shareText = buildListeningText(shareItem);
							if (shareText.length() == 0) {
								shareText = getString(
									R.string.listening_to,
									ActionBarUtils.getActivityTitle(this, currentIndex)
								);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				break;

			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(selectedIndex);
					if (trackItem != null) {
						trackItem.getType().isLiveStream();
						// The item is remembered and only the progress dialog is shown;
						// onPrepareDialog starts the lookup that later fills the track-info
						// dialog.
						trackInfoItem = trackItem;
						showDialog(DIALOG_PROGRESS_INDETERMINATE_DOWNLOAD);
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_AUTOPLAY:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(selectedIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.getType().isLiveStream()) {
						// A bound cache service downloads directly; otherwise the service is
						// started with a DOWNLOAD intent carrying the URI and autoplay flag. This
						// entry and the next differ only in that flag, and both skip live streams.
						if (audioCacheService != null) {
							audioCacheService.startDownload(trackItem.getUri(), false, true);
						} else {
							Intent intent =
								new Intent(
									"lex.tamilmusic.biz.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class
								);
							intent.putExtra("lex.tamilmusic.biz.extra.FROM_URI", trackItem.getUri());
							intent.putExtra("lex.tamilmusic.biz.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_SONG:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(selectedIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(trackItem.getUri(), false, false);
						} else {
							Intent intent =
								new Intent(
									"lex.tamilmusic.biz.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class
								);
							intent.putExtra("lex.tamilmusic.biz.extra.FROM_URI", trackItem.getUri());
							intent.putExtra("lex.tamilmusic.biz.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(selectedIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.getUri());
					}
				}
				break;

			// Both play choices call playTrackAt with the same index.
			case MENU_GROUP_PLAY_SONG:
				playTrackAt(selectedIndex);
				break;

			case MENU_GROUP_PLAY_CACHED_SONG:
				playTrackAt(selectedIndex);
				break;

			case MENU_GROUP_PAUSE_PLAYBACK:
				// Pause and stop act only on the row that is current in the playlist the service
				// is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
					audioService.update();
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_STOP_PLAYBACK:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
					audioService.update();
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_SET_AUDIO_TIME:
				// Resets a track's position to 0: seeks the player when the row is the one playing
				// in this playlist, and clears the cache service's stored progress whenever that
				// service is bound. The list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
						audioService.update();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUP_DELETE_FROM_CACHE:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(selectedIndex);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(trackItem.getUri());
						} else {
							Intent intent =
								new Intent(
									"lex.tamilmusic.biz.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("lex.tamilmusic.biz.extra.FROM_URI", trackItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case DIALOG_ABOUT: {
			String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
			// The about view is inflated with its own theme; each field is filled only where the
			// layout has that view.
			ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.AboutDialog);
			View aboutView = View.inflate(themedContext, R.layout.about_dialog, null);

			TextView appVersionView = (TextView) aboutView.findViewById(R.id.app_version);
			if (appVersionView != null) {
				appVersionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
						AppInfo.getVersionName(this))));
			}

			TextView developerView = (TextView) aboutView.findViewById(R.id.app_developer);
			if (developerView != null) {
				developerView.setMovementMethod(LinkMovementMethod.getInstance());
				developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
						"<b><a href=\"http://developer.example\">Example Developer</a></b>")));
				developerView.setVisibility(View.VISIBLE);
			}

			TextView buildVersionView = (TextView) aboutView.findViewById(R.id.build_version);
			if (buildVersionView != null) {
				buildVersionView.setText(getString(R.string.about_dialog_build_version, "4.3.0/321"));
			}

			TextView copyrightView = (TextView) aboutView.findViewById(R.id.copyright);
			if (copyrightView != null) {
				copyrightView.setText(getString(R.string.about_dialog_copyright, "2015"));
			}

			View separator = aboutView.findViewById(R.id.about_separator);
			if (separator != null) {
				separator.setVisibility(View.VISIBLE);
			}

			View aboutAndromo = aboutView.findViewById(R.id.about_andromo);
			if (aboutAndromo != null) {
				aboutAndromo.setVisibility(View.GONE);
			}

			View andromoLogo = aboutView.findViewById(R.id.andromo_logo);
			if (andromoLogo != null) {
				andromoLogo.setVisibility(View.GONE);
			}

			View andromoBanner = aboutView.findViewById(R.id.andromo_banner);
			if (andromoBanner != null) {
				andromoBanner.setVisibility(View.GONE);
			}

			TextView customTextView = (TextView) aboutView.findViewById(R.id.custom_text);
			if (customTextView != null) {
				customTextView.setText(Html.fromHtml(getString(R.string.about_dialog_custom_text)));
				customTextView.setMovementMethod(LinkMovementMethod.getInstance());
				customTextView.setVisibility(View.VISIBLE);
			}

			AnalyticsSettings.isEnabled();
			View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
			if (analyticsNotice != null) {
				analyticsNotice.setVisibility(View.GONE);
			}

			dialog = new AlertDialog.Builder(themedContext).setTitle(title).setView(aboutView)
					.setPositiveButton(android.R.string.ok, null)
					.setIcon(R.drawable.ic_launcher_icon).create();
			break;
		}

		case DIALOG_TRACK_INFO:
			// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this)).create();
			break;

		case DIALOG_PROGRESS_INDETERMINATE_DOWNLOAD: {
			// Indeterminate progress shown while track info is fetched; cancelling it goes to
			// TrackInfoProgressCancelListener.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
		}

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// After the superclass teardown, cancels a running track-info lookup, drops the service
		// reference and detaches the background bitmap from its view.
		ActivityMonitor.onActivityDestroy(this);

		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	} // onDestroy

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// A tap plays the tapped row; negative indices are ignored.
		int selectedIndex = position + listOffset;
		if (selectedIndex >= 0) {
			playTrackAt(selectedIndex);
		}

		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider's intent is built when the menu is created, so its text reflects the
		// track playing at that moment.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = buildShareIntent();
				shareActionProvider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when refreshNeeded; holding it in refreshMenuItem lets
		// showRefreshProgress swap in the spinner, and a request made before the menu existed is
		// shown now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Two passes: the first switch handles player and playlist items, and anything left
		// unhandled tries home and about, then the superclass. The shuffle items leave handled
		// false and so also reach the superclass; the method returns false only when the
		// superclass does.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			handled = true;
			// The scroll position is saved before expanding so the rebound list returns to it.
			savePlaybackState();
			expandPlaylist();
			break;

		case R.id.share:
			handled = true;
			startActivity(buildShareIntent());
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		// Repeat changes count as handled only while a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled) {
			switch (item.getItemId()) {
			case android.R.id.home:
				// Up goes to the declared parent, or, when ActionBarUtils says to redirect, to the
				// getUpClass class started with ACTION_MAIN; a missing parent or up class leaves
				// the item unhandled.
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (upIntent == null) {
					break;
				}

				boolean usesBackIntent = ActionBarUtils
						.shouldRedirectUp(upIntent.getComponent().getClassName());

				if (usesBackIntent) {
					Class<?> upClass = ActionBarUtils.getUpClass(this);

					if (upClass == null) {
						Log.w("ActionBarUtils", "No valid parent -- getUpClass() returned null.");
						break;
					}

					upIntent = new Intent(Intent.ACTION_MAIN).setClassName(this, upClass.getName());
				}

				upIntent.putExtra("HomeAsUp", true);

				if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					/*
					 * This activity is NOT part of this app's task, so create a new
					 * task when navigating up, with a synthesized back stack.
					 */
					TaskStackBuilder.create(this)
							.addNextIntentWithParentStack(upIntent)
							.startActivities();
				} else {
					// Navigation to the dashboard class is skipped when ActionBarUtils forbids it;
					// otherwise the parent is brought forward with CLEAR_TOP and NEW_TASK through
					// ActivityMonitor's transition. Either way the item counts as handled.
					if (!(
						"lex.tamilmusic.biz.Dashboard_000".equals(upIntent.getComponent().getClassName()) &&
						!ActionBarUtils.canNavigateToDashboard()
					)) {
						upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

						ActivityMonitor.reset();
						ActivityMonitor.runWithTransition(this, new StartActivityRunnable(this, upIntent));
					}
				}
				handled = true;
				break;

			case R.id.about:
				showDialog(DIALOG_ABOUT);
				handled = true;
				break;
			}

			if (!handled && !super.onOptionsItemSelected(item)) return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		ActivityMonitor.onActivityPause(this);
		super.onPause();

		// Scroll and player state are saved each time the activity leaves the foreground.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			// Each field shows its heading, rule and text only when non-empty; only the title
			// falls back to a placeholder.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTitleView.setText(trackInfoTitle);
					} else {
						trackInfoTitleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoSubTitleView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setText(trackInfoArtist);
						trackInfoSubTitleView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
				trackInfoSubTitleView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setText(trackInfoAlbum);
						trackInfoSubTitleView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
				trackInfoSubTitleView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setText(trackInfoYear);
						trackInfoSubTitleView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoSubTitleView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setText(trackInfoShoutcast);
						trackInfoSubTitleView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
				trackInfoSubTitleView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setText(trackInfoDescription);
						trackInfoSubTitleView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once layout is done.
						final ScrollView sv =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLineView != null) {
						trackInfoLineView.setVisibility(View.GONE);
					}
					if (trackInfoSubTitleView != null) {
						trackInfoSubTitleView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_PROGRESS_INDETERMINATE_DOWNLOAD:
			// Starts the lookup chosen by item kind: live streams by URI through StreamInfoTask,
			// assets through AssetInfoTask on a descriptor opened from folder plus file name, and
			// everything else by URI through MediaInfoTask. The task is kept in trackInfoTask so
			// onDestroy can cancel it.
			if (trackInfoItem != null) {
				AudioItem item = trackInfoItem;
				if (item.getType().isLiveStream()) {
					StreamInfoListener streamListener = new StreamInfoListener(this, item);
					StreamInfoTask streamTask = new StreamInfoTask(streamListener);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { item.getUri() });
				} else {
					TrackInfoListener listener = new TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.getUri();
							String folder = playlist.getFolder();
							// A null or empty folder means the URI is the asset path itself;
							// folder F and file x.mp3 give F/x.mp3.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						MediaInfoTask mediaTask = new MediaInfoTask(listener);
						trackInfoTask = mediaTask;
						mediaTask.execute(new String[] { item.getUri() });
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new DismissTrackInfoRunnable(this));
			}
			break;
		} // switch
	} // onPrepareDialog

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(
					getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off:
						R.id.shuffle_mode_on
				);
				if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuId = 0;
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						menuId = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(menuId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist the manager's status decides: an expanded one is expanded
		// again, and a saved one is reloaded with a 24-hour maximum age; other statuses do
		// nothing.
		if (playlistExpandable) {
			ActivityMonitor.reset();

			PlaylistStatus status = Audio51906_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				/*
				 * Check once every 24 hours (86,400,000 msecs)
				 */
				loadPlaylistFile(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here; onResume applies it to the list and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityMonitor.onActivityResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves list scroll state, the pending track-info item, dialog contents and refresh flags
		// under the keys onCreate reads back. The description's scroll offset is taken from the
		// live dialog only while it shows; otherwise no offset is stored and onCreate falls back
		// to 0.
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the playback service unless already bound or binding, registers the three
		// receivers and refreshes the seek bar.
		super.onStart();

		ActivityMonitor.onActivityStart(this);

		getSupportActionBar();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent serviceIntent = new Intent("lex.tamilmusic.biz.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("lex.tamilmusic.biz.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("lex.tamilmusic.biz.broadcast.STATE_CHANGED");
			intentFilter.addAction("lex.tamilmusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("lex.tamilmusic.biz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("lex.tamilmusic.biz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("lex.tamilmusic.biz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("lex.tamilmusic.biz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("lex.tamilmusic.biz.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: saves an expandable playlist unless a save is already in progress,
		// cancels the background task, unbinds and unregisters the receivers. Cached views are
		// dropped so updateSeekBar and setTrackTitle look them up again, and the refresh spinner
		// is removed.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio51906_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		// A bind still in flight is unbound too, since serviceBinding alone is enough.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityMonitor.onActivityStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
