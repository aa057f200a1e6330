package com.nordelio.camillapp.freemusic;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService started with the intent that Audio587775.setSystemSound builds.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.nordelio.camillapp.freemusic.SetRingtoneService.";
	/**
	 * TYPES and FOLDERS are parallel arrays: index t pairs a sound type with the public folder its
	 * copy must land in.
	 */
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
	private static final String[] FOLDERS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
	/**
	 * Column f, for f of 1 or more, is the flag for TYPES[f - 1].
	 */
	private static final String[] COLUMNS = { MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM };

	private final Application app = RuntimeEnvironment.getApplication();
	private final StreamServer server = new StreamServer(AndroidHost.PORT, new File("stubs/www"), 32);
	private List<Intent> broadcasts;
	private AndroidHost host;

	@Before
	public void setUp() throws IOException
	{
		server.start();
		host = new AndroidHost();
		// Keeps whole intents so that the error case can read the message extra.
		broadcasts = AndroidHost.record(intent -> intent, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private static AudioItem item(String url, AudioItem.Type type)
	{
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.url = url;
		builder.title = "Tone";
		builder.type = type;
		return builder.build();
	}

	/**
	 * Starts the service as the player does and returns the one broadcast it sends.
	 */
	private Intent set(AudioItem item, int type)
	{
		// Cleared first so the size check counts only the broadcasts from this start.
		broadcasts.clear();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio587775");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		app.startService(intent);
		// Success and failure alike must end in exactly one broadcast.
		host.run();
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	@Test
	public void setsAssetAndRemoteFileAsEachSoundType() throws IOException
	{
		AudioItem[] items = { item("track1.flac", AudioItem.Type.ASSET), item(AndroidHost.SERVER_URL + "remote.flac", AudioItem.Type.REMOTE_FILE) };
		File[] sources = { new File("src/main/assets/Audio587775/track1.flac"), new File("stubs/www/remote.flac") };
		for (int i = 0; i < items.length; i++)
		{
			for (int t = 0; t < TYPES.length; t++)
			{
				// Types are set one after another, so the default URI read next is the one this
				// call just set.
				assertEquals(PREFIX + "RINGTONE_SET", set(items[i], TYPES[t]).getAction());
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[t]);
				try (Cursor row = app.getContentResolver().query(uri, COLUMNS, null, null, null))
				{
					assertTrue(row.moveToFirst());
					File file = new File(row.getString(0));
					// The copy must sit directly in the external storage folder for its type; for
					// example TYPE_ALARM goes to DIRECTORY_ALARMS.
					assertEquals(new File(Environment.getExternalStorageDirectory(), FOLDERS[t]), file.getParentFile());
					assertArrayEquals(Files.readAllBytes(sources[i].toPath()), Files.readAllBytes(file.toPath()));
					for (int f = 1; f < COLUMNS.length; f++)
					{
						// For t = 1, the notification type, only column 2 (IS_NOTIFICATION) must
						// read 1, and the other two flags 0.
						assertEquals(f == t + 1 ? 1 : 0, row.getInt(f));
					}
				}
			}
		}
	}

	@Test
	public void unreadableTrackEndsInError()
	{
		// A missing asset, and a missing remote file that the server answers with 404.
		for (AudioItem item : new AudioItem[] { item("missing.flac", AudioItem.Type.ASSET), item(AndroidHost.SERVER_URL + "missing.flac", AudioItem.Type.REMOTE_FILE) })
		{
			Intent result = set(item, RingtoneManager.TYPE_RINGTONE);
			assertEquals(PREFIX + "ERROR", result.getAction());
			assertNotNull(result.getStringExtra(PREFIX + "ERROR_MESSAGE"));
		}
		// Neither failure may insert a media row.
		assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
	}
}
