/*
 * Runs a background service that keeps one current AudioCacheMap of audio items, keyed by source
 * URI, and drives helper services through intents: FileDownloader for downloads, and
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater for cache files. Four inner receivers
 * take the local broadcasts of those helpers, update the shared state and re-send the results as
 * AudioCache.broadcast.* intents. The shared state is currentCache and currentFileName, the
 * in-flight names loadingFileName and pendingSaveFileName, and the pendingDownloads set with its
 * activeDownloads counter. The timestamps lastUpdateTime and lastSaveTime decide whether a save is
 * due. Each started download raises the counter and puts up the foreground notification. When the
 * counter returns to zero, the cache is saved if it changed and the notification is removed. A
 * static registry maps file names to maps so that every instance in the process can find them.
 */
package com.nordelio.camillapp.freemusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * AudioCache api service;
 * file download, cache management
 */

public class AudioCacheService extends Service implements CacheApi {

	/**
	 * Handles AudioCacheLoader results. A plain LOADED for the current file reattaches its
	 * registered map. With MERGE_AND_DELETE, the map loaded from another file is folded into the
	 * current data and takes its place, and that other file is deleted and marked not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nordelio.camillapp.freemusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					// The merge flag defaults to false when the extra is missing, so an ordinary
					// load result goes to the else branch.
					boolean merge_and_delete = intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.MERGE_AND_DELETE",
							false);
					if (merge_and_delete) {
						boolean marked_not_found = false;
						// A merge result for the current file itself is skipped; only the map of a
						// different file is merged in and deleted.
						if ((filename != null) && (filename.length() > 0)
								&& !filename.equals(AudioCacheService.this.currentFileName)) {
							AudioCacheMap c = AudioCacheService.getRegisteredCache(filename);
							if (c != null) {
								c.listener = AudioCacheService.this.cacheMapListener;
								c.broadcastListener = AudioCacheService.this.broadcastListener;
								// The current data is merged into the loaded map only when both
								// exist and are different objects, so a map is never merged into
								// itself.
								if ((c != AudioCacheService.this.currentCache)
										&& (AudioCacheService.this.currentCache != null)) {
									c.mergeFrom(AudioCacheService.this.currentCache);
								}
								// The loaded map becomes current but is registered under
								// currentFileName, not under filename. The open file name stays
								// the same and its registry entry now points at the merged map.
								AudioCacheService.this.currentCache = c;
								AudioCacheService.registerCache(AudioCacheService.this.currentFileName,
										AudioCacheService.this.currentCache);
								// getFileStreamPath resolves filename inside the app's private
								// files directory. The delete runs asynchronously through
								// FileDeleter, and its result is ignored.
								File f = AudioCacheService.this.getFileStreamPath(filename);
								String filepath = f.getAbsolutePath();
								if (f.exists()) {
									FileDeleter fd = new FileDeleter(
											new FileDeleter.DeleteCallback() {
												@Override
												public void onDeleted(boolean success) {
												}
											});
									fd.execute(filepath);
								}
								// The source file is flagged in preferences, so isMarkedNotFound
								// returns true for it from now on, and its registry entry is
								// dropped.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0)
										&& (AudioCacheService.audioCaches != null)) {
									AudioCacheService.audioCaches.remove(filename);
								}
								marked_not_found = true;
							}
						}
						// Only a merge that took place bumps lastUpdateTime, which makes
						// isSaveNeeded true, and sends LOADED with the merged file's name.
						if (marked_not_found) {
							AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else {
						// A plain load result for a file that is no longer current is ignored, so
						// a late load cannot replace the open cache.
						if (filename.equals(AudioCacheService.this.currentFileName)) {
							// merge is true, so if the registry now holds a different map for
							// filename, the current in-memory data is merged into it before it
							// becomes current.
							AudioCacheService.this.setCurrentFile(filename, true);
							if (filename.equals(AudioCacheService.this.queuedLoadFileName)) {
								AudioCacheService.this.queuedLoadFileName = "";
							}

							AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();

							AudioCacheService.this.broadcastLoaded(filename);
							// Clearing loadingFileName lets loadCache start a new load of the same
							// file later.
							AudioCacheService.this.loadingFileName = "";
						}
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");
				// A cancel is acted on only when it matches the load this service started, so
				// stale cancels from earlier loads are dropped.
				if ((filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.nordelio.camillapp.freemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");

				// With MERGE_AND_DELETE, a missing file is only flagged in preferences and nothing
				// is broadcast. Otherwise a generic error is sent for the load in flight.
				boolean merge_and_delete = intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.MERGE_AND_DELETE", false);
				if (merge_and_delete) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else {
					if ((filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");

				// Errors from merge loads are ignored entirely; only a plain load in flight
				// reports an error and clears loadingFileName.
				boolean merge_and_delete = intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.MERGE_AND_DELETE", false);
				if (!merge_and_delete) {
					if ((filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handle the saved, cancelled and error broadcasts of AudioCacheSaver
	 * 
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * Each outcome that matches pendingSaveFileName clears that name and then starts any
		 * queued load. Loads are therefore run after the pending save ends. Only SAVED advances
		 * lastSaveTime, so after a cancelled or failed save, isSaveNeeded stays true.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nordelio.camillapp.freemusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");
				if ((filename != null) && filename.equals(AudioCacheService.this.pendingSaveFileName)) {
					// Recording the save time makes isSaveNeeded false until the next status
					// change sets lastUpdateTime later than this value.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.nordelio.camillapp.freemusic.extra.FILENAME", filename);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);

					// Cleared before the queued load starts, so a following startSaving for the
					// same file is not suppressed as a duplicate.
					AudioCacheService.this.pendingSaveFileName = "";
					if ((AudioCacheService.this.queuedLoadFileName != null)
							&& (AudioCacheService.this.queuedLoadFileName.length() > 0)) {
						// loadCache also clears queuedLoadFileName when the names match; the next
						// line clears it in every case, including when the load is skipped because
						// that file is already loading.
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFileName);
						AudioCacheService.this.queuedLoadFileName = "";
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");
				if ((filename != null) && filename.equals(AudioCacheService.this.pendingSaveFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.pendingSaveFileName = "";
					if ((AudioCacheService.this.queuedLoadFileName != null)
							&& (AudioCacheService.this.queuedLoadFileName.length() > 0)) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFileName);
						AudioCacheService.this.queuedLoadFileName = "";
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");
				if ((filename != null) && filename.equals(AudioCacheService.this.pendingSaveFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.pendingSaveFileName = "";
					if ((AudioCacheService.this.queuedLoadFileName != null)
							&& (AudioCacheService.this.queuedLoadFileName.length() > 0)) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFileName);
						AudioCacheService.this.queuedLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Monitor and handle file updater broadcasts
	 * 
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		/**
		 * Handles AudioCacheUpdater, which records a download in a cache file other than the
		 * current one. SAVED fires the autoplay intent and re-sends DOWNLOADED. For all three
		 * outcomes, a URI this service tracks is removed from pendingDownloads and counted down.
		 * When the count reaches zero, the cache is saved if changed and the foreground
		 * notification is removed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nordelio.camillapp.freemusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from_uri = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.KEY");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					String to_path = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								// A cancelled PendingIntent is ignored, so a dead autoplay target
								// does not stop the bookkeeping below.
								pi.send();
							} catch (PendingIntent.CanceledException e) { // ignored
							}
						}
					}

					if (AudioCacheService.this.isDownloading(from_uri)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(from_uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								// The set is set back to null when empty; isDownloading treats
								// null as empty, and trackDownload creates a new set on demand.
								AudioCacheService.this.pendingDownloads = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(from_uri, to_path);

						AudioCacheService.this.activeDownloads -= 1;
						// The count is clamped at zero, so an extra finish event cannot push it
						// negative. Saving and stopForeground(true) run only when the last counted
						// download ends.
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					} else {
						// An untracked URI still produces DOWNLOADED for listeners, but it leaves
						// the counter alone.
						AudioCacheService.this.broadcastDownloaded(from_uri, to_path);
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.KEY");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					// Cancel and error outcomes are not broadcast here; they only release the
					// tracking slot.
					if (AudioCacheService.this.isDownloading(from_uri)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(from_uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}

						AudioCacheService.this.activeDownloads -= 1;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.KEY");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					if (AudioCacheService.this.isDownloading(from_uri)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(from_uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}

						AudioCacheService.this.activeDownloads -= 1;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. An event is processed when its AUDIO_CACHE_FILENAME matches
	 * the current file or when the current map holds the URI. A download started for another file
	 * that is no longer open is forwarded to AudioCacheUpdater once it finishes.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.AUDIO_CACHE_FILENAME");

			boolean is_current = false;
			// is_current is true only when the download was started while its cache file was the
			// one now open; download() writes currentFileName into that extra.
			if ((filename != null) && filename.equals(AudioCacheService.this.currentFileName)) {
				is_current = true;
			}

			if ("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String from_uri = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					if (is_current || AudioCacheService.this.currentCache.hasItem(from_uri)) {

						String to_path = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.TO_PATH");
						// The URI is tracked here as well as in download(); pendingDownloads is a
						// set, so a second add has no effect.
						AudioCacheService.this.currentCache.setItemStatus(from_uri, CacheItem.Status.DOWNLOADING);
						AudioCacheService.this.trackDownload(from_uri);
						AudioCacheService.this.broadcastDownloading(from_uri, to_path);
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from_uri = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {

					if (is_current || AudioCacheService.this.currentCache.hasItem(from_uri)) {

						String to_path = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.TO_PATH");

						// The item is marked cached and DOWNLOADED before the autoplay intent
						// fires, so whatever that intent starts finds the item already recorded.
						AudioCacheService.this.currentCache.setItemCached(from_uri, true);
						AudioCacheService.this.currentCache.setItemStatus(from_uri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {// ignored
								}
							}
						}

						// dec records whether this event took a slot from activeDownloads.
						// Example: two downloads raise the count to 2; the first DOWNLOADED lowers
						// it to 1, and the second lowers it to 0, which then saves if changed and
						// calls stopForeground(true).
						boolean dec = false;
						if (is_current || AudioCacheService.this.isDownloading(from_uri)) {
							AudioCacheService.this.activeDownloads -= 1;
							dec = true;
						}
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(from_uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}

						// DOWNLOADED is sent before the save, so listeners hear of the file even
						// if saving follows.
						AudioCacheService.this.broadcastDownloaded(from_uri, to_path);

						if (dec) {
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// This runs even when the branch above already handled the URI through
					// hasItem. A finished download for another cache file is then also written
					// into that file by AudioCacheUpdater.
					if (!is_current) {
						String to_path = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.TO_PATH");

						// the download belongs to another cache file: let AudioCacheUpdater record it there
						if ((filename != null) && !filename.isEmpty() && (from_uri != null)
								&& !from_uri.isEmpty() && (to_path != null) && !to_path.isEmpty()) {

							// The updater intent copies every extra of the downloader broadcast,
							// including AUTOPLAY and its PendingIntent, then sets the file name,
							// key and path explicitly.
							Intent updateIntent = new Intent("com.nordelio.camillapp.freemusic.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.nordelio.camillapp.freemusic.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.nordelio.camillapp.freemusic.extra.KEY", from_uri);
							updateIntent.putExtra("com.nordelio.camillapp.freemusic.extra.PATH", to_path);

							// startForegroundService is used because the updater is started from
							// the background.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					if (is_current || AudioCacheService.this.currentCache.hasItem(from_uri)) {

						long progress = intent.getLongExtra("com.nordelio.camillapp.freemusic.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.nordelio.camillapp.freemusic.extra.TOTAL_BYTES", 0);
						String to_path = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.TO_PATH");
						String to_filename = "";
						if (to_path != null) {
							// Takes the text after the last '/', or the last '\\' if there is
							// none. For example, "/files/cache/track.mp3" gives "track.mp3", and a
							// bare "track.mp3" is kept as it is.
							int p = to_path.lastIndexOf('/');
							if (p < 0) {
								p = to_path.lastIndexOf('\\');
							}
							if (p >= 0) {
								to_filename = to_path.substring(p + 1);
							} else {
								to_filename = to_path;
							}
						}

						// The shared builder keeps its title and flags. The long byte counts are
						// cast to int, so values above Integer.MAX_VALUE would wrap.
						Notification n = AudioCacheService.this.getNotificationBuilder()
								.setContentText(to_filename).setProgress((int) total, (int) progress, false)
								.build();

						// Posted under the same id as the foreground notification, so progress
						// updates that notification instead of adding another.
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,
								n);
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					if (is_current || AudioCacheService.this.currentCache.hasItem(from_uri)) {

						// A cancel only sets the status; no AudioCache broadcast is sent, unlike a
						// download error.
						AudioCacheService.this.currentCache.setItemStatus(from_uri, CacheItem.Status.CANCELLED);

						boolean dec = false;
						if (is_current || AudioCacheService.this.isDownloading(from_uri)) {
							AudioCacheService.this.activeDownloads -= 1;
							dec = true;
						}
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(from_uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						if (dec) {
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					if (is_current || AudioCacheService.this.currentCache.hasItem(from_uri)) {

						AudioCacheService.this.currentCache.setItemStatus(from_uri, CacheItem.Status.ERROR);

						// A downloader message, if present, goes out in the FILE extra of the
						// ERROR broadcast. Without one, broadcastError sends an empty FILE.
						String errorMessage = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.nordelio.camillapp.freemusic.extra.FILE", errorMessage);
							AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}

						boolean dec = false;
						if (is_current || AudioCacheService.this.isDownloading(from_uri)) {
							AudioCacheService.this.activeDownloads -= 1;
							dec = true;
						}
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(from_uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						if (dec) {
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This registry is shared by every instance in the process. It is null until the first
	 * registerCache call and then becomes a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	/**
	 * An empty or null name is ignored, and a null map removes that name's entry instead of
	 * storing null.
	 */
	public static void registerCache(String filename, AudioCacheMap m) {
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}

		if (audioCaches == null) {
			audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (audioCaches != null) {
			if (m != null) {
				audioCaches.put(filename, m);
			} else {
				audioCaches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, for an unknown name, or when nothing has been registered
	 * yet.
	 */
	public static AudioCacheMap getRegisteredCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (audioCaches != null)) {
			return audioCaches.get(filename);
		}
		return null;
	}

	/**
	 * filename must not be null, since length() is called on it. The flag lives in the private
	 * "AudioCacheService" preferences under "notfound_" plus the file name, and it defaults to
	 * false.
	 */
	static boolean isMarkedNotFound(Context c, String filename) {
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences p = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (p != null) {
				notFound = p.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * Writes the flag with apply, which stores it in memory at once and on disk asynchronously;
	 * this class never sets it back to false.
	 */
	private static void markNotFound(Context c, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences p = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putBoolean("notfound_" + filename, true);
					e.apply();
				}
			}
		}
	}

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Attached to maps as broadcastListener. Each status change stamps lastUpdateTime, which
	 * drives isSaveNeeded, sends STATUS_CHANGE with the status name and key, and is then forwarded
	 * to statusListener when one is set.
	 */
	private CacheApi.Listener broadcastListener = new CacheApi.Listener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status s) {
			// Time of the latest cache modification.
			AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.nordelio.camillapp.freemusic.extra.STATUS", s.name());
			intent.putExtra("com.nordelio.camillapp.freemusic.extra.FILE", key);

			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

			if (AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.onStatusChanged(key, s);
			}
		}
	};

	/**
	 * Number of downloads started through startDownloadForeground that have not yet reported an
	 * end; the finish handlers clamp it at zero.
	 */
	private int activeDownloads;
	/**
	 * An empty string means that no cache file is open.
	 */
	String currentFileName = "";
	/**
	 * Name of the save in flight. startSaving skips a new save for the same name until the saver
	 * receiver clears it, and onCreate sets it to "" when it registers that receiver.
	 */
	private String pendingSaveFileName;
	/**
	 * A non-empty value is loaded as soon as the pending save ends.
	 */
	private String queuedLoadFileName = "";
	/**
	 * Name of the load in flight; loadCache will not start a second load for it.
	 */
	private String loadingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Millisecond timestamps; a save is due while lastUpdateTime is later than lastSaveTime.
	 */
	private long lastSaveTime;
	private long lastUpdateTime;

	/**
	 * URIs with a download in flight; null stands for empty.
	 */
	private Set<String> pendingDownloads;

	private NotificationManager notificationManager;

	/**
	 * Built once and reused, so values set for one notification, such as content text or progress,
	 * carry over to the next build unless they are set again.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private CacheApi.Listener statusListener;

	/**
	 * Turns the map's file-deletion reports into DELETED, or into ERROR with a localized "unable
	 * to delete" message.
	 */
	private AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener() {
		@Override
		public void onFileDeleted(String path, String localFile, boolean deleted) {
			if (deleted) {
				AudioCacheService.this.broadcastDeleted(path, localFile);
			} else {
				AudioCacheService.this
						.broadcastErrorMessage(path, AudioCacheService.this.getString(R.string.unable_to_delete_file, localFile));
			}
		}
	};

	/**
	 * Created with the instance. onCreate replaces it when it is the EMPTY sentinel and attaches
	 * the broadcast listener.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), cacheMapListener);

	/**
	 * Every broadcast below goes through LocalBroadcastManager, so it is delivered only inside
	 * this process, with CATEGORY_DEFAULT added.
	 */
	private void broadcastAlreadyInCache(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI", from_uri);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.TO_PATH", to_path);

		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.FILENAME", filename);

		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from_url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI", from_url);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.TO_PATH", path);

		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from_url, String path) {
		Intent intent = new Intent();

		intent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI", from_url);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.TO_PATH", path);

		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String from_url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI", from_url);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.TO_PATH", path);

		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The generic error carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which
	 * item failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();

		intent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.FILE", "");
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * file names the item and m is the text shown for it; both are sent in the same ERROR action
	 * as the generic error.
	 */
	final void broadcastErrorMessage(String file, String m) {
		Intent intent = new Intent();

		intent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.ERROR_MESSAGE", m);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.FILE", file);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.nordelio.camillapp.freemusic.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordelio.camillapp.freemusic.extra.FILENAME", filename);

		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
	 * notification is ongoing, alerts only once and hides its timestamp.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
					"audio_cache").setContentTitle(this.getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("") // the text that is initially shown in the status bar.
							.setOnlyAlertOnce(true) // alert only the first time, not on progress updates
							.setOngoing(true) //user can not dismiss the notification
							.setShowWhen(false); // the time stamp when notification started is not shown
		}
		return notificationBuilder;
	}

	/**
	 * False for a null URI and when no download is tracked.
	 */
	final boolean isDownloading(String from_uri) {
		if ((this.pendingDownloads != null) && (from_uri != null)
				&& this.pendingDownloads.contains(from_uri)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if save is needed.
	 * @return true if cache has been modified since the last save.
	 */
	private boolean isSaveNeeded() {
		// Example: an update at 5000 ms after a save at 4000 ms returns true; equal times return
		// false.
		return this.lastUpdateTime > this.lastSaveTime;
	}

	/**
	 * Starts AudioCacheLoader for a non-empty name unless that same file is already loading; the
	 * result comes back through AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			if (!filename.equals(loadingFileName)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.nordelio.camillapp.freemusic.extra.FILENAME", filename);
				this.loadingFileName = filename;
				startService(i);
				if (filename.equals(this.queuedLoadFileName)) {
					this.queuedLoadFileName = "";
				}
			}
		}
	}

	/**
	 * Saves the current map under filename, which need not be currentFileName; startSaving
	 * registers the current map under that name.
	 */
	final void saveCache(String filename) {
		AudioCacheService.this.startSaving(filename, currentCache);
	}

	/**
	 * Uses currentFileName, so with no open file the save request is dropped by startSaving.
	 */
	private void saveIfChanged() {
		if (isSaveNeeded()) {
			AudioCacheService.this.startSaving(AudioCacheService.this.currentFileName, currentCache);
		}
	}

	/**
	 * With no registered map, a fresh map is registered and its load started, and the LOADED event
	 * later calls back here with merge true. With a registered map, listeners are attached, and,
	 * if merge is set, the current data is merged in before the switch.
	 */
	final void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap m = getRegisteredCache(filename);
		if (m == null) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), this.cacheMapListener);
			currentCache.broadcastListener = this.broadcastListener;
			AudioCacheService.registerCache(filename, currentCache);
			loadCache(filename);
		} else {
			m.listener = AudioCacheService.this.cacheMapListener;
			m.broadcastListener = this.broadcastListener;
			if (merge) {
				if ((this.currentCache != null) && (m != this.currentCache)) {
					m.mergeFrom(this.currentCache);
				}
			}
			currentCache = m;
		}
		// The name is set last; the load started above reports asynchronously, and the loader
		// receiver then finds this name as current.
		this.currentFileName = filename;
	}

	/**
	 * The counter is raised before startForeground, so it counts every foreground request that a
	 * finish event must later balance.
	 */
	private void startDownloadForeground(Notification n) {
		activeDownloads += 1;

		startForeground(R.id.audio_download_notification, n);
	}

	/**
	 * Registers m under filename before starting the saver, because the saver intent carries only
	 * the file name. A second request for the name already being saved is dropped.
	 */
	private void startSaving(String filename, AudioCacheMap m) {
		if ((filename != null) && (filename.length() > 0)
				&& (m != null)) {
			if (!filename.equals(this.pendingSaveFileName)) {
				Intent i = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCache(filename, m);
				i.putExtra("com.nordelio.camillapp.freemusic.extra.FILENAME", filename);
				this.pendingSaveFileName = filename;
				ContextCompat.startForegroundService(AudioCacheService.this, i);
			}
		}
	}

	/**
	 * The set is created on first use; adding a URI that is already present changes nothing.
	 */
	private void trackDownload(String from_uri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<String>();
		}
		this.pendingDownloads.add(from_uri);
	}

	/**
	 * key is the source URI. overwrite forces a fresh download even when the file is cached.
	 * Returns true when the key is already downloading, already on disk, or a download was
	 * started. Returns false for an empty key or no network.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pi) {
		if (isDownloading(key)) {
			return true; // already downloading.
		}

		// The method also returns false when currentCache is null.
		if (currentCache != null) {
			if ((key != null) && (key.length() > 0)) {

				boolean in_cache = false;

				if (!overwrite) {
					// An item flagged cached whose file is gone from disk is downloaded again.
					if (currentCache.isItemCached(key)) {
						String p = currentCache.getItemFilePath(key);
						File f = new File(p);
						if (f.exists()) {
							in_cache = true;

							currentCache.setItemStatus(key, CacheItem.Status.READY);

							broadcastAlreadyInCache(key, p);

							return true;
						}
					}
				}

				if (!in_cache) {
					if (NetworkUtils.isNetworkAvailable()) {
						// The foreground notification is posted only for a download that starts.
						Notification n = getNotificationBuilder().setContentText("").build();

						startDownloadForeground(n);

						// The status is set to QUEUED before the target path is created and stored
						// in the map.
						currentCache.setItemStatus(key, CacheItem.Status.QUEUED);

						// The result of mkdirs is not checked; FileDownloader reports a failure to
						// write through its ERROR broadcast.
						File d = new File(currentCache.getCacheDirectory());
						d.mkdirs();

						String p = currentCache.createItemFilePath(key);

						currentCache.setItemFilePath(key, p);

						Intent i = new Intent(this, FileDownloader.class);
						i.putExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI", key);
						i.putExtra("com.nordelio.camillapp.freemusic.extra.TO_PATH", currentCache.getItemFilePath(key));
						i.putExtra("com.nordelio.camillapp.freemusic.extra.ACCEPT_HEADER", "audio/*");
						i.putExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY", autoplay);
						i.putExtra("com.nordelio.camillapp.freemusic.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFileName);
						i.putExtra("com.nordelio.camillapp.freemusic.extra.TIMESTAMP", System.currentTimeMillis());
						if (pi != null) {
							i.putExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY_INTENT", pi);
						}
						// FileDownloader always gets OVERWRITE false; the overwrite argument only
						// decides whether the cache check above is skipped.
						i.putExtra("com.nordelio.camillapp.freemusic.extra.OVERWRITE", false);
						ArrayList<String> rejectedTypes = new ArrayList<String>();
						rejectedTypes.add("text/html");
						i.putStringArrayListExtra("com.nordelio.camillapp.freemusic.extra.UNACCEPTABLE_MIME_TYPES", rejectedTypes);
						startService(i);

						// Tracked after startService. Finish events for key then lower
						// activeDownloads.
						trackDownload(key);

						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Delete cached file.
	 */
	public final boolean deleteCachedFile(final String filename) {
		// Returns true whenever the item is flagged cached, even if the path is empty or the
		// asynchronous delete fails later. The outcome of an actual delete arrives through DELETED
		// or ERROR.
		if (currentCache != null) {
			if ((filename != null) && (filename.length() > 0)) {
				if (currentCache.isItemCached(filename)) {

					final String localFile = currentCache.getItemFilePath(filename);
					if ((localFile != null) && (localFile.length() > 0)) {
						File f = new File(localFile);
						if (f.exists()) {
							FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback() {
								@Override
								public void onDeleted(boolean deleted) {
									if (deleted) {
										AudioCacheService.this.currentCache.setItemCached(filename, false);
										AudioCacheService.this.currentCache.setItemStatus(filename, CacheItem.Status.READY);
										AudioCacheService.this.broadcastDeleted(filename, localFile);
									} else {
										AudioCacheService.this
												.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, localFile));
									}
								}
							});
							fd.execute(localFile);
						} else {
							this.currentCache.setItemCached(filename, false);
							this.currentCache.setItemStatus(filename, CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Never overwrites, never autoplays and has no autoplay intent.
	 */
	public final boolean requestDownload(final String key) {
		return download(key, false, false, null);
	}

	/**
	 * These delegating accessors do nothing, or return false, "" or CacheItem.empty(), while
	 * currentCache is null, as it is after onDestroy.
	 */
	public final void setItemSize(String key, int size) {
		if (currentCache != null) {
			currentCache.setItemSize(key, size);
		}
	}

	public final void setItemStatusAt(String key, int position, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemStatusAt(key, position, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemStatus(key, status);
		}
	}

	public final void setItemCached(String key, boolean cached) {
		if (currentCache != null) {
			currentCache.setItemCached(key, cached);
		}
	}

	public final CacheItem getCacheItem(String key) {

		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getCacheDirectory();
		}
		return "";
	}

	public final boolean hasItem(String key) {
		if (currentCache != null) {
			return currentCache.hasItem(key);
		}
		return false;
	}

	public final boolean isItemCached(String key) {
		if (currentCache != null) {
			return currentCache.isItemCached(key);
		}
		return false;
	}

	public final String getCacheFilePath(String key) {
		if (currentCache != null) {
			return currentCache.getItemFilePath(key);
		}
		return "";
	}

	public final String getCacheKey(String key) {
		if (currentCache != null) {
			return currentCache.getItemKey(key);
		}
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any receiver is registered or any broadcast is sent.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; the channel has low importance, is
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);

		}

		// Replaces the EMPTY sentinel that closeCache may leave, then attaches the status-change
		// broadcaster.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), this.cacheMapListener);
		}
		currentCache.broadcastListener = this.broadcastListener;

		if (this.downloaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.PROGRESS");
			f.addAction("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.nordelio.camillapp.freemusic.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, f);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter f = new IntentFilter("com.nordelio.camillapp.freemusic.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.nordelio.camillapp.freemusic.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.nordelio.camillapp.freemusic.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.saverReceiver, f);
				// Registering the saver receiver starts with no save in flight.
				this.pendingSaveFileName = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.nordelio.camillapp.freemusic.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.nordelio.camillapp.freemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			f.addAction("com.nordelio.camillapp.freemusic.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.nordelio.camillapp.freemusic.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, f);
				// Likewise, registering the loader receiver starts with no load in flight.
				this.loadingFileName = "";
			}
		}

		if (this.updaterReceiver == null) {
			IntentFilter f = new IntentFilter("com.nordelio.camillapp.freemusic.AudioCacheUpdater.broadcast.SAVED");
			f.addAction("com.nordelio.camillapp.freemusic.AudioCacheUpdater.broadcast.CANCELLED");
			f.addAction("com.nordelio.camillapp.freemusic.AudioCacheUpdater.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, f);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save. The saver's reply to that save
		// therefore reaches no receiver of this instance, and lastSaveTime is not updated.
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.pendingSaveFileName = "";
		}

		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}

		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		this.saveIfChanged();

		// detach cache
		if (currentCache != null) {
			currentCache.broadcastListener = null;
			currentCache.listener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent.getAction();

		if (action.equals("com.nordelio.camillapp.freemusic.AudioCache.action.START")) {
			// nothing to do, the service is running
		} else if (action.equals("com.nordelio.camillapp.freemusic.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");

			// Falls back to the open file; if neither name is set, the null or empty name makes
			// startSaving do nothing.
			if ((filename == null) || (filename.length() == 0)) {
				if ((this.currentFileName != null) && (this.currentFileName.length() > 0)) {
					filename = this.currentFileName;
				}
			}

			boolean if_changed = intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when isSaveNeeded is true; without it,
			// the save always runs.
			if ((if_changed == false) || isSaveNeeded()) {
				saveCache(filename);
			}
		} else if (action.equals("com.nordelio.camillapp.freemusic.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");

			if ((filename == null) || (filename.length() == 0)) {
				if ((this.currentFileName != null) && (this.currentFileName.length() > 0)) {
					filename = this.currentFileName;
				}
			}

			loadCache(filename);
		} else if (action.equals("com.nordelio.camillapp.freemusic.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.nordelio.camillapp.freemusic.AudioCache.action.DOWNLOAD")) { // download file to local storage

			String from_uri = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.OVERWRITE", false);

			boolean autoplay = intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY", false);
			// The autoplay PendingIntent is passed on to FileDownloader and fired when the
			// download finishes.
			PendingIntent pi = intent.getParcelableExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY_INTENT");

			// OVERWRITE skips download's already-cached check.
			download(from_uri, overwrite, autoplay, pi);

		} else if (action.equals("com.nordelio.camillapp.freemusic.AudioCache.action.DELETE")) {

			// The DELETE action takes the item key from FROM_URI.
			String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FROM_URI");

			deleteCachedFile(filename);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	/**
	 * Detaches the map of filename from this service. The map stays registered, so a save in
	 * flight still writes it. Closing the current file leaves no current file.
	 */
	final void closeCache(String filename) {
		// Clearing both listeners stops that map's status and deletion events from reaching this
		// service.
		AudioCacheMap m = getRegisteredCache(filename);
		if (m != null) {
			m.listener = null;
			m.broadcastListener = null;
		}
		if ((filename != null) && filename.equals(this.currentFileName)) {
			// The current cache becomes the EMPTY sentinel rather than null, so the delegating
			// accessors keep calling into a map; onCreate treats that sentinel as a map to
			// replace.
			this.currentCache = AudioCacheMap.EMPTY;
			this.currentFileName = "";
		}
	}

	/**
	 * Stores the playback position of url, keeping its status.
	 */
	public final void setPlaybackPosition(String url, int position) {
		if (currentCache != null) {
			// The item's current state is passed back in, so only its position changes.
			currentCache.setItemStatusAt(url, position, currentCache.getItemState(url));
		}
	}
}
