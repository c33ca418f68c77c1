/*
 * Exercises the row menu's track-info fetch for different kinds of item. Asset tracks read tags
 * registered on the shadow media retriever, and live streams read station headers from a local
 * HTTP server. Failures must show an error toast, and cancelling the progress dialog must cancel
 * the running task. Each test uses a fresh Host and launched activity. The fetch starts when
 * trackInfoItem is set and the progress dialog is shown, and its results are read from the latest
 * dialog.
 */
package lex.tamilmusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The row menu's Track info: the fetch for the item's kind, the dialog it fills, its errors and
 * cancelling it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own Host and activity.
	 */
	private final Host host = new Host();
	private final Audio51906 activity = host.launch();

	/** Starts the fetch as the row menu does, and waits for its end. */
	private void fetch(final AudioItem item) {
		// Setting the item and then showing the progress dialog starts the fetch. The Host runs
		// until the activity clears trackInfoItem, which marks the fetch's end.
		activity.trackInfoItem = item;
		activity.showDialog(Audio51906.DIALOG_PROGRESS_INDETERMINATE_DOWNLOAD);
		host.settleUntil(() -> activity.trackInfoItem == null);
	}

	private String text(final int id) {
		final View view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null when the view is not visible, so a hidden field can be asserted as null.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		// Registers artist and album for exactly the asset's descriptor, offset and length, so the
		// retriever returns them when it opens that asset.
		final AssetFileDescriptor fd = activity.getAssets().openFd(Host.FOLDER + "/track_two.wav");
		final DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ilaiyaraaja");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

		// Group 6 with id 1 asks for track info on row 1, "Second tone". The Host then runs until
		// the info dialog is showing.
		final RoboMenuItem row = new RoboMenuItem(1);
		row.setGroupId(6);
		activity.onContextItemSelected(row);
		assertTrue(host.settleUntil(() -> activity.showingTrackInfo));

		assertEquals("Second tone", text(R.id.title_text));
		assertEquals("Ilaiyaraaja", text(R.id.artist_text));
		assertEquals("Tones", text(R.id.album_text));
		// The description comes from the shipped list. The year is absent, so its value and
		// heading are both hidden.
		assertEquals("A three-second test tone.", text(R.id.description_text));
		assertNull(text(R.id.year_text));
		assertNull(text(R.id.shoutcast_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_heading).getVisibility());
	}

	@Test
	public void liveStreamShowsItsStationHeaders() throws Exception {
		// A server on a free local port sends icy-name and icy-genre only when the request carries
		// Icy-MetaData: 1, so the expected text also shows that the fetch sends that header. The
		// 200 response has no body.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			if ("1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"))) {
				ex.getResponseHeaders().add("icy-name", "Chennai FM");
				ex.getResponseHeaders().add("icy-genre", "Tamil");
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			fetch(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "On air",
					TrackType.LIVE_STREAM));
		} finally {
			// The server stops in finally, even when the fetch fails.
			server.stop(0);
		}
		assertTrue(activity.showingTrackInfo);
		// The station name and genre are shown on separate lines.
		assertEquals("Chennai FM\nTamil", text(R.id.shoutcast_text));
		assertEquals("Radio", text(R.id.title_text));
		assertNull(text(R.id.artist_text));
	}

	@Test
	public void unreadableTrackGivesTheError() {
		// A missing asset fails. The extra settle lets the error toast be posted before it is
		// read.
		fetch(new AudioItem("missing.wav", "Lost tone", null, TrackType.AUDIO));
		host.settle();
		assertEquals(activity.getString(R.string.track_info_error, "Lost tone"), ShadowToast.getTextOfLatestToast());

		// The shadow retriever throws for this URL, so the HTTP-track fetch fails without any
		// network use.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:9/x.mp3"),
				new IllegalArgumentException("no decoder"));
		fetch(new AudioItem("http://127.0.0.1:9/x.mp3", "Far tone", null, TrackType.AUDIO));
		assertEquals(activity.getString(R.string.track_info_error, "Far tone"), ShadowToast.getTextOfLatestToast());
		// After the failure, neither the info dialog nor the progress dialog is showing.
		assertFalse(activity.showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancellingTheProgressCancelsTheFetch() throws Exception {
		// The socket is bound but never accepts or answers, so the fetch stays running until it is
		// cancelled.
		try (ServerSocket silent = new ServerSocket(0)) {
			activity.trackInfoItem = new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/", "Radio", null,
					TrackType.LIVE_STREAM);
			activity.showDialog(Audio51906.DIALOG_PROGRESS_INDETERMINATE_DOWNLOAD);
			// The task is captured before cancelling, because the activity clears its field
			// afterwards, as asserted below.
			final TrackInfoTask<?, ?> task = activity.trackInfoTask;
			// Cancelling the progress dialog must cancel the task, clear the activity's field and
			// never show the info dialog.
			ShadowDialog.getLatestDialog().cancel();
			host.settle();
			assertTrue(task.isCancelled());
			assertNull(activity.trackInfoTask);
			assertFalse(activity.showingTrackInfo);
		}
	}
}
