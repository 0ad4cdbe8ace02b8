package com.mivorio.dev842139.app1074636;

import android.Manifest;
import android.app.AlertDialog;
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

public class Audio628170 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name the playlist manager uses for this screen's saved playlist; the same name goes
     * into every load, save and expand request and into the reload intent attached to
     * download-and-play, so all of them refer to one file.
     */
    private static final String FLAG_FILENAME = "Audio628170_playlist.json";
    /**
     * Shared-preferences file holding the repeat and shuffle modes under REPEAT_MODE_KEY and
     * PLAYLIST_MODE_KEY; the list scroll position, player state and current track go to the
     * activity's own getPreferences file instead, so the two sets of keys never share a file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1074636.AudioActivity";
    private static final String EVENT_TYPE_SUFFIX = "_event";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_ID = "Audio628170/playlist_1";
    private static final String PLAYLIST_TYPE_RESOURCE = "material";

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Ids of the managed dialogs: showDialog and removeDialog take them, onCreateDialog builds the
     * matching dialog and onPrepareDialog refreshes it before every show, so 2 is the details
     * dialog and 3 the progress dialog of a running lookup.
     */
    static final int DIALOG_MEDIA_TRACK_DETAILS = 2;
    static final int DIALOG_GETTING_MEDIA_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Each context item carries its track index as the item id and one of these values as its
     * group; onContextItemSelected switches on the group and reads the index back from the id.
     * buildTrackMenu adds items in the track-info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_PAUSE_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_DOWNLOADED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    private static boolean flagEnabled = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about PLAYLIST_TYPE_RESOURCE together with the current activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, PLAYLIST_TYPE_RESOURCE); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio628170_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Background color of the inflated music controls, recorded in onToolbarSwatchReady only when
     * a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Tint for controls in their on state. It starts at a fixed ARGB value and applyThemeColors
     * replaces it from the theme or a toolbar swatch; updateShuffleIcon and updateRepeatIcon
     * choose between this and inactiveColor by mode.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from activeColor and leaves it equal to activeColor when the theme has no toolbar_theme
     * attribute.
     */
    private int inactiveColor = -536870913;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no_track string to decide whether a stop, a status report
     * or updatePlayerUi may overwrite the title.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so between onStop and
     * the next connection it still refers to the earlier service instance; each use checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until a disconnect or onStop; playTrack binds again when it is
     * false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for the player and cleared in onStop. Together with
     * serviceBound it keeps onStart from binding twice, and it lets onStop unbind a bind that has
     * not connected yet.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache service obtained in cacheConnection. Download, delete and restart actions call it
     * directly when it is present and fall back to starting AudioCacheService with an intent when
     * it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private boolean menuRingtoneEnabled = true;
    private boolean menuNotificationEnabled = true;
    private boolean menuAlarmEnabled = true;
    private boolean menuShareEnabled = true;
    private boolean menuShareVisible = true;
    /**
     * Resource seed from AppNameHelper, -1 until onCreate fills it; the share actions pass it to
     * AppNameHelper.getAppName for the fallback text when a track gives nothing to share.
     */
    int appNameResId = -1;

    /**
     * Action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, the same
     * values used as request codes in onRequestPermissionsResult; -1 means none. pendingPermArg
     * holds the track index for it, and the two are reset together after every outcome.
     */
    private int pendingPermRequest = -1;
    private int pendingPermArg = -1;

    /**
     * Track whose details are being looked up. onPrepareDialog starts the lookup from it, and
     * onSaveInstanceState stores it so a recreated activity knows a lookup was under way and asks
     * for a fresh playlist instead of a cached one.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel it;
     * cleared whenever a result arrives or opening an asset fails.
     */
    MetadataTask infoTask;
    /**
     * Cache sync started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Uri compared by isNewTrackInfo; a Shoutcast track whose uri equals it is not fetched again
     * and shows empty info instead. It survives recreation under the LastBad7Html key, and being
     * volatile, a write on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the details dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied when the description is shown; every new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the details dialog; setTrackInfo fills them and onPrepareDialog hides each
     * heading, divider and text whose value is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the details dialog is meant to be up; onPrepareDialog fills the dialog only when
     * it is set, and both OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track list has to go through the playlist manager instead of being built from
     * the resource arrays; it picks onCreate's path and decides whether onRestart and onStop talk
     * to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection that has a playlist starts track 0 and
     * clears it; a pending autoPlayTrack takes precedence over it.
     */
    private boolean pendingPlaylistRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean leavingForConfigChange;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs or when the menu leaves it out;
     * showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh request made while refreshItem was null, so onCreateOptionsMenu can expand
     * the action view once the item exists; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh item; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Phase of the blinking elapsed time: each blinkTimer tick shows the view when this is true
     * and hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch dialogs and
     * views on that thread even when a background task made the call.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; refreshList or
     * onServiceConnected plays it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusCallback pendingServiceHolder;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            // The binder is this app's ServiceBinder and the service is taken from its serviceRef;
            // the null checks below allow for a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the UI if this is for the current playlist
            updatePlayerUi();
            isLoggingEnabled();

            // onStop stopped the blink timer, so a service that is paused on this playlist starts
            // the elapsed time blinking again here.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            }

            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSamePlaylist matches, the activity adopts the service's object so its current
            // index and state follow playback; if the service holds nothing or an empty list, it
            // gets this activity's playlist. A service playing a different non-empty list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // resetPlayback receives false here, since resumeOnStartEnabled returns
                        // false; startIndex is zeroed before each such reset throughout this
                        // class.
                        audioService.startIndex = 0;
                        audioService.resetPlayback(resumeOnStartEnabled());
                        resumeOnStartEnabled();

                        // The adapter is switched to the adopted object so the rows reflect the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.resetPlayback(resumeOnStartEnabled());
                }
                resumeOnStartEnabled();

                // A track requested by the launching intent wins over a pending refresh, and each
                // is consumed once. For example, AutoPlayTrack 3 plays index 3 here and sets
                // autoPlayTrack back to -1, so a later reconnection does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // before looking at the playlist or service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName service) {
            // Only the bound flag drops; audioService keeps its reference and bindRequested stays
            // set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            // Same binder pattern as the player connection; cacheService is used without a null
            // check right after.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The current cache file is chosen before the older Audio628170_cache.dat is merged
            // into it and removed, so merged entries land in audio_cache.dat.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio628170_cache.dat");
            resumeOnStartEnabled();

            // A fresh sync task runs on every connection with a reference back to this activity;
            // it reads playlist and audioService, so which branch it takes depends on whether the
            // player has connected yet.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio628170.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName service) {
            // pendingServiceHolder is dropped along with the flag; cacheService itself keeps its
            // reference.
            cacheBound = false;
            pendingServiceHolder = null;
            resumeOnStartEnabled();
        }
    };

    /**
     * TimeBlinker keeps running the runnable below between startBlink and the next resetBlink or
     * onStop; a tick does nothing while the elapsed-time view has not been looked up.
     */
    private TimeBlinker blinkTimer = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view between visible and invisible, so it blinks at
            // whatever rate TimeBlinker runs.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // resetBlink does not reset this flag, so a new blink continues from the phase the
                // last one stopped at.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Mirrors the service position on the seek bar and elapsed time, then reposts itself one
     * second later while the service is playing; the loop ends on the first tick after playback
     * stops or after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar puts the next tick on the main thread's
                        // queue with that view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Media type read from PodcastPreferences on each onStart.
     */
    private MediaType playerType = MediaType.STREAM;

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only interested in responding if the player is for our current playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state arrives as the name of an AudioService.State constant; valueOf throws
            // NullPointerException when the extra is missing and IllegalArgumentException when it
            // names no constant.
            if ("com.mivorio.dev842139.app1074636.broadcast.STATE_CHANGED".equals(action))
            {
                String stateFlag = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateFlag))
                {
                    // Preparing: show the service's title for the new track, show the pause
                    // button, stop any blink and rewind the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        // Reset the seek bar and time display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped: the title is blanked unless it already reads no_track, so the
                    // no_track message survives a stop while a finished track's title does not.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updatePlayerUi reloads duration, position and title and restarts
                    // the per-second progress updates.
                    case Playing:
                        isUiRefreshEnabled();
                        updatePlayerUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    // Paused: show the play button and start the blink; the seek bar keeps its
                    // last position.
                    case Paused:
                        updatePlayButtons(false);
                        // Blink the elapsed time while paused
                        startBlink();
                        break;
                    default:
                        // Ignore any other states
                        break;
                }

                // Update the currently playing track in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev842139.app1074636.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and time; 0 is used when the extra
                // is absent.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev842139.app1074636.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                } else {
                    isLoggingEnabled();
                }
            }
            else if ("com.mivorio.dev842139.app1074636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text becomes an empty title
                // while the service is stopped and the title is not no_track, so a stop that
                // already cleared the title is not undone; e.g. stopped with title 'Song' and
                // incoming 'Song' shows ''.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                           && audioService.getState() == AudioService.State.Stopped
                           && statusText != null
                           && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev842139.app1074636.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1074636.broadcast.ERROR".equals(action)) {
                // Display whatever text we were given
                String text = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            resumeOnStartEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev842139.app1074636.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the current one. forceCurrentTrack is true when the
            // service holds no playlist or this same playlist, and in that case the service is
            // handed the new object afterwards with startIndex zeroed.
            if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean forceCurrentTrack = false;
                boolean serviceHadPlaylist = (audioService != null);

                if (serviceHadPlaylist) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        forceCurrentTrack = true;
                    }
                }

                // Preserve playlist and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a static field; a null result leaves the
                // activity untouched.
                Playlist playlist2 = Audio628170_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    // The modes captured before the swap come from the preferences first, and they
                    // overwrite whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already refers to the new object here, which matters because
                    // onTrackSelectedPlaylistSet compares the service's list with the playlist
                    // field.
                    onTrackSelectedPlaylistSet(playlist);

                    refreshList();
                    updateModeIcons();
                    // The loaded list is written back through the manager with the current modes.
                    savePlaylist();

                    if (forceCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isUiRefreshEnabled();
                    // Update the UI if this is for the current playlist
                    updatePlayerUi();
                    isLoggingEnabled();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startBlink();
                            }
                        }
                    }
                    resumeOnStartEnabled();
                }
            } else if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forceCurrentTrack = false;
                boolean serviceHadPlaylist = (audioService != null);

                if (serviceHadPlaylist) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        forceCurrentTrack = true;
                    }
                }

                // Preserve playlist and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist2 = Audio628170_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    onTrackSelectedPlaylistSet(playlist);

                    refreshList();
                    updateModeIcons();

                    if (forceCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    resumeOnStartEnabled();
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field of the same name. valueOf throws for a
                // name that is no PlaylistStatus constant; only an expanding error needs the
                // refresh progress hidden.
                String statusText = intent.getStringExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

        }
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering the three receivers in onStart and unregistering them in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628170_activity_title);

        // The music controls are inflated into the stub; with View.NO_ID the inflated root keeps
        // the id from its own layout instead of taking one from the stub, and a failed inflate
        // hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View result  = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles them; the other
        // buttons only need the click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton  = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton  = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton  = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton  = findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton  = findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // The layout has to contain the recycler, since it is used without a null check here and
        // in refreshList, playTrack and the receivers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The seed is generated once per instance, with -1 as the unset marker.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.generateSeed(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores track-info dialog state; a pending item means a track-info lookup was under
            // way, which is recorded in gettingTrackInfo.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status is put back on the title right away, before the service connects
            // and reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent may ask for a track to start playing, once: not again when recreated
        Intent intent = getIntent();
        // A missing extra gives -1, meaning no track to start.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;

        // Check to see if we're already in the middle of an update
        if (Audio628170_PlaylistManager.isLoadingOrExpanding(this)) {
            // A restored activity already has needRefreshAction and playlistExpandable from its
            // saved state; a fresh one computes both from the track type and file arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio628170_track_types, R.array.Audio628170_track_files);
            }

            // If the menu is not built yet, showRefreshAction only sets startProgressWhenReady,
            // and onCreateOptionsMenu expands the item later.
            if (Audio628170_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // With the manager idle, expandability decides between building the list here and
            // asking the manager to load it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628170_track_types, R.array.Audio628170_track_files);
            if (!playlistExpandable) {
                // Fixed playlist, so build it directly from the XML resources
                Playlist.Builder pb = new Playlist.Builder(this);
                pb.name = PLAYLIST_ID;
                // addTracks returns the builder the remaining settings go on; the modes come from
                // the saved preferences.
                Playlist.Builder filled = pb.addTracks(this, R.array.Audio628170_track_files, R.array.Audio628170_track_titles, R.array.Audio628170_track_descriptions, R.array.Audio628170_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                // Like expandPlaylist, the id is this class's name, so a built list and an
                // expanded one carry the same id.
                filled.playlistId = getClass().getName();
                playlist = filled.build();
                refreshList();
            } else {
                needRefreshAction = true;

                // Playlist can be expanded, so we need to go through the playlist manager
                // Don't use a cached copy if we are returning from track info
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : PLAYLIST_MAX_AGE_MILLIS;
                // maxAge is 0 while track info is showing or being fetched and otherwise
                // PLAYLIST_MAX_AGE_MILLIS, 24 × 60 × 60 × 1000 = 86,400,000 ms; the reply arrives
                // at PlaylistManagerReceiver as loaded or not loaded.
                loadPlaylist(maxAge);
            }
        }

        // Volume keys control music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for theme colors; a toolbar swatch may replace them later
        // through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Recomputes the active and inactive tints and applies them to the controls. swatchRgb -1
     * means take the control color of the toolbar theme; any other value is used directly, e.g.
     * 0xFF112233 becomes activeColor and inactiveColor is the theme's secondary control color
     * derived from it. With -1 and no toolbar_theme attribute, activeColor keeps its previous
     * value.
     */
    private void applyThemeColors(int swatchRgb) {
        if (swatchRgb == -1) {
            // Adapt colors to the current theme
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, themeRes));
            }
        } else {
            activeColor = swatchRgb;
        }

        // inactiveColor starts equal to activeColor and changes only when a toolbar theme exists.
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, themeRes), activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later tint them by mode.
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * A colorRgb of -1 leaves the controls' background as it is, while valueRgb is passed on
     * unchanged, so a -1 there falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorRgb, int valueRgb) {
        // Bail if no color
        if (colorRgb != -1) {
            toolbarColor = colorRgb;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(valueRgb);
    }

    /**
     * Builds 'audio_event' from the lower-cased type and the suffix.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + EVENT_TYPE_SUFFIX);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player is bound at most once per start, guarded by both flags; the cache service is
        // bound on every onStart, matching the unconditional unbind in onStop.
        playerType = PodcastPreferences.getMediaType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev842139.app1074636.audio.action.START", null, this, AudioService.class);
            // The start intent carries player type 0.
            intent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when null; onStop unregisters and nulls
        // them, so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074636.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1074636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1074636.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1074636.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1074636.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app1074636.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service reference is held; onServiceConnected
        // refreshes them again once the binding completes.
        updatePlayerUi();
    }

    /**
     * Runs after onStop and before onStart. For an expandable list, an EXPANDED status starts a
     * new expansion and SAVED reloads with the one-day age limit; any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Update the playlist if the manager has a newer one than ours
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio628170_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // In case our list is different from the service's list
        saveListPosition();

        // onRetainCustomNonConfigurationInstance is the only place that sets it.
        leavingForConfigChange = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio628170_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the task's onCancelled run instead of onPostExecute, so the list is not
        // redrawn for a stopped screen; the loop in doInBackground also checks isCancelled on each
        // step.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets bindRequested so the next onStart binds again. A bind that has not
        // connected yet, or whose service disconnected, is undone too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;

            bindRequested = false;
        }
        // The cache connection is unbound on each stop, matching its bind in every onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        // Unregistering here pairs with registration in onStart; nulling lets the next onStart
        // create new receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes setTrackTitle and updatePlayerUi look them up again,
        // forces updatePlayerUi to take the title from the service, and a null seekBar ends the
        // progressUpdater loop on its next tick.
        titleView = null;
        seekBar = null;

        // The time stops blinking while the screen is away; it blinks again once the service
        // connects.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // The refresh progress is collapsed and any parked request to show it is dropped.
        hideRefreshAction();
    }

    @Override
	public void onDestroy() {
        // Runs after onSaveInstanceState, so a pending lookup item has already been saved by the
        // time it is dropped here.
        if (infoTask != null) {
        	infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // The service reference is released before the superclass tears the activity down.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        leavingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // For track info dialog
        if (pendingItem != null) {
            // The item is written only while a lookup is under way; onCreate treats a missing key
            // as no lookup.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status and current title
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. Before the
     * service starts, the manager's current playlist is set to one built without tracks but with
     * this screen's name, id and modes; the request names FLAG_FILENAME and asks to save after
     * expanding. The refresh progress shows until PLAYLIST_EXPANDED, an expanding error or onStop
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628170_PlaylistManager.class);
        Playlist.Builder pb = new Playlist.Builder(this);
        pb.name = PLAYLIST_ID;
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.playlistId = getClass().getName();
        Audio628170_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628170_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628170_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628170_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628170_track_types);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", FLAG_FILENAME);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, then restores the saved scroll position. With a connected service it may start a
     * track: autoPlayTrack first, else track 0 for a pending refresh, each only when the service
     * is active or paused on a different list. Example: service paused on this same list with
     * autoPlayTrack 2 → nothing plays, yet autoPlayTrack is reset to -1.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio628170));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Without a service both requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Without any pending request the flags are left as they are.
                return;
            }
            pendingPlaylistRefresh = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the row at position. The playlist's current index changes first, so the service
     * receives the list already pointing at the track; nothing else happens unless the adapter has
     * an item there and the service is known. The play action carries the index, titleView is
     * cleared so the title is fetched anew, and an unbound service is bound with the same intent.
     */
    private void playTrack(int position) {
        // Update our playlist before sending it to the service
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.resetPlayback(false);
            // The action string and class both come from the service object, so the intent targets
            // its own runtime class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then stores it; commit
     * writes synchronously, so getRepeatMode sees it at once. A toast appears only for a non-empty
     * message, so the options menu, which passes empty strings, stays silent while the indicator
     * button announces the change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the preferences as well as the current playlist and service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's. Turning shuffle on
     * reshuffles the activity's list, and reshuffles the service's only when there is no activity
     * list or hasSameTracks reports a difference, so a service list matching the one just
     * reshuffled is not shuffled a second time. The mode is then stored and, for a non-empty
     * message, announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.reshuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Resolves the repeat mode: saved preference first, then playlist, then service, then OFF.
     * getSavedRepeatMode returns null only when no preferences object exists, so with nothing
     * stored the result is OFF from the preference default rather than the playlist's own mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order for shuffle: saved preference, playlist, service, then SEQUENTIAL; with nothing
     * stored the preference default already gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws if the stored text names no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to the top when none was stored; it reads
     * the activity's own preferences, not PREFS_NAME.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, which the layout manager returns when no row is
     * fully visible, becomes 0. Player state and current index are stored as well when a playlist
     * exists, while restoreListPosition reads back only the row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar when menuShareVisible and
     * removed otherwise; refresh is kept only when needRefreshAction, and a progress request made
     * before the menu existed is honored now. The three-argument super call is the base activity's
     * own overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (menuShareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes before each display; e.g. ONE_TRACK
     * checks repeat_mode_single, and OFF or any unlisted mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        int itemId;
        MenuItem submenuItem;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices; a false result lets the superclass see the item too. Repeat choices
     * need a playlist and are passed on without one; shuffle choices set the mode and are still
     * passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        String message = "";
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // Restart the expansion service
                saveListPosition();
                // The scroll position was stored just before, so refreshList can reopen the
                // rebuilt list at the same row.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    message = "";
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    message = "";
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    message =  "";
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.share:
            {
                // Share text: with a service that has a track, 'listening to' the title (unless it
                // is no_track) followed by the item's uri; without one, the playlist's current
                // item as describeItem phrases it; and when both give nothing, 'listening to' the
                // app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null) {
                        if (nowItem.hasUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += nowItem.uri;
                        }
                    }
                } else {
                    // getCurrentIndex returns -1 when no track is current, and nothing is
                    // described then.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        shareText = describeItem(item1);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                message = "";
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                message = "";
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                result = false;
                break;
            }
            // Stop goes through the service's stop action; nothing happens before the service is
            // known.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default:
            {
                result = false;
                break;
            }
        }
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * True only when both service and playlist exist and isSamePlaylist matches them; receivers,
     * buttons and menu actions use it to ignore a service playing another list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return result;
    }

    /**
     * Builds a row's context menu: each item's id is the track index and its group names the
     * action, and an invalid index adds nothing. The ringtone item also needs telephony, and each
     * option needs its menu flag; a null item still gets the sound and share options under a
     * generic header.
     */
    @Override
    public final void buildTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (menuRingtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (menuNotificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (menuAlarmEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (menuShareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        // An id of -1 is no track index, so the superclass handles the item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The three sound actions share one flow: without write-settings access the user is
            // first sent to grant it, otherwise the storage permission is checked; action ids 1, 2
            // and 3 mean ringtone, notification and alarm everywhere in this class.
            case MENU_GROUP_RINGTONE:
            {
                if (menuRingtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThen(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION:
            {
                if (menuNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThen(2, index);
					} else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM:
            {
                if (menuAlarmEnabled) {
                    if (canWriteSettings()) {
                       requestPermissionThen(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            // Share builds the text from the chosen track, falls back to the app name when that
            // text is empty, and shows a toast when the track or playlist is missing.
            case MENU_GROUP_SHARE:
            {
                intent = null;
                if (menuShareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = "";
                            shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // The progress dialog is shown for the chosen track; onPrepareDialog then starts the
            // lookup from pendingItem.
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_MEDIA_TRACK_INFO);
                    }
                }
                break;
            }
            // Download and play accepts only remote tracks that are not Shoutcast streams. A
            // PendingIntent for the player's PLAY action, carrying index, player type, playlist
            // id, manager prefix, title and a nested PendingIntent that reloads FLAG_FILENAME,
            // goes to the cache so playback can start after the download. Separate IdGenerator
            // request codes keep the two PendingIntents from matching existing ones.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.stream.isShoutcast()) {
                            int randomAction = IdGenerator.next();

                            Playlist playlist2 = playlist;
                            String title = audioItem.title;

                            // Construct an intent that starts playback once the download is ready
                            Intent autoPlayIntent = new Intent("com.mivorio.dev842139.app1074636.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
                            if (playlist2 != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_ID", playlist2.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_MANAGER_PREFIX", Audio628170_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev842139.app1074636.extra.TITLE", title);
                            }

                            // Add a load action
                            Intent playlistManagerIntent = Audio628170_PlaylistManager.createLoadIntent(this, FLAG_FILENAME);
                            autoPlayIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

                            PendingIntent onAutoPlay = PendingIntent.getService(this, randomAction, autoPlayIntent, 0);

                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the same uri and autoplay PendingIntent.
                            if (onAutoPlay != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, onAutoPlay);
                                } else {
                                    // Otherwise we need to send an intent to download
                                    Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", audioItem.uri);

                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY_INTENT", onAutoPlay);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // A plain download queues the remote, non-Shoutcast track with no playback afterwards.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.stream.isShoutcast()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                // Otherwise we need to send an intent to download
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case MENU_GROUP_PAUSE_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_PLAY_DOWNLOADED: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the current track of the list the service is playing;
            // isPlayingThisPlaylist also guarantees audioService and playlist are non-null here.
            case MENU_GROUP_PAUSE: {
                if (isPlayingThisPlaylist() && playlist.isCurrentTrack(index)) {
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (isPlayingThisPlaylist() && playlist.isCurrentTrack(index)) {
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Restart: the current track of the playing list seeks to 0 and has its cached
            // progress zeroed; any other track only has its cached progress zeroed, and only when
            // the cache is bound. The list is redrawn only after one of these changes.
            case MENU_GROUP_RESTART: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        // Play this track again from the beginning
                        audioService.startIndex = 0;
                        audioService.resetPlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUriAt(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete removes the cached copy through the bound service or, without it, through a
            // DELETE intent.
            case MENU_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Runs a sound action once storage write permission is held. Action and track are remembered
     * first, because a permission result arrives later in onRequestPermissionsResult with actionId
     * as its request code. When an explanation is due, a dialog asks first and a decline clears
     * the pending action; when permission is already held the action runs at once and the pending
     * state is cleared.
     */
    private void requestPermissionThen(final int actionId, int arg) {
        pendingPermRequest = actionId;
        pendingPermArg = arg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628170.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User declined
                                        pendingPermRequest = -1;
                                        pendingPermArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled the dialog
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
            }
        } else {
            // 1 → ringtone, 2 → notification sound, 3 → alarm, the same mapping
            // onRequestPermissionsResult uses.
            switch (actionId) {
                case 1:
                    setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermArg = -1;
        }
    }

    /**
     * Both buttons share onOkayListener, which tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE id it receives; dismissing by back or an outside tap goes to
     * onCancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onOkayListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkayListener)
                .setNegativeButton(android.R.string.cancel, onOkayListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The stored track index is used, not anything from the result. The pending state is cleared
     * after any request code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermRequest = -1;
        pendingPermArg = -1;
    }

    /**
     * Explains, then opens the system page where this package can be allowed to modify system
     * settings; its result returns to onActivityResult under request code 50, which resumes the
     * action if access was granted. A decline or cancel clears the pending action.
     */
    private void requestWriteSettings(final int actionId, int arg) {
        pendingPermRequest = actionId;
        pendingPermArg = arg;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the settings app to allow Write Settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074636"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User declined
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the dialog
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check and access is assumed;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? Settings.System.canWrite(this)
                        : true
        );
    }

    /**
     * Receives a lookup result. The task and item are cleared at once, and the dialog work is
     * posted so it runs on the main thread: the progress dialog is removed, the details are
     * filled, the scroll is reset, and showDialog makes onPrepareDialog display the new fields.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastStats info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_MEDIA_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_MEDIA_TRACK_DETAILS);

                    isNewTrackInfo(item.uri);
                }
            });
        }

    }

    /** Clears the pending lookup once its progress dialog is gone. */
    void clearLoadingState() {
        infoTask = null;
        pendingItem = null;
    }

    /** Drops the info dialog of an earlier track, so the next one is built with the new fields. */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_MEDIA_TRACK_DETAILS);
    }

    /** A newly shown info dialog starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri counts as not new, so such a Shoutcast item is never fetched; e.g. with
     * lastBadHtml 'x', the uri 'y' is new and 'x' is not.
     */
    private boolean isNewTrackInfo(String filename) {
        return (filename != null && !filename.equals(lastBadHtml));
    }

    /**
     * The framework calls this once per id until removeDialog, and onPrepareDialog before every
     * show. The details dialog inflates a new view into trackInfoView each time it is built;
     * cancelling the progress dialog cancels a running lookup and removes the dialog so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_MEDIA_TRACK_DETAILS: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog2, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog2) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();


                break;
            }
            case DIALOG_GETTING_MEDIA_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_MEDIA_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the details dialog from the track fields while showingTrackInfo is set; each of the
     * artist, album, year, Shoutcast and description sections is shown with its heading and
     * divider only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_MEDIA_TRACK_DETAILS: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        boolean hasContent;
                        View headingView;
                        View lineView;

                        // A missing title shows track_has_no_title instead of a blank field.
                        textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackTitle != null && trackTitle.length() > 0) {
                                textView.setText(trackTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Artist
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        hasContent = (trackArtist != null && trackArtist.length() > 0);
                        if (hasContent) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        hasContent = (trackAlbum != null && trackAlbum.length() > 0);
                        if (hasContent) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        hasContent = (trackYear != null && trackYear.length() > 0);
                        if (hasContent) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        hasContent = (trackShoutcast != null && trackShoutcast.length() > 0);
                        if (hasContent) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        hasContent = (trackDescription != null && trackDescription.length() > 0);
                        if (hasContent) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView v = trackInfoView.findViewById(R.id.scrollview);
                                if (v != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out the new text.
                                    v.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            v.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Showing the progress dialog starts the lookup for pendingItem. A Shoutcast track
            // goes to ShoutcastLoadTask unless its uri matches lastBadHtml, an asset is opened
            // through the asset manager for AssetInfoTask, and any other track goes to
            // FileInfoTask by uri; each result ends in onTrackInfoLoaded.
            case DIALOG_GETTING_MEDIA_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.stream.isShoutcast()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                                @Override
                                public void onInfoReady(ShoutcastStats info) {
                                    onTrackInfoLoaded(item, info);
                                }
                            };
                            ShoutcastLoadTask task = new ShoutcastLoadTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Known bad page, so show what we have without asking again
                            onTrackInfoLoaded(item, ShoutcastStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                            @Override
                            public void onInfoReady(ShoutcastStats info) {
                                onTrackInfoLoaded(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : PLAYLIST_ID;
                                // Asset names are relative to the playlist's folder when one is
                                // set. After a rotation the list may still be loading; its folder
                                // is the screen's own.
                                if (folder != null && !"".equals(folder)) {
                                    // E.g. uri 'a.mp3' with folder 'Audio628170/playlist_1' opens
                                    // 'Audio628170/playlist_1/a.mp3'; a null or empty folder
                                    // leaves the uri as is.
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // A failed open clears the lookup and still ends in the details
                                // dialog, with empty info, posted to the main thread.
                                infoTask = null;
                                pendingItem = null;

                                // Associate this with something on the UI thread
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoLoaded(item, ShoutcastStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Associate this with something on the UI thread
                    if (handler != null) {
                        // Without an item there is nothing to look up, so the progress dialog is
                        // removed on the next main-thread turn.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_MEDIA_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }


    /**
     * Request code 50 comes back from the write-settings page. canWriteSettings is rechecked
     * instead of resultCode, and the pending sound action resumes with its storage check only when
     * both pending values are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingPermArg != -1) {
                        requestPermissionThen(pendingPermRequest, pendingPermArg);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager is also treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid track, not a live
     * Shoutcast stream, and for the ringtone type a phone; the first failure shows its toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.stream.isShoutcast()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Prevent setting ringtone on WiFi-only devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app1074636.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app1074636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String title;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                title = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                title = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                title = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return title;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and fails.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Describes a track for sharing: title with album, artist and year in parentheses, then the
     * uri, all wrapped in the listening_to string. Example: title 'Song', album 'Live', year
     * '1999', no artist, uri 'u' gives 'Song (Live, 1999) u'. Without a title only the uri is
     * used.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            // A String plus a char concatenates, so this appends ", " and then the
                            // artist.
                            itemTitle += "," + ' ' + artist;
                        }
                        if (hasYear) {
                            itemTitle += "," + ' ' + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += "," + ' ' + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.hasUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += ' ';
                    }
                    itemTitle += item.uri;
                }
                text = itemTitle;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is formatted into listening_to even when it is empty.
        return getString(R.string.listening_to, text);
    }

   /**
    * Handles the control buttons. Play hands the activity's playlist to the service and starts its
    * current index, or 0 without a playlist. Prev and next go through the service when it plays
    * this list; otherwise they only move the list's own selection and redraw it. Shuffle toggles
    * between SEQUENTIAL and SHUFFLE.
    */
   @Override
   public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    // Update UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each new mode with
                // a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * An empty or null message shows nothing; otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is parked
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and drops any parked request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. When no service is known or it plays another
     * list, everything returns to idle with the no_track title. Otherwise the seek bar is enabled,
     * sized to the duration and positioned, per-second updates start while playing, and the title
     * comes from the service only when no status has been received or it reads no_track. The seek
     * listener is installed again on every call.
     */
    private void updatePlayerUi() {
        // Looked up afresh on each call, since onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the initial title on startup or stop if we haven't received a status report yet
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = audioService.getDuration();
                    if (max != -1) {
                        setTotalTime(TimeFormatter.format(max));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the list the service plays; the time
                        // label follows the drag whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            }
        }
    }

    /**
     * Asks the playlist manager to load FLAG_FILENAME, passing maxAge as the largest accepted age
     * in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second makes the receiver expand the list.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.action.LOAD", null, this, Audio628170_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", FLAG_FILENAME);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager replies with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager.action.SAVE", null, this, Audio628170_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", FLAG_FILENAME);
        Audio628170_PlaylistManager.setCurrentPlaylist(playlist); // Update the playlist manager so it has the most recent copy of the playlist
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is on
     * this list. Example: playing true while the service plays another list → play shows.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current drawable; SEQUENTIAL and
     * any other value restore the shuffle drawable in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleModeButton  = findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleModeButton.setImageDrawable(getResources().getDrawable((R.drawable.ic_shuffle_black_24dp)));
                    shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleModeButton.setImageDrawable(getResources().getDrawable((R.drawable.ic_shuffle_black_24dp)));
                    shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both ending in
     * activeColor; OFF and any other value show the repeat drawable in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatModeButton  = findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            switch (mode) {
                case ONE_TRACK: {
                    repeatModeButton.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_one_black_24dp)));
                    repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatModeButton.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_black_24dp)));
                    repeatModeButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatModeButton.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_black_24dp)));
                    repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatModeButton.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_black_24dp)));
                    repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Looks the view up on first use and keeps it; a missing view is ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even if no title view exists, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until the elapsed-time view has been found; otherwise stops the timer and
     * leaves the time visible.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Short-circuits on a missing service or empty name before asking the cache service for the
     * file's path.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getPath(filename)).exists();
    }

    private void setTrackInfo(AudioItem item, ShoutcastStats info) {
        // ShoutcastStats.empty() is compared by identity, so only that shared instance counts as no
        // info.
        if (info != null && info != ShoutcastStats.empty()) {
            // The status line uses metadata_status_online for any non-zero status. When the
            // station has a description, the title gains two line breaks and that text, e.g.
            // 'Song' + newline + newline + 'Jazz radio'.
            String newline = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                trackTitle = item.title + newline + newline + info.getDescription();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are cleared on each call, so those sections stay hidden; the
        // description comes from the item itself.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Rewinds the seek bar and time without touching the buttons or title.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Carries the service's playback position and state over to a newly loaded playlist
    private void onTrackSelectedPlaylistSet(Playlist newPlaylist) {
        // Callers have already stored newPlaylist in the playlist field, so isEquivalent compares
        // the service's list with the new one. When they differ and are not the same playlist, the
        // method returns and the service keeps its own list. When they are the same playlist, the
        // service's index is kept if it still points at the service's current item; otherwise that
        // item is searched in the new list by item, then by uri, and a found index becomes
        // current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.flushCache();
                if (!servicePlaylist.isEquivalent((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but it now plays the item at index 6 of
                    // the new list → indexOf gives 6, which becomes current.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Unless the early return was taken, the player state is copied whenever the
                // service has a list.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without any playlist also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Returns false, so every resetPlayback call in this class receives false.
     */
    private static boolean resumeOnStartEnabled() {
        return false;
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the player is
     * doing, on a background thread. The activity field must be set before execute; doInBackground
     * reads the activity's playlist, cache service and player, and onPostExecute redraws the list
     * on the main thread when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio628170 activity;

        @Override
        protected final void onPostExecute(Object result2) {
            // doInBackground returns a Boolean, so the cast and unboxing hold.
            Boolean result = (Boolean) result2;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object [ ] paramsArray) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // autoDelete holds CacheSettings.isCacheEnabled() and clearDownloads holds
                // isAutoDownloadEnabled(). With the first false no file counts as ready, so file
                // entries become unplayable and downloaded entries return to NONE.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean clearDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    int count;
                    AudioItem item;
                    CacheItem cachedItem;
                    String filename;
                    CacheItem.Status cacheStatus;
                    boolean cacheFileReady;
                    boolean isPlayingThis;
                    AudioItem audioCachedItem;
                    boolean isCurrentTrack;

                    // The current item is taken only when the player is on this list; otherwise
                    // isCurrentTrack is computed against AudioItem.empty().
                    isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlayingThis) {
                        audioCachedItem = activity.audioService.getCurrentItem();
                    } else {
                        audioCachedItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        filename = item.uri;

                        isCurrentTrack = item.isSameAs(audioCachedItem);

                        if (activity.cacheService.isCached(filename)) {
                            cachedItem = activity.cacheService.getItem(filename);
                            // A file entry whose file exists is left as it is; otherwise it is
                            // marked unplayable.
                            if (cachedItem.isFile) {
                                // Permanently cached, so check to see if the file exists
                                cacheFileReady = autoDelete && activity.cachedFileExists(filename);
                                if (!cacheFileReady) {
                                    activity.cacheService.setPlayable(filename, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded entry becomes playable when its file exists and
                                // falls back to NONE when it does not.
                                if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                    cacheFileReady = autoDelete && activity.cachedFileExists(filename);
                                    if (cacheFileReady) {
                                        activity.cacheService.setPlayable(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // Check status as well
                            cacheStatus = cachedItem.status;
                            // With auto-download on, queued remote tracks that are not Shoutcast
                            // streams are handed to the cache service again; a PLAYING or
                            // STREAMING record is reset to STOPPED unless it is the player's
                            // current track on this list.
                            if (clearDownloads && cacheStatus == CacheItem.Status.QUEUED) {
                                if (item.isRemote()) {
                                    if (!item.stream.isShoutcast()) {
                                        // Start the queued download
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                            } else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                                // Correct a stale playing state
                                if (!isCurrentTrack || !isPlayingThis) {
                                    activity.cacheService.setStatus(filename, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update playback status when the AudioService has this item loaded
                        if (isCurrentTrack && isPlayingThis) {
                            // The current track's record follows the player: playing becomes
                            // STREAMING or PLAYING depending on isStreaming, and paused becomes
                            // PAUSED; a stopped player leaves the record unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(filename, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(filename, CacheItem.Status.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(filename, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; continue skips entries that need
                    // no update, so changed becomes true only when a record was altered.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.isCached(filename)) {
                                CacheItem cachedItem = activity.cacheService.getItem(filename);
                                if (cachedItem.isFile) {
                                    // Permanently cached, so check to see if the file exists
                                    boolean cacheFileReady = autoDelete && activity.cachedFileExists(filename);
                                    if (!cacheFileReady) {
                                        activity.cacheService.setPlayable(filename, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean cacheFileReady = autoDelete && activity.cachedFileExists(filename);
                                        if (cacheFileReady) {
                                            activity.cacheService.setPlayable(filename, true);
                                        } else {
                                            activity.cacheService.setStatus(filename, CacheItem.Status.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Return whether the display needs to be updated
            return changed;
        }

        @Override
        protected final void onCancelled() { }

    }

}
