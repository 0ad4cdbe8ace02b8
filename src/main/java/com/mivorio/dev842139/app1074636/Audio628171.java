/*
 * Runs an audio playlist screen. The playlist is built from string array resources, or loaded and
 * expanded by Audio628171_PlaylistManager, and shown in a RecyclerView; playback goes through a
 * bound AudioService, and a bound AudioCacheService tracks cached copies of tracks. Results from
 * the playlist manager and the player arrive as local broadcasts. Those receivers replace the
 * shared playlist field, hand it to the service and redraw the seek bar, times, title and
 * play/pause buttons, helped by a one-second progress loop. Services and receivers are bound and
 * registered in onStart and released in onStop, so code that uses audioService checks it for null
 * first. Track context menus can set a track as ringtone, notification or alarm sound after
 * write-settings and storage permission checks, open a track info dialog filled by background
 * metadata tasks, share text, or manage cached downloads.
 */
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
import android.text.format.DateUtils;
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

public class Audio628171 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The track list. Its adapter is a PlaylistAdapter that refreshPlaylistView creates the first
     * time it runs; later playlists are passed to that same adapter instead of replacing it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again by each refreshPlayerUi call and set to null in onStop. While it is null,
     * progressUpdater stops rescheduling itself and position broadcasts are not shown.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Found lazily, here and in setPlayPauseVisible. setPlayPauseVisible keeps the two buttons in
     * opposite visibility, so only one of them shows at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints that apply only until applyToolbarColors replaces them with values from the toolbar
     * theme or a swatch. The primary tint marks active controls; the secondary tint marks shuffle
     * and repeat when they are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * records that bindService has already been called, so onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The screen's playlist. It is replaced as a whole by built, loaded or expanded playlists.
     * onServiceConnected can make it the same object the service holds, so its current index and
     * modes can then change playback directly.
     */
    private Playlist playlist;
    /**
     * Reset to -1 by refreshPlaylistView or onServiceConnected, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * The refresh menu entry. It is null until onCreateOptionsMenu runs, and it stays null when
     * needRefreshAction is false; startRefreshAnimation defers through startProgressWhenReady in
     * that case.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;

    private boolean autoPlayPending;

    private boolean retainingConfig;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the track resources have to be expanded by the playlist manager. When true, the
     * playlist is read from and saved to a JSON file instead of being built here. The value is
     * kept in the saved state across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Compared with a stream's uri by isNewMetadataUrl. A stream whose uri matches skips the
     * network lookup and shows empty stats. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private CacheStatusCallback cacheBinding;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Feature switches for the share menu item and for each context menu entry. Each switch is
     * read where its entry is built and again where the selection is handled.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * True while the info dialog should be open. onPrepareDialog does nothing for that dialog
     * while it is false. When it comes back true from the saved state, onCreate loads the playlist
     * with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup for the info dialog. Its callbacks and showTrackInfo set it back to null;
     * the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    private View infoView;
    /**
     * The cache sync started on each cache service connection. onStop cancels it so it does not
     * keep running against a screen that is stopping.
     */
    private CacheSyncTask infoTask;

    /**
     * A single Toast that is reused, so a new message replaces the one on screen instead of
     * waiting behind it.
     */
    private Toast toast = null;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Records a refresh spinner that was requested before the menu existed. onCreateOptionsMenu
     * starts the spinner once refreshItem has been found, and the flag is kept across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * The context menu group (1 ringtone, 2 notification, 3 alarm) and track index that are
     * waiting for a permission; -1 means nothing is pending. They carry the choice through the
     * explanation dialog, the system settings screen (request 50) and onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    private MediaType playerType = MediaType.STREAM;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. removeDialog with
     * the same id throws the cached instance away, so the next showDialog builds a new one.
     */
    static final int AUDIO_TRACK_INFO_DIALOG = 2;
    static final int AUDIO_GETTING_INFO_DIALOG = 3;

    /**
     * The bookkeeping file name given to the cache service. On each cache connection, the entries
     * in OLD_CUR_AUDIO_FILES are merged into it and that older file is deleted.
     */
    private static final String CUR_AUDIO_FILES = "audio_cache.dat";
    private static final String OLD_CUR_AUDIO_FILES = "Audio" + "628171" + "_cache.dat";

    /**
     * Keys used by both onSaveInstanceState and onCreate. A key that differs between the two sides
     * makes the value come back as its default, with no error.
     */
    private static final String SAVE_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_TRACK_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_START_PROGRESS_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    /**
     * Content of the info dialog. applyTrackInfo or the metadata callback fills these fields
     * before showDialog. They are saved in the bundle, so a dialog restored after a rotation can
     * fill itself again in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup is under way. When it is non-null in the saved state, onCreate
     * treats a lookup as interrupted and loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The last text passed to setTrackTitle. It is saved and applied again in onCreate.
     * refreshPlayerUi and the receiver compare it with the no-track string before they overwrite
     * the title.
     */
    private String statusText;

    /**
     * The overrides down to setContentView set up the base activity: parent lookup, analytics
     * labels, toolbar, window colour handling and the layout.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628171_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event", which is the literal "Audio" in lower case followed by a suffix.
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The body is empty and does not call super, so the base class's handling of this callback
     * does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628171_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up below,
        // because those views only exist after inflation. With setInflatedId(View.NO_ID), the
        // inflated root keeps whatever id its own layout declares.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflater = viewStub.inflate();
            if (inflater == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields are null on a new instance. setPlayPauseVisible uses the same lazy lookup
        // later, so this also fills its cache.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Each listener is attached only if the layout has that button. All of them go to onClick,
        // which tells them apart by view id.
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        ImageButton btn2 = findViewById(R.id.next);
        if (btn2 != null) {
            btn2.setOnClickListener(this);
        }
        ImageButton btn3 = findViewById(R.id.indicator_shuffle);
        if (btn3 != null) {
            btn3.setOnClickListener(this);
        }
        ImageButton btn4 = findViewById(R.id.indicator_repeat);
        if (btn4 != null) {
            btn4.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes do not force a relayout of the list's bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not set yet, so the seed is generated once per instance. It is later passed to
        // AppNameHelper.getAppName for the fallback share text.
        if (themeColor == -1) {
            themeColor = AppNameHelper.generateSeed(this);
        }

        // Becomes true when the saved state still holds a track whose info was being fetched.
        // Together with showingTrackInfo, it selects a max age of 0 for the playlist load below.
        boolean gettingTrackInfo = false;

        // Only a recreated activity receives a bundle. On a fresh launch all track-info fields
        // keep their null, false and 0 defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            // Restoring the title through setTrackTitle also restores statusText, which
            // refreshPlayerUi checks before it replaces the title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);
        }

        // Launch extras are read only on first creation. A recreated screen must not repeat an
        // auto-play it has already carried out.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for. Any value of 0 or more is played once both the
            // playlist and the service are available, and not again when the screen is recreated.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is still busy with a load or expand started earlier, no second request
        // is made. The screen waits for the manager's broadcast instead, through the receiver that
        // onStart registers.
        if (!Audio628171_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio628171_track_types, R.array.Audio628171_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: after a rotation with the info dialog open, showingTrackInfo is true
                // and maxAgeMillis is 0. On a fresh launch it is DateUtils.DAY_IN_MILLIS, which is
                // 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Tracks that need no expansion are built at once from the four resource arrays,
                // with shuffle and repeat modes from getShuffleMode and getRepeatMode, so the list
                // can be shown immediately without a service round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist sets the same name, expand mode and playlist id on its own
                // builder.
                builder.name = "Audio628171/playlist_2";
                Playlist.Builder trackBuilder = builder.addTracks(
                    this,
                    R.array.Audio628171_track_files,
                    R.array.Audio628171_track_titles,
                    R.array.Audio628171_track_descriptions,
                    R.array.Audio628171_track_types
                );
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy on a fresh instance, the expandable flag is worked out
            // from the resources. A recreated instance keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628171_track_types, R.array.Audio628171_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh spinner shows only for an expand in progress; a plain load does not show
            // it.
            if (Audio628171_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            } 
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 tells applyToolbarColors to take the colours from the toolbar theme rather than from
        // a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Takes primaryColor from the argument, or from the toolbar theme when the argument is -1; if
     * the theme attribute is missing (0), the old value stays. secondaryColor starts equal to
     * primary and is then derived from the theme and primary. Both are applied as SRC_IN tints,
     * which replace an icon's colours and keep its alpha. Note that -1 is also the int for opaque
     * white 0xFFFFFFFF, so that colour cannot be passed as an explicit primary.
     */
    private void applyToolbarColors(int primary) {
        if (primary == -1) {
            int resTextColorPaletteMono = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resTextColorPaletteMono != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, resTextColorPaletteMono));
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;
        int resTextColorPaletteMono = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resTextColorPaletteMono != 0) {
            secondaryColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, resTextColorPaletteMono), primaryColor);
        }

        // These locals hide the fields of the same names, so the cached field references are not
        // changed here.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background as it is. Any other value is stored and
     * painted behind the controls. The primary value then goes through applyToolbarColors, where
     * -1 again means the theme is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(primary);
    }

    /**
     * Starts at -1, which onCreate treats as unset.
     */
    int themeColor = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int swatchColor; // remember ready Toolbar swatch color
    private boolean toggleVisible = false;
    /**
     * The task TimeBlinker runs. Each tick switches currentTimeView between visible and invisible,
     * so the current time blinks, and toggleVisible holds the state for the next tick. It is
     * started when the service is found paused; resetBlink stops it and makes the view visible
     * again.
     */
    private TimeBlinker blinkTimer = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (toggleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                toggleVisible = !toggleVisible;
            }
        }
    });
    /**
     * Taken from the binder's service reference when the cache connection comes up. When it is
     * null, the context menu actions fall back to starting AudioCacheService with DOWNLOAD or
     * DELETE intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getMediaType(this);

        // This guard stops a second bind while one is connected or pending. onStop clears both
        // flags, so every start binds again. The bind intent carries the START action and player
        // type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1074636.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no flag. This matches the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field to null, so each start and stop pair registers each receiver once.
        // These are local broadcasts, so only senders in this process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filterStateChanged = new IntentFilter("com.mivorio.dev842139.app1074636.broadcast.STATE_CHANGED");
            filterStateChanged.addAction("com.mivorio.dev842139.app1074636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterStateChanged.addAction("com.mivorio.dev842139.app1074636.broadcast.POSITION_CHANGED");
            filterStateChanged.addAction("com.mivorio.dev842139.app1074636.broadcast.TRACK_CHANGED");
            filterStateChanged.addAction("com.mivorio.dev842139.app1074636.broadcast.ERROR");
            filterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filterStateChanged);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_SET");
                ringtoneIntentFilter.addAction("com.mivorio.dev842139.app1074636.SetRingtoneService.ERROR");
                ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filterPlaylistLoaded = new IntentFilter("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylistLoaded.addAction("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylistLoaded.addAction("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylistLoaded.addAction("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylistLoaded.addAction("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.ERROR");
            filterPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filterPlaylistLoaded);
            }
        }

        // Sets the controls to a neutral state at once. The method runs again with real data when
        // the player service connects.
        refreshPlayerUi();
    }

    /**
     * Runs only when the screen comes back from being stopped, not on the first launch. For an
     * expandable playlist it calls AdManager.refresh and then acts on the manager's stored status:
     * EXPANDED leads to another expand, SAVED leads to a load that accepts data up to a day old,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio628171_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private int lastRotation = -1;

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

        // The list position is saved on every pause, so restoreListPosition can scroll back to it
        // after the playlist is shown again.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayoutAdUnit1 = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayoutAdUnit1);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding. This keeps a second save from starting while another write is in progress.
        if (playlistExpandable && !Audio628171_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // After cancel, the sync loop ends at its next isCancelled check, and AsyncTask calls
        // onCancelled instead of onPostExecute, so the list is not redrawn.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again. A bind that has not
        // connected yet, or whose service disconnected, is undone too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With these set to null, the next setTrackTitle and refreshPlayerUi look the views up
        // again. A pending progressUpdater run also stops rescheduling itself.
        titleView = null;
        seekBar = null;
        // The time stops blinking while the screen is away; it blinks again once the service
        // connects.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Collapses the spinner and also clears startProgressWhenReady, so a deferred spinner is
        // not shown when the menu is next built.
        stopRefreshAnimation();
    }

    /**
     * The metadata task is cancelled here and not in onStop, so a lookup keeps running while the
     * screen is only stopped and can still show its dialog when the user returns.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Records that a configuration change is in progress; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null trackInfoItem means a lookup is still running. Saving it lets onCreate detect
        // the interrupted lookup.
        if (trackInfoItem != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SAVE_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // value is written, and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_START_PROGRESS_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * All restoring is done in onCreate; this override only calls super.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and to save it
     * to Audio628171_playlist.json when it is done. A playlist built without addTracks, carrying
     * the current modes and id, is stored with the static setLoadedPlaylist before startService.
     * The PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628171_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio628171/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio628171_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628171_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628171_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628171_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628171_track_types);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", "Audio628171_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time. After that it only swaps the adapter's playlist, so the
     * RecyclerView keeps its adapter and listeners across reloads. It then restores the saved
     * scroll position and, once both the playlist and the service exist, carries out the pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628171);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: the screen was launched with AutoPlayTrack 3 and the service reports
            // isPreparing, so track 3 plays. If the service is instead paused on this same
            // playlist, nothing starts, but autoPlayTrack is still set to -1, so the request is
            // used at most once.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track and no pending auto-play, the method returns here,
                // before the reset at the end.
                if (!autoPlayPending) {
                    return;
                }
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, so the list shows the choice even when no service
     * is connected. The service is told to play only if the adapter has an item at that position.
     * The playlist is handed over and playback reset before the play intent, which carries the
     * index. If the service is not bound, the same intent is used to bind, and onServiceConnected
     * refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.resetPlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null; // forces the title to be looked up and updated again
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private AudioService audioService;

    /**
     * A named preference file that holds REPEAT_MODE and PLAYLIST_MODE. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1074636.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and saves the
     * mode. commit writes to disk before it returns, so a following getRepeatMode call reads the
     * new value back. A null or empty toast text shows no message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // If a toast message is supplied:
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is turned on. The service's playlist also gets
     * the mode, but it is reshuffled only when there is no local playlist or hasSameTracks reports
     * a difference between the two.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        // When the service is absent or has no playlist, only the local playlist and the saved
        // preference change.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameTracks(playlist)) {
                    audioServicePlaylist.reshuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // If a toast message is supplied:
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Connects the screen to the player service. When the connection arrives, the service state is
     * reflected in the controls, and the service and the screen agree on one playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to this app's ServiceBinder, and the service comes from its
            // serviceRef. The result is checked for null before each use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service that is already paused on this playlist starts the time blinking, so a
            // reconnect shows a pause that happened while the screen was away.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // There are three outcomes. A service with no tracks takes this playlist. A service
            // already holding the same playlist keeps its copy, and the screen adopts that copy,
            // so both share one object and its current index. A service playing any other playlist
            // is left untouched. After that, pending auto-play runs through playTrack.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed after the service is known, because getShuffleMode and
            // getRepeatMode can fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; bindRequested stays true. So onStart does not bind again
        // while the system may reconnect the same binding, and onStop still unbinds it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On each connection, the cache service is pointed at the current bookkeeping file, the older
     * file is merged in, and a background sync of this playlist's cache states starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CUR_AUDIO_FILES);
            audioCacheService.mergeAndDeleteFile(OLD_CUR_AUDIO_FILES);

            infoTask = new CacheSyncTask();
            infoTask.owner = Audio628171.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Checks the stored preference first, then the local playlist, then the service, and uses OFF
     * if all are missing. loadRepeatMode returns OFF when nothing is stored, so the later
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }
        return repeatMode;
    }

    /**
     * Follows the same order as getRepeatMode, with SEQUENTIAL as the last default.
     * loadShuffleMode answers SEQUENTIAL when nothing is stored, so the playlist and service
     * fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored name that does not match any RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }

    /**
     * Scrolls to the first fully visible row that saveListPosition stored, or to row 0 when
     * nothing is stored yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * NO_POSITION (-1) comes back when no row is fully visible, for example in an empty list, and
     * is stored as 0. Example: a list scrolled so that row 7 is the first complete row stores
     * listIndex 7. The playlist's player state and current track are written in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The refresh item stays in the menu only when the playlist can be refreshed. Keeping it in
     * refreshItem lets a spinner requested earlier start now. The base class gets the inflater and
     * menu through its own three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            maybeShowShareMenuItem(menu);
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Makes the share item show in the toolbar as an icon rather than in the overflow menu.
     */
    private void maybeShowShareMenuItem(Menu menu) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }

    /**
     * Runs before each time the menu is shown, so the checked sub-items follow the stored modes
     * even after the indicator buttons changed them. Any shuffle mode other than SEQUENTIAL checks
     * the "on" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem secondLevelItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (secondLevelItem != null) {
                    secondLevelItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem secondLevelItem;
                switch (repeatMode) {
                    case OFF:
                        secondLevelItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        secondLevelItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        secondLevelItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        secondLevelItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (secondLevelItem != null) {
                    secondLevelItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave handled false, so after the mode is applied the item is also passed
     * to super. The repeat cases count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, because the expand replaces the list's
            // contents.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                eventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Stop needs the bound service to supply its stop action; without the service, the
            // selection is only marked as handled.
            case R.id.stop:
                Intent intent;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's track when it has one: the title in the
            // listening_to template, unless it is the no-track text, then a space and the uri.
            // Without that, the playlist's current item is formatted. If the result is still
            // empty, the app name fills the template. Example: title T and uri U give
            // listening_to(T) + " " + U.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        String url = currentItem.uri;
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private static boolean enabled = true;

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist matches with this
     * screen's. Most control updates depend on this, so another screen's playback does not drive
     * these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Every entry stores its action code as the group id and the track index as the item id, and
     * onContextItemSelected reads both back. The info entry needs a non-null item. The sound and
     * share entries depend on their feature switches, and the ringtone entry also needs the device
     * to have phone service.
     */
    @Override
    public final void buildTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id used as the track
     * index. An item id of -1, or an unknown group, goes to super. Every known group returns true,
     * even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            Intent intent;
            String nowPlaying;

            switch (menuItem.getGroupId()) {
                // Groups 14 and 15 both play the track at the item index, the same way a row tap
                // does.
                case 14:
                    playTrack(itemId);

                    eventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);

                    eventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Downloads a remote, non-Shoutcast track and then plays it. The play intent is
                // wrapped in a PendingIntent with a new request code from IdGenerator.
                // PendingIntents that share a request code and an intent differing only in extras
                // are reused, so a repeated code could deliver an older track's extras. The
                // playlist load intent is attached as another PendingIntent extra.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.stream.isShoutcast()) {
                            Intent playIntent;

                            int activityIntentRequestCode = IdGenerator.next();

                            playIntent = new Intent("com.mivorio.dev842139.app1074636.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_MANAGER_PREFIX", Audio628171_PlaylistManager.getActionPrefix());
                            if (item.title != null && !item.title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.TITLE", item.title);
                            }
                            // The cache service sends the play intent after caching the item:
                            Intent loadIntent = Audio628171_PlaylistManager.createLoadIntent(this, "Audio628171_playlist.json");
                            playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, activityIntentRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, download is called directly.
                                // Otherwise the same request is sent as a DOWNLOAD intent with
                                // AUTOPLAY true, and startService starts the service if it is not
                                // running.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                eventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without auto-play. Shoutcast streams and items that are not
                // remote are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.stream.isShoutcast()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one, this selection does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Remembers the track and shows the progress dialog. onPrepareDialog starts the
                // actual lookup from trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(AUDIO_GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                // Writing system settings is checked first, then storage permission in
                // ensureStoragePermission, and the sound is set only when both are granted. Groups
                // 2 and 3 follow the same path for notification and alarm sounds.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemId);
                        } else {
                            ensureWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                        } else {
                            ensureWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                        } else {
                            ensureWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Shares one track's formatted text. A missing item or a missing playlist is
                // reported with a toast.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                nowPlaying = formatNowPlaying(item);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Resets a track's saved progress to 0. When it is the current track of the
                // service's playlist, playback is also moved back to the start. For any other
                // track, the reset needs the bound cache service. The list is redrawn only when
                // something changed.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            boolean allowPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId));
                            if (allowPlaying) {
                                audioService.startIndex = 0;
                                audioService.resetPlayback(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUriAt(itemId), 0);
                                }
                                changed = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUriAt(itemId), 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Pause (16) and stop (17) act only when the row is the service's current track in
                // this playlist. Playback is reset before the intent is sent.
                case 16:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                            audioService.startIndex = 0;
                            audioService.resetPlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                            audioService.startIndex = 0;
                            audioService.resetPlayback(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Removes the track's cached copy, directly through the bound service or with a
                // DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Stores the request before checking anything, because a permission result comes back later
     * with only the request code, and the stored track index is what gets set. If the permission
     * is already granted, the sound is set at once and the pending request cleared. If the system
     * asks for a rationale, an explanation dialog comes first, and OK requests the permission with
     * the same code.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628171.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {
                // The request code equals the menu group (1 to 3), and onRequestPermissionsResult
                // maps it back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back
     * presses or taps outside the dialog reach the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Example: request code 2 with grantResults {GRANTED} sets the pending track as the
     * notification sound. An empty grantResults array, which comes back when the request is
     * interrupted, counts as denied. The pending state is cleared after any result, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Shows the explanation dialog. OK opens the system write-settings screen for this package
     * with request code 50, which onActivityResult handles. Cancel, back or any other button drops
     * the pending request.
     */
    private void ensureWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemId;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: data uri makes the settings screen open on this
                                // app's own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074636"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // From API 23 (M), writing system settings is a special grant checked with
        // Settings.System.canWrite.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true; // Previous versions always allowed
        }
        return canWriteSettings;
    }

    /**
     * Receives a lookup result or an error. It clears the pending lookup at once and posts the
     * dialog work to uiHandler, so it runs on the main thread. The progress dialog is removed, the
     * fields are filled, the scroll is reset and then the info dialog is shown, so onPrepareDialog
     * sees showingTrackInfo as true.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        metadataTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_GETTING_INFO_DIALOG);
                    applyTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * Stats are used only when they are non-null and not the object that ShoutcastStats.empty()
     * returns (compared by reference). With stats, the description follows the title after two
     * line breaks, and a five-line summary is built: online if status is non-zero, then listeners,
     * peak, max and bitrate. Artist, album and year are set empty, so those dialog rows are
     * hidden. Example: title "News" with description "Live" gives "News", a blank line, then
     * "Live".
     */
    private void applyTrackInfo(AudioItem item, ShoutcastStats stats) {
        if (stats != null && stats != ShoutcastStats.empty()) {
            String separator = System.getProperty("line.separator");
            if (stats.getDescription().length() > 0) {
                trackInfoTitle = item.title + separator + separator + stats.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /** Clears the pending lookup once its progress dialog is gone. */
    void clearLoadingState() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /** Drops the info dialog of an earlier track, so the next one is built with the new fields. */
    void removeTrackInfoDialog() {
        removeDialog(AUDIO_TRACK_INFO_DIALOG);
    }

    /** A newly shown info dialog starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * False for null or for the uri stored in lastBadHtml. onPrepareDialog shows empty stats for
     * such a uri instead of fetching them.
     */
    private boolean isNewMetadataUrl(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Called once per id until removeDialog; later showDialog calls reuse the dialog and only run
     * onPrepareDialog. infoView is stored here, so onPrepareDialog and onSaveInstanceState work on
     * the view of the cached info dialog. OK and cancel both clear showingTrackInfo, so the next
     * prepare and save know the dialog is closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case AUDIO_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case AUDIO_GETTING_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Acts only while a task is running. It cancels the task and removes the dialog,
                // so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(AUDIO_GETTING_INFO_DIALOG);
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
     * Fills the managed dialogs each time they are shown, and again when the framework restores
     * them after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG:
                // A cached info dialog prepared while showingTrackInfo is false, or before
                // infoView exists, is left unchanged.
                if (!showingTrackInfo || infoView == null) {
                    return;
                }

                // Every section below follows the same rule. With text, its heading, divider line
                // and text are shown; with null or empty text, all three are hidden. Missing views
                // are skipped one by one.
                TextView textView = infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied again only when a description is
                        // shown.
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            // The lookup starts here rather than at showDialog, so a progress dialog restored
            // after a rotation starts the lookup again from the saved trackInfoItem.
            case AUDIO_GETTING_INFO_DIALOG:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Shoutcast streams go to ShoutcastLoadTask, whose listener passes the stats
                    // to showTrackInfo. A uri already stored in lastBadHtml skips the fetch and
                    // shows empty stats.
                    if (item.stream.isShoutcast()) {
                        if (isNewMetadataUrl(item.uri)) {
                            trackInfoItem = item;

                            MetadataTask.MetadataListener callback = new MetadataTask.MetadataListener() {
                                @Override
                                public void onInfoReady(ShoutcastStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            };
                            ShoutcastLoadTask task = new ShoutcastLoadTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    } else {
                        // Other items are read for tags: assets through a file descriptor, and
                        // anything else by its uri. This callback fills the fields itself and
                        // shows the dialog directly, without posting to uiHandler.
                        trackInfoItem = item;

                        MetadataTask.MetadataListener callback = new MetadataTask.MetadataListener() {
                            @Override
                            public void onLoaded(String title, String album, String artist, String year) {
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(AUDIO_GETTING_INFO_DIALOG);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(AUDIO_TRACK_INFO_DIALOG);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String file = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // An empty folder is treated the same as none. After a rotation
                                // the list may still be loading; its folder is the screen's own.
                                String folder = playlist != null ? playlist.folder : "Audio628171/playlist_2";
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed in the package, because only uncompressed
                                // assets can be opened as descriptors. The catch clears the lookup
                                // and still shows the info dialog, with the title and description
                                // only.
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(AUDIO_GETTING_INFO_DIALOG);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a track to look up, the progress dialog is removed on the next turn
                    // of the main thread.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(AUDIO_GETTING_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Created with the no-argument constructor while the activity is being built, so it is tied to
     * the activity's main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Request 50 returns from the write-settings screen. The result code is ignored because the
     * grant is checked directly. If it was granted, the stored request moves on to the storage
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the device has phone service. If not, it might be a wifi-only tablet.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service, so only a device that reports
        // PHONE_TYPE_NONE is treated as having none.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * Shoutcast stream, and phone service when the type is ringtone. The first failure shows a
     * toast that names the sound type. The work itself is done by SetRingtoneService, which gets
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item =
                    playlist.isValidIndex(position)
                    ? playlist.getItem(position)
                    : null;
            if (item != null) {
                if (item.stream.isShoutcast()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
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
    }

    /**
     * Accepts only the three RingtoneManager types used on this screen; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone); 
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Example: title "Song", album "A", year "Y" and uri U give the listening_to template with
     * "Song (A, Y) U"; artist "B" alone gives "Song (B) U". With no title only the uri is used,
     * and a null item gives the template with an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            // Show album details only if track title present:
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else { // hasYear
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Handles the player buttons. Play and pause talk to the service directly; prev and next fall
     * back to moving the playlist when the service plays something else.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the local playlist to the service and plays its current index. With no
        // playlist, index 0 is sent. Without a service, the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next drive the service only while it plays this playlist. Otherwise they
            // just move the playlist's current index and redraw the list, so the next play starts
            // from there.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS and back to OFF, with a
            // toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. With no item yet, the request is
     * recorded, and onCreateOptionsMenu carries it out.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists. The deferred flag is cleared in either case.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. Without a seek bar in the layout, it does nothing.
     * When the service is absent or plays another playlist, everything is reset to zero and the
     * no-track text. Otherwise the seek bar's maximum becomes the duration, a position or duration
     * of -1 shows 0:00, and a playing service starts the progress loop.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // This reset path also stops the blinking and redraws the list, so row states do not keep
        // showing another playlist's playback.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            seekBar.setEnabled(true);
        }

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is taken from the service only when no title view is cached or the current
            // text is null or the no-track string. This keeps a now-playing text from a broadcast
            // from being overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // progressUpdater posts itself again every 1000 ms while the service is playing, and
            // stops once it is not.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on each call. Dragging moves playback only
        // while the service plays this playlist, but the time label follows the drag in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }
        });

        // setPlayPauseVisible checks isPlayingCurrentPlaylist again before it shows the pause
        // button.
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Moves the seek bar and time label to the service's position. It stops when the seek bar has
     * been released, when the service is gone, or when playback is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Here the position is -1; SeekBar clamps that to its minimum, and the
                        // label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to read Audio628171_playlist.json with the given max age. The answer comes
     * back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.action.LOAD", null, this, Audio628171_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", "Audio628171_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through the static slot, then asks it to write the
     * same JSON file. The PLAYLIST_SAVED broadcast is received but needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.action.SAVE", null, this, Audio628171_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", "Audio628171_playlist.json");
        Audio628171_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Example: the service is playing another screen's playlist, so isPlaying becomes false even
     * when playback is running; play is shown and pause hidden.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle shows its on state only by colour. SHUFFLE keeps the image already set and tints it
     * primary; the other modes set the shuffle icon and tint it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint; the SRC_IN primary filter is the one that stays for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The toast is created once with empty text and then reused, so quick mode changes update the
     * visible toast instead of stacking new ones.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached. If the layout has no such view, the call
     * does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and later
     * comparisons use the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, because the blinker only hides a view
     * that exists.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, carrying over the track it is playing.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // If the service has no playlist, the loaded one is simply handed over. Otherwise,
            // when the service's list is not equivalent to the old local one, it must at least be
            // the same playlist, or the method returns with no change. Its current track is then
            // carried over. In both cases the service's state is copied into the loaded playlist
            // before it is handed over.
            if (audioPlaylist != null) {
                Playlist.flushCache();
                if (!audioPlaylist.isEquivalent(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is used while its item still matches what is playing.
                    // Otherwise the playing item is searched for, first by item and then by uri.
                    // Example: the item is found at 6, so the loaded index becomes 6. Not finding
                    // it gives -1, which isValidIndex rejects, leaving the loaded index as it was.
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.isSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = loadedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs in the background against owner's playlist and services. It matches cache records
     * against the files on disk and against what is playing, and returns whether any record
     * changed. onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set after construction and before execute; doInBackground uses it without a null
         * check.
         */
        Audio628171 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // When keepCached is false, every fileExists test fails, so file-backed records
                // become unplayable and DOWNLOADED records drop to NONE.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlayingCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, isPlayingCurrent is false, so every row
                    // skips the playback status update at the end and any PLAYING or STREAMING
                    // mark becomes STOPPED.
                    AudioItem currentItem = (isPlayingCurrent) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int len = owner.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A file-backed record keeps its state while its file is present;
                                // otherwise it is marked unplayable. A DOWNLOADED record is marked
                                // playable or reset to NONE, depending on whether its file exists.
                                if (cacheItem.isFile) {
                                    boolean fileExists = keepCached && owner.audioCacheService != null && cacheItem.path != null && (cacheItem.path.length() > 0) && (new File(owner.audioCacheService.getPath(url))).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setPlayable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = keepCached && owner.audioCacheService != null && cacheItem.path != null && (cacheItem.path.length() > 0) && (new File(owner.audioCacheService.getPath(url))).exists();

                                    if (fileExists) {
                                        owner.audioCacheService.setPlayable(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // QUEUED records of remote, non-Shoutcast items are enqueued again
                                // when auto-download is on.
                                if (downloadQueued && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.stream.isShoutcast()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isPlayingCurrent || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row then gets STREAMING, PLAYING or PAUSED from the
                            // service. A service that is neither playing nor paused leaves the row
                            // as it is.
                            if (isPlayingCurrent && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the file checks run; playback statuses are
                    // left unchanged.
                    int len = owner.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);

                                if (cacheItem.isFile) {
                                    boolean fileExists = keepCached && owner.audioCacheService != null && cacheItem.path != null && (cacheItem.path.length() > 0) && (new File(owner.audioCacheService.getPath(url))).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setPlayable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = keepCached && owner.audioCacheService != null && cacheItem.path != null && (cacheItem.path.length() > 0) && (new File(owner.audioCacheService.getPath(url))).exists();

                                    if (fileExists) {
                                        owner.audioCacheService.setPlayable(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null && owner.audioCacheService == null) {
                // Nothing to sync without the cache service.
            }
            return changed;
        }

        /**
         * For a cancelled task AsyncTask calls this instead of onPostExecute, so a cancelled sync
         * leaves the list as it is.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground. The list is redrawn only when a record
         * changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object oChanged) {
            Boolean changed = (Boolean) oChanged;
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns player broadcasts into control updates. Broadcasts arriving while the service plays
     * another playlist are ignored by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String text;

            // The state name is mapped to its enum. Preparing shows pause and sets the time to
            // zero, Stopped sets it to zero and clears the title, Playing does a full refresh, and
            // Paused shows play and starts blinking. Afterwards the list is redrawn, so row states
            // follow.
            if ("com.mivorio.dev842139.app1074636.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);

                AudioService.State playbackState = AudioService.State.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        // Clear the title text banner unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1074636.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1074636.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app1074636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track label. A text that arrives after the service
                // has stopped is blanked, unless the title already reads no-track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app1074636.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1074636.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                text = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app1074636.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist with the
     * manager's static result, keep the user's modes, sync it into the service, redraw the list
     * and refresh the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, against the old one. A service that
                // held the old list, or no list, is then given the new one.
                boolean samePlaylist =
                    (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio628171_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist =
                    (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio628171_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops here even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOOP
            } else if ("com.mivorio.dev842139.app1074636.Audio628171.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus. Only an expand error changes the screen, by
                // stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
