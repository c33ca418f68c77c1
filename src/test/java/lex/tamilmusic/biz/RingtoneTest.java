/*
 * Drives SetRingtoneService through a started intent and checks what it leaves behind. It checks
 * the broadcast the service sends, the row and file it writes through the media store provider,
 * and the system default sound for the chosen type. A fake provider registered under the "media"
 * authority keeps inserted rows in a list and stores each row's bytes in a cache-directory file
 * named after the row id. Each test starts the service once through setAs, which waits for the
 * first broadcast before the assertions run.
 */
package lex.tamilmusic.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * SetRingtoneService against a media store that keeps its rows and files, as the phone's does.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * This is the prefix for the service's extra keys and broadcast actions, for example S +
	 * "RINGTONE_SET".
	 */
	private static final String S = "lex.tamilmusic.biz.SetRingtoneService.";

	/** The phone's media store: rows in memory, each file under a temporary folder. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * A row's id is its position in this list plus one, so the first insert gets id 1.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		/**
		 * Row n's bytes live in the file "media" + n inside this directory.
		 */
		final File dir = RuntimeEnvironment.getApplication().getCacheDir();

		@Override public boolean onCreate() { return true; }
		/**
		 * Copies the values and returns the URI with an id equal to the new row count, so the
		 * first insert yields ".../1".
		 */
		@Override public Uri insert(final Uri uri, final ContentValues values) {
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * Turns a URI id back into a list position: id 1 reads rows.get(0). An id that was never
		 * inserted throws.
		 */
		ContentValues row(final Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
		/**
		 * Merges the new values into the stored row and ignores the where clause. This is how a
		 * later change, such as IS_PENDING, reaches the row the test reads.
		 */
		@Override public int update(final Uri uri, final ContentValues values, final String where, final String[] args) {
			row(uri).putAll(values);
			return 1;
		}
		@Override public String getType(final Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		/**
		 * Opens the file for the URI's id in the requested mode, so writes and later reads of the
		 * same id share one file.
		 */
		@Override public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(dir, "media" + ContentUris.parseId(uri)),
					ParcelFileDescriptor.parseMode(mode));
		}
		@Override public Cursor query(final Uri u, final String[] p, final String s, final String[] a, final String o) { return null; }
		@Override public int delete(final Uri uri, final String where, final String[] args) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private MediaStoreProvider media;

	@Before
	public void setUp() {
		// Each test starts with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/**
	 * Starts the service with the track, the shipped folder and the sound type. It then lets the
	 * Host run until at least one broadcast has gone out, and returns the first one.
	 */
	private Intent setAs(final String file, final int type) {
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(S + "AUDIO_ITEM", new AudioItem(file, "Second tone", "", TrackType.AUDIO))
				.putExtra(S + "AUDIO_FOLDER", Host.FOLDER).putExtra(S + "RINGTONE_TYPE", type));
		assertTrue(host.settleUntil(() -> shadowOf(app).getBroadcastIntents().size() > 0));
		return shadowOf(app).getBroadcastIntents().get(0);
	}

	@Test
	public void assetTrackBecomesTheAlarmSound() throws Exception {
		assertEquals(S + "RINGTONE_SET", setAs("track_two.wav", RingtoneManager.TYPE_ALARM).getAction());

		// The first row inserted must carry the alarms folder and the alarm flag, and IS_PENDING
		// must end at 0.
		final ContentValues row = media.rows.get(0);
		assertEquals(Environment.DIRECTORY_ALARMS, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		// The stored file must match the shipped asset byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + Host.FOLDER + "/track_two.wav").toPath()),
				Files.readAllBytes(new File(media.dir, "media1").toPath()));
		// The default alarm must point at row 1, the URI the fake's insert returned.
		assertEquals(Uri.parse("content://media/external/audio/media/1"),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void unreadableTrackGivesError() {
		// A track that cannot be read yields the ERROR action with a message extra, and the
		// notification default stays unset.
		final Intent result = setAs("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(S + "ERROR", result.getAction());
		assertNotNull(result.getStringExtra("lex.tamilmusic.biz.extra.ERROR_MESSAGE"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
