/*
 * Plays a Playlist one track at a time with a MediaPlayer and reports each change as a local
 * broadcast. Start commands arrive in onStartCommand to play, pause, stop or move through the
 * list. playIndex builds a fresh player for each track, picks its source (an asset, a downloaded
 * copy, or the uri itself) and prepares it asynchronously; onPrepared then starts it, and
 * onCompletion advances the list. Positions of tracks the cache map keeps are saved on pause, stop
 * and completion, and restored when the track is played again. A PLAY for another list waits in
 * the pending fields until the static handOver finds that list on the running instance.
 */
package com.mivorio.dev842139.app1074636;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it: bundled assets from the playlist's folder, local files,
 * remote files and streams, one after another by the list's repeat and shuffle modes. Screens bind
 * it (action START) and start it with its play, pause, stop, previous and next actions; it tells
 * them what it does through local broadcasts.
 *
 * <p>A PLAY for a list it does not have (a download's autoplay, say) waits for that list: it sends
 * the PLAYLIST_LOAD_INTENT, and plays once the screen's playlist manager hands the list over
 * through {@link #onPlaylistLoaded} or {@link #onPlaylistExpanded}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared, and while it lasts the player gives no
     * position or duration.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev842139.app1074636.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * Hand-overs are posted here, so handOver reads the pending fields on the main thread,
     * whatever thread a playlist manager calls from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, which the playlist managers hand their lists to. */
    private static AudioService running;

    /** Where the next track starts, in milliseconds. */
    int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True when a remote track plays from its downloaded copy; isStreaming reads it.
     */
    private boolean playingCachedCopy;
    private State state = State.Stopped;
    /**
     * Taken from the PLAY intent, kept across commands and sent with every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * Id of the list a PLAY waits for; it is set back to null when the wait ends by hand-over,
     * failure or reset.
     */
    private String pendingPlaylistId;
    /**
     * Track to start once the awaited list arrives; -1 means the list's first track.
     */
    private int pendingIndex = -1;
    /**
     * Shown as now-playing text while waiting, and used in the error message if the wait fails.
     */
    private String pendingTitle;
    private BroadcastReceiver managerErrorReceiver;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published for the static hand-over; onDestroy clears it only if no newer instance has
        // replaced it.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Unregisters any manager error receiver so it does not outlive the service.
        watchManager(null);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this instance, through which screens call the public
        // methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null; it then matches no action and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            // A player still preparing has no valid position, so nothing is kept then.
            if (player != null && state != State.Preparing) {
                keepProgress(player.getCurrentPosition());
            }
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // previous and advance give an index that moveTo either plays or only announces.
                moveTo(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                moveTo(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        // Not sticky: after the system kills the service, it is not recreated just to sit idle.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** A playlist manager loaded a list; the service plays it if it waits for it. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** A playlist manager expanded a list; the service plays it if it waits for it. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist list) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A list that is not the awaited one, or one that arrives after the wait ended, is
                // ignored; with pending id "a", a loaded list "b" changes nothing.
                if (service != null && list != null && list.playlistId != null
                        && list.playlistId.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.watchManager(null);
                    service.playlist = list;
                    service.playIndex(service.pendingIndex >= 0 ? service.pendingIndex : 0);
                }
            }
        });
    }

    private void play(Intent intent) {
        // Without the extra, the previous player type stays.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // -1 means no track was asked for; it later becomes the list's current index, or 0.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // Waits only when both an id and a load intent came and the id differs from the held
        // list's; otherwise it plays from the list already held.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // Not this service's list: its manager loads it, and the hand-over plays it.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            if (pendingTitle != null) {
                broadcastNowPlaying(pendingTitle);
            }
            // The manager's ERROR broadcast is watched before the load is triggered.
            watchManager(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent ends the wait at once with an error.
                failPending();
            }
            return;
        }
        // With no list and nothing to wait for, PLAY does nothing.
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes in place only when paused on the same index with the same track; PLAY for index
        // 3 while paused on index 2 prepares track 3 afresh.
        if (state == State.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
        } else {
            playIndex(index);
        }
    }

    /** While a list is awaited, an error from its manager ends the wait. */
    private void watchManager(String managerPrefix) {
        // The previous receiver is dropped first, so at most one is registered; a null prefix only
        // unregisters.
        if (managerErrorReceiver != null) {
            broadcaster.unregisterReceiver(managerErrorReceiver);
            managerErrorReceiver = null;
        }
        if (managerPrefix != null) {
            managerErrorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An error that comes after the wait already ended is ignored.
                    if (pendingPlaylistId != null) {
                        failPending();
                    }
                }
            };
            broadcaster.registerReceiver(managerErrorReceiver, new IntentFilter(managerPrefix + "broadcast.ERROR"));
        }
    }

    private void failPending() {
        pendingPlaylistId = null;
        watchManager(null);
        // With no pending title, the message gets an empty title.
        broadcastError(getString(R.string.unable_to_play, pendingTitle != null ? pendingTitle : ""));
    }

    /** Plays the track the list moved to, unless playback is stopped: then only the list moves. */
    private void moveTo(int index) {
        if (state == State.Stopped) {
            broadcastTrackChanged(index);
        } else {
            playIndex(index);
        }
    }

    private void broadcastTrackChanged(int index) {
        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        broadcaster.sendBroadcast(changed);
    }

    private void playIndex(int index) {
        // With no list, or when getItem gives null for the index, the player and the list stay as
        // they were.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before the list moves, so only one MediaPlayer is held at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Reset for each track; only a downloaded copy that is found sets it.
        playingCachedCopy = false;
        try {
            if (item.isAsset()) {
                // The asset is looked up under the playlist's folder, and the descriptor is closed
                // as soon as setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder))) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // Only remote tracks look for a downloaded copy; with none, the player streams the
                // uri itself.
                File cached = item.isRemote() ? CacheSettings.getCachedFile(item.uri) : null;
                playingCachedCopy = cached != null;
                mediaPlayer.setDataSource(cached != null ? cached.getPath() : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            setState(State.Stopped);
            broadcastError(getString(R.string.unable_to_play, trackTitle(item)));
            return;
        }
        AudioCacheMap cache = CacheSettings.getCache();
        // A nonzero startIndex set beforehand wins over the saved position; with startIndex 0 and
        // saved progress 42000, playback starts 42 seconds in.
        if (startIndex == 0 && cache != null && cache.isTracked(item.uri)) {
            // A track the cache keeps goes on from where it was left.
            startIndex = cache.getItem(item.uri).progress;
        }
        // Position and duration stay -1 through Preparing, since they are only read in Playing or
        // Paused.
        player = mediaPlayer;
        setState(State.Preparing);
        broadcastTrackChanged(index);
        broadcastNowPlaying(trackTitle(item));
        // Asynchronous: playback starts later in onPrepared.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Seeks only for a positive start, then resets it, so the next track starts at 0 unless
        // the cache holds a position for it.
        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
        }
        startIndex = 0;
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The finished track's saved position goes back to 0, so it starts over next time.
        keepProgress(0);
        // A negative index means the list has nothing more to play under its modes, and playback
        // stops.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next >= 0) {
            playIndex(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem failed = currentItem;
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.unable_to_play, trackTitle(failed)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the list.
        return true;
    }

    private void pause() {
        // PAUSE is ignored in any state but Playing.
        if (state == State.Playing) {
            player.pause();
            keepProgress(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // An empty text clears the screens' now-playing line.
        broadcastNowPlaying("");
    }

    /** Records where the current track stands, if the cache keeps it. */
    private void keepProgress(int millis) {
        AudioCacheMap cache = CacheSettings.getCache();
        // The isTracked check keeps setProgress from creating a record for a track the cache does
        // not keep.
        if (cache != null && currentItem != null && cache.isTracked(currentItem.uri)) {
            cache.setProgress(currentItem.uri, millis);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the held list's playerState.
            playlist.playerState = newState;
        }
        // Every change is broadcast with the state's name and the player type.
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private String trackTitle(AudioItem item) {
        if (item == null) {
            return "";
        }
        // An empty or missing title falls back to the uri.
        return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // Replaces the list as it is: no track is played, and a pending wait is left alone.
        playlist = newPlaylist;
    }

    /** Drops a PLAY that waits for its list, unless it is to go on waiting. */
    public void resetPlayback(boolean keepWaiting) {
        if (!keepWaiting && pendingPlaylistId != null) {
            pendingPlaylistId = null;
            watchManager(null);
        }
    }

    public State getState() {
        return state;
    }

    /** Up with no track under way, free to take one. */
    public boolean isActive() {
        return state == State.Stopped;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** Playing a track over the network rather than from the cache. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote() && !playingCachedCopy;
    }

    public boolean hasTrack() {
        // A stopped service reports no track, even though currentItem keeps the last one.
        return state != State.Stopped && currentItem != null;
    }

    public String getTrackTitle() {
        return hasTrack() ? trackTitle(currentItem) : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        // Seeking needs a prepared player, so it is ignored while Preparing or Stopped; screens
        // learn the new position through POSITION_CHANGED.
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcaster.sendBroadcast(intent);
        }
    }

    /** The track's length in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    /** The playback position in milliseconds, or -1 when it is not known. */
    public int getPosition() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the mode is dropped, and getRepeatMode answers OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
