/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current playlist in a static field that other package classes can also read and set.
 * A load reads a cached playlist file and keeps it only if its timestamp is within the requested
 * age. An expand builds a new playlist from the stored one plus four string-array resources and
 * may then save it. A save writes the stored playlist to a file. Each step records a
 * PlaylistStatus in a field and in shared preferences, which the static helpers read, and reports
 * its outcome by local broadcast; a cancel is handled on the main thread by marking the shared
 * cache and expander objects cancelled.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio628171_PlaylistManager extends IntentService {

    /**
     * Builds every ACTION_ and BROADCAST_ constant below; as a method returning a literal, it
     * works from those static initializers wherever they sit in the class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.";
    }

    /**
     * Last status set by setStatus; volatile because the worker thread writes it while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL on the main thread and checked by the worker after a load and before an
     * expand; nothing in this class clears it, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;

    /**
     * The cache and expander of the step in progress, held in fields so onStartCommand and
     * onDestroy can mark them cancelled from the main thread; each load, save or expand replaces
     * the earlier object.
     */
    private volatile Playlist.PlaylistCache cacheReader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Playlist shared between requests: a successful load or expand replaces it, ACTION_EXPAND and
     * ACTION_SAVE read it, and it stays null until one of these or setLoadedPlaylist sets it.
     */
    private static Playlist loadedPlaylist = null;

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio628171_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio628171_PlaylistManager() {
        super("Audio628171_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every broadcast in this class goes through
        // this local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The cache is marked cancelled only when the status is not SAVING, so a save under way is
        // not marked while a running load is.
        if (status != PlaylistStatus.SAVING && cacheReader != null && (cacheReader.isLoading() || cacheReader.isSaving()))
            cacheReader.state = Playlist.PlaylistCache.StorageState.CANCELLED;
        if (expander != null && (expander.isExpanding() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here, on the main thread, because onHandleIntent runs queued
            // intents one at a time and would reach a cancel only after the current work ends; the
            // worker sees the flag and cancelled states when its step returns.
            if (Audio628171_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (cacheReader != null)
                    cacheReader.state = Playlist.PlaylistCache.StorageState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to IntentService; onHandleIntent has no
        // branch for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load flow: LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING;
            // the outcome is broadcast as loaded, not loaded with that status, or an error with
            // CANCELLED_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum cache age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist result = null;
                // A null or empty filename ends as ERROR_LOADING without creating any cache
                // reader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading and wins over any result, so a
                    // playlist read just before the cancel is not stored in loadedPlaylist.
                    if (cancelled || (cacheReader != null && cacheReader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio628171_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_LOADED_PLAYLIST_ID, result.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio628171_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The not-loaded broadcast carries the status loadPlaylist left, so
                            // receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on whatever is in loadedPlaylist at this moment; with none, it
                // ends at once in ERROR_EXPANDING with no filename or id.
                final Playlist toExpand = loadedPlaylist;
                String playlistId = null;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = toExpand.playlistId;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs EXTRA_SAVE_AFTER_EXPANDING true and a non-empty
                    // path; a null path passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(savePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.playlistId);
                        expandedPlaylist = null;
                        return;
                    } else {
                        if (toExpand != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // Assigned to the field before building so a cancel arriving
                                // meanwhile can reach this expander.
                                expander = new Playlist.PlaylistExpander(toExpand.playlistId, toExpand.title);
                                if (expander != null && filesId != 0 && titlesId != 0
                                        && descriptionsId != 0 && typesId != 0) {
                                    // Resource ids default to 0 when the extra is absent, which
                                    // names no array, so nothing is built and the expansion ends
                                    // in ERROR_EXPANDING.
                                    final String[] files = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] types = resources.getStringArray(typesId);
                                    // The expander takes the loaded playlist's own details and
                                    // then the resource arrays through addTracks.
                                    expander.artist = toExpand.artist;
                                    expander.artworkUrl = toExpand.artworkUrl;
                                    expander.album = toExpand.album;
                                    expander.genre = toExpand.genre;
                                    // The arrays go to addTracks in the order files, titles,
                                    // descriptions, types; if no playlist results, the branch
                                    // below reports ERROR_EXPANDING.
                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, types)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancelled expander takes priority over any playlist it built, so nothing
                    // is stored, broadcast as expanded or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio628171_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist here means a later ACTION_SAVE or
                            // ACTION_EXPAND uses the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_LOADED_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get that before
                        // any SAVED or save error broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, savePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // ACTION_SAVE writes the shared playlist to the EXTRA_FILENAME path; a null
                // playlist or empty path is reported as ERROR_SAVING by savePlaylist.
                final String savePath = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, savePath);
            }

        }
    }

    /**
     * Returns a playlist only when the cache reads fully and is fresh enough, else null with the
     * reason left in status. With maxAge one day and a cache written two hours before the call,
     * age is 7,200,000 ms, within 86,400,000, so the result is FRESH; a maxAge of 0 or less
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Stored in the field before loading so a cancel from the main thread can mark this
        // reader.
        cacheReader = new Playlist.PlaylistCache();
        if (cacheReader != null)
        try {
            // The clock is read before load, so age is measured from the start of the request, not
            // after the read.
            long currentTime = System.currentTimeMillis();
            cacheReader.load(this, filename);
            // A cancelled read leaves the status at LOADING for the caller to turn into
            // CANCELLED_LOADING; a partially saved cache counts as a load error.
            if (!cacheReader.isCancelled() && !cacheReader.isPartiallySaved()) {
                long age = currentTime - cacheReader.timestampMillis;
                // A timestamp later than now gives a negative age, which counts as stale unless
                // the age check is off.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    result = cacheReader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, on the worker thread, before onHandleIntent
                    // checks for cancellation or broadcasts the result.
                    AudioService.onPlaylistLoaded(result);
                } else
                    setStatus(PlaylistStatus.STALE);
            } else if (!cacheReader.isCancelled())
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file gets its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Writes any given playlist through a new PlaylistCache and reports SAVED or ERROR_SAVING by
     * broadcast.
     */
    private void savePlaylist(Playlist toExpand, String savePath) {
        if (toExpand == null || savePath == null || "".equals(savePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePath, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new cache replaces cacheReader, so ACTION_CANCEL and onDestroy act on this save
            // rather than on an earlier load.
            cacheReader = new Playlist.PlaylistCache(toExpand);
            if (cacheReader == null)
                return;
            try {
                // On success it returns right after the SAVED broadcast; an IOException falls
                // through to the ERROR_SAVING broadcast below.
                cacheReader.save(this, savePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(savePath);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePath, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; broadcastError reads the field, so the
     * status must be set before any error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // readStatus uses the same preferences name and mode 0, and commit writes synchronously,
        // so the new status is readable from another context once this returns.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(key, status.name());
                prefEdit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been saved, otherwise the enum constant whose name was
     * stored under STATUS.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        status.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read only the stored status, so they report what the last request recorded
     * even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the age check in loadPlaylist, so any cached copy that reads fully and
     * is not partially saved counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(Audio628171_PlaylistManager.ACTION_LOAD, null,
                context, Audio628171_PlaylistManager.class);
        result.putExtra(Audio628171_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio628171_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastSaved(String savePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio628171_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, savePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field as EXTRA_STATUS; filename and playlist id are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_LOADED_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ACTION_CANCEL is acted on in onStartCommand, the other actions in onHandleIntent.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Sent through broadcastManager, so only receivers registered with the same
     * LocalBroadcastManager get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * EXTRA_FILENAME serves as load source, save target and the save path after expanding.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_LOADED_PLAYLIST_ID = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.MAX_AGE_MILLISECS";


}
