package com.nordelio.camillapp.freemusic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by source URL. It holds at most capacity items: adding one more drops the oldest
 * and deletes its cached file, which listener is told of. broadcastListener is told of every
 * status change. The methods are synchronized because the loader, saver and updater services use
 * maps on their worker threads.
 */
public class AudioCacheMap
{
	public interface Listener
	{
		void onFileDeleted(String path, String localFile, boolean deleted);
	}

	/**
	 * With capacity 0 every added item is dropped at once, so EMPTY stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public Listener listener;
	public CacheApi.Listener broadcastListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, Listener listener)
	{
		this.listener = listener;
		this.items = new LinkedHashMap<String, CacheItem>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= capacity)
				{
					return false;
				}
				if (eldest.getValue().isLocal)
				{
					String localFile = getItemFilePath(eldest.getKey());
					boolean deleted = new File(localFile).delete();
					if (AudioCacheMap.this.listener != null)
					{
						AudioCacheMap.this.listener.onFileDeleted(eldest.getKey(), localFile, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Reads a map written by save from the app-private file filename.
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			for (int count = in.readInt(); count > 0; count--)
			{
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.filename = in.readUTF();
				item.isLocal = in.readBoolean();
				item.state = CacheItem.Status.valueOf(in.readUTF());
				item.size = in.readInt();
				item.position = in.readInt();
				map.items.put(key, item);
			}
		}
		return map;
	}

	public synchronized void save(Context context, String filename) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			out.writeInt(this.items.size());
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.filename);
				out.writeBoolean(item.isLocal);
				out.writeUTF(item.state.name());
				out.writeInt(item.size);
				out.writeInt(item.position);
			}
		}
	}

	/**
	 * The other map's items are added, replacing items of this map under the same keys.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		synchronized (other)
		{
			this.items.putAll(other.items);
		}
	}

	private CacheItem obtainItem(String key)
	{
		CacheItem item = this.items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = this.items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key)
	{
		return this.items.containsKey(key);
	}

	public synchronized boolean isItemCached(String key)
	{
		return getItem(key).isLocal;
	}

	public synchronized CacheItem.Status getItemState(String key)
	{
		return getItem(key).state;
	}

	public synchronized String getItemKey(String key)
	{
		return this.items.containsKey(key) ? key : "";
	}

	/**
	 * The path of the item's file in the cache directory. A key that names no item is taken as the
	 * name of a file there. "" when there is no file name.
	 */
	public synchronized String getItemFilePath(String key)
	{
		CacheItem item = this.items.get(key);
		String filename = (item != null) ? item.filename : key;
		if ((filename == null) || (filename.length() == 0))
		{
			return "";
		}
		return new File(getCacheDirectory(), filename).getPath();
	}

	/**
	 * Only the file name is kept: every cached file lives in the cache directory.
	 */
	public synchronized void setItemFilePath(String key, String path)
	{
		obtainItem(key).filename = new File(path).getName();
	}

	/**
	 * A file name made of the key's hash and the last segment of its URL path.
	 */
	public String createItemFilePath(String key)
	{
		String name = Integer.toHexString(key.hashCode());
		String segment = Uri.parse(key).getLastPathSegment();
		if (segment != null)
		{
			name = name + "_" + segment;
		}
		return new File(getCacheDirectory(), name).getPath();
	}

	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "FreeMusic/cache").getPath();
	}

	public synchronized void setItemCached(String key, boolean cached)
	{
		obtainItem(key).isLocal = cached;
	}

	public synchronized void setItemSize(String key, int size)
	{
		obtainItem(key).size = size;
	}

	public void setItemStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			obtainItem(key).state = status;
		}
		if (this.broadcastListener != null)
		{
			this.broadcastListener.onStatusChanged(key, status);
		}
	}

	/**
	 * Sets the status together with the playback position it was reached at.
	 */
	public void setItemStatusAt(String key, int position, CacheItem.Status status)
	{
		synchronized (this)
		{
			obtainItem(key).position = position;
		}
		setItemStatus(key, status);
	}
}
