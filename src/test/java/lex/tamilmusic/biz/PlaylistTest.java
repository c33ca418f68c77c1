/*
 * Checks how the playlist moves through its tracks under each repeat mode and under shuffle. It
 * also checks how millisecond times are formatted, and how the playlist manager turns M3U and PLS
 * text into audio items. The navigation tests build a fresh four-track list, move it with
 * moveToNext and moveToPrevious, and assert both the returned boolean and the resulting current
 * index. The parser tests pass raw list text together with the list item it came from, then
 * inspect each resolved URI, title, description and track type.
 */
package lex.tamilmusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Gives every navigation test the same four tracks, t0.wav to t3.wav titled T0 to T3, so the
	 * valid indexes run from 0 to 3.
	 */
	private static Playlist playlist(final RepeatMode repeat, final PlaylistMode mode) {
		final Playlist playlist = new Playlist("f", "A", PlaylistRefreshMode.AUTOMATIC, mode, repeat);
		for (int i = 0; i < 4; i++) playlist.add(new AudioItem("t" + i + ".wav", "T" + i, "", TrackType.AUDIO));
		return playlist;
	}

	@Test
	public void sequentialModesAdvanceAndStop() {
		final Playlist off = playlist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
		// A fresh list cannot step back, but its first automatic advance succeeds and lands on
		// index 0.
		assertFalse(off.moveToPrevious());
		assertTrue(off.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(3);
		// With repeat off, advancing from the last track fails and leaves the index at 3.
		assertFalse(off.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(3, off.getCurrentIndex());
		assertTrue(off.moveToPrevious());
		assertEquals(2, off.getCurrentIndex());

		final Playlist one = playlist(RepeatMode.ONE_TRACK, PlaylistMode.SEQUENTIAL);
		one.setCurrentIndex(3);
		// Under ONE_TRACK an automatic advance replays the same track, so the index stays at 3. A
		// manual advance from the last track fails, while a manual advance from index 1 moves on
		// to 2.
		assertTrue(one.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(3, one.getCurrentIndex());
		assertFalse(one.moveToNext(AdvanceMode.MANUAL));
		one.setCurrentIndex(1);
		assertTrue(one.moveToNext(AdvanceMode.MANUAL));
		assertEquals(2, one.getCurrentIndex());

		final Playlist all = playlist(RepeatMode.ALL_TRACKS, PlaylistMode.SEQUENTIAL);
		all.setCurrentIndex(3);
		// ALL_TRACKS wraps in both directions: forward from 3 to 0, then back from 0 to 3.
		assertTrue(all.moveToNext(AdvanceMode.MANUAL));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.moveToPrevious());
		assertEquals(3, all.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenWrapsOnlyUnderAll() {
		// The same shuffle run is checked once with repeat off and once with all tracks repeating.
		for (final RepeatMode repeat : new RepeatMode[] { RepeatMode.OFF, RepeatMode.ALL_TRACKS }) {
			final Playlist shuffled = playlist(repeat, PlaylistMode.SHUFFLE);
			// Track 2 is current when the list is shuffled, so it counts as already played.
			shuffled.setCurrentIndex(2);
			shuffled.shuffle();
			final Set<Integer> played = new HashSet<Integer>();
			played.add(2);
			// Three automatic advances must reach the other three tracks, which gives four
			// distinct indexes in all.
			for (int i = 0; i < 3; i++) {
				assertTrue(shuffled.moveToNext(AdvanceMode.AUTOMATIC));
				played.add(shuffled.getCurrentIndex());
			}
			assertEquals(4, played.size());
			final int last = shuffled.getCurrentIndex();
			// A fourth advance succeeds only under ALL_TRACKS, and it returns to index 2, the
			// track that was current when shuffling. With repeat off it fails and the index stays
			// on the last track.
			assertEquals(repeat == RepeatMode.ALL_TRACKS, shuffled.moveToNext(AdvanceMode.AUTOMATIC));
			assertEquals(repeat == RepeatMode.ALL_TRACKS ? 2 : last, shuffled.getCurrentIndex());
		}
	}

	@Test
	public void timeFormats() {
		// Milliseconds are cut down to whole seconds, so 999 gives 0:00 and 187000 gives 3:07.
		// Hours appear only from 3600000 upward, and then minutes pad to two digits: 36123000 is
		// 10 h 2 min 3 s, giving 10:02:03.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("3:07", TimeFormatter.format(187000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:02:03", TimeFormatter.format(36123000));
	}

	@Test
	public void m3uEntriesTakeExtinfTitlesAndResolveAgainstTheList() throws Exception {
		// An #EXTINF title applies to the next path line, and CRLF endings and blank lines are
		// tolerated. sub/a.mp3 resolves against the list URI's folder and takes the list item's
		// description. The entry with duration -1 comes out as LIVE_STREAM, and b.mp3 has no
		// #EXTINF, so its file name becomes its title.
		final List<AudioItem> items = Audio51906_PlaylistManager.parseEntries(
				"#EXTM3U\n#EXTINF:123,Song A\r\nsub/a.mp3\n\n#EXTINF:-1,Radio\nhttp://radio.example/live\nb.mp3\n",
				new AudioItem("http://host.example/lists/x.m3u", "X", "From X", TrackType.PLAYLIST));
		assertEquals(3, items.size());
		assertEquals("http://host.example/lists/sub/a.mp3", items.get(0).getUri());
		assertEquals("Song A", items.get(0).getTitle());
		assertEquals("From X", items.get(0).getDescription());
		assertEquals(TrackType.AUDIO, items.get(0).getType());
		assertEquals(TrackType.LIVE_STREAM, items.get(1).getType());
		assertEquals("b.mp3", items.get(2).getTitle());

		// A list with a relative, non-HTTP URI resolves c.wav to lists/c.wav and marks the item as
		// an asset.
		final List<AudioItem> assets = Audio51906_PlaylistManager.parseEntries("c.wav\n",
				new AudioItem("lists/y.m3u", "Y", "", TrackType.PLAYLIST));
		assertEquals("lists/c.wav", assets.get(0).getUri());
		assertTrue(assets.get(0).isAsset());
	}

	@Test
	public void plsEntriesComeInNumberOrder() throws Exception {
		// Entries appear in their number order even though File2 comes first in the text. The
		// lowercase file1 key is still read, Length2=-1 gives a live stream, and NumberOfEntries
		// and Version add no items.
		final List<AudioItem> items = Audio51906_PlaylistManager.parseEntries(
				"[playlist]\nFile2=http://s.example/two\nTitle2=Two\nLength2=-1\nfile1=one.mp3\nTitle1=One\n"
						+ "NumberOfEntries=2\nVersion=2\n",
				new AudioItem("z.pls", "Z", "", TrackType.PLAYLIST));
		assertEquals(2, items.size());
		assertEquals("one.mp3", items.get(0).getUri());
		assertEquals("One", items.get(0).getTitle());
		assertEquals("http://s.example/two", items.get(1).getUri());
		assertEquals("Two", items.get(1).getTitle());
		assertEquals(TrackType.LIVE_STREAM, items.get(1).getType());
	}
}
