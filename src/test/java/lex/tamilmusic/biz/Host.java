package lex.tamilmusic.biz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the phone's part for the tests and the start: one running instance per service class, each
 * started intent handed to its onStartCommand, bound services connected, the main looper run, and
 * Robolectric's media player told each shipped track's real duration, read from its file.
 */
public class Host {
	static final String FOLDER = "Audio51906/playlist_414844_271569_51906";

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<DataSource, ShadowMediaPlayer.MediaInfo>();
	/** Asset file name to duration in milliseconds. */
	final Map<String, Integer> durations = new HashMap<String, Integer>();
	ActivityController<Audio51906> controller;

	public Host() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(media::get);
		for (final File file : new File("src/main/assets/" + FOLDER).listFiles()) {
			try {
				final AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
				final int millis = (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
				durations.put(file.getName(), millis);
				final AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + file.getName());
				media("asset@" + fd.getStartOffset(), millis);
				fd.close();
			} catch (final Exception e) {
				// Not a track.
			}
		}
	}

	/** Lets the media player play a source under the key Robolectric gives it. */
	public void media(final String key, final int durationMillis) {
		media.put(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
	}

	/** Opens the screen as the launcher does, and lets it settle. */
	public Audio51906 launch() {
		service(AudioService.class);
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, Audio51906.class);
		controller = Robolectric.buildActivity(Audio51906.class, intent).setup();
		settle();
		return controller.get();
	}

	/** The one running instance of a service class, created (and made bindable) on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(final Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			final Intent intent = new Intent(app, type);
			service = Robolectric.buildService(type, intent).create().get();
			services.put(type, service);
			final IBinder binder = service.onBind(intent);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
			}
		}
		return (T) service;
	}

	/** Runs until nothing has happened for 300 ms. */
	public void settle() {
		settleUntil(() -> false, 300);
	}

	/** Runs until the condition holds, at most 10 s; answers the condition. */
	public boolean settleUntil(final BooleanSupplier condition) {
		return settleUntil(condition, 10000);
	}

	private boolean settleUntil(final BooleanSupplier condition, final long quietMillis) {
		final long end = System.currentTimeMillis() + 10000;
		long quietSince = System.currentTimeMillis();
		int startId = 1;
		while (!condition.getAsBoolean()) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				try {
					service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
							.onStartCommand(intent, 0, startId++);
				} catch (final ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			final long now = System.currentTimeMillis();
			if (busy) {
				quietSince = now;
			} else if (now - quietSince >= quietMillis || now > end) {
				return condition.getAsBoolean();
			}
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return true;
	}
}
