package com.nordelio.camillapp.freemusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one player screen with its play order, modes and current track.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum UpdateMode
	{
		AUTOMATIC
	}

	/**
	 * Why the player moves to the next track: a user's request, or the end of the current track.
	 */
	public enum Trigger
	{
		MANUAL, TRACK_ENDED
	}

	public String id;
	public String name;
	public String folder;
	public String rootDir;
	public String baseId;
	public String parentId;
	public String option;
	public UpdateMode updateMode;
	public long timestamp;
	public int version;
	public ArrayList<AudioItem> items;
	public ArrayList<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/**
	 * Builds the playlist that the file has loaded.
	 */
	public Playlist(PlaylistFile file, Context context)
	{
		JSONObject json = file.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		folder = json.optString("folder", null);
		rootDir = json.optString("rootDir", null);
		baseId = json.optString("baseId", null);
		parentId = json.optString("parentId", null);
		option = json.optString("option", null);
		updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
		timestamp = json.optLong("timestamp");
		version = json.optInt("version");
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
		currentIndex = json.optInt("currentIndex", -1);
		items = new ArrayList<>();
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject object = array.optJSONObject(i);
			AudioItem item = new AudioItem();
			item.url = object.optString("url", null);
			item.title = object.optString("title", null);
			item.description = object.optString("description", null);
			item.artist = object.optString("artist", null);
			item.album = object.optString("album", null);
			item.year = object.optString("year", null);
			item.type = AudioItem.Type.valueOf(object.optString("type"));
			items.add(item);
		}
		JSONArray order = json.optJSONArray("shuffleOrder");
		if (order != null)
		{
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < order.length(); i++)
			{
				shuffleOrder.add(order.optInt(i));
			}
		}
	}

	/**
	 * True when the track arrays hold a playlist link, which only an expansion resolves.
	 */
	public static boolean isExpandable(Context context)
	{
		String[] types = context.getResources().getStringArray(R.array.Audio587775_track_types);
		return Arrays.asList(types).contains(AudioItem.Type.REMOTE_PLAYLIST.name());
	}

	public int size()
	{
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int i)
	{
		return i >= 0 && i < size();
	}

	public boolean isCurrentIndex(int i)
	{
		return isValidIndex(i) && i == currentIndex;
	}

	public AudioItem getItem(int i)
	{
		return isValidIndex(i) ? items.get(i) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int i)
	{
		currentIndex = i;
	}

	public String getTrackUrl(int i)
	{
		AudioItem item = getItem(i);
		return item != null ? item.url : null;
	}

	public boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Makes shuffleOrder a new random permutation of the item indices.
	 */
	public void shuffle()
	{
		shuffleOrder = new ArrayList<>(size());
		for (int i = 0; i < size(); i++)
		{
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * The item indices in the order they play.
	 */
	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			if (shuffleOrder == null || shuffleOrder.size() != size())
			{
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++)
		{
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order. A track that ends under ONE_TRACK plays again, and
	 * ALL_TRACKS wraps past the last track. Otherwise false is returned after the last, and the
	 * current index stays.
	 */
	public boolean next(Trigger trigger)
	{
		if (size() == 0)
			return false;
		if (trigger == Trigger.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order. ALL_TRACKS wraps before the first track;
	 * otherwise the index stays and false is returned.
	 */
	public boolean previous()
	{
		if (size() == 0)
			return false;
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	private static String nameOf(Enum<?> value)
	{
		return value != null ? value.name() : null;
	}

	private JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("folder", folder);
		json.put("rootDir", rootDir);
		json.put("baseId", baseId);
		json.put("parentId", parentId);
		json.put("option", option);
		json.put("updateMode", nameOf(updateMode));
		json.put("timestamp", timestamp);
		json.put("version", version);
		json.put("shuffleMode", nameOf(shuffleMode));
		json.put("repeatMode", nameOf(repeatMode));
		json.put("playerState", nameOf(playerState));
		json.put("currentIndex", currentIndex);
		JSONArray array = new JSONArray();
		for (int i = 0; i < size(); i++)
		{
			AudioItem item = items.get(i);
			JSONObject object = new JSONObject();
			object.put("url", item.url);
			object.put("title", item.title);
			object.put("description", item.description);
			object.put("artist", item.artist);
			object.put("album", item.album);
			object.put("year", item.year);
			object.put("type", nameOf(item.type));
			array.put(object);
		}
		json.put("items", array);
		if (shuffleOrder != null)
		{
			json.put("shuffleOrder", new JSONArray(shuffleOrder));
		}
		return json;
	}

	/**
	 * Builds a playlist from the track arrays, resolving what can change: a playlist link becomes
	 * the tracks that it lists.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState
		{
			PENDING, RUNNING, BUILDING, COMPLETE, CANCELLED
		}

		public String id;
		public String rootDir;
		public String name;
		public String folder;
		public String baseId;
		public String parentId;
		public String option;
		public String ownerClassName;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public volatile ExpandState state = ExpandState.PENDING;
		public ArrayList<AudioItem> items;
		public long timestamp;

		/**
		 * The bundled tracks of a screen sit in the asset folder named after its class.
		 */
		public PlaylistExpander(Context context)
		{
			this.folder = context.getClass().getSimpleName();
			this.rootDir = context.getFilesDir().getPath();
		}

		public PlaylistExpander(String id, String rootDir)
		{
			this.id = id;
			this.rootDir = rootDir;
		}

		/**
		 * Fills items from the track arrays. A link that cannot be read leaves the expansion
		 * RUNNING, unfinished, so build() gives no playlist.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = ExpandState.RUNNING;
			ArrayList<AudioItem> expanded = new ArrayList<>(files.length);
			for (int i = 0; i < files.length; i++)
			{
				if (isCancelled())
					return this;
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.url = files[i];
				builder.title = titles[i];
				builder.description = descriptions[i];
				builder.type = AudioItem.Type.valueOf(types[i]);
				if (builder.type != AudioItem.Type.REMOTE_PLAYLIST)
				{
					expanded.add(builder.build());
					continue;
				}
				try
				{
					readLink(builder, expanded);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return this;
				}
			}
			if (isCancelled())
				return this;
			items = expanded;
			timestamp = System.currentTimeMillis();
			state = ExpandState.COMPLETE;
			return this;
		}

		/**
		 * Adds the tracks of an M3U link. An #EXTINF length of -1 marks a live stream.
		 */
		private static void readLink(AudioItem.Builder link, ArrayList<AudioItem> expanded) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(link.url).openConnection();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
			{
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.title = link.title;
				builder.type = AudioItem.Type.REMOTE_FILE;
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						builder.type = line.startsWith("#EXTINF:-") ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE;
						if (comma >= 0)
							builder.title = line.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						builder.url = line;
						builder.description = link.description;
						expanded.add(builder.build());
						builder.title = link.title;
						builder.type = AudioItem.Type.REMOTE_FILE;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		public void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}

		/**
		 * An expansion that is running or was cancelled builds no playlist.
		 */
		public Playlist build()
		{
			if (state == ExpandState.RUNNING || state == ExpandState.CANCELLED)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : name;
			playlist.name = name;
			playlist.folder = folder;
			playlist.rootDir = rootDir;
			playlist.baseId = baseId;
			playlist.parentId = parentId;
			playlist.option = option;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = items;
			playlist.timestamp = timestamp;
			return playlist;
		}
	}

	/**
	 * A playlist saved as plain JSON in an app-private file.
	 */
	public static class PlaylistFile
	{
		public enum FileState
		{
			PENDING, RUNNING, COMPLETE, FAILED, CANCELLED
		}

		public volatile FileState state = FileState.PENDING;
		/**
		 * When the saved playlist was made.
		 */
		public long loadedAt;
		JSONObject json;
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * A job that was cancelled never finished, so it counts as busy too.
		 */
		public boolean isBusy()
		{
			return state == FileState.PENDING || state == FileState.RUNNING || state == FileState.CANCELLED;
		}

		public void load(Context context, String name) throws IOException
		{
			state = FileState.RUNNING;
			try (InputStream in = context.openFileInput(name))
			{
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					text.write(buffer, 0, count);
				}
				json = new JSONObject(text.toString("UTF-8"));
				loadedAt = json.getLong("timestamp");
			}
			catch (JSONException | IOException e)
			{
				state = FileState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish();
		}

		public void save(Context context, String name) throws IOException
		{
			state = FileState.RUNNING;
			try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
			{
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
			}
			catch (JSONException | IOException e)
			{
				state = FileState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish();
		}

		/**
		 * A cancel that came during the job is kept.
		 */
		private void finish()
		{
			if (state == FileState.RUNNING)
			{
				state = FileState.COMPLETE;
			}
		}
	}
}
