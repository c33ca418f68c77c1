/*
 * Each request runs on the IntentService worker thread. onHandleIntent first checks that the track
 * is local, that storage is mounted and, from API 23, that the app may write system settings. copy
 * then stores the file and returns the media store entry that becomes the default for the chosen
 * type. Any exception along the way becomes one ERROR broadcast naming the sound type, while
 * success echoes the item and type back. Either result goes only to this app's package.
 */
package lex.tamilmusic.biz;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track of the playlist the phone's ringtone, notification sound or alarm sound, off the
 * main thread: copies it (an asset of the playlist's folder, or a file on the device) into the
 * shared Ringtones, Notifications or Alarms folder, adds it to the media store as that kind of
 * sound and makes it the default for the type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra("lex.tamilmusic.biz.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("lex.tamilmusic.biz.SetRingtoneService.AUDIO_FOLDER");
		// A missing type means ringtone; any value other than alarm or notification is treated as
		// ringtone here and in copy.
		final int type = intent.getIntExtra("lex.tamilmusic.biz.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		final String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		Intent result;
		try {
			// A null item, a remote item or a live stream has no file to copy.
			if (item == null || item.isRemote() || item.getType().isLiveStream()) {
				throw new IOException(getString(R.string.ringtone_error_not_local));
			}
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				throw new IOException(getString(R.string.ringtone_error_no_storage));
			}
			// From API 23, changing a default sound needs the user's write-settings grant.
			if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
				throw new IOException(getString(R.string.ringtone_error_no_settings_right));
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
			result = new Intent("lex.tamilmusic.biz.SetRingtoneService.RINGTONE_SET");
			result.putExtra("lex.tamilmusic.biz.SetRingtoneService.AUDIO_ITEM", item);
			result.putExtra("lex.tamilmusic.biz.SetRingtoneService.RINGTONE_TYPE", type);
		} catch (final Exception e) {
			Log.w("SetRingtoneService", "Could not set the " + typeName, e);
			result = new Intent("lex.tamilmusic.biz.SetRingtoneService.ERROR");
			result.putExtra("lex.tamilmusic.biz.extra.ERROR_MESSAGE",
					getString(R.string.ringtone_error, typeName, e.getMessage()));
		}
		// Restricts delivery to this app's own receivers.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	/** Copies the track into the type's shared folder and returns its media store entry. */
	private Uri copy(final AudioItem item, final String folder, final int type) throws IOException {
		final String path = item.getUri();
		// The last path segment: "songs/a.mp3" gives "a.mp3"; a path without a slash is kept
		// whole, since lastIndexOf returns -1.
		final String name = path.substring(path.lastIndexOf('/') + 1);
		final String directory;
		final String kind;
		if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			kind = MediaStore.Audio.AudioColumns.IS_ALARM;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else {
			directory = Environment.DIRECTORY_RINGTONES;
			kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(kind, true);

		final ContentResolver resolver = getContentResolver();
		// With a folder "tracks", the asset "a.mp3" opens as "tracks/a.mp3"; an absolute path
		// opens as a file and anything else as a content URI.
		final InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + path : path)
				: path.startsWith("/") ? new FileInputStream(path) : resolver.openInputStream(Uri.parse(path));
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: the media store creates the file in the shared folder.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// Keeps the entry hidden from other apps until the bytes are written; it is
				// cleared below.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("The media store refused " + name);
				}
				try {
					write(in, resolver.openOutputStream(uri));
				} catch (final IOException e) {
					// Removes the half-written entry so that no pending entry is left behind.
					resolver.delete(uri, null, null);
					throw e;
				}
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, values, null, null);
				return uri;
			}
			// Before API 29 the file is written straight into the public folder, and
			// FileOutputStream replaces a file of the same name.
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			final File file = new File(dir, name);
			write(in, new FileOutputStream(file));
			// Tells the media store where the copied file lives.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			final Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException("The media store refused " + name);
			}
			return uri;
		} finally {
			// The input is closed on every branch; write closes the output.
			in.close();
		}
	}

	/**
	 * Copies in 8 KB chunks until the end of the stream and closes the output even on failure,
	 * leaving the input to the caller.
	 */
	private static void write(final InputStream in, final OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
