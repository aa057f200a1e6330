/*
 * Shows one playlist of audio tracks with playback controls, and keeps the list, seek bar, title
 * and buttons in step with a bound audio service that does the playing and a bound cache service
 * that tracks downloaded copies. The playlist is either built directly from four resource arrays
 * in onCreate or obtained from a separate playlist-manager service that loads, expands and saves
 * it and reports back through local broadcasts. Services are bound and the three broadcast
 * receivers are registered in onStart, and all of them are released in onStop, so between those
 * calls audioService and cacheService may be null and the code guards against that. Context-menu
 * choices set a track as a system sound after the write-settings and storage permission steps,
 * share it, show track info through dialogs fed by background tasks, or drive the cache. Shuffle
 * and repeat modes are persisted in shared preferences and mirrored into both the local and the
 * service playlists.
 */
package com.nordelio.camillapp.freemusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons and as the playlist adapter's row-click and
 * row-menu callback, so onClick, onItemClick and onCreateItemContextMenu below are reached from
 * views and the adapter rather than called directly.
 */
public class Audio587775 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	/**
	 * Records the request in pendingSaveType and pendingTrackIndex first, because the permission
	 * paths finish later in onRequestPermissionsResult or onActivityResult and need both values.
	 * The permission request code is the OPTION_* value itself (1, 2 or 3), which is what
	 * onRequestPermissionsResult switches on. With permission already granted, the option is
	 * mapped to a RingtoneManager type, the sound is set at once and the pending pair is reset to
	 * -1.
	 */
	private void startSetSoundWithPermission(int soundType, int trackIndex)
	{
		pendingSaveType = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Passes pendingSaveType as the request code so the result
										// callback knows which of the three sound types to set.
										ActivityCompat.requestPermissions(
												Audio587775.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSaveType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or any other button drops the pending pair, so
										// a later onActivityResult or permission result cannot
										// replay a request the user refused.
										pendingSaveType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingSaveType = -1;
								pendingTrackIndex = -1;
							}
						});
				// Returns with the pending pair still set; the dialog callbacks or
				// onRequestPermissionsResult reset it.
				return;
			}
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			return;
		}

		// Permission already granted.
		switch (soundType)
		{
			case OPTION_RINGTONE:
				setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case OPTION_NOTIFICATION:
				setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case OPTION_ALARM:
				setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			// Any other value sets nothing, but the pending pair is still cleared below.
			default:
				break;
		}

		pendingSaveType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file. The answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. The
	 * max age is passed through unchanged; onCreate sends one day (86,400,000 ms), or 0 when a
	 * track-info dialog was showing or being fetched.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.action.LOAD", null, this, Audio587775_PlaylistManager.class);
		intent.putExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}
	
	/**
	 * Fills the trackInfo* fields that onPrepareDialog copies into the track-info dialog. Stats
	 * count only when non-null and not the very ListenerStats.empty() object (an identity
	 * comparison). With stats, a title of "Radio" and a current song of "Tune" give "Radio", two
	 * line separators, then "Tune", and trackInfoShoutcast becomes five lines: status, listeners,
	 * peak, max and bitrate. Without stats the title is the item's title and trackInfoShoutcast is
	 * empty, which hides that dialog section. Artist, album and year are cleared on both paths.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats stats)
	{
		if (stats != null && stats != ListenerStats.empty())
		{
			String newline = System.getProperty("line.separator");
			if (stats.getCurrentSong().length() > 0)
			{
				this.trackInfoTitle = item.title + newline + newline + stats.getCurrentSong();
			}
			else
			{
				this.trackInfoTitle = item.title;
			}
			// A non-zero serverStatus selects the online text, zero the offline text.
			String statusFormat = this.getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listenersFormat = this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
			String peakListenersFormat = this.getString(R.string.metadata_peak_listeners, stats.peakListeners);
			String maxListenersFormat = this.getString(R.string.metadata_max_listeners, stats.maxListeners);
			String bitrateFormat = this.getString(R.string.metadata_bitrate, stats.bitrate);
			this.trackInfoShoutcast = statusFormat + newline
					+ listenersFormat + newline
					+ peakListenersFormat + newline
					+ maxListenersFormat + newline
					+ bitrateFormat;
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}
	
	/**
	 * Used when a live-stream info fetch finishes or is skipped. infoTask and pendingItem are
	 * cleared right away, so cancelling the progress dialog afterwards no longer touches a
	 * finished task and onSaveInstanceState no longer saves the item. The dialog work is posted to
	 * the activity's handler so it runs on the thread that created it, where the dialog calls
	 * belong.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The progress dialog is removed before this, so only the info dialog remains;
					// onPrepareDialog fills it from the fields set just above.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * Reconciles the cache service's item records with the files on disk and with what the audio
	 * service is playing, off the main thread. The activity field must be set before execute,
	 * because doInBackground reads everything through it. Both loops check isCancelled on each
	 * item so onStop's cancel stops them early. The returned flag tells onPostExecute whether the
	 * list rows need redrawing.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio587775 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Stays false when the playlist or the cache service is missing, so nothing is redrawn
			// in that case.
			boolean changed = false;
			// All operations depend on the cache service.
			if (activity.playlist != null && activity.cacheService != null)
			{
				int count, i;
				// Determine external storage state, available network state, and currently playing track.
				String storageState = Environment.getExternalStorageState();
				// Mounted or mounted read-only both count as readable.
				boolean isStorageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// Network state matters only for retrying QUEUED downloads further down.
				boolean hasNetworkAccess = NetworkUtils.isConnected();
				
				if (activity.audioService != null)
				{
					// Only when the service is playing this same playlist can a row be the
					// service's current track; otherwise the empty item is used and the later
					// current-track block is skipped by its isCurrentPlaylist test anyway.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}
					
					count = activity.playlist.size();
					for (i = 0; i < count; i++)
					{
						if (this.isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						// Skip if no item.
						if (item == null)
							continue;
						
						String url = item.url;
						// Compares base URLs case-insensitively, so two URLs that getBaseUrl maps
						// to the same string, or that differ only in letter case, count as the
						// same track.
						boolean matchesCurrentItem = (currentItem != null && item.url != null && currentItem.url != null
								&& AudioItem
										.getBaseUrl(item.url).equalsIgnoreCase(AudioItem
												.getBaseUrl(currentItem.url)));
						// Check cache state.
						if (activity.cacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// A local entry whose file is missing, or whose storage can't be read,
							// loses its cached flag.
							if (cacheItem.isLocal)
							{
								// Local file: clear the flag if the file can't be found.
								if (!(isStorageReadable && activity.cachedFileExists(cacheItem.filename)))
								{
									activity.cacheService.setItemCached(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
							{
								// Downloaded file: make sure the file exists.
								if (isStorageReadable && activity.cachedFileExists(cacheItem.filename))
								{
									activity.cacheService.setItemCached(url, true);
								}
								else
								{
									// Not found; reset cache item status.
									activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}
							// Check status.
							CacheItem.Status itemState = cacheItem.state;
							// QUEUED entries are re-requested only while the network is up and
							// only for downloadable tracks that aren't live streams.
							if (hasNetworkAccess && itemState == CacheItem.Status.QUEUED)
							{
								// Retry the download now that the network is available.
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.requestDownload(item.url);
								}
							}
							else if (itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING)
							{
								if (!isCurrentPlaylist || !matchesCurrentItem)
								{
									// Item is not currently playing; change status to stopped.
									activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						// Runs even when the cache has no record for the URL. The service's
						// playing, streaming or paused state is written to the current track; when
						// the service is stopped the loop moves on and leaves the existing status
						// untouched.
						if (isCurrentPlaylist && matchesCurrentItem)
						{
							CacheItem.Status cacheState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									cacheState = CacheItem.Status.STREAMING;
								else
									cacheState = CacheItem.Status.PLAYING;
							}
							else if (activity.audioService.isPaused())
								cacheState = CacheItem.Status.PAUSED;
							else
								continue; // Stopped; leave the existing status alone.
							
							activity.cacheService.setItemStatus(url, cacheState);
							changed = true;
						}
					}
				}
				else
				{
					// Update cache based on the local playlist.
					count = activity.playlist.size();
					for (i = 0; i < count; i++)
					{
						if (this.isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						// Skip if no item.
						if (item == null)
							continue;
						
						String url = item.url;
						if (activity.cacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.isLocal)
							{
								// A local file that is still present needs no update and does not
								// count as a change.
								if (isStorageReadable && activity.cachedFileExists(cacheItem.filename))
								{
									continue;
								}
								// Not found; reset the local flag.
								activity.cacheService.setItemCached(url, false);
							}
							else
							{
								// Non-local entries that aren't DOWNLOADED are left alone here.
								if (cacheItem.state != CacheItem.Status.DOWNLOADED)
								{
									continue;
								}
								if (isStorageReadable && activity.cachedFileExists(cacheItem.filename))
								{
									activity.cacheService.setItemCached(url, true);
								}
								else
								{
									// Not found; reset cache item status.
									activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
							}
							// Reached only after a flag or status was rewritten above.
							changed = true;
						}
					}
				}
			}
			
			return changed;
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Boolean hasChanges)
		{
			// A cancelled task or one that changed nothing leaves the list as it is; otherwise
			// every row is redrawn because the task doesn't track which rows changed.
			if (!this.isCancelled() && hasChanges && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Applies playback broadcasts from the audio service to the controls. Every event is ignored
	 * unless the service's playlist is this activity's playlist, so another list's playback does
	 * not move this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Only handle events for this playlist.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.nordelio.camillapp.freemusic.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.STATE");
				intent.getIntExtra("com.nordelio.camillapp.freemusic.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name, so the sender must
				// always include a valid STATE extra.
				AudioService.State audioServiceState = AudioService.State.valueOf(stateValue);
				switch (audioServiceState)
				{
					// Preparing shows the pause button at once and resets the position to 0:00
					// before any position updates arrive.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// The title is blanked unless it already reads "no track", which keeps that
					// text once shown.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the title unless it already shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused leaves the play button visible and makes the current time blink until
					// playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// The list is redrawn after any state event, including states with no case above.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.nordelio.camillapp.freemusic.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar maximum, which
					// updatePlaybackUi sets from getDuration.
					int seekPos = intent.getIntExtra("com.nordelio.camillapp.freemusic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.nordelio.camillapp.freemusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" string. A non-empty text
				// arriving while the service is Stopped, and while the title shows something other
				// than "no track", is turned into an empty title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.nordelio.camillapp.freemusic.broadcast.TRACK_CHANGED".equals(action))
			{
				// Handled through STATE_CHANGED.
			}
			else if ("com.nordelio.camillapp.freemusic.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; an ERROR broadcast without a message
				// changes nothing.
				String errorText = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			// No action is taken for these broadcasts.
			if ("com.nordelio.camillapp.freemusic.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.nordelio.camillapp.freemusic.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Applies results from the playlist manager service: a loaded or expanded playlist replaces
	 * the local one and is synced into the player, a missing saved file triggers an expansion, and
	 * errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only update the player if it has no playlist or is playing this one.
				boolean syncPlayer = false;
				// Computed before the playlist field is replaced, so the test compares the
				// service's playlist with the old local one. The player is updated only if it has
				// no playlist or already plays this one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					syncPlayer = true;
				}
				// Modes are read before the swap; they come from preferences, or from the old
				// playlist only if preferences are unavailable.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio587775_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Save a reference to the playlist.
					playlist = loadedPlaylist;
					// The loaded playlist takes on the current modes, replacing whatever modes
					// were stored in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the player.
					syncServicePlaylist(playlist);
					
					// Finish updating the GUI with the new playlist.
					refreshPlaylistView();
					updateModeIcons();
					// Re-save the playlist.
					savePlaylist();
					
					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Sync playback UI with any changes from the service.
					updatePlaybackUi();
					// Restores the blinking time when the service was already paused on this
					// playlist.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Request a fresh playlist.
				expandPlaylist();
			}
			else if ("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Only update the player if it has no playlist or is playing this one.
				boolean syncPlayer = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					syncPlayer = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio587775_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Save a reference to the playlist.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the player.
					syncServicePlaylist(playlist);
					
					// Finish updating the GUI with the new playlist.
					refreshPlaylistView();
					updateModeIcons();
					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist was obtained, so the animation never stays on
				// after an expansion result.
				stopRefreshAnimation();
			}
			else if ("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					// Only an expansion error has a visible effect; other statuses are ignored.
					// valueOf throws for an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Name of the playlist file used for load, save and expand requests to the playlist manager.
	 */
	private static final String PLAYLIST_FILENAME = "Audio587775_playlist.json";
	/**
	 * Dialog ids for the managed showDialog/removeDialog calls; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Request code for the system write-settings screen, distinct from the permission request
	 * codes 1 to 3 used for sound types.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	// Context menu groups.
	private static final int OPTION_RINGTONE = 1;
	private static final int OPTION_NOTIFICATION = 2;
	private static final int OPTION_ALARM = 3;
	private static final int OPTION_SHARE = 4;
	private static final int OPTION_TRACK_INFO = 6;
	private static final int OPTION_PLAY_FROM_CACHE = 11;
	private static final int OPTION_DOWNLOAD_TO_CACHE = 12;
	private static final int OPTION_CANCEL_DOWNLOAD = 13;
	private static final int OPTION_PLAY = 14;
	private static final int OPTION_PLAY_TRACK = 15;
	private static final int OPTION_PAUSE = 16;
	private static final int OPTION_STOP = 17;
	private static final int OPTION_REWIND = 18;
	private static final int OPTION_DELETE_FROM_CACHE = 19;

	/**
	 * -1 means not yet looked up; onCreate fills it from AppNames, and the share paths use it for
	 * the fallback app name.
	 */
	int defaultSourceId = -1;
	private static boolean defaultEnabled = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Mirrors the last text given to setTrackTitle. Receivers compare it with the "no track"
	 * string to decide whether to blank the title, and it is saved and restored across recreation.
	 */
	private String statusText;
	private boolean retainingInstance;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when a refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean refreshAnimating;
	private PlaylistCacheTask cacheTask;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh plays track 0; it is reset to false
	 * once handled.
	 */
	private boolean pendingAutoPlay;
	// region Service Fields
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound is set on connection; serviceBindRequested stops onStart and playTrackAt from
	 * binding twice while a connection is pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private CacheApi pendingCacheLoader;
	// endregion Service Fields
	// region Layout Fields
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	// endregion Layout Fields
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	// region Playlist Fields
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	// endregion Playlist Fields
	// region Track Info Fields
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track-info description, saved in onSaveInstanceState and reapplied
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. onPrepareDialog reads it to start the fetch, and
	 * onSaveInstanceState stores it so a recreated activity reloads its playlist with a max age of
	 * 0.
	 */
	AudioItem pendingItem;
	InfoTask infoTask;
	/**
	 * A live stream whose URL equals this value skips the stats fetch in onPrepareDialog and shows
	 * basic info instead; the value is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	// endregion Track Info Fields
	// region Handler Fields
	private final Handler handler = new Handler();
	/**
	 * Moves the seek bar and current time from the service's position, then re-posts itself one
	 * second later while the service is playing, so updates stop on their own when playback stops
	 * or the seek bar is gone. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar == null)
				{
					return;
				}
				int pos = audioService.getCurrentPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	// endregion Handler Fields
	// region Display Fields
	private Toast toast = null;
	/**
	 * Initial tints only; applyThemeColors replaces both in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	// endregion Display Fields
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The sound type and track waiting on a permission step; -1 in either means nothing is
	 * pending.
	 */
	private int pendingSaveType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, played once both a playlist
	 * and the service exist, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Connects to the audio service and then syncs in both directions: the UI is refreshed from
	 * the service's state, and the playlists are reconciled. The service object comes from the
	 * binder's reference, whose get() may return null; the later checks allow for that.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder iService)
		{
			audioService = (AudioService) ((ServiceBinder) iService).serviceReference.get();
			serviceBound = true;
			// Update display.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
			{
				startBlinking();
			}

			// Sync the playlist with the service.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist, this activity adopts it
				// only if it is the same list, so both sides share one object and one current
				// index. A different list is left alone so its playback isn't disturbed. An empty
				// or missing service playlist is replaced by this one.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// The service already holds this playlist; use its copy.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist yet.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A requested track takes priority over the generic auto-play of track 0, and both
				// requests are cleared once one is served.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Connects to the cache service and moves it onto the shared cache file "audio_cache.dat". If
	 * another non-empty file name is open, that cache is saved and closed first. Then this
	 * activity's own cache file is merged into the shared one and deleted through
	 * AudioCacheLoader, unless it has been marked as not found or is itself the current file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder iService)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) iService).serviceReference.get();
			cacheBound = true;

			// Switch the service to the shared cache file, saving the one in use.
			String sharedCacheFilename = "audio_cache.dat";
			if (sharedCacheFilename.length() > 0)
			{
				if (cacheService.currentCache != null)
				{
					if (!sharedCacheFilename.equals(cacheService.currentFileName))
					{
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
						{
							cacheService.setCurrentFile(sharedCacheFilename, true);
						}
						else
						{
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.closeCache(cacheService.currentFileName);
							cacheService.setCurrentFile(sharedCacheFilename, false);
						}
					}
				}
				else
				{
					cacheService.setCurrentFile(sharedCacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared one.
			String activityCacheFilename = "Audio587775_cache.dat";
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, activityCacheFilename)
					&& !activityCacheFilename.equals(cacheService.currentFileName))
			{
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.nordelio.camillapp.freemusic.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.nordelio.camillapp.freemusic.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheLoader = null;
		}
	};
	/**
	 * Toggles the current-time label between visible and invisible on each tick while playback is
	 * paused; startBlinking schedules it and stopBlinking stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private int displayRotation = -1;
	
	/**
	 * Returns "audio_event": the lower-cased "Audio" followed by "_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int id;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(id);
	}
	
	/**
	 * Builds an empty playlist with this list's name, modes and owner class, hands it to the
	 * manager through setCurrentPlaylist, then asks the manager to fill it from the four resource
	 * arrays and save it to the playlist file. The result arrives as PLAYLIST_EXPANDED or an ERROR
	 * broadcast. The refresh animation starts here and is stopped by either of those broadcasts.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio587775_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio587775/playlist_0";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio587775_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587775_track_files);
		intent.putExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587775_track_titles);
		intent.putExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587775_track_descriptions);
		intent.putExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587775_track_types);
		intent.putExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}
	
	/**
	 * Builds the "listening to" share text. For title "Song", artist "A", no album and year "1999"
	 * the inner text is "Song (A, 1999)". Stream items get their URL appended after a space. With
	 * no title the URL is used alone, and a null item or one with neither title nor URL yields the
	 * format applied to an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String itemText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				itemText = item.title;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// Append whatever metadata is available in parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					itemText += " (";
					if (hasArtist)
					{
						itemText += item.artist;
						if (hasAlbum)
						{
							itemText += ", " + item.album;
						}
						if (hasYear)
						{
							itemText += ", " + item.year;
						}
					}
					else if (hasAlbum)
					{
						itemText += item.album;
						if (hasYear)
						{
							itemText += ", " + item.year;
						}
					}
					else if (hasYear)
					{
						itemText += item.year;
					}
					itemText += ")";
				}
				if (item.isStream())
				{
					if (itemText.length() > 0)
					{
						itemText += " ";
					}
					itemText += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0)
			{
				itemText = item.url;
			}
		}
		return this.getString(R.string.listening_to, itemText);
	}
	
	/**
	 * Looks the view up lazily and does nothing if the layout has no such view; onStop clears
	 * cached views so they are looked up again after restart.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * statusText is updated even when the title view is missing, so the text can still be saved
	 * and compared later.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise the request is kept
	 * in refreshAnimating so onCreateOptionsMenu can start it; once started, the flag is cleared.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// Start it once the menu item exists.
			pending = true;
		}
		this.refreshAnimating = pending;
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshAnimating = false;
	}
	
	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist, then
	 * restores the saved scroll position. A pending auto-play is honoured only when the service is
	 * stopped, or paused on a different playlist, so it never interrupts playback of this list.
	 * autoPlayTrack is cleared even when the play was skipped.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		this.restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing pending: leave without touching pendingAutoPlay.
				if (!pendingAutoPlay)
					return;
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrackAt(0);
			}
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * Marks the track as current in the local playlist, then starts it through the service. The
	 * item is fetched through the adapter, so the index must be valid there or nothing plays. The
	 * local playlist is pushed into the service before the play intent, so the TRACK_INDEX extra
	 * refers to this list. If the service isn't bound yet, the same intent is used to bind and the
	 * UI update waits for onServiceConnected.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null && audioService != null)
		{
			// Make sure the service playlist is the same as the local one.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			// Start the service.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.nordelio.camillapp.freemusic.extra.TRACK_INDEX", index);
			this.startService(intent);

			// Force the title view to be looked up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/**
	 * Re-finds the seek bar on each call and returns if the layout has none. When the service is
	 * playing this playlist the controls follow the service: the seek bar maximum is the duration,
	 * the position and total time are shown, and the one-second progress updater starts while
	 * playing. Otherwise everything is reset to 0:00 and "no track", blinking stops and the list
	 * is redrawn.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		// Sync the controls to the service's playback status.
		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// The service's title is used only when no title is shown yet or the shown title
				// is "no track", so a title set by a broadcast isn't overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTime(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// The listener is replaced on each call. Only user drags do anything, the service
			// seeks only when it is playing this playlist, and the time label follows the drag
			// either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// No service or we aren't playing this playlist.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			this.stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Applies the shuffle mode to the local playlist and then to the service's playlist. When
	 * shuffling, the service copies the local shuffle order if it has no items or the same number
	 * of entries as that order, so both lists step through tracks identically; for example 10
	 * order entries against 10 service items are copied, but against 12 items the service shuffles
	 * on its own. The mode is committed synchronously to the app preferences under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Set the local playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// Set the audio service's playlist.
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean didCopyList = false;
				if (this.playlist != null)
				{
					// Copy the local shuffle order so both playlists use the same order.
					if (this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items
							.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items
							.size()))
					{
						servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
						didCopyList = true;
					}
				}
				if (!didCopyList)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		// Update the shuffle mode button.
		updateShuffleIcon(shuffleMode);
		
		// Save the shuffle mode in the app preferences.
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// Show the message toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Applies the repeat mode to the service and to the local playlist, updates the indicator and
	 * commits the mode under REPEAT_MODE, where getRepeatMode reads it first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * The pause button shows only when playback is running on this playlist; otherwise the play
	 * button shows. Exactly one of the two is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track isn't a live stream, and for ringtones that the device has
	 * telephony. Any failed check shows a long toast naming the problem. Only then does
	 * SetRingtoneService get the item, the playlist folder and the RingtoneManager type; its
	 * broadcasts arrive at SetRingtoneReceiver.
	 */
	private void setSystemSound(int trackIndex, int soundType)
	{
		// Saving the track as a system sound needs external storage.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String soundTypeName = getSoundTypeName(soundType);
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.nordelio.camillapp.freemusic.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.nordelio.camillapp.freemusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.nordelio.camillapp.freemusic.SetRingtoneService.RINGTONE_TYPE", soundType);
							this.startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String soundTypeName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon with
	 * the active tint, and any other mode falls back to the inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleBtn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;
				
				default:
					shuffleBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. For
	 * ALL_TRACKS the primary-color filter is followed by the activeColor filter below, so the
	 * final tint is activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// Sets the repeat indicator based on the playlist repeat mode.
		ImageView repeatBtn = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatBtn != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
					
				case ONE_TRACK:
					repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
					
				case ALL_TRACKS:
					repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
					
				default:
					repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * The running flag keeps repeated Paused events from queuing extra ticks; the first toggle
	 * happens one interval after the call.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			if (!blinkTimer.running)
			{
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}
	
	/**
	 * Does nothing while the time view hasn't been found yet; otherwise the timer stops and the
	 * label is left visible.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * True when the URL is non-null and differs from lastBadHtml; with lastBadHtml null, any
	 * non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * False when the cache service isn't bound or the name is null or empty; otherwise checks the
	 * resolved cache path on disk.
	 */
	private boolean cachedFileExists(String filename)
	{
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCacheFilePath(filename)).exists();
	}
	
	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track. If
	 * the service already has a playlist and it differs field by field from the local one, the new
	 * list is accepted only when the service's list isSameAs it; otherwise the service keeps
	 * playing its own list. The current index is then carried over: the service's index if it
	 * still points at its current track, else the first item equal to that track, else the first
	 * item with the same URL ignoring case. The player state is copied before the service receives
	 * the list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist current = this.playlist;
				boolean playlistIsSame = true;
				// The same object needs no field comparison.
				if (current != servicePlaylist)
				{
					if (current instanceof Playlist)
					{
						if (!ObjectUtils.equals(servicePlaylist.name, current.name) || !ObjectUtils.equals(servicePlaylist.id, current.id)
								|| !ObjectUtils.equals(servicePlaylist.updateMode, current.updateMode) || !ObjectUtils.equals(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equals(servicePlaylist.timestamp, current.timestamp)
								|| !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equals(servicePlaylist.version, current.version)
								|| !ObjectUtils.equals(servicePlaylist.items, current.items) || !ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder))
						{
							playlistIsSame = false;
						}
					}
					else
					{
						playlistIsSame = false;
					}
				}
				if (!playlistIsSame)
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// The service is playing another playlist; leave it untouched.
						return;
					}
					int indexToSet = servicePlaylist.getCurrentIndex();
					// Breaking out of this block keeps an index found by URL; falling through
					// leaves the index from the earlier steps.
					found:
					{
						// The service's own index is kept when it still refers to the track the
						// service is playing.
						if (indexToSet == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(indexToSet), audioService.getCurrentItem()))
						{
							// Find the service's current item in the new playlist.
							AudioItem servicePlayingItem = audioService.getCurrentItem();
							if (servicePlayingItem != null)
							{
								matched:
								{
									if (newPlaylist.items != null && servicePlayingItem != null)
									{
										int size = newPlaylist.items.size();
										for (indexToSet = 0; indexToSet < size; indexToSet++)
										{
											if (servicePlayingItem.equals(newPlaylist.items.get(indexToSet)))
											{
												// An equal item was found; skip the -1 reset so the
												// URL search below is not needed.
												break matched;
											}
										}
									}
									indexToSet = -1;
								}
								if (indexToSet == -1)
								{
									// Match by url.
									String url = servicePlayingItem.url;
									if (newPlaylist.items != null && url != null)
									{
										int size = newPlaylist.items.size();
										for (indexToSet = 0; indexToSet < size; indexToSet++)
										{
											// Example: the service plays a track whose URL matches
											// item 4 only by URL, so indexToSet ends as 4 and
											// becomes the new playlist's current index.
											if (url.equalsIgnoreCase(newPlaylist.items.get(indexToSet).url))
											{
												break found;
											}
										}
										indexToSet = -1;
									}
									else
									{
										indexToSet = -1;
									}
								}
							}
							else
							{
								indexToSet = -1;
							}
						}
					}
					// A -1 or out-of-range result leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(indexToSet))
					{
						newPlaylist.setCurrentIndex(indexToSet);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Keeps the request pending and asks the user to allow system-setting writes. Confirming opens
	 * the system settings screen for this package; onActivityResult with REQUEST_WRITE_SETTINGS
	 * then re-checks and continues with startSetSoundWithPermission. Declining or cancelling
	 * clears the pending pair.
	 */
	private void startWriteSettingsPermission(int soundType, int trackIndex)
	{
		pendingSaveType = soundType;
		pendingTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.nordelio.camillapp.freemusic"));
								Audio587775.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSaveType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSaveType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * The same click listener serves both buttons, so callers tell them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Reuses a single Toast so a new message replaces the one showing instead of queuing behind
	 * it; empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * -1 means no color was supplied, so the active color is taken from the toolbar theme's
	 * foreground; if that theme is missing, activeColor keeps its previous value. The inactive
	 * color is the theme's secondary color derived from the active one, or equal to it when there
	 * is no theme. Play, pause, previous, next, title and time labels get the active color, and
	 * the shuffle and repeat indicators get the inactive one until their own update methods retint
	 * them.
	 */
	private void applyThemeColors(int primaryColor)
	{		
		if (primaryColor == -1)
		{
			// Take the color from the toolbar theme.
			int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.createTheme(this, toolbarThemeId));
				this.activeColor = primaryColor;
			}
		}
		else
		{
			this.activeColor = primaryColor;
		}
		
		this.inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createTheme(this, themeId), activeColor);
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(this.activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(this.activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(this.activeColor);
		}
	}
	
	/**
	 * A preferences file with a fixed name, unlike getPreferences in saveListPosition, which is
	 * private to this activity class.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.nordelio.camillapp.freemusic.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The saved mode wins. getSavedRepeatMode defaults to OFF whenever preferences are available,
	 * so the playlist and service fallbacks apply only when they are not.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode: saved mode first, defaulting to SEQUENTIAL, then the playlist,
	 * then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences appPrefs = getAppPrefs();
		// valueOf throws if the stored name is not a RepeatMode constant.
		return appPrefs != null ? Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences appPrefs = getAppPrefs();
		return appPrefs != null
				? Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 if none was
	 * saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's player state and current track.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The playlist travels through the manager's static current-playlist slot rather than the
	 * intent, and is placed there before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.action.SAVE", null, this, Audio587775_PlaylistManager.class);
		intent.putExtra("com.nordelio.camillapp.freemusic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio587775_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// The service's playlist must satisfy isSameAs with this one; many controls only drive the
		// service when this holds.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		// Lower API levels grant this permission at install time.
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony, so the ringtone option is only hidden
	 * when the phone type is reported as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Only fully mounted storage counts here; read-only storage is not enough to store a system
	 * sound.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	// region Override Methods
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrackAt(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Offers nothing when the position is invalid. Each entry uses the track position as its item
	 * id, which onContextItemSelected reads back. Ringtone is offered only with telephony as well
	 * as the ringtone flag.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Use the item index as the identifier for all items.
				menu.add(OPTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(OPTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(OPTION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(OPTION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(OPTION_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Called after returning from the system write-settings screen. If writing is now allowed and
	 * a request is pending, the sound flow restarts, which may still ask for storage permission;
	 * if not allowed, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingSaveType != -1 && pendingTrackIndex != -1)
				{
					startSetSoundWithPermission(pendingSaveType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSaveType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Routes the control buttons. Play and pause do nothing until the service is bound. Previous
	 * and next drive the service only when it is playing this playlist; otherwise they move the
	 * local selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The local playlist is pushed into the service first, so the TRACK_INDEX
					// extra (the local current index, or 0 with no playlist) refers to this list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.nordelio.camillapp.freemusic.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.nordelio.camillapp.freemusic.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Only move the local selection.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Only move the local selection.
					playlist.next(Playlist.Trigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes; the repeat button cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}
	
	/**
	 * The item id is the track position and the group id the option, as set when the menu was
	 * built. An id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int trackId = menuItem.getItemId();
		if (trackId != -1)
		{
			int optionId = menuItem.getGroupId();
			Intent intent;
			switch (optionId)
			{
				case OPTION_PLAY_FROM_CACHE:
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(trackId);
						if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
						{
							// Download the track and play it once the download completes.
							int cacheRequestCode = RequestCodes.next();
							String title = playItem.title;
							Intent playCompleted = new Intent("com.nordelio.camillapp.freemusic.audio.action.PLAY", null, this, AudioService.class);
							playCompleted.putExtra("com.nordelio.camillapp.freemusic.extra.TRACK_INDEX", trackId);
							playCompleted.putExtra("com.nordelio.camillapp.freemusic.extra.PLAYER_TYPE", 0);
							playCompleted.putExtra("com.nordelio.camillapp.freemusic.extra.PLAYLIST_ID", playlist.id);
							playCompleted.putExtra("com.nordelio.camillapp.freemusic.extra.PLAYLIST_MANAGER_PREFIX", Audio587775_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playCompleted.putExtra("com.nordelio.camillapp.freemusic.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio587775_PlaylistManager.createLoadIntent(
									this,
									PLAYLIST_FILENAME);
							playCompleted.putExtra("com.nordelio.camillapp.freemusic.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, cacheRequestCode, playCompleted, 0);
							if (autoplayIntent != null)
							{
								// A bound cache service gets the request directly; otherwise the
								// cache service is started with an equivalent DOWNLOAD intent.
								if (cacheService != null)
								{
									cacheService.download(playItem.url, false, true, autoplayIntent);
								}
								else
								{
									// Start the cache service with the download request.
									Intent download = new Intent("com.nordelio.camillapp.freemusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI", playItem.url);
									download.putExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY", true);
									download.putExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY_INTENT", autoplayIntent);
									this.startService(download);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Queues a download without auto-play, directly when the cache service is bound
				// and through a DOWNLOAD intent otherwise. Live streams and non-downloadable items
				// are skipped.
				case OPTION_DOWNLOAD_TO_CACHE:
					if (playlist != null)
					{
						AudioItem downloadItem = playlist.getItem(trackId);
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
						{
							if (cacheService == null)
							{
								// Start the cache service with the download request, without autoplay.
								intent = new Intent("com.nordelio.camillapp.freemusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI", downloadItem.url);
								intent.putExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY", false);
								this.startService(intent);
							}
							else
							{
								cacheService.requestDownload(downloadItem.url);
							}
						}
					}
					break;

				case OPTION_DELETE_FROM_CACHE:
					if (playlist != null)
					{
						AudioItem deleteItem = playlist.getItem(trackId);
						if (deleteItem != null)
						{
							if (cacheService == null)
							{
								intent = new Intent("com.nordelio.camillapp.freemusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI", deleteItem.url);
								this.startService(intent);
							}
							else
							{
								cacheService.deleteCachedFile(deleteItem.url);
							}
						}
					}
					break;

				// Cancelling works only while the cache service is bound, and only for downloads
				// that are QUEUED or DOWNLOADING. The cancel request goes to FileDownloader with
				// the URL, the current time and the current cache file name.
				case OPTION_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem cancelItem = playlist.getItem(trackId);
						if (cancelItem != null)
						{
							String uri = cancelItem.url;
							if (cacheService.currentCache != null && uri != null && uri.length() > 0)
							{
								CacheItem.Status state = cacheService.currentCache.getItemState(uri);
								// Only queued or running downloads can be cancelled.
								if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
								{
									Intent cancelDownload = new Intent("com.nordelio.camillapp.freemusic.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelDownload.putExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI", uri);
									cancelDownload.putExtra("com.nordelio.camillapp.freemusic.extra.TIMESTAMP", System.currentTimeMillis());
									cancelDownload.putExtra("com.nordelio.camillapp.freemusic.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
									cacheService.startService(cancelDownload);
								}
							}
						}
					}
					break;
					
				case OPTION_PLAY:
				case OPTION_PLAY_TRACK:
					playTrackAt(trackId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
					
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service is playing.
				case OPTION_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
					break;

				case OPTION_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
					break;

				// For the service's current track, playback seeks to 0 and the stored position is
				// cleared. For any other track only the stored position is cleared, which needs
				// the cache service. The list is redrawn when either happened.
				case OPTION_REWIND:
					if (audioService != null && playlist != null)
					{
						boolean infoChanged = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setPlaybackPosition(playlist.getTrackUrl(trackId), 0);
							}
							infoChanged = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPlaybackPosition(playlist.getTrackUrl(trackId), 0);
							infoChanged = true;
						}
						if (infoChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// For each system sound, write-settings permission is handled first, then storage
				// permission inside startSetSoundWithPermission.
				case OPTION_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							startSetSoundWithPermission(OPTION_RINGTONE, trackId);
						}
						else
						{
							startWriteSettingsPermission(OPTION_RINGTONE, trackId);
						}
					}
					break;

				case OPTION_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							startSetSoundWithPermission(OPTION_NOTIFICATION, trackId);
						}
						else
						{
							startWriteSettingsPermission(OPTION_NOTIFICATION, trackId);
						}
					}
					break;

				case OPTION_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							startSetSoundWithPermission(OPTION_ALARM, trackId);
						}
						else
						{
							startWriteSettingsPermission(OPTION_ALARM, trackId);
						}
					}
					break;

				case OPTION_SHARE:
					if (shareEnabled)
					{
						// Stays null when the playlist or item is missing, so only the error toast
						// is shown and no share sheet opens.
						intent = null;
						if (this.playlist != null)
						{
							AudioItem item = playlist.getItem(trackId);
							if (item != null)
							{
								String shareText = buildNowPlayingText(item);
								if (shareText.length() == 0)
								{
									String appName = AppNames.getName(this, defaultSourceId);
									shareText = this.getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							this.startActivity(intent);
						}
					}
					break;
					
				// Sets the item and opens the progress dialog; onPrepareDialog then starts the
				// matching info task.
				case OPTION_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackId);
						if (item != null)
						{
							pendingItem = item;
							this.showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}
		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * Sets up the controls and list, restores saved state, then obtains the playlist: from the
	 * manager service when the playlist is expandable, or built directly from the resource arrays
	 * otherwise. When the manager is already busy, only the refresh flags and animation are
	 * restored and its broadcast delivers the result later. The service binding and receivers are
	 * not set up here but in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Setup the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity toolbar title.
        setToolbarTitle(R.string.Audio587775_activity_title);
		
		// Initialize controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; if inflation yields nothing the stub is
		// hidden.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevBtn = (ImageButton) this.findViewById(R.id.prev);
		if (prevBtn != null)
		{
			prevBtn.setOnClickListener(this);
		}
		ImageButton nextBtn = (ImageButton) this.findViewById(R.id.next);
		if (nextBtn != null)
		{
			nextBtn.setOnClickListener(this);
		}
		ImageButton shuffleBtn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null)
		{
			shuffleBtn.setOnClickListener(this);
		}
		ImageButton repeatBtn = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatBtn != null)
		{
			repeatBtn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Layout manager is kept in a field because saveListPosition and restoreListPosition use
		// it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultSourceId == -1)
		{
			defaultSourceId = AppNames.getDefaultId(this);
		}
		
		// Restore the state we had when we were last shut down.
		boolean gettingTrackInfo;
		// Track-info fields, title, refresh flags and whether info was being fetched are restored
		// from the saved state.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Restore track title label text.
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			
			// Restore the progress bar state.
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		
		// Remember the index of a track to start playing, if one was requested.
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Reads the requested auto-play track, -1 when absent; it is played once the list and
			// the service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		// Load the stored playlist.
		if (!Audio587775_PlaylistManager.isLoading(this))
		{	
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				this.needRefreshAction = true;
				// One day, or 0 while a track info dialog was showing or being fetched.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// A max age of 0 is used when a track-info dialog was showing or being fetched;
				// otherwise one day.
				if (showingTrackInfo || gettingTrackInfo)
					maxAge = 0;

				this.requestPlaylistLoad(maxAge);
			}
			else
			{
				// Build the playlist from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio587775/playlist_0";
				expander.state = Playlist.PlaylistExpander.ExpandState.BUILDING;

				Resources r = getResources();
				String[] sources = r.getStringArray(R.array.Audio587775_track_files);
				String[] titles = r.getStringArray(R.array.Audio587775_track_titles);
				String[] descriptions = r.getStringArray(R.array.Audio587775_track_descriptions);
				String[] types = r.getStringArray(R.array.Audio587775_track_types);
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.ExpandState.BUILDING;
				populate:
				{
					// The arrays must all exist and have equal lengths. For example 5 files with 4
					// titles skip the loop, leaving items null, and the playlist is built without
					// items.
					if (sources != null && titles != null && descriptions != null && types != null 
							&& sources.length == titles.length && sources.length == descriptions.length && sources.length == types.length)
					{	
						expander.items = new ArrayList<>(sources.length);
						for (int i = 0; i < sources.length; i++)
						{
							if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED)
								break populate;
		
							String source = sources[i];
							// valueOf throws if a type string is not an AudioItem.Type constant.
							AudioItem.Type itemType = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder builder = new AudioItem.Builder();
							builder.url = source;
							builder.title = titles[i];
							builder.description = descriptions[i];
							builder.type = itemType;
							AudioItem newItem = builder.build();
							expander.items.add(newItem);
						}
					}
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.ExpandState.COMPLETE;
				}

				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// With no saved state, expandability is read again and also decides whether the
				// refresh item is shown.
				this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this);
			}
			if (Audio587775_PlaylistManager.isExpanding(this))
			{
				this.startRefreshAnimation();
			}
		}

		// Volume buttons control media only.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		
		// Get the display rotation.
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}
		
		// Set the theme colors.
		this.applyThemeColors(-1);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates the up-navigation check to the shared helper with the "material" style.
		return activityHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Creates the two managed dialogs. Closing the info dialog with OK or cancel clears
	 * showingTrackInfo so it isn't restored after recreation. Cancelling the progress dialog
	 * cancels a running info task and removes the dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				
				break;

			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
	
	/**
	 * Runs each time a managed dialog is shown. For the progress dialog it starts the info fetch
	 * for pendingItem. Live streams fetch listener stats unless their URL equals lastBadHtml.
	 * Asset tracks are read through a file descriptor from the playlist folder plus the item URL,
	 * and other tracks by URL. Each path ends in the track-info dialog, and a null pendingItem
	 * just removes the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_GETTING_INFO:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.url))
						{
							pendingItem = item;
							StreamInfoTask.Listener taskListener = new StreamInfoTask.Listener() {
								@Override
								public void onInfoReady(ListenerStats stats)
								{
									showTrackInfo(item, stats);
								}
							};
							StreamInfoTask task = new StreamInfoTask(taskListener);
							infoTask = task;
							task.execute(item.url);
						}
						else
						{
							// The stream page couldn't be read before; show the basic info.
							showTrackInfo(item, ListenerStats.empty());
						}
					}
					else
					{
						pendingItem = item;
						InfoTask.Listener taskListener = new InfoTask.Listener() {
							@Override
							public void onInfoReady(String title, String artist, String album, String year)
							{
								infoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_INFO);
								// The tag title is used when non-empty, otherwise the playlist
								// title; the description still comes from the playlist item.
								trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(taskListener);
							infoTask = task;
							try
							{
								String source = item.url;
								String folder = playlist.folder;
								String filename = source;
								// An empty or null folder means the URL is already the asset path;
								// otherwise it is "folder/url".
								if (folder != null && !"".equals(folder))
									filename = folder + "/" + source;
								AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
								task.execute(fileDescriptor);
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_INFO);
											fillTrackInfo(item, ListenerStats.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							FileInfoTask task = new FileInfoTask(taskListener);
							infoTask = task;
							task.execute(item.url);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
				}
				break;
			}

			// Fills the info dialog from the trackInfo* fields. Each section's heading, divider
			// and value are shown only when the value is non-empty and hidden otherwise. The
			// description scroll is restored in a post so it runs after the dialog has been laid
			// out.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistValueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistLabelView != null)
						{
							artistLabelView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistValueView != null)
						{
							artistValueView.setText(trackInfoArtist);
							artistValueView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabelView != null)
						{
							artistLabelView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistValueView != null)
						{
							artistValueView.setVisibility(View.GONE);
						}
					}
					View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumValueView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumLabelView != null)
						{
							albumLabelView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumValueView != null)
						{
							albumValueView.setText(trackInfoAlbum);
							albumValueView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabelView != null)
						{
							albumLabelView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumValueView != null)
						{
							albumValueView.setVisibility(View.GONE);
						}
					}
					View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearValueView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearLabelView != null)
						{
							yearLabelView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearValueView != null)
						{
							yearValueView.setText(trackInfoYear);
							yearValueView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabelView != null)
						{
							yearLabelView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearValueView != null)
						{
							yearValueView.setVisibility(View.GONE);
						}
					}
					View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastValueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastLabelView != null)
						{
							shoutcastLabelView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastValueView != null)
						{
							shoutcastValueView.setText(trackInfoShoutcast);
							shoutcastValueView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabelView != null)
						{
							shoutcastLabelView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastValueView != null)
						{
							shoutcastValueView.setVisibility(View.GONE);
						}
					}
					View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionValueView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionLabelView != null)
						{
							descriptionLabelView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionValueView != null)
						{
							descriptionValueView.setText(trackInfoDescription);
							descriptionValueView.setVisibility(View.VISIBLE);
							
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								scroll.post(new Runnable() {
									@Override
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionLabelView != null)
						{
							descriptionLabelView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionValueView != null)
						{
							descriptionValueView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Keeps or removes the share and refresh items according to showShareAction and
	 * needRefreshAction. The refresh item is remembered so its animation can be started and
	 * stopped; a pending animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Add the menu layout.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * goto_current_track only shows a toast. The share option builds its text from the service's
	 * current track, or the local current item when the service has none, and falls back to the
	 * app name. The two shuffle options leave handled false, so the call also reaches the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				String linkMessage = "";
				if (audioService != null && audioService.hasTrack())
				{
					// Include the track title.
					String title = audioService.getNowPlayingText();
					// The title is left out when it equals the "no track" text.
					if (title != null && title.length() > 0 && !title.equals(
							this.getString(R.string.no_track)))
					{
						linkMessage = this.getString(R.string.listening_to, title);
					}
					
					// Include the stream url, if there is one.
					AudioItem liveTrack = audioService.getCurrentItem();
					if (liveTrack != null && liveTrack.isStream())
					{
						if (linkMessage.length() > 0)
							linkMessage += " ";
						linkMessage += liveTrack.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					linkMessage = this.buildNowPlayingText(currentItem);
				}
				String shareText = linkMessage;
				if (shareText.length() == 0)
				{
					String appName = AppNames.getName(this, defaultSourceId);
					shareText = this.getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Save the list position, current playlist state and track.
		this.saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; anything but
	 * SEQUENTIAL checks "shuffle on", and anything but ONE_TRACK or ALL_TRACKS checks "repeat
	 * off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current repeat / shuffle mode.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				switch (playlistMode)
				{
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;

					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the OPTION_* value passed to requestPermissions, so each case sets the
	 * matching sound type when the first result is granted. The pending pair is cleared whatever
	 * the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case OPTION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case OPTION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case OPTION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingSaveType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * After the activity comes back, an EXPANDED status triggers another expansion. A SAVED status
	 * reloads the file with a maximum age of one day, as in onCreate.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Sync playlist state with the playlist manager.
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus playlistStatus = Audio587775_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Load the saved version.
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the track-info state, the refresh flags and the title text. The description scroll is
	 * taken from the live dialog only while the info dialog is showing, otherwise the last stored
	 * value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Save progress bar state.
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);

		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services and registers the three local receivers, each only when not already
	 * done. updatePlaybackUi runs before the service connects, so it shows the "no track" state
	 * until onServiceConnected refreshes it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.nordelio.camillapp.freemusic.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.nordelio.camillapp.freemusic.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Setup the broadcast receivers.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.nordelio.camillapp.freemusic.broadcast.STATE_CHANGED");
			filter.addAction("com.nordelio.camillapp.freemusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.nordelio.camillapp.freemusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.nordelio.camillapp.freemusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.nordelio.camillapp.freemusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.nordelio.camillapp.freemusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.nordelio.camillapp.freemusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Sync the UI with the playback status.
		updatePlaybackUi();
	}
	
	/**
	 * Saves the playlist when it is expandable and the manager isn't saving or expanding, then
	 * cancels the cache task, unbinds both services and unregisters the receivers. Cached views
	 * are dropped so the next start looks them up again, and the refresh animation stops.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio587775_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from the audio service.
		if (serviceBound)
		{
			this.unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			this.unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Unregister the broadcast receivers.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		this.stopRefreshAnimation();
	}
	
	/**
	 * -1 means no swatch color, so the controls background is left unchanged and applyThemeColors
	 * falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int populationCount)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

        applyThemeColors(primaryColor);
    }
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio587775_activity_title);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names for parent navigation come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		// Loads the content ad into the same layout that onCreate used.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels a running info task and drops references before the base class tears down the
	 * activity.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	// endregion Override Methods

}
