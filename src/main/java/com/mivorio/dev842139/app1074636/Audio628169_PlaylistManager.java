/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one queued intent at a
 * time, chosen by LOAD, EXPAND or SAVE actions built on ACTION_PREFIX. Outcomes go out as local
 * broadcasts whose extras use EXTRA_PREFIX. The static currentPlaylist is the shared state: LOAD
 * sets it, EXPAND reads and replaces it, SAVE writes it out, so EXPAND and SAVE need a playlist
 * loaded or set first. Each status change is stored in SharedPreferences for readStatus and the
 * status helpers. A CANCEL intent is handled on arrival in onStartCommand and flags the running
 * job through volatile fields.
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

public class Audio628169_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.";

    /**
     * Static, so the playlist outlives each service instance and stays reachable through the
     * accessors below.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistCache playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and not reset anywhere in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio628169_PlaylistManager() {
        super("Audio628169_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we started saving, allow it to finish.
        if (status != PlaylistStatus.SAVING) {
            // A running load or save is cancelled by setting its state field.
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistCache.StorageState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, even while saving.
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent because intents there queue behind
        // the running job; acting on arrival lets it reach that job.
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistCache.StorageState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // If loading playlist...
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // A missing max age defaults to one day; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                Playlist playlist;
                // A null or empty name ends with ERROR_LOADING before any cache is created.
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Cancellation is checked after the load returns, so a cancelled job reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist covers NOT_FOUND, STALE and ERROR_LOADING; the STATUS extra
                // tells receivers which one.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so receivers can read it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }

            // If expanding playlist...
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                String playlistId;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // The four ids default to 0, which names no array, so an EXPAND that lacks one
                // builds nothing and ends in ERROR_EXPANDING.
                int filesRedId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesRedId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsRedId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesRedId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String filenameToSave = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saving needs a true SAVE_AFTER_EXPANDING flag and a non-empty name; a null name
                // passes this test and is rejected later in savePlaylist.
                boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander for each EXPAND replaces the field so that CANCEL and
                        // onDestroy reach the current one.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (playlistExpander != null && filesRedId != 0 && titlesRedId != 0
                                && descriptionsRedId != 0 && trackTypesRedId != 0) {
                            String[] filesArray = resources.getStringArray(filesRedId);
                            String[] trackTitlesArray = resources.getStringArray(titlesRedId);
                            String[] trackDescriptionsArray = resources.getStringArray(descriptionsRedId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesRedId);
                            // Playlist-level metadata is copied from the source playlist before
                            // the tracks are added and built.
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.artworkUrl = playlist.artworkUrl;
                            playlistExpander.album = playlist.album;
                            playlistExpander.genre = playlist.genre;
                            expandedPlaylist = playlistExpander.addTracks(filesArray, trackTitlesArray, trackDescriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // A cancel during addTracks or build is checked before the result, so it takes
                // precedence even over a built playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, which currentPlaylist then
                    // becomes.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread after the expanded broadcast and
                    // sends its own saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filenameToSave);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }

            // If saving playlist...
            else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment; a null playlist or
                // name ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(playlist, fileName);
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        long currentTimeMillisecs;
        long diffTimeMillisecs;

        Playlist playlist = null;

        // Kept in the field so that CANCEL can flag it while load runs.
        playlistLoader = new Playlist.PlaylistCache();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // The time is taken before load, so the time spent loading does not count toward the
            // cache age.
            currentTimeMillisecs = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            // A cancelled load sets no status here and returns null; onHandleIntent then reports
            // CANCELLED_LOADING.
            if (!playlistLoader.isCancelled()) {
                if (!playlistLoader.isPartiallySaved()) {
                    diffTimeMillisecs = currentTimeMillisecs - playlistLoader.timestampMillis;
                    // A max age of zero or less accepts any age; otherwise the cache timestamp
                    // must be no later than now and within the window. With a one-day window, a
                    // cache 2 hours old is FRESH and one 25 hours old is STALE.
                    if (maxAgeMillisecs <= 0
                            || (diffTimeMillisecs >= 0 && diffTimeMillisecs <= maxAgeMillisecs)) {
                        // Cache exists, is not partially saved and was updated
                        // recently, so include it in playlist.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fe) {
            // FileNotFoundException is caught before its superclass IOException so that a missing
            // file gets its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing input or an IOException falls through to the ERROR_SAVING broadcast at the
        // end; only success returns early.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader with a cache built from the playlist; while status is
            // SAVING, onDestroy leaves this save running.
            playlistLoader = new Playlist.PlaylistCache(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException ex) {
                // Ignore. Will be reported below using status, etc.
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change is written at once, so other components calling readStatus see the
        // latest value.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // The preferences file is named after ACTION_PREFIX without its trailing dot; readStatus
        // must open the same name.
        SharedPreferences settings = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            String key = "STATUS";
            // With no stored value the status stays UNKNOWN.
            if (settings.contains(key)) {
                String playlistStatusName = settings.getString(key, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
            }
        }
        return playlistStatus;
    }

    /**
     * These read the persisted status rather than the field, so they need no service reference and
     * reflect only the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio628169_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        // A max age of 0 turns off the freshness check, so this intent loads a cache of any age.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS holds the status set just before the call, letting receivers tell error kinds
        // apart; file name and id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers can build the broadcast action names from this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


}
