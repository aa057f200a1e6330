/*
 * Runs playback as a started service. onStartCommand maps the play, pause, stop, previous and next
 * actions onto a Playlist and one MediaPlayer, which is rebuilt for every track. A track plays
 * from its audio cache file when downloaded, else from the app's assets, else from its url. State,
 * track changes, now-playing text, seek positions and errors go out as local broadcasts, and the
 * state is mirrored into the playlist. A play request for a playlist not held sends the load
 * intent and waits for the playlist manager to hand the playlist over through the static instance.
 */
package com.nordelio.camillapp.freemusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist with MediaPlayer and reports its state, position, track and errors through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.nordelio.camillapp.freemusic.audio.action.";
	private static final String BROADCAST_PREFIX = "com.nordelio.camillapp.freemusic.broadcast.";
	private static final String EXTRA_PREFIX = "com.nordelio.camillapp.freemusic.extra.";
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The running instance, so that the playlist manager can hand over a playlist the service is
	 * waiting for.
	 */
	private static AudioService instance;

	/**
	 * Where the next prepared track starts, in milliseconds. It is used once.
	 */
	public int startPosition;
	/**
	 * Set by a play request that must first load its playlist; onPlaylistArrived plays only while
	 * it is set, and clears it.
	 */
	private boolean autoPlay;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release; it guards every query and seek on the
	 * player.
	 */
	private boolean prepared;
	private boolean streaming;
	private State state = State.Stopped;
	/**
	 * Taken from the last PLAY intent, default 0, and echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * The id of the playlist awaited after its load intent was sent; null when none is awaited.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	public static void notifyPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	public static void notifyPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * The playlist manager calls from its worker thread, so the playlist is handed over on the
	 * main thread.
	 */
	private static void handOver(final Playlist playlist)
	{
		final AudioService service = instance;
		// With no running service the playlist is dropped; nothing keeps it for later.
		if (service != null && playlist != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.onPlaylistArrived(playlist);
				}
			});
		}
	}

	private void onPlaylistArrived(Playlist loadedPlaylist)
	{
		// A playlist other than the awaited one, or any playlist when none is awaited, is ignored.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loadedPlaylist.id))
		{
			pendingPlaylistId = null;
			if (autoPlay)
			{
				autoPlay = false;
				setPlaylist(loadedPlaylist);
				play(pendingTrackIndex);
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Drops hand-overs still queued, so none runs on the destroyed service.
		handler.removeCallbacksAndMessages(null);
		// Cleared only when it still points here, so a newer instance set in onCreate is kept.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches no action and falls through to the return.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
			int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			// The playlist is loaded first only when the request brings both a load intent and an
			// id, and that id differs from the held playlist's; otherwise the held playlist plays,
			// and play returns at once when none is held.
			if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// Load the playlist first; onPlaylistArrived plays the track.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				autoPlay = true;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// Without a sent load there is nothing to wait for, so onPlaylistArrived will
					// ignore any later playlist.
					pendingPlaylistId = null;
				}
			}
			else
			{
				play(trackIndex);
			}
		}
		else if (getPauseAction().equals(action))
		{
			// Pause acts only while Playing; a Preparing player has not started yet.
			if (state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPreviousAction().equals(action))
		{
			// The player is rebuilt only when the playlist actually moved.
			if (playlist != null && playlist.previous())
			{
				prepareCurrentItem();
			}
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null && playlist.next(Playlist.Trigger.MANUAL))
			{
				prepareCurrentItem();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the paused track when it is the one asked for; otherwise plays the track at index,
	 * or the first track in play order when index is not valid.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}
		// Resuming needs all three: paused, index is current, and the held item has the same base
		// url, e.g. the same file with another query string still resumes.
		if (state == State.Paused && playlist.isCurrentIndex(index) && AudioItem.isSameTrack(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(State.Playing);
			return;
		}
		if (playlist.isValidIndex(index))
		{
			playlist.setCurrentIndex(index);
		}
		else
		{
			// Resetting to -1 lets next pick the first track in play order.
			playlist.setCurrentIndex(-1);
			if (!playlist.next(Playlist.Trigger.MANUAL))
			{
				return;
			}
		}
		prepareCurrentItem();
	}

	private void prepareCurrentItem()
	{
		// Each track gets a new MediaPlayer; the old one is released first, which also resets
		// prepared.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null)
		{
			stop();
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		streaming = false;
		try
		{
			String cachedPath = getCachedFilePath(currentItem.url);
			if (cachedPath != null)
			{
				player.setDataSource(cachedPath);
			}
			else if (currentItem.isAsset())
			{
				String filename = currentItem.url;
				// Asset tracks are opened under the playlist's folder when it has one, e.g. folder
				// "music" and url "a.mp3" open "music/a.mp3".
				if (playlist.folder != null && !"".equals(playlist.folder))
				{
					filename = playlist.folder + "/" + currentItem.url;
				}
				AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
				player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				fileDescriptor.close();
			}
			else
			{
				streaming = true;
				player.setDataSource(currentItem.url);
			}
		}
		catch (IOException e)
		{
			// fail can read currentItem here because it was set before the source was opened.
			fail();
			return;
		}
		// The Preparing state, track change and now-playing text are sent before preparation
		// starts; onPrepared or onError continues from prepareAsync.
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(textIntent);
		player.prepareAsync();
	}

	/**
	 * The local file of a track that the audio cache holds as downloaded, or null.
	 */
	private String getCachedFilePath(String url)
	{
		// Only the cache registered under CACHE_FILENAME is consulted; while it is not registered,
		// every track falls back to assets or its url.
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILENAME);
		if (cache != null && url != null && cache.isItemCached(url))
		{
			String path = cache.getItemFilePath(url);
			// A cached entry whose file is gone from storage counts as not cached.
			if (path != null && new File(path).exists())
			{
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		// startPosition is applied once and then reset, so the next track starts at zero; the
		// POSITION_CHANGED broadcast reports the position sought, 0 when none.
		if (startPosition > 0)
		{
			mediaPlayer.seekTo(startPosition);
		}
		mediaPlayer.start();
		setState(State.Playing);
		broadcastPosition(startPosition);
		startPosition = 0;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// The playlist decides through next with TRACK_ENDED whether another track follows; when
		// it declines, playback stops.
		if (playlist != null && playlist.next(Playlist.Trigger.TRACK_ENDED))
		{
			prepareCurrentItem();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Stops first, so that the Stopped state does not clear the error text on the status line.
	 */
	private void fail()
	{
		// The name is read before stop clears currentItem.
		String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
		stop();
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, name));
		broadcast(intent);
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(State.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// Reset even with no player, so getDuration and getCurrentPosition answer -1 after any
		// release.
		prepared = false;
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
		{
			// The playlist keeps the last state, so it is known to code that holds only the
			// playlist.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcastPosition(int position)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The track the player holds, or null when stopped.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * The title with the artist, album and year that are known; the url for a track without a
	 * title; empty with no track.
	 */
	public String getNowPlayingText()
	{
		AudioItem item = currentItem;
		if (item == null)
		{
			return "";
		}
		if (item.title == null || item.title.length() == 0)
		{
			return item.url != null ? item.url : "";
		}
		StringBuilder extras = new StringBuilder();
		for (String extra : new String[] { item.artist, item.album, item.year })
		{
			if (extra != null && extra.length() > 0)
			{
				// Only non-empty parts are joined, e.g. title "Song", artist "A", no album and
				// year "1999" give "Song (A, 1999)".
				extras.append(extras.length() > 0 ? ", " : "").append(extra);
			}
		}
		return extras.length() > 0 ? item.title + " (" + extras + ")" : item.title;
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/**
	 * True while the track plays from its URL rather than from an asset or a cached file.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	/**
	 * In milliseconds; -1 until the track is prepared.
	 */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * In milliseconds; -1 until the track is prepared.
	 */
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Before the track is prepared the position is kept as the start position.
	 */
	public void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
			broadcastPosition(position);
		}
		else
		{
			// The kept position is used by the next onPrepared, whichever track that prepares.
			startPosition = position;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			// Without a playlist the mode is not stored and getRepeatMode answers OFF.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}
}
