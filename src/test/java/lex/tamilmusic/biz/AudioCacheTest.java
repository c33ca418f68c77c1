/*
 * Drives AudioCacheService the way the app does. It starts the service with action intents, binds
 * to it to read and change its cache directly, and records every broadcast the service sends as a
 * short event string. A loopback HTTP server on a free port serves a small audio body, an HTML
 * page and a slow stream, and it records each request's Accept header. Host runs the main looper
 * and hands started intents to the service, and each test waits in settleOn until an expected
 * event arrives.
 */
package lex.tamilmusic.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache service's jobs through its own intents and binder, against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * This is the prefix of the service's action, broadcast and extra names.
	 */
	private static final String P = "lex.tamilmusic.biz.";
	/**
	 * /song.mp3 returns this body, and the download test compares the cached file against it byte
	 * for byte.
	 */
	private static final byte[] SONG = "not really an mp3, but bytes".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both lists are synchronized because server handler threads add to accepts while the test
	 * thread reads it.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
	private Host host;
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and base is then built from the port the server
		// actually got.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", SONG));
		server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// Sends 500 chunks of 1 KiB, 20 ms apart, so the whole body takes about 10 s (500 × 20
		// ms). That leaves time to cancel the download midway. A response length of 0 makes the
		// server use chunked encoding.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 500; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (final IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE",
				"DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String status = intent.getStringExtra(P + "extra.STATUS");
				final String file = intent.getStringExtra(P + "extra.FILENAME");
				// Drops the prefix plus "AudioCache.broadcast." (21 characters) from the action,
				// then appends the STATUS extra, or else the FILENAME extra. For example,
				// STATUS_CHANGE with status QUEUED becomes "STATUS_CHANGE:QUEUED", and SAVED with
				// filename saved.dat becomes "SAVED:saved.dat".
				events.add(intent.getAction().substring(P.length() + 21)
						+ (status != null ? ":" + status : file != null ? ":" + file : ""));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		host = new Host();
		// Creates the service first and registers its binder, so the bindService call below
		// connects to that same instance.
		host.service(AudioCacheService.class);
		app.bindService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder binder) {
				service = ((CacheBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback runs only when the main looper is run. Tests must not touch
		// service until this wait has delivered it.
		host.settleUntil(() -> service != null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Notes the Accept header before answering, so tests can check what media type the service
	 * asked for.
	 */
	private void reply(final HttpExchange exchange, final String type, final byte[] body) throws IOException {
		accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * For example, send("DOWNLOAD", "FROM_URI", uri) starts the service with action
	 * …AudioCache.action.DOWNLOAD and extra …extra.FROM_URI set to uri.
	 */
	private void send(final String action, final String extra, final String value) {
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
	}

	/**
	 * Waits up to 10 s for the event; on failure the events seen so far become the assertion
	 * message.
	 */
	private void settleOn(final String event) {
		assertTrue(events.toString(), host.settleUntil(() -> events.contains(event)));
	}

	@Test
	public void downloadKeepsTheFileUntilDeleted() throws IOException {
		final String uri = base + "/song.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		settleOn("DOWNLOADED");
		final File file = new File(service.getFilePath(uri));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), events);
		assertEquals(Arrays.asList("audio/*"), accepts);

		events.clear();
		// A second download of a cached URI never reaches the server: accepts still holds one
		// entry, and the service answers READY and ALREADY_IN_CACHE.
		send("DOWNLOAD", "FROM_URI", uri);
		settleOn("ALREADY_IN_CACHE");
		assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events);
		assertEquals(1, accepts.size());

		events.clear();
		send("DELETE", "FROM_URI", uri);
		settleOn("DELETED");
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void anHtmlAnswerIsRefused() {
		final String uri = base + "/page";
		send("DOWNLOAD", "FROM_URI", uri);
		// An answer typed text/html must end in ERROR and leave nothing in the cache directory.
		settleOn("ERROR");
		assertEquals(CacheStatus.ERROR, service.getStatus(uri));
		assertEquals(0, new File(service.getCacheDirPath()).list().length);
	}

	@Test
	public void aDownloadCanBeCancelled() {
		final String uri = base + "/slow.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		settleOn("DOWNLOADING");
		// Cancels while the slow body is still streaming, and afterwards the partial file must be
		// gone.
		service.cancelDownload(uri);
		settleOn("STATUS_CHANGE:CANCELLED");
		assertEquals(0, new File(service.getCacheDirPath()).list().length);
	}

	@Test
	public void aSavedCacheLoadsBack() {
		final String uri = base + "/song.mp3";
		service.setFilePath(uri, "/somewhere/song.mp3");
		service.setComplete(uri, true);
		service.setProgressStatus(uri, 1234, CacheStatus.READY);
		send("SAVE_CACHE", "FILENAME", "saved.dat");
		settleOn("SAVED:saved.dat");

		// An empty map replaces the cache, so anything found after LOAD_CACHE must come from
		// saved.dat.
		service.cache = new AudioCacheMap();
		send("LOAD_CACHE", "FILENAME", "saved.dat");
		settleOn("LOADED:saved.dat");
		assertEquals("/somewhere/song.mp3", service.getFilePath(uri));
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertEquals(1234, service.getItem(uri).progress);
	}

	@Test
	public void switchingSavesTheOldCacheBeforeLoadingTheNew() {
		send("LOAD_CACHE", "FILENAME", "one.dat");
		settleOn("LOADED:one.dat");
		service.setFilePath("uri", "/somewhere/file");
		events.clear();

		// switchCache must save one.dat before it loads two.dat. The entry set under one.dat must
		// not carry over.
		service.switchCache("two.dat");
		settleOn("LOADED:two.dat");
		assertEquals(Arrays.asList("SAVED:one.dat", "LOADED:two.dat"), events);
		assertTrue(new File(app.getFilesDir(), "one.dat").exists());
		assertFalse(service.contains("uri"));
	}
}
