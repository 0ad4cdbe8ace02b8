/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. A loaded or expanded playlist is
 * held in a static field shared by all callers, while broadcasts carry only its id, the filename
 * and the status name. Every status change is also written to private SharedPreferences, so other
 * components can query progress through the static read helpers without binding. Cancel requests
 * arrive on the main thread through onStartCommand and reach the worker through a volatile flag
 * and the cancel state of the cache and expander. Expand and save both read the current playlist,
 * so a load, an expand or setCurrentPlaylist must set it first.
 */
package com.mivorio.dev842139.app1074636;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio628172_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers; set by setCurrentPlaylist, broadcastLoaded
     * and broadcastExpanded, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(@Nullable Playlist playlist) { currentPlaylist = playlist; }

    @Nullable
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    // extras use a prefix without the "Audio628172." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1074636.PlaylistManager.";

    /**
     * Matched in onStartCommand and onHandleIntent; since these are private, callers outside the
     * class get the load action only through createLoadIntent.
     */
    private final static String ACTION_LOAD
            = getPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND
            = getPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE
            = getPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL
            = getPrefix() + "action.CANCEL";

    public final static String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    public final static String EXTRA_FILENAME =
            EXTRA_PREFIX
        + "extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public final static String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Public broadcast actions for receivers registered with LocalBroadcastManager; every
     * broadcast below also adds CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            getPrefix() + "broadcast.ERROR";

    /**
     * The last status set on this instance; setStatus persists each change, and onDestroy reads it
     * on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cache used to load or save the playlist file.
     */
    private volatile Playlist.PlaylistCache cache;

    /**
     * Expands the current playlist with the track resources.
     */
    private volatile Playlist.PlaylistExpander expander;

    public static String getPrefix() {
        return "com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.";
    }

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio628172_PlaylistManager() {
        super("Audio628172_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because onCreate runs before any intent is delivered, and every broadcast
        // method needs it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: a loading or saving cache is marked CANCELLED only
        // when the status is not SAVING.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.cache != null) {
                if (this.cache.isLoading() || this.cache.isSaving())
                    this.cache.state
                            = Playlist.PlaylistCache.StorageState.CANCELLED;
            }
        }
        // An expander still building or expanding is cancelled so the worker sees isCancelled and
        // reports CANCELLED_EXPANDING instead of a result.
        if (this.expander != null) {
            if (this.expander.isBuilding()
             || this.expander.isExpanding())
             this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int requestId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the flag and cancel
            // states reach a job already running on the worker instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.cache != null)
                    this.cache.state
                            = Playlist.PlaylistCache.StorageState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // stopSelf leads to onDestroy, where the IntentService quits its worker looper, so
                // queued requests not yet started are dropped.
                this.stopSelf();
            }
        }

        // super queues every intent, cancel included, for onHandleIntent, where the cancel branch
        // does nothing.
        return super.onStartCommand(intent, flags, requestId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is DateUtils.DAY_IN_MILLIS (86,400,000 ms);
                // createLoadIntent passes 0, which accepts any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
                        , DateUtils.DAY_IN_MILLIS
                        );
                // broadcastError leaves out a null filename, so receivers then get null for
                // EXTRA_FILENAME along with the ERROR_LOADING status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; //no filename given
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel sources overrides the result, so even a playlist that
                // did load is not broadcast; the expander checked here is one left from an earlier
                // expand on this instance.
                if (cancelled
                        || (this.cache != null
                                && this.cache.isCancelled()
                           )
                        || (this.expander != null
                                && this.expander.isCancelled()
                           )
                   )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist covers NOT_FOUND, STALE and ERROR_LOADING;
                    // broadcastNotLoaded sends the status name so receivers can tell them apart.
                    if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        broadcastNotLoaded(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the statically held playlist, never on one carried by
                // the intent.
                playlist = Audio628172_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; //nothing to expand
                }
                String playlistId = playlist.id;
                // Missing resource id extras default to 0, which the check below treats as no
                // array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID
                        , 0
                        ); //no resources
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID
                        , 0
                        ); //no resources
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID
                        , 0
                        ); //no resources
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID
                        , 0
                        ); //no resources
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename turns saving off; a null one still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!("".equals(filename))) {
                    saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING
                        , false
                       );
                }
                Playlist expandedPlaylist = null;
                // Cancellation is checked before any resource is read; the error broadcast carries
                // the playlist id and CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The field is set before building so that onStartCommand and
                            // onDestroy can cancel this expansion while it runs; it replaces any
                            // earlier expander.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // A resource id left at 0 names no array: nothing is built, and
                            // the expansion ends in ERROR_EXPANDING.
                            if (this.expander != null && filesResId != 0 && titlesResId != 0
                                    && descriptionsResId != 0 && trackTypesResId != 0) {
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // an id that names no string array.
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                // Artist, artwork, album and genre are carried over so the
                                // expanded playlist keeps the source playlist's details.
                                // Only the tracks come from the resource arrays.
                                expander.artist = playlist.artist;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                //the expansion may have been cancelled meanwhile
                if (this.expander != null
                        && this.expander.isCancelled()) {
                    // Cancellation is checked before the result, so a playlist built while a
                    // cancel came in is dropped rather than broadcast.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the result first; broadcastExpanded then makes the
                    // expanded playlist current, and saving runs only after that, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when any resource id was 0, getResources returned null, or build
                    // returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever is current is saved; a null playlist, or a null or empty filename, ends
                // in ERROR_SAVING.
                savePlaylist(Audio628172_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the cached playlist from the given file, unless it is older than maxAgeMillis
     * (a maxAgeMillis of zero or less accepts any age).
     */
    @Nullable
    private Playlist loadPlaylist(@Nullable final String filename
            , final long maxAgeMillis) {

        // Each load creates a new cache in the field, so cancel requests and onDestroy act on this
        // load.
        Playlist playlist = null;
        this.cache = new Playlist.PlaylistCache();
        if (this.cache == null) {
            return null;
        }
        try {
            // The time is taken before reading, so the age is measured from the start of the
            // request rather than after the file was read.
            final long utcNow = System.currentTimeMillis();
            this.cache.load(this, filename);
            // A cancelled load leaves the status at LOADING; the caller's cancel check then sets
            // CANCELLED_LOADING.
            if (this.cache.isCancelled() || this.cache.isPartiallySaved()) {
                //nothing loaded; a file saved only in part cannot be read
                if (!this.cache.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: a timestamp 3,600,000 ms before now with a limit of 86,400,000 gives
                // FRESH; a timestamp after now makes elapsedMillis negative and gives STALE unless
                // maxAgeMillis is 0 or less.
                final long elapsedMillis = utcNow - this.cache.timestampMillis;
                if (maxAgeMillis <= 0
                    || (elapsedMillis >= 0 && elapsedMillis <= maxAgeMillis)
                        ) {
                    playlist = this.cache.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, but the playlist becomes current only when
                    // broadcastLoaded runs after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it;
            // otherwise the NOT_FOUND status would never be set.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        // Null or empty input skips saving and falls through to the error report at the end.
        if (playlist == null || filename == null || "".equals(filename)) {
            //nothing to save, reported as an error below
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new cache replaces the field; while the status is SAVING, onDestroy leaves it
            // unmarked.
            this.cache = new Playlist.PlaylistCache(playlist);
            if (this.cache == null) {
                return;
            }
            try {
                this.cache.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report below, which is reached only by bad input
                // or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(@NonNull String key
            , @NonNull PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager"
                , Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes before returning, so a readStatus call made right after sees the
                // new value; it runs on the worker thread, which is never the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the stored value remains after the service
     * stops, so it holds the last status set, which may come from a finished run.
     */
    static PlaylistStatus readStatus(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager"
                , Context.MODE_PRIVATE
        );
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS"
                                , PlaylistStatus.UNKNOWN.name()
                        )
                );
            }
        }
        return status;
    }

    static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion has started and not yet reached another status.
     */
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 makes the load accept a cached file of any age; a null or empty filename
     * makes the load end in ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context
            , String filename) {
        Intent intent = new Intent(ACTION_LOAD, null
                //command
                , context
                //from service
                , Audio628172_PlaylistManager.class
                //to service
        );
        intent.putExtra(Audio628172_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio628172_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    //so called 'local broadcast' within same process
    private void broadcastLoaded
            (@Nullable String filename
           , @Nullable Playlist playlist
            ) {
        // Nothing is sent for a null playlist, and then the current playlist is left unchanged.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //the playlist itself is kept in the static member, only its id is broadcast
            Audio628172_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    //so called 'local broadcast' within same process
    private void broadcastExpanded
            (@Nullable Playlist playlist
            ) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //the playlist itself is kept in the static member, only its id is broadcast
            Audio628172_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    //so called 'local broadcast' within same process
    private void broadcastSaved
            (@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null filename and id are left out rather than stored as null, so receivers get null from
     * getStringExtra in either case and can rely on EXTRA_STATUS alone.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
