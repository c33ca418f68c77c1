/*
 * Checks how Audio51906 gets its playlist. On a first launch the track arrays are expanded and
 * written to Audio51906_playlist.json in the files directory. A recent saved file loads as it is,
 * while a broken or too old file is ignored and the arrays are expanded again. The last test
 * starts the PlaylistManager service's EXPAND action directly against a folder that doesn't exist.
 */
package lex.tamilmusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist's way from the track arrays to the list: expanded, saved, reloaded, refreshed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * These are the titles the list holds after the shipped track arrays are expanded.
	 */
	private static final List<String> EXPANDED =
			Arrays.asList("First tone", "Second tone", "Third tone", "Fourth tone");

	private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio51906_playlist.json");
	private final Host host = new Host();

	private static List<String> titles(final Audio51906 activity) {
		final List<String> titles = new ArrayList<String>();
		final ListAdapter adapter = activity.getListAdapter();
		// With no adapter set, the loop stops at once and gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	private void writeSaved(final String content) throws Exception {
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes a file with a single "Saved tone" item, refresh mode AUTOMATIC and the given expanded
	 * time in epoch milliseconds, for Host's folder.
	 */
	private void writeSaved(final long expanded) throws Exception {
		writeSaved("{\"folder\":\"" + Host.FOLDER + "\",\"activity\":\"lex.tamilmusic.biz.Audio51906\","
				+ "\"refreshMode\":\"AUTOMATIC\",\"expanded\":" + expanded + ",\"items\":[{\"uri\":\"track_two.wav\","
				+ "\"title\":\"Saved tone\",\"description\":\"Kept\",\"type\":\"AUDIO\"}]}");
	}

	private List<String> savedTitles() throws Exception {
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < json.getJSONArray("items").length(); i++) {
			titles.add(json.getJSONArray("items").getJSONObject(i).getString("title"));
		}
		return titles;
	}

	@Test
	public void firstLaunchListsTheExpandedTracksAndSavesThem() throws Exception {
		final Audio51906 activity = host.launch();
		assertEquals(EXPANDED, titles(activity));
		assertEquals(EXPANDED, savedTitles());
		assertEquals("track_four.wav", activity.playlist.getItemUri(3));
		assertEquals(PlaylistStatus.SAVED, Audio51906_PlaylistManager.getStatus(activity));

		// The current track's row stands out.
		activity.playlist.setCurrentIndex(1);
		final ListAdapter adapter = activity.getListAdapter();
		final TextView current = adapter.getView(1, null, activity.getListView()).findViewById(android.R.id.text1);
		final TextView other = adapter.getView(2, null, activity.getListView()).findViewById(android.R.id.text1);
		assertEquals("Second tone", current.getText().toString());
		// Compares only the two rows' text colours; the current row's colour must differ from
		// another row's.
		assertTrue(current.getCurrentTextColor() != other.getCurrentTextColor());
	}

	@Test
	public void savedFileLoadsWithoutExpandingAndRefreshExpandsAgain() throws Exception {
		// A file saved one minute ago loads unchanged: the list holds only "Saved tone" and is not
		// expanded.
		writeSaved(System.currentTimeMillis() - 60000);
		final Audio51906 activity = host.launch();
		assertEquals(Arrays.asList("Saved tone"), titles(activity));

		// Deleting the file first proves that the refresh writes it anew.
		file.delete();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(host.settleUntil(() -> titles(activity).equals(EXPANDED)));
		// The extra settle lets the work that follows the list change, such as writing the file,
		// finish before the file is read.
		host.settle();
		assertEquals(EXPANDED, savedTitles());
	}

	@Test
	public void unreadableOrTooOldFileIsNotLoaded() throws Exception {
		// Truncated JSON that can't be parsed.
		writeSaved("{\"items\": [");
		assertEquals(EXPANDED, titles(host.launch()));

		// Destroys the first screen before launching a second one.
		host.controller.pause().stop().destroy();
		host.settle();
		// 86400000 ms is 24 h. A file 24 h and one minute old is not loaded, while one a minute
		// old is.
		writeSaved(System.currentTimeMillis() - 86400000L - 60000);
		assertEquals(EXPANDED, titles(host.launch()));
	}

	@Test
	public void playlistFileThatCannotBeReadGivesErrorExpanding() {
		final String extra = "lex.tamilmusic.biz.PlaylistManager.extra.";
		final Application app = RuntimeEnvironment.getApplication();
		// Points the manager's playlist at a folder that doesn't exist, so reading the track files
		// fails.
		Audio51906_PlaylistManager.setPlaylist(new PlaylistBuilder(app).setFolder("no/such/folder").build());
		app.startService(new Intent("lex.tamilmusic.biz.Audio51906.PlaylistManager.action.EXPAND", null, app,
				Audio51906_PlaylistManager.class).putExtra(extra + "FILES_RES_ID", R.array.Audio51906_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio51906_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio51906_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio51906_track_types)
				.putExtra(extra + "FILENAME", file.getName()).putExtra(extra + "SAVE_AFTER_EXPANDING", true));
		host.settle();
		// Expects exactly one broadcast, an ERROR with status ERROR_EXPANDING. No file may exist
		// afterwards, even with SAVE_AFTER_EXPANDING set.
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("lex.tamilmusic.biz.Audio51906.PlaylistManager.broadcast.ERROR", sent.get(0).getAction());
		assertEquals("ERROR_EXPANDING", sent.get(0).getStringExtra(extra + "STATUS"));
		assertEquals(1, sent.size());
		assertFalse(file.exists());
	}
}
