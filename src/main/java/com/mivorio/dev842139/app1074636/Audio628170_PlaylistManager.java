/*
 * Runs playlist jobs on a background worker: LOAD reads a saved playlist and checks its age,
 * EXPAND builds a full track list for the current playlist from four string-array resources, and
 * SAVE writes the current playlist to a named file. The playlist itself passes between components
 * through the static currentPlaylist, while results go out as local broadcasts that carry only
 * filenames, ids and a status name. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through getStatus. A CANCEL intent acts at
 * once in onStartCommand by flagging the cache and expander that the running job checks.
 */
package com.mivorio.dev842139.app1074636;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628170_PlaylistManager extends IntentService {
  /**
   * Obtained in onCreate and used by every send method, so the broadcasts reach only receivers
   * inside this app.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread replaces these while onStartCommand and onDestroy read them
   * on the main thread to cancel the job in progress.
   */
  private volatile Playlist.PlaylistCache playlistStorage;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  /**
   * Last value given to setStatus; the NOT_LOADED and ERROR broadcasts copy its name into their
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
   * handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Shared with other components through the two accessors below; the loaded and expanded
   * broadcasts set it before sending, and EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  
  public Audio628170_PlaylistManager() {
    super("Audio628170_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The action and broadcast names used below all begin with this string.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the write is left to finish; otherwise a load or save still running
    // is marked cancelled so the worker sees it as cancelled.
    if (status != PlaylistStatus.SAVING && playlistStorage != null) {
      if (playlistStorage.isLoading() || playlistStorage.isSaving()) {
	playlistStorage.state = Playlist.PlaylistCache.StorageState.CANCELLED;
      }
    }
    if (playlistBuilder != null) {
      if (playlistBuilder.isExpanding() || playlistBuilder.isBuilding()) {
	playlistBuilder.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.action.CANCEL".equals(action)) {
	cancelled = true;
	if (playlistStorage != null) {
	  playlistStorage.state = Playlist.PlaylistCache.StorageState.CANCELLED;
	}
	if (playlistBuilder != null) {
	  playlistBuilder.cancel();
	}
	stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.action.LOAD".equals(action)) {
	setStatus(PlaylistStatus.LOADING);
	String filenameExtra = intent.getStringExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME");
	// the maximum age defaults to one day
	long maxAgeMillisecsExtra = intent.getLongExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
	if (filenameExtra == null || "".equals(filenameExtra)) {
	  setStatus(PlaylistStatus.ERROR_LOADING);
	  sendErrorBroadcast(filenameExtra, null);
	  return;
	}
	Playlist playlist = loadPlaylist(filenameExtra, maxAgeMillisecsExtra);
	// Cancellation is checked after the load and wins over its result: even a loaded playlist is
	// dropped and reported through ERROR with status CANCELLED_LOADING.
	if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
	  setStatus(PlaylistStatus.CANCELLED_LOADING);
	  sendErrorBroadcast(filenameExtra, null);
	  return;
	}
	// A null result leaves the reason in status, such as STALE, NOT_FOUND or ERROR_LOADING, and
	// sendNotLoadedBroadcast passes it on.
	if (playlist == null) {
	  sendNotLoadedBroadcast(filenameExtra);
	  return;
	}
	sendLoadedBroadcast(filenameExtra, playlist);
      } else if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.action.EXPAND".equals(action)) {
	setStatus(PlaylistStatus.EXPANDING);
	// Read once into a local so the whole expansion works on one playlist even if the static is
	// replaced meanwhile; its id is kept for the error broadcasts.
	Playlist cp = currentPlaylist;
	if (cp == null) {
	  setStatus(PlaylistStatus.ERROR_EXPANDING);
	  sendErrorBroadcast(null, null);
	  return;
	}
	Playlist playlist = null;
	String cachedPlaylistId = cp.id;
	boolean saveAfterExpand = false;
	// Each of these defaults to 0, which names no array, so an expansion that lacks one builds
	// nothing and ends in ERROR_EXPANDING.
	int filesResIdExtra = intent.getIntExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILES_RES_ID",0);
	int titlesResIdExtra = intent.getIntExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TITLES_RES_ID",0);
	int descsResIdExtra = intent.getIntExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
	int trackTypesResIdExtra = intent.getIntExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
	String filenameToSave = intent.getStringExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME");
	// A null filename also reads the flag; savePlaylist then reports ERROR_SAVING for it.
	if (!"".equals(filenameToSave)) {
	  saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	}
	if (cancelled) {
	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	  sendErrorBroadcast(null, cp.id);
	  return;
	} else {
	  Resources res = getResources();
	  if (res != null) {
	    // The expander starts from the current playlist's id and title and is given its artist,
	    // artwork, album and genre before the build.
	    playlistBuilder = new Playlist.PlaylistExpander(cp.id, cp.title);
	    if (playlistBuilder != null && filesResIdExtra != 0 && titlesResIdExtra != 0
		&& descsResIdExtra != 0 && trackTypesResIdExtra != 0) {
	      String[] files = res.getStringArray(filesResIdExtra);
	      String[] titles = res.getStringArray(titlesResIdExtra);
	      String[] descs = res.getStringArray(descsResIdExtra);
	      String[] trackTypes = res.getStringArray(trackTypesResIdExtra);
	      playlistBuilder.artist = cp.artist;
	      playlistBuilder.artworkUrl = cp.artworkUrl;
	      playlistBuilder.album = cp.album;
	      playlistBuilder.genre = cp.genre;
	      playlist = playlistBuilder
		      .addTracks(files, titles, descs, trackTypes)
		      .build();
	    }
	  }
	}
	// The expander's own cancel flag, set by CANCEL or onDestroy, is checked first, so a playlist
	// built despite it is discarded.
	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	  sendErrorBroadcast(null, cachedPlaylistId);
	} else {
	  if (playlist != null) {
	    setStatus(PlaylistStatus.EXPANDED);
	    // AudioService is told before the broadcast goes out, and the optional save runs last, so
	    // a successful expand-and-save ends with status SAVED rather than EXPANDED.
	    AudioService.onPlaylistExpanded(playlist);
	    sendExpandedBroadcast(playlist);
	    if (saveAfterExpand) {
	      savePlaylist(playlist, filenameToSave);
	    }
	  } else {
	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	    sendErrorBroadcast(null, cachedPlaylistId);
	  }
	}
      } else if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.action.SAVE".equals(action)) {
	setStatus(PlaylistStatus.SAVING);
	String filenameExtra = intent.getStringExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME");
	// Saves whatever currentPlaylist holds now; if it is null the job ends as ERROR_SAVING.
	savePlaylist(currentPlaylist, filenameExtra);
      } else if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.action.CANCEL".equals(action)) {
	// cancelling is done in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when the file loads whole and within maxAge; otherwise null, with
   * the reason set in status except after a cancelled load, which the caller checks. The time is
   * read before loading so a slow read does not count toward the age. Example: with maxAge one
   * day, 86,400,000 ms, a file stamped 7,200,000 ms before now is FRESH, one stamped 90,000,000 ms
   * before is STALE, and a stamp later than now gives a negative diff and is STALE too; a maxAge
   * of 0 or less accepts any stamp.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistStorage = new Playlist.PlaylistCache();
    if (playlistStorage != null) {
      try {
	long now = System.currentTimeMillis();
	playlistStorage.load(this, filename);
	if (! playlistStorage.isCancelled()) {
	  if (! playlistStorage.isPartiallySaved()) {
	    long diff = now - playlistStorage.timestampMillis;
	    if (maxAge <= 0L || (diff >= 0L && diff <= maxAge)) {
	      playlist = playlistStorage.toPlaylist(this);
	      setStatus(PlaylistStatus.FRESH);
	      AudioService.onPlaylistLoaded(playlist);
	    } else {
	      setStatus(PlaylistStatus.STALE);
	    }
	  } else {
	    setStatus(PlaylistStatus.ERROR_LOADING);
	  }
	}
      } catch (FileNotFoundException e) {
	setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
	e.printStackTrace();
	setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Sets SAVING before creating the cache so onDestroy lets this write finish. A null playlist, a
   * null or empty filename, or an IOException from save all fall through to ERROR_SAVING and an
   * ERROR broadcast that carries the filename when it is not null.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null) {
      if (filename != null && !"".equals(filename)) {
	setStatus(PlaylistStatus.SAVING);
	playlistStorage = new Playlist.PlaylistCache(playlist);
	if (playlistStorage != null) {
	  try {
	    playlistStorage.save(this, filename);
	    setStatus(PlaylistStatus.SAVED);
	    sendSavedBroadcast(filename);
	    return;
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
	} else {
	  return;
	}
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  /**
   * Stores the status twice: in the volatile field for this instance's broadcasts, and in shared
   * preferences so other components can read it through getStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager",0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
	editor.putString(key, status.name());
	// commit writes synchronously, so the status is stored before the job moves to its next step.
	editor.commit();
      }
    }
  }

  /**
   * Returns the last status stored by any instance of this service, which stays readable after the
   * job ends, or UNKNOWN when none is stored. A stored string that names no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager", 
	    0);
    if (prefs != null && prefs.contains("STATUS")) {
      String s = prefs.getString(
	      "STATUS", 
	      PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(s);
    } 
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit, so
   * any complete saved file loads.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loaderIntent = new Intent(
	    "com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.action.LOAD",
	    null,
	    context,
	    Audio628170_PlaylistManager.class);
    loaderIntent.putExtra(
	    "com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", 
	    filename);
    loaderIntent.putExtra(
	    "com.mivorio.dev842139.app1074636.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	    0L);
    return loaderIntent;
  }

  /**
   * Sets currentPlaylist before sending because the broadcast carries only the filename and
   * playlist id; receivers fetch the playlist through getCurrentPlaylist. Nothing is sent for a
   * null playlist.
   */
  private void sendLoadedBroadcast(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent broadcastInfoIntent = new Intent();
      broadcastInfoIntent.setAction(
	      "com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastInfoIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = playlist;
      broadcastInfoIntent.putExtra(
	      "com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", 
	      filename);
      broadcastInfoIntent.putExtra(
	      "com.mivorio.dev842139.app1074636.PlaylistManager.extra.PLAYLIST_ID", 
	      playlist.id);
      broadcastManager.sendBroadcast(broadcastInfoIntent);
    }
  }

  /**
   * Carries the status name so receivers can tell a stale file from a missing or broken one.
   */
  private void sendNotLoadedBroadcast(String filename) {
    Intent broadcastInfoIntent = new Intent();
    broadcastInfoIntent.setAction(
	    "com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    broadcastInfoIntent.addCategory("android.intent.category.DEFAULT");
    broadcastInfoIntent.putExtra(
	    "com.mivorio.dev842139.app1074636.PlaylistManager.extra.STATUS", 
	    status.name());
    broadcastInfoIntent.putExtra(
	    "com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", 
	    filename);
    broadcastManager.sendBroadcast(broadcastInfoIntent);
  }

  /**
   * As with the loaded broadcast, only the id travels; the playlist is published through
   * currentPlaylist first.
   */
  private void sendExpandedBroadcast(Playlist playlist) {
    if (playlist != null) {
      Intent broadcastInfoIntent = new Intent();
      broadcastInfoIntent.setAction(
	      "com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastInfoIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = playlist;
      broadcastInfoIntent.putExtra(
	      "com.mivorio.dev842139.app1074636.PlaylistManager.extra.PLAYLIST_ID", 
	      playlist.id);
      broadcastManager.sendBroadcast(broadcastInfoIntent);
    }
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcastInfoIntent = new Intent();
    broadcastInfoIntent.setAction(
	    "com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastInfoIntent.addCategory("android.intent.category.DEFAULT");
    broadcastInfoIntent.putExtra(
	    "com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", 
	    filename);
    broadcastManager.sendBroadcast(broadcastInfoIntent);
  }

  /**
   * Used for every failure and cancellation; the STATUS extra tells them apart, and FILENAME or
   * PLAYLIST_ID is added only when not null. Example: a failed EXPAND passes no filename, so only
   * STATUS and PLAYLIST_ID are sent.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcastInfoIntent = new Intent();
    broadcastInfoIntent.setAction(
	    "com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.ERROR");
    broadcastInfoIntent.addCategory("android.intent.category.DEFAULT");
    broadcastInfoIntent.putExtra(
	    "com.mivorio.dev842139.app1074636.PlaylistManager.extra.STATUS", 
	    status.name());
    if (filename != null) {
      broadcastInfoIntent.putExtra(
	      "com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", 
	      filename);
    }
    if (playlistId != null) {
      broadcastInfoIntent.putExtra(
	      "com.mivorio.dev842139.app1074636.PlaylistManager.extra.PLAYLIST_ID", 
	      playlistId);
    }
    broadcastManager.sendBroadcast(broadcastInfoIntent);
  }
  
}
