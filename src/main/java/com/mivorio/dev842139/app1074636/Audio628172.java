/*
 * Runs one audio playlist screen. It builds the playlist straight from resource arrays, or asks
 * Audio628172_PlaylistManager to load, expand and save it and picks up the result from local
 * broadcasts. It shows the tracks in a RecyclerView and drives a bound AudioService by starting it
 * with action intents. Player state flows back through AudioServiceReceiver broadcasts and direct
 * getter calls, and a bound AudioCacheService is reconciled with the files on disk by
 * CacheSyncTask. onStart binds both services and registers three receivers, and onStop undoes each
 * of those steps, so the two must stay paired. The track context menu leads to sharing, cache
 * actions, a metadata dialog filled by background tasks, and setting a ringtone after a two-stage
 * permission flow.
 */
package com.mivorio.dev842139.app1074636;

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

/**
 * Serves as the click listener for every player control button and as the row-click and
 * context-menu listener that PlaylistAdapter calls back into.
 */
public class Audio628172 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * -1 marks "not yet computed"; onCreate replaces it with AppNameHelper.generateSeed, and the
     * value is later passed to AppNameHelper.getAppName when a share text needs the app name.
     */
    int contentColor = -1;
    /**
     * Ringtone request carried across a permission prompt or the system settings screen: 1 is
     * ringtone, 2 notification sound, 3 alarm sound, and -1 means nothing is pending. The same
     * number doubles as the request code given to requestPermissions.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row the pending ringtone request applies to, or -1. It is set together with
     * pendingRequestType and every path clears both together.
     */
    private int pendingTrackIndex = -1;

    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private MediaType streamMode = MediaType.STREAM;
    private int swatchColor;

    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the track title and both time labels; applyColors
     * overwrites it from the toolbar theme or from the swatch text color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for shuffle and repeat when their mode is off. It is derived from primaryColor, and the
     * icons switch to primaryColor once a mode is on.
     */
    private int secondaryColor = -536870913;

    /**
     * Root of the info dialog layout. onCreateDialog replaces it each time dialog 2 is built,
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, restored after recreation. It is reset to 0 whenever a
     * new track's info is shown, so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. Each is filled either by setStreamInfo or by the file
     * metadata callback and saved in the bundle. An empty or null value hides that section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being looked up while the progress dialog (id 3) is up. A non-null value
     * after recreation counts as restored track info in onCreate.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * URL that isNewTrackUrl compares against; only a different non-null URL starts a network
     * lookup. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open. It is cleared by the dialog's OK button and
     * by cancel, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheStatusCallback pendingLoad;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the playlist comes from Audio628172_PlaylistManager rather than being built
     * inline. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set false in onCreate. When true, refreshAdapter and onServiceConnected start track 0.
     */
    private boolean playOnStart;

    //
    // These values are shared between the UI and the AudioService
    //
    private AudioService audioService;
    /**
     * serviceBound turns true only once onServiceConnected has run. bindRequested turns true as
     * soon as bindService is called, so a second onStart before the connection arrives does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Switches for the context-menu entries that buildTrackMenu offers and onContextItemSelected
     * honours; showShareAction decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Flipped on each blink tick; false makes the next tick hide the current-time label.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so its posts run on the main thread. That is
     * where the dialog calls in the metadata callbacks are routed.
     */
    private final Handler handler = new Handler();

    //
    // These values are shared between the UI and the Cache Service
    //
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable and survives recreation in the bundle.
     */
    private boolean needRefresh;

    /**
     * Null before the menu exists or when refresh was removed. showRefreshing falls back to
     * startProgressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that a refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can expand the refresh item once it is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It stays at or above 0 until
     * it has been played or judged unnecessary, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared static checker.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628172_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide R.id.recycler, because onCreate uses the list without
        // a null check; the stub, buttons and ad layout are all optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628172_activity_title);

        // The controls arrive as a ViewStub. setInflatedId(View.NO_ID) leaves the inflated root
        // with the id from its own layout, which onToolbarSwatchReady later looks up as a
        // LinearLayout.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Looked up only when still null. setPlayPauseVisible uses the same lazy lookup, so both
        // paths share one reference.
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

        // Check for previous/next buttons
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // playlist list
        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // re-measuring when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only computed the first time; a value other than -1 is left as it is.
        if (contentColor == -1) {
            contentColor = AppNameHelper.generateSeed(this);
        }

        // Becomes true when the info dialog was open or a lookup was still pending before
        // recreation. It then forces a playlist load with maximum age 0 instead of a day.
        boolean restoredTrackInfo = false;

        // Restores everything onSaveInstanceState wrote; the string keys must match that method
        // exactly.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is written back into the title view at once, so the text is visible
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring playlistExpandable here matters for the branch below: when the manager is
            // busy on a recreated screen, this value is not recomputed.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // A negative value means no track should be played on start. A recreated screen
            // does not play it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnStart = false;

        // When the manager is idle, the screen either starts a load for an expandable playlist or
        // builds a fixed one from the four resource arrays right away.
        if (!Audio628172_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628172_track_types,
                    R.array.Audio628172_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Maximum cache age in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, one day, or
                // 0 when track info was showing or pending.
                long maxAge = showingTrackInfo || restoredTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                // The fixed playlist is complete at once, so refreshAdapter can show it without
                // waiting for a broadcast. The name must match the one expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio628172/playlist_3";
                Playlist.Builder tracks = builder.addTracks(this,
                        R.array.Audio628172_track_files,
                        R.array.Audio628172_track_titles,
                        R.array.Audio628172_track_descriptions,
                        R.array.Audio628172_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the shared preferences first, so a choice made on an earlier
                // visit carries over.
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // The manager is still working from an earlier instance. Only a fresh start recomputes
            // expandability; a recreated screen keeps the value from the bundle, and the result
            // will come as a broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628172_track_types,
                        R.array.Audio628172_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner again for an expansion begun by an earlier instance, or defers it
            // until the menu exists.
            if (Audio628172_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // This ensures that the correct volume control gets adjusted
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);

        // The default display's rotation is stored on each create.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to take the control color from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the swatch text color.
        applyColors(-1);
    }

    /**
     * Sets primaryColor, derives secondaryColor from it and tints every control that exists. A
     * color of -1 means "resolve from the toolbar theme attribute". If that attribute is missing,
     * primaryColor keeps its previous value and secondaryColor equals it.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int tbtid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (tbtid != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, tbtid));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor and changes only when the toolbar theme
        // attribute resolves.
        secondaryColor = primaryColor;
        int tbtid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (tbtid != 0) {
            secondaryColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, tbtid), primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTrack = findViewById(R.id.track_title);
        if (currentTrack != null) {
            currentTrack.setTextColor(primaryColor);
        }

        TextView currentPosition = findViewById(R.id.time_current);
        if (currentPosition != null) {
            currentPosition.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalPosition = findViewById(R.id.time_total);
        if (totalPosition != null) {
            totalPosition.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch: the background is left alone, but applyColors still runs with
        // textColor, and a textColor of -1 falls back to the theme color.
        if (color != -1) {
            swatchColor = color;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textColor);
    }

    private static String audioEventName() {
        // Yields "audio_event": the fixed word is lower-cased and the suffix appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start, so a change made on another screen applies when the user
        // returns.
        streamMode = PodcastPreferences.getMediaType(this);

        // Connect to the music player service
        if (!serviceBound && !bindRequested) {
            // Set before bindService so the guard above holds even if onStart runs again before
            // the connection arrives. onStop clears it together with serviceBound.
            bindRequested = true;
            // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if it is not already running.
            Intent svc = new Intent("com.mivorio.dev842139.app1074636.audio.action.START",
                    null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard; onStop unbinds it without a guard as well, so the
        // two calls must stay balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start/stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            // Player broadcasts the UI reacts to: state, now-playing text, position, track change
            // and error. AudioServiceReceiver drops all of them unless the service is playing this
            // screen's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074636.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074636.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074636.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074636.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.mivorio.dev842139.app1074636.SetRingtoneService.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter1);
            }
        }
        if (playlistManagerReceiver == null) {
            // Results of the load, save and expand requests sent by loadPlaylist, savePlaylist and
            // expandPlaylist.
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter2);
            }
        }

        // Runs before the bind completes. When no service is known yet it shows the empty "no
        // track" state, and onServiceConnected redraws once the service arrives.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return. EXPANDED triggers a new
        // expansion, SAVED a load that accepts files up to one day old, and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio628172_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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

        // Writes the first fully visible row and the player state to the activity's preferences,
        // so refreshAdapter can scroll back to that row later.
        saveListState();
        // A configuration change sets this flag just before the pause, so it is cleared here on
        // every pause.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the manager-backed playlist on stop, but not while the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio628172_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A sync still running would keep reading the services that are about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again. A bind that has not
        // connected yet, or whose service disconnected, is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Matches the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both views are looked up again on the next updatePlayerUi or setTrackTitle. Nulling
        // seekBar also stops progressRunnable at its next tick.
        titleView = null;
        seekBar = null;
        // The time stops blinking while the screen is away; it blinks again once the service
        // connects.
        if (blinkController != null) {
            blinkController.stop();
        }
        // Collapses the refresh action and clears the deferred flag, so no spinner is left over
        // when the screen comes back.
        hideRefreshing();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata lookup still running and drops the item and service references held
        // by this instance.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the pause which follows is part of a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is in progress; onCreate treats its
        // presence as restored track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing. Otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. An empty
     * playlist carrying the name, modes and id is handed over through the manager's static setter,
     * and the service saves the result after expanding. The outcome arrives as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Audio628172_PlaylistManager.class);

        // The name and playlistId must match the inline build in onCreate so that isSamePlaylist
        // recognises both versions as one playlist.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio628172/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.playlistId = getClass().getName();
        Audio628172_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628172_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628172_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628172_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628172_track_types);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME",
                "Audio628172_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * The first call creates the adapter with this activity as both listeners; later calls only
     * swap the playlist. It then scrolls to the saved row and may start playback. Playback starts
     * when the service is active, or paused on a different playlist. Example: the service is
     * paused on this same playlist, so switching is false, nothing plays, but autoPlayTrack is
     * still reset to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio628172));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // With no service yet, autoPlayTrack and playOnStart are kept as they are, for
        // onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisIsIt = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean switching = audioService.isActive();
                if (!switching) {
                    switching = audioService.isPaused() && !thisIsIt;
                }
                if (switching) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnStart) {
                boolean thisIsIt = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean switching = audioService.isActive();
                if (!switching) {
                    switching = audioService.isPaused() && !thisIsIt;
                }
                if (switching) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playOnStart = false;
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index from the adapter means no row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        audioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, then reads the item through the adapter, so the list
     * must already have its adapter. Without a service only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service gets this screen's playlist and a playback reset before the PLAY action
            // names the index to start.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.resetPlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look up the title view again.
            titleView = null;

            // After a disconnect, or before the first connection, the same PLAY intent is also
            // used to bind, and the UI is refreshed later by onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices. The list position goes
     * instead to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        final String prefsName = "com.mivorio.dev842139.app1074636.AudioActivity";
        final int prefsMode = Context.MODE_PRIVATE;
        return getSharedPreferences(prefsName, prefsMode);
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference, in
     * that order. commit() writes synchronously, so currentRepeatMode sees the new value at once.
     * A null or empty message shows no toast, which is how the menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reshuffles the local playlist. The service's playlist is reshuffled only when there is no
     * local playlist or its tracks differ from the local ones. Example: both hold the same five
     * tracks, so only the local copy is reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameTracks(playlist) : true)) {
                p.reshuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * savedRepeatMode falls back to OFF when nothing is stored, so it returns null only when
     * getPrefs does. Only then are the playlist, the service or OFF consulted. A stored name that
     * is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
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
     * Same order as currentRepeatMode: the stored preference, defaulting to SEQUENTIAL, comes
     * first, and the other sources matter only when there are no preferences.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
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

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int firstVisibleItemPosition = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(firstVisibleItemPosition);
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // RecyclerView returns -1 when no row is fully visible, for example with an empty list,
        // and that case is stored as row 0.
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemPosition == -1) {
            firstVisibleItemPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItemPosition);
                if (playlist != null) {
                    // The player state and current index are written alongside the list position
                    // whenever a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with a fixed icon; with sharing switched off
        // it is removed altogether.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable playlists. If a refresh started before the
        // menu existed, its spinner is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current modes. Any shuffle mode other than
        // SEQUENTIAL checks "on", and the repeat switch defaults to "off".
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu sm = shuffleMode.getSubMenu();
            if (sm != null) {
                int id = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sm.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu sm = repeatMode.getSubMenu();
            if (sm != null) {
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sm.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // This entry only shows the "no current track" message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text uses the service's now-playing title, with the URI appended for
            // remote items, when the service has a track. Otherwise it describes the local current
            // item. describeItem never returns an empty string, so the app-name fallback below
            // applies only on the service path.
            case R.id.share: {
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    subject = describeItem(track);
                }
                String subjectLine = subject.length() == 0 ?
                        getString(R.string.listening_to,
                        AppNameHelper.getAppName(this, contentColor))
                        : subject;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subjectLine);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Sends the STOP action to whichever service class is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item is also passed on to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only when a playlist exists; otherwise the item goes on to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The list position is saved before the expansion, so refreshAdapter can scroll back
            // once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                audioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the local playlist exist and the service holds this same
     * playlist. The seek bar, play/pause, previous/next and the whole AudioServiceReceiver depend
     * on it.
     */
    private boolean isServicePlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void buildTrackMenu(ContextMenu menu, int pos) {
        // The group id of each entry is the action code that onContextItemSelected switches on,
        // and the item id carries the row position. The info entry, group 6, is offered only for a
        // real item; the ringtone entry only on a device with a phone radio.
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem item = null;
        item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 share one flow. Without permission to write system settings, the user is
        // first sent to the settings screen. Otherwise the storage permission step follows.
        switch (item.getGroupId()) {
            case 1:  // Set Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        showPermissionDialog1(1, index);
                    }
                }
                break;

            case 2:  // Set Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        showPermissionDialog1(2, index);
                    }
                }
                break;

            case 3:  // Set Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        showPermissionDialog1(3, index);
                    }
                }
                break;

            // Builds the same kind of plain-text share as the toolbar entry, but for the
            // long-pressed row instead of the current track.
            case 4:  // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String subject = describeItem(track);
                            String subjectLine = subject.length() == 0 ?
                                    getString(R.string.listening_to,
                                    AppNameHelper.getAppName(this, contentColor))
                                    : subject;
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, subjectLine);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            default:
                // The remaining group codes, including 6, the track info entry, are handled in
                // this inner switch; unknown codes go to the superclass.
                switch (item.getGroupId()) {
                    case 13: // Remove from cache
                        if (playlist == null || cacheService == null) {
                            break;
                        }
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                        break;
                    // Stops playback only when the long-pressed row is the service's current track
                    // on this same playlist.
                    case 17: // Stop
                        if (audioService == null || playlist == null) {
                            break;
                        }
                        boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentTrack(index);
                        if (sameTrack) {
                            audioService.startIndex = 0;
                            audioService.resetPlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Local files and items whose stream reports isShoutcast are skipped. For the
                    // rest, a PendingIntent that plays this row is attached to the download, so
                    // playback starts when the file is ready.
                    case 11:  // Download & Play
                        if (playlist == null) {
                            break;
                        }
                        AudioItem item3 = playlist.getItem(index);
                        if (item3 == null || !item3.isRemote() || item3.stream.isShoutcast()) {
                            break;
                        }
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be merged into
                        // one.
                        final int id2 = IdGenerator.next();

                        final Playlist currentPlaylist = playlist;
                        final String title = item3.title;
                        Intent intent2 = new Intent("com.mivorio.dev842139.app1074636.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent2.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", index);
                        intent2.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent2.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent2.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628172_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("com.mivorio.dev842139.app1074636.extra.TITLE", title);
                        }
                        // Also attaches a PendingIntent that makes the playlist manager load the
                        // saved playlist file.
                        Intent loadIntent = Audio628172_PlaylistManager.createLoadIntent(this, "Audio628172_playlist.json");
                        intent2.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));
                        PendingIntent resultPendingIntent2 =
                                PendingIntent.getService(this, id2, intent2, 0);
                        if (resultPendingIntent2 != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(item3.uri, false, true, resultPendingIntent2);
                            } else {
                                // Cache service is not bound
                                Intent intent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", item3.uri);
                                intent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY_INTENT",
                                        resultPendingIntent2);
                                startService(intent);
                            }
                            audioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    // For the current track, playback is reset, seeks to 0 and the stored progress
                    // is cleared. For any other row only the stored progress is cleared, which
                    // needs the cache service. The list redraws only when something changed.
                    case 18: // Restart from the beginning
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentTrack(index);
                            boolean refresh = false;
                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.resetPlayback(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUriAt(index), 0);
                                }
                                refresh = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUriAt(index), 0);
                                    refresh = true;
                                }
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Resume and Play both restart the row through playTrack.
                    case 15: // Resume
                        playTrack(index);
                        audioEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 14: // Play
                        playTrack(index);
                        audioEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Deletes the row's cached file, directly or through a DELETE intent when the
                    // cache service is unbound.
                    case 19: // Delete from Cache
                        if (playlist == null) {
                            break;
                        }
                        AudioItem item6 = playlist.getItem(index);
                        if (item6 == null) {
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.deleteFromCache(item6.uri);
                        } else {
                            // Cache service is not bound
                            Intent intent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", item6.uri);
                            startService(intent);
                        }
                        break;
                    // Queues a download without autoplay; the same remote-only, non-stream rule as
                    // Download & Play applies.
                    case 12:  // Download & Cache
                        if (playlist == null) {
                            break;
                        }
                        AudioItem item7 = playlist.getItem(index);
                        if (item7 == null || !item7.isRemote() || item7.stream.isShoutcast()) {
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item7.uri);
                        } else {
                            // Cache service is not bound
                            Intent intent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", item7.uri);
                            intent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        break;
                    // Pauses only when the row is the service's current track on this playlist.
                    case 16:  // Pause
                        if (audioService == null || playlist == null) {
                            break;
                        }
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentTrack(index)) {
                            audioService.startIndex = 0;
                            audioService.resetPlayback(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                        break;
                    // Only records the item and opens the progress dialog; onPrepareDialog for id
                    // 3 then starts the lookup.
                    case 6:  // Track info
                        if (playlist == null) {
                            break;
                        }
                        AudioItem item8 = playlist.getItem(index);
                        if (item8 != null) {
                            pendingItem = item8;
                            showDialog(3);
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        // Every handled group reports true, even when a guard above stopped early.
        return true;
    }

    /**
     * Second stage of the ringtone flow, reached once writing settings is allowed. With storage
     * permission already granted, the type maps straight to a RingtoneManager constant and the
     * pending fields are cleared. Otherwise the runtime request is sent with the type as its
     * request code, and onRequestPermissionsResult continues. Example: type 2 with permission
     * granted calls setRingtone with TYPE_NOTIFICATION.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio628172.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, OK in the explanation dialog sends
            // the request; Cancel, any other button or dismissing it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio628172.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628172.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio628172.this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type
                );
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types. Since the result does not carry the row,
        // pendingTrackIndex supplies it. An empty grantResults, as with an interrupted request,
        // does nothing. The pending fields are cleared for every request code, including those
        // passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First stage of the ringtone flow: records the request and offers to open the system
     * write-settings screen for this package. The answer comes back through onActivityResult under
     * SYSTEM_ALERT_WINDOW_PERMISSION.
     */
    private void showPermissionDialog1(int type, int trackIndex) {

        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074636"));
                                startActivityForResult(intent,
                                        SYSTEM_ALERT_WINDOW_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Writing system settings needs a runtime grant only from API 23; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /** Clears the pending lookup once its progress dialog is gone. */
    void clearLoadingState() {
        metadataTask = null;
        pendingItem = null;
    }

    /** Drops the info dialog of an earlier track, so the next one is built with the new fields. */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /** A newly shown info dialog starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once and posts the dialog changes to the main thread. There,
     * progress dialog 3 is removed, the fields are filled and info dialog 2 opens at the top.
     */
    void onMetadataLoaded(final AudioItem item, final ShoutcastStats metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Without metadata, or with the shared empty instance (compared by reference), only the title
     * is kept and the stream section is blank, which hides it. Otherwise the description goes
     * under the title after two line breaks, and the stream text lists the status (online when
     * status is non-zero), listeners, peak, maximum and bitrate on separate lines. Artist, album
     * and year are always cleared.
     */
    private void setStreamInfo(AudioItem item, ShoutcastStats metadata) {
        if (metadata != null && metadata != ShoutcastStats.empty()) {
            String eol = System.getProperty("line.separator");
            if (metadata.getDescription().length() > 0) {
                infoTitle = item.title +
                        eol + eol +
                        metadata.getDescription();
            } else {
                infoTitle = item.title;
            }
            infoShoutcast =
                    getString(metadata.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + eol +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null URL is new; a null URL never is.
     */
    private boolean isNewTrackUrl(String url) {
        return
                url != null && !url.equals(lastBadHtml) ?
                true :
                false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 2 and 3 must match the showDialog and removeDialog calls across the class. Managed
        // dialogs are built once and reused until removeDialog, so dialog 2 is removed before each
        // new track's info is shown.
        final int FILE_INFO_DIALOG = 2;
        final int FILE_INFO_PROGRESS = 3;

        Dialog dialog = null;

        switch (id) {
            case FILE_INFO_DIALOG:
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear the flag, so a recreated screen does not
                            // restore a dialog the user closed.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case FILE_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog so the next request
                // builds it afresh; with no task, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(FILE_INFO_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        final int FILE_INFO_DIALOG = 2;
        final int FILE_INFO_PROGRESS = 3;

        switch (id) {
            case FILE_INFO_DIALOG: {
                // Runs on every showing of dialog 2. Each section's heading, divider and text
                // become visible only when its value is non-empty, and all three are hidden
                // otherwise. The title falls back to a "no title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    final View infoView = trackInfoView;
                    int visibility;
                    TextView textView;
                    View v1, v2;
                    if (infoView != null) {
                        textView = infoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (infoTitle != null && infoTitle.length() > 0) {
                                textView.setText(infoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        v1 = infoView.findViewById(R.id.artist_heading);
                        v2 = infoView.findViewById(R.id.artist_line);
                        textView = infoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            visibility = View.VISIBLE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setText(infoArtist);
                                textView.setVisibility(visibility);
                            }
                        } else {
                            visibility = View.GONE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setVisibility(visibility);
                            }
                        }
                        v1 = infoView.findViewById(R.id.album_heading);
                        v2 = infoView.findViewById(R.id.album_line);
                        textView = infoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            visibility = View.VISIBLE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setText(infoAlbum);
                                textView.setVisibility(visibility);
                            }
                        } else {
                            visibility = View.GONE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setVisibility(visibility);
                            }
                        }
                        v1 = infoView.findViewById(R.id.year_heading);
                        v2 = infoView.findViewById(R.id.year_line);
                        textView = infoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            visibility = View.VISIBLE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setText(infoYear);
                                textView.setVisibility(visibility);
                            }
                        } else {
                            visibility = View.GONE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setVisibility(visibility);
                            }
                        }
                        v1 = infoView.findViewById(R.id.shoutcast_heading);
                        v2 = infoView.findViewById(R.id.shoutcast_line);
                        textView = infoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            visibility = View.VISIBLE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(visibility);
                            }
                        } else {
                            visibility = View.GONE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setVisibility(visibility);
                            }
                        }
                        v1 = infoView.findViewById(R.id.description_heading);
                        v2 = infoView.findViewById(R.id.description_line);
                        textView = infoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            visibility = View.VISIBLE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setText(infoDescription);
                                textView.setVisibility(visibility);
                                /*
                                    Scroll back to previous position
                                 */
                                final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            visibility = View.GONE;
                            if (v1 != null) {
                                v1.setVisibility(visibility);
                            }
                            if (v2 != null) {
                                v2.setVisibility(visibility);
                            }
                            if (textView != null) {
                                textView.setVisibility(visibility);
                            }
                        }
                    }
                }
                break;
            }
            // Preparing dialog 3 is what starts the lookup for pendingItem. Items whose stream
            // reports isShoutcast query their URL only when isNewTrackUrl agrees; otherwise they
            // finish at once with empty stats, leaving title and description. Assets and files are
            // read by a metadata task whose callback fills the fields and switches to dialog 2.
            case FILE_INFO_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.stream.isShoutcast()) {
                        String url = item.uri;
                        if (isNewTrackUrl(url)) {
                            pendingItem = item;
                            ShoutcastLoadTask loader = new ShoutcastLoadTask(new MetadataTask.MetadataListener() {
                                @Override
                                public void onInfoReady(ShoutcastStats metadata) {
                                    onMetadataLoaded(item, metadata);
                                }
                            });
                            metadataTask = loader;
                            loader.execute(new String[] { url });
                        } else {
                            onMetadataLoaded(item, ShoutcastStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataTask.MetadataListener callback = new MetadataTask.MetadataListener() {
                            @Override
                            public void onLoaded(String title, String album, String artist, String year) {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(FILE_INFO_PROGRESS);
                                infoTitle = title;
                                infoArtist = artist;
                                infoAlbum = album;
                                infoYear = year;
                                infoShoutcast = "";
                                infoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(FILE_INFO_DIALOG);
                            }
                        };
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor; the lookup is then dropped and the progress dialog
                        // removed.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio628172/playlist_3";
                                // Asset paths are relative to the playlist folder, for example
                                // "Audio628172/playlist_3/" followed by the item path. After a
                                // rotation the list may still be loading; its folder is the same.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Removal is posted because onPrepareDialog runs inside
                                    // showDialog before the dialog is shown; the posted call runs
                                    // after that show has finished.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(FILE_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // A null pendingItem leaves nothing to look up, so the progress dialog is
                    // removed once it has been shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(FILE_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Receives the outcome broadcasts sent by SetRingtoneService; both the success and the error
     * action leave the screen unchanged.
     */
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
     * Request code used when opening the write-settings screen and checked in onActivityResult.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION = 50;
    /**
     * Registered in onStart only while null, then unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the decision rests on canWriteSettings, not on
        // resultCode. If writing is now allowed and a request is pending, the storage-permission
        // stage follows; otherwise the request is dropped.
        if (requestCode == SYSTEM_ALERT_WINDOW_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE rules the device out.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid row, not a live
     * stream, and a phone radio for the ringtone type. Each failure shows a toast and stops. The
     * work itself runs in SetRingtoneService, which receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.stream.isShoutcast()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent startIntent = new Intent(this, SetRingtoneService.class);
        startIntent.putExtra("com.mivorio.dev842139.app1074636.SetRingtoneService.AUDIO_ITEM", item);
        startIntent.putExtra("com.mivorio.dev842139.app1074636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        startIntent.putExtra("com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_TYPE", type);
        startService(startIntent);
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from the fields that are present and appends the URI
     * for remote items. Example: title "Song", artist "A", year "1999", no album, a local file,
     * gives "Song (A, 1999)". With no title the URI alone is used. The result is always wrapped in
     * the listening_to string, so it is never empty.
     */
    private String describeItem(AudioItem track) {
        String text = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                if (track.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += track.uri;
                }
                text = name;
            } else {
                String filenameOnly = track.uri;
                if (filenameOnly != null && filenameOnly.length() > 0) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the local playlist to the service and starts its current index, or 0 without
        // a playlist, as player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                audioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets the flag that
     * onCreateOptionsMenu checks once the menu is built.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop nulls it. When no service plays
        // this playlist, every control is reset to the empty "no track" state and the list
        // redraws.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isServicePlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // The duration becomes the seek bar's maximum. The title is replaced only when no
            // title view is cached, no text was set yet, or the text is "no track", so an error or
            // now-playing text survives. Positions of -1 show "0:00".
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int position = audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormatter.format(position));
                } else {
                    setTotalTime("0:00");
                }

                // The one-second ticker starts only while playing; progressRunnable then keeps
                // reposting itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags are acted on. The seek reaches the service only if it still plays
            // this playlist when the drag happens, while the time label follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which expandPlaylist
     * handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.action.LOAD", null, this, Audio628172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", "Audio628172_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.action.SAVE",
                null, this, Audio628172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", "Audio628172_playlist.json");
        // The playlist goes to the manager through its static setter before the service starts, so
        // the SAVE request finds it there.
        Audio628172_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when asked for and the service is playing this playlist; in
     * every other case the play button shows.
     */
    private void setPlayPauseVisible(boolean pause) {
        pause = pause && isServicePlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the position once a second and reposts itself while the service is playing. It stops
     * once the service or the seek bar is gone, or playback halts. A position of -1 is passed as
     * it is, and the seek bar clamps it to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; a null result from get() leaves
            // audioService null and is checked below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A pause on this playlist is signalled by blinking the time right after reconnecting.
            if (audioService != null && isServicePlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist. When
                // it already holds this same playlist, the screen adopts the service's instance so
                // both see one current index and state.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.resetPlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // A pending autoplay row wins over playOnStart, and both are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    playTrack(0);
                    playOnStart = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind
            // again and onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local one
     * and keeps the current shuffle and repeat modes. It is synced with the service and shown. A
     * missing saved file starts an expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old local one.
                boolean switching = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio628172_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist is saved again straight away.
                    savePlaylist();
                    if (switching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isServicePlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }  else if ("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded playlist is not saved here; the expand request already asks the
                // manager to save after expanding.
                boolean switching = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio628172_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (switching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1074636.Audio628172.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must hold a PlaylistStatus name, since valueOf accepts nothing else; only
                // an expansion error hides the spinner.
                String s = intent.getStringExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist temp = audioService.getPlaylist();
            if (temp != null) {
                // Playlist.flushCache runs before the service's playlist is compared with the new
                // one.
                Playlist.flushCache();
                if (!temp.isEquivalent(playlist)) {
                    // A service playing some other playlist keeps it unchanged.
                    if (!temp.isSamePlaylist(p)) {
                        return;
                    }
                    // Keeps the service's current index when it still points at the item being
                    // played. Otherwise the playing item is searched for in the new list, first as
                    // an item and then by URI. Example: the old index is -1 while X plays, and X
                    // sits at row 5 of the new list, so the new list selects row 5.
                    int oldTrack = temp.getCurrentIndex();
                    if (oldTrack == -1 || !AudioItem.isSame(temp.getItem(oldTrack), audioService.getCurrentItem())) {
                        AudioItem playItem = audioService.getCurrentItem();
                        if (playItem != null) {
                            oldTrack = p.indexOf(playItem);
                            if (oldTrack == -1) {
                                oldTrack = p.indexOf(playItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    if (p.isValidIndex(oldTrack)) {
                        p.setCurrentIndex(oldTrack);
                    }
                }
                // The new list takes over the player state as well, so the rows show the right
                // playing or paused marker.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFileExists(String relPath) {
        return cacheService != null && relPath != null && relPath.length() > 0
                && new File(cacheService.getPath(relPath)).exists();
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the controls from the service's broadcasts, but only while the service plays
            // this screen's playlist; all others are ignored.
            String action = intent.getAction();

            if (!isServicePlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app1074636.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);

                // STATE must hold an AudioService.State name. Preparing and Playing show the pause
                // button and stop the blink; Paused shows play and blinks; Stopped resets progress
                // and blanks a real title.
                AudioService.State newState = AudioService.State.valueOf(stateString);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh also restarts the one-second ticker for the new playback.
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1074636.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int progress = intent.getIntExtra("com.mivorio.dev842139.app1074636.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev842139.app1074636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". When the service has stopped while a
                // real title is showing, the title is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Stopped, so clear the text
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app1074636.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1074636.broadcast.ERROR".equals(action)) {
                // The error text takes the title slot. Since it is not "no track", updatePlayerUi
                // leaves it in place while the title view is cached.
                String error = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * One Toast instance is created on first use and reused, so each message replaces the previous
     * one; empty or null text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Both time labels are looked up lazily and the reference is kept; unlike titleView, onStop
     * does not clear them.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with "no track" to
     * decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * Records the text even when the view is missing, so it can be saved and compared later.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Acts only once the time label has been looked up, and makes it visible again because a
        // blink may have left it hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Activity has left the foreground (it may not be fully hidden)
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the primary tint; SEQUENTIAL and any
     * other mode restore the shuffle icon in the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the primary
     * tint; OFF and any other mode use the plain icon in the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    // Toggles the current time label while playback is paused
    private TimeBlinker blinkController = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates the label between visible and invisible, starting with
            // invisible because blinkState starts false; without the label nothing flips.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the service reference, points it at the shared cache file, then calls
            // mergeAndDeleteFile with this screen's own file name. Each connection starts a fresh
            // CacheSyncTask, and onStop cancels it.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio628172_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A disconnect clears the bound flag and pendingLoad but keeps the cacheService
            // reference.
            pendingLoad = null;
        }
    };

    /**
     * Compares the cache service's records for each playlist item with the files on disk and with
     * what the player is doing. It reports whether anything changed so that onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refresh = false;

            Playlist p = playlist;
            if (p != null && cacheService != null) {
                // Caching and auto-download settings are read once per run.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // target and samePlaylist is false, so no row is marked as current.
                    AudioItem playItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int nTracks = playlist.size();
                    for (int index = 0; index < nTracks; index++) {
                        // Checked at the start of each item, so a cancelled task stops between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem songItem = playlist.getItem(index);
                        if (songItem != null) {

                            final String songUrl = songItem.uri;
                            final boolean isRightTrack = songItem.isSameAs(playItem);
                            if (cacheService.isTracked(songUrl)) {
                                CacheItem cacheItem = cacheService.getItem(songUrl);
                                // A file-backed entry is marked unplayable when caching is off or
                                // its file is gone. A DOWNLOADED entry becomes playable when the
                                // file exists and caching is on, and is reset to NONE otherwise.
                                if (cacheItem.isFile) {
                                    if (!(useCache && isCachedFileExists(songUrl))) {
                                        cacheService.setPlayable(songUrl, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (useCache && isCachedFileExists(songUrl)) {
                                        cacheService.setPlayable(songUrl, true);
                                    } else {
                                        cacheService.setStatus(songUrl, CacheItem.Status.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued remote non-stream items are queued
                                // again. Items still marked PLAYING or STREAMING that are not the
                                // service's current track are set to STOPPED.
                                if (useQueue && status == CacheItem.Status.QUEUED) {
                                    if (songItem.isRemote() && !songItem.stream.isShoutcast()) {
                                        cacheService.enqueueDownload(songItem.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!samePlaylist || !isRightTrack) {
                                        cacheService.setStatus(songUrl, CacheItem.Status.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The service's current track gets its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // row is skipped without requesting a redraw.
                            if (samePlaylist && isRightTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(songUrl, CacheItem.Status.STREAMING);
                                    } else {
                                        cacheService.setStatus(songUrl, CacheItem.Status.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(songUrl, CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file-backed and downloaded checks run, exactly as
                    // in the branch above.
                    final int nTracks = playlist.size();
                    for (int index = 0; index < nTracks; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem songItem = playlist.getItem(index);
                        if (songItem != null) {

                            final String songUrl = songItem.uri;

                            if (cacheService.isTracked(songUrl)) {
                                CacheItem cacheItem = cacheService.getItem(songUrl);
                                if (cacheItem.isFile) {
                                    if (!(useCache && isCachedFileExists(songUrl))) {
                                        cacheService.setPlayable(songUrl, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (useCache && isCachedFileExists(songUrl)) {
                                        cacheService.setPlayable(songUrl, true);
                                    } else {
                                        cacheService.setStatus(songUrl, CacheItem.Status.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cs = cacheService;
            }

            return refresh;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            boolean shouldUpdate = result;
            // The list redraws only for a run that was not cancelled and changed at least one
            // record.
            if (!isCancelled() && shouldUpdate) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
