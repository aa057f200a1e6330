package com.nordelio.camillapp.freemusic;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android that Robolectric leaves out, for the start and the tests: it runs
 * each service intent that the app starts on its service (an IntentService is destroyed once its
 * queue is done, as Android does), hands bindService the services' binders, runs AsyncTasks, and
 * tells the media shadows the shipped tracks' durations and tags as the files hold them. Each host
 * starts as a new process would: Robolectric keeps static fields from one test to the next, so
 * the host clears those of the app and its library.
 */
public class AndroidHost
{
	/**
	 * The port of the stubs/ server, as the track arrays name it.
	 */
	public static final int PORT = 8765;
	public static final String SERVER_URL = "http://localhost:" + PORT + "/";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final PausedExecutorService executor = new PausedExecutorService();
	private final Map<String, Intent> bindIntents = new HashMap<>();
	private int startId;

	public AndroidHost() throws IOException
	{
		clear(LocalBroadcastManager.class, "mInstance");
		clear(AudioCacheService.class, "audioCaches");
		clear(Audio587775_PlaylistManager.class, "currentPlaylist");
		ShadowPausedAsyncTask.overrideExecutor(executor);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : app.getAssets().list("Audio587775"))
		{
			try (AssetFileDescriptor asset = app.getAssets().openFd("Audio587775/" + name))
			{
				tell(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
						FlacInfo.read(new File("src/main/assets/Audio587775", name)));
			}
		}
		for (File file : new File("stubs/www").listFiles((dir, name) -> name.endsWith(".flac")))
		{
			tell(DataSource.toDataSource(SERVER_URL + file.getName()), FlacInfo.read(file));
		}
		// A live stream reports no duration and never completes: the shadow completes a player that
		// has no event ahead, so the stream's only event does nothing and lies past any run's end.
		ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(-1, 100);
		stream.events.clear();
		stream.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> {});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER_URL + "stream"), stream);
		bind(AudioService.class, new Intent("com.nordelio.camillapp.freemusic.audio.action.START", null, app, AudioService.class));
		bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	private static void clear(Class<?> type, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Records, as note makes of it, each local broadcast of the actions in category DEFAULT that is
	 * sent from now on in this host.
	 */
	public static <T> List<T> record(Function<Intent, T> note, String... actions)
	{
		List<T> notes = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				notes.add(note.apply(intent));
			}
		}, filter);
		return notes;
	}

	/**
	 * Tells MediaPlayer and MediaMetadataRetriever what a data source holds.
	 */
	public static void tell(DataSource source, FlacInfo info)
	{
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) info.durationMs, 100));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, info.title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, info.artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, info.album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, info.date);
	}

	/**
	 * Robolectric records a bindService intent as started too; the host does not start it.
	 */
	private void bind(Class<? extends Service> type, Intent intent)
	{
		ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
		services.put(type.getName(), controller);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
		bindIntents.put(type.getName(), intent);
	}

	/**
	 * Destroys a bound service and binds a new one in its place, as Android does once its clients
	 * let it go and come back.
	 */
	public <S extends Service> S restart(Class<S> type)
	{
		services.remove(type.getName()).destroy();
		bind(type, bindIntents.get(type.getName()));
		return service(type);
	}

	private boolean isBindIntent(Intent intent)
	{
		for (Intent bindIntent : bindIntents.values())
		{
			if (bindIntent.filterEquals(intent))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the player screen from the app's launcher intent, as the launcher does.
	 */
	public ActivityController<Audio587775> launch()
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Audio587775> controller = Robolectric.buildActivity(Audio587775.class, intent).setup();
		run();
		return controller;
	}

	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> type)
	{
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller != null ? (S) controller.get() : null;
	}

	/**
	 * Runs the app until nothing is left to do: started services, their workers, AsyncTasks and
	 * the main looper's due messages.
	 */
	public void run()
	{
		boolean busy = true;
		while (busy)
		{
			shadowOf(Looper.getMainLooper()).idle();
			busy = executor.runAll() > 0;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				if (!isBindIntent(intent))
				{
					start(intent);
					busy = true;
				}
			}
			for (String name : new ArrayList<>(services.keySet()))
			{
				Service service = services.get(name).get();
				if (service instanceof IntentService)
				{
					shadowOf(workerLooper((IntentService) service)).idle();
					services.remove(name).destroy();
					busy = true;
				}
			}
		}
	}

	/**
	 * Lets time pass on the main looper, then runs what it started.
	 */
	public void pass(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}

	private void start(Intent intent)
	{
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null)
		{
			try
			{
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	static Looper workerLooper(IntentService service)
	{
		try
		{
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
