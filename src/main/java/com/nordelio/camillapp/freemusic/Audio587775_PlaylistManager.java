/*
 * An IntentService that runs load, expand and save requests for playlists one at a time on its
 * worker thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * both in a field and in a private shared-preferences file, so other components can query progress
 * through the static readStatus-based helpers without a reference to the service. A playlist that
 * was loaded or expanded is kept in a static field that later expand and save requests read, so
 * those requests need an earlier load or a setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the calling thread, and onHandleIntent checks the resulting flags once the
 * long-running work returns.
 */
package com.nordelio.camillapp.freemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelio.camillapp.freemusic.Playlist.PlaylistExpander;
import com.nordelio.camillapp.freemusic.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists in the background and reports the outcome
 * through local broadcasts.
 */
public class Audio587775_PlaylistManager extends IntentService {
  /**
   * Also returned by getActionPrefix, so outside code can match the broadcast actions built from
   * it.
   */
  private static final String ACTION_PREFIX = "com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.";
  /**
   * Name of the private preferences file that holds only the PREF_STATUS entry.
   */
  private static final String SHARED_PREFS_FILE = "com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Extras use a different prefix from the actions, so receivers must read them through these
   * exact keys.
   */
  private static final String EXTRA_PREFIX = "com.nordelio.camillapp.freemusic.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String PREF_STATUS = "STATUS";

  /**
   * Default age limit for load intents that lack the extra: 24 * 3600000 = 86,400,000 ms, which
   * fits in an int.
   */
  private static final int MAX_AGE_DAY_MILLISECS = 24 * 3600000; // 1 day

  /**
   * Static so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistFile playlistFile;
  private volatile PlaylistExpander expander;
  private volatile boolean cancelled;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Create an Intent for loading a playlist from storage.
   *
   * @param context Context
   * @param playlistName Playlist file name
   * @return Intent Intent
   */
  static Intent createLoadIntent(Context context,
                                 String playlistName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio587775_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistName);
    // Zero disables the age check, because loadPlaylist compares ages only when the limit is above
    // zero.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // avoid freshness check -- absolute load
    return intent;
  }

  /**
   * Returns a playlist only when the file loaded, is not busy, and is fresh enough. Otherwise it
   * returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND. A file that is still
   * busy without failing leaves the status at LOADING. Example: with a limit of 86,400,000 and a
   * file loaded two days earlier, fileAge is 172,800,000, which exceeds the limit, so the result
   * is STALE.
   */
  private Playlist loadPlaylist(String playlistName, long maxAgeInMillisecs) {
    Playlist playlist = null;

    playlistFile = new PlaylistFile();
    if (playlistFile != null) {
      try {
        // The time is taken before the load, so the age is measured from the start of this
        // request.
        long now = System.currentTimeMillis();

        playlistFile.load(this, playlistName);

        if (!playlistFile.isBusy() && playlistFile.state != PlaylistFile.FileState.FAILED) {
          long fileAge = now - playlistFile.loadedAt;

          // verify freshness of this playlist by asserting its age is under the threshold
          if (maxAgeInMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeInMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);
          }
        } else if (playlistFile.state == PlaylistFile.FileState.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Gives UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains(PREF_STATUS)) {
        String s = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        playlistStatus = PlaylistStatus.valueOf(s);
      }
    }

    return playlistStatus;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio587775_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty name, skips the write and ends in ERROR_SAVING with an
   * error broadcast. So does an IOException during the write.
   */
  private void savePlaylist(Playlist playlistToSave, String playlistName) {
    boolean ok = playlistToSave != null && playlistName != null && !"".equals(playlistName);
    if (ok) {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the field so onStartCommand can mark it cancelled. onDestroy leaves it alone
      // while the status is SAVING.
      playlistFile = new PlaylistFile(playlistToSave);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, playlistName);
          setStatus(PlaylistStatus.SAVED);

          broadcastPlaylistSaved(playlistName);
        } catch (IOException e) {
          e.printStackTrace();
          ok = false;
        }
      } else {
        return;
      }
    }

    if (!ok) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistName, null);
    }
  }

  /**
   * The field serves broadcasts from this instance; the preference serves readStatus callers in
   * other components.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;

    saveStatusPref(PREF_STATUS, playlistStatus);
  }

  private void broadcastPlaylistSaved(String playlistName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatusPref(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before the next step runs.
        editor.commit();
      }
    }
  }

  private void broadcastError(String playlistName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name lets receivers tell which operation failed and why.
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (playlistName != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * @return the currentPlaylist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as loading as well.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }

  public Audio587775_PlaylistManager() {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Audio587775_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set before any intent is handled, so every broadcast method can rely on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The file is not cancelled during a save, so a write already under way can finish. A running
    // expander is cancelled in either case.
    if (this.status != PlaylistStatus.SAVING) {
      if (playlistFile != null
          && (playlistFile.state == PlaylistFile.FileState.PENDING
          || playlistFile.state == PlaylistFile.FileState.RUNNING)) {
        playlistFile.state = PlaylistFile.FileState.CANCELLED;
      }
    }

    if (expander != null && (expander.state == PlaylistExpander.ExpandState.PENDING
        || expander.state == PlaylistExpander.ExpandState.RUNNING)) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent. Intents from createLoadIntent always
        // carry 0.
        final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DAY_MILLISECS);

        if (playlistName != null && !"".equals(playlistName)) {
          Playlist playlist = loadPlaylist(playlistName, maxAgeInMillisecs);

          // Even a playlist that was already built is discarded here if a cancel arrived, the file
          // is still busy, or an earlier expander was cancelled.
          if (cancelled || (playlistFile != null && playlistFile.isBusy())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistName, null);
            return;
          }

          if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }

          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expand the current playlist with the track arrays (files, titles, etc.) from resources.

        final Playlist playlist;
        final Playlist expandedPlaylist;

        playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // Missing ids default to 0, and getStringArray throws for an id that does not exist, so
          // callers must supply all four arrays.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String playlistName = intent.getStringExtra(EXTRA_FILENAME);
          // An empty name turns saving off. A null name passes this test, but savePlaylist then
          // rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(playlistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Checked before any resource work, so a cancel that has already arrived skips the
          // expansion completely.
          if (cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new PlaylistExpander(playlist.id, playlist.rootDir);

              if (expander != null) {
                String[] trackFiles = res.getStringArray(filesResId);
                String[] trackTitles = res.getStringArray(titlesResId);
                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // carry the current playlist's settings over to the expander
                expander.baseId = playlist.baseId;
                expander.folder = playlist.folder;
                expander.parentId = playlist.parentId;
                expander.option = playlist.option;

                expandedPlaylist = expander.expand(trackFiles, trackTitles,
                    trackDescriptions, trackTypes).build();
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }

          // Cancellation is checked first, so a cancelled expander's result is dropped even when
          // it built a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before currentPlaylist is replaced and before receivers
            // hear of it.
            AudioService.notifyPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // The save statuses overwrite EXPANDED, so readStatus afterwards shows SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, playlistName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // Set here and again inside savePlaylist, so isSavingOrExpanding holds for the whole
        // request.
        setStatus(PlaylistStatus.SAVING);

        final Playlist playlist;

        playlist = currentPlaylist;
        final String playlistName = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, playlistName);

      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled here on the main thread, because a cancel placed in the queue would run only after
      // the current job finished.
      if (ACTION_CANCEL.equals(action)) {
        // This flag is never cleared, so later requests handled by the same instance report
        // cancellation. A new instance starts with it false.
        cancelled = true;
        if (playlistFile != null)
          playlistFile.state = PlaylistFile.FileState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still queued by super; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
