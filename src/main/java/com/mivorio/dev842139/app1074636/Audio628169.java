/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded or expanded by Audio628169_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new adapter and a synced service playlist. onStart binds
 * both services and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters, so every start is paired with a stop. Shuffle and repeat choices live in shared
 * preferences and are pushed into both the local and the service playlist. Per-track info comes
 * from a progress dialog (id 3) that starts a background lookup whose result fills the info dialog
 * (id 2).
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

/**
 * The activity is its own listener for the control buttons, for row taps and for building row
 * context menus, so PlaylistAdapter is handed this instance three times when it is created in
 * refreshAdapter.
 */
public class Audio628169 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance of the screen; isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

    /**
     * Holds the last non -1 swatch color from onToolbarSwatchReady; it is painted as the controls
     * background and is not reset when the theme colors are applied again.
     */
    private int toolbarColor;
    /**
     * Set only in playlistConnection.onServiceConnected from the binder and cleared only in
     * onDestroy, so it outlives an unbind in onStop; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop, so a null
     * value means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects; the context-menu actions call it directly when it is
     * present and otherwise send an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this process; it must be obtained in onCreate before onStart
     * registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started from cacheConnection when the cache service connects and cancelled in onStop,
     * because its background work reads this activity's fields.
     */
    private SyncCacheTask cacheSyncTask;

    /* these members are used to preserve metadata in the face of orientation changes */
    int colorSeed = -1;
    /**
     * Inflated in onCreateDialog for dialog 2; onSaveInstanceState reads the scroll view inside it
     * and onPrepareDialog fills its text views.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are written by showTrackInfo, read by onPrepareDialog and carried
     * through the saved-state bundle so a recreated screen can rebuild the info dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set before showDialog(3), parceled into the saved
     * state and restored in onCreate, and cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it
     * so no callback arrives for a finished screen.
     */
    MetadataTask pendingTask;
    /**
     * Volatile because it is read by isNewTrack; it is compared with a track uri there and is kept
     * across recreation under its own bundle key.
     */
    volatile String lastBadHtml;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, matching the context-menu group ids)
     * waiting for a permission; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * List position of the track waiting for a permission, paired with pendingPermissionType; both
     * are reset to -1 whenever the request ends.
     */
    private int pendingPermissionCode = -1;

    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager;
     * then the list arrives by broadcast instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is requested, refreshAdapter and onServiceConnected start
     * track 0; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the screen is torn down for a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item, which happens when
     * needRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the menu existed; onCreateOptionsMenu starts
     * the animation once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it follows playlistExpandable
     * and is kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should show data; onPrepareDialog does nothing for dialog 2 while
     * it is false.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheStatusCallback cacheRequest;
    /**
     * Starts as STREAM and is read again from PodcastPreferences at every onStart.
     */
    private MediaType mediaType = MediaType.STREAM;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view was not found, and
     * is restored into the title in onCreate.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* these members are set by applyColors() */
    private int primaryColor = -536870913;
    /**
     * Both colors are computed by applyColors; secondaryColor tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is true from the
     * bindService call until onStop, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates one context-menu entry in buildTrackMenu and the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * A Handler built with no arguments uses the Looper of the thread that creates the activity,
     * so background lookup callbacks post their dialog work here.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628169_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628169_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With the inflated id set to NO_ID the inflated root keeps the id from its own layout
            // file instead of taking the stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // If inflation yields no view the stub is hidden; each later lookup of a control then
            // returns null and is skipped.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = findViewById(R.id.recycler);
        // A fixed size means changes to the list contents do not make the RecyclerView measure
        // itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The seed is made once per instance and later passed to AppNameHelper.getAppName for
        // share text.
        if (colorSeed == -1) {
            colorSeed = AppNameHelper.generateSeed(this);
        }

        /* If we're getting a savedInstanceState, restore showingTrackInfo flag so that the dialog will be created */
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            // restoredTrackInfo starts from the saved flag and is also forced true below when a
            // lookup was in flight, which later makes the saved playlist reload with no age
            // allowance.
            showingTrackInfo = restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting back the saved status text at once avoids a blank title until the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated screen does not play the launching intent's track again.
        Intent intent = getIntent();
        // The AutoPlayTrack extra defaults to -1, meaning no track is played automatically;
        // refreshAdapter or onServiceConnected consumes it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is busy loading or expanding, its broadcast will bring the playlist, so
        // no new load is started here.
        if (!Audio628169_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628169_track_types,
                    R.array.Audio628169_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                /* A new session accepts a saved playlist up to a day old, a restored one always reloads */
                long maxAge = restoredTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                /* Build playlist from arrays */
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio628169/playlist_0";
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio628169_track_files,
                        R.array.Audio628169_track_titles,
                        R.array.Audio628169_track_descriptions,
                        R.array.Audio628169_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read saved preferences first, so a list built
                // here opens in the user's last modes.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The activity class name becomes the playlist id, the value isSamePlaylist and
                // the PLAYLIST_ID extra rely on.
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();

                /* not on background thread */
                refreshAdapter();
            }
        }
        else {
            // For a fresh start while the manager is busy, the refresh action is shown only when
            // the arrays are expandable; a restored screen keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628169_track_types,
                        R.array.Audio628169_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio628169_PlaylistManager.isSavingOrExpanding(this)) {
                // Called before the menu exists, so it only sets startProgressWhenReady for
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }

            // playlist load or expand broadcast receiver will update the adapter
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take colors from the toolbar theme instead of an extracted
        // swatch.
        applyColors(-1);
    }

    /**
     * A value of -1 picks the theme; any other value is used as the primary color directly. As an
     * ARGB int, -1 is opaque white, so an extracted white also falls back to the theme.
     */
    private void applyColors(int toolbarExtractedColor) {

        if (toolbarExtractedColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the theme has no toolbar_theme attribute; primaryColor then
            // keeps its earlier value.
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            primaryColor = toolbarExtractedColor;
        }

        // The secondary color defaults to the primary one and is replaced only when the toolbar
        // theme can derive a separate secondary color from it.
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, toolbarThemeId),
                    primaryColor);
        }

        // Play, pause, title, times and previous/next take the primary color; shuffle and repeat
        // start with the secondary one until updateShuffleIcon or updateRepeatIcon mark an active
        // mode.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }

        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        // A swatch color of -1 leaves the controls background unchanged; the title text color is
        // always passed on, and -1 there returns the controls to theme colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchTitleTextColor);
    }

    private static String getEventName() {
        // Lowercasing "Audio" and appending "_event" yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read at each start so a preference change made while the screen was stopped takes
        // effect.
        mediaType = PodcastPreferences.getMediaType(this);

        // The START action with PLAYER_TYPE 0 goes to AudioService; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev842139.app1074636.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound unconditionally in onStop, so the
        // two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074636.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074636.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074636.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074636.broadcast.ERROR");
            // An intent filter matches only broadcasts whose categories are all in the filter;
            // adding DEFAULT admits broadcasts carrying that category as well as those with none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1074636.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager reports loaded, not loaded, saved, expanded and error outcomes;
            // PlaylistManagerReceiver acts on all of them except saved.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop does not clear audioService, so on a restart this can already show the previously
        // connected service before the new connection arrives.
        updateUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status triggers a fresh
        // expansion, SAVED reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio628169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        // Stores the first fully visible row and playback position so restoreListPosition can
        // scroll back after a recreation or reload.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        /* save the play list for a later instance */
        if (playlistExpandable && !Audio628169_PlaylistManager.isExpanding(this)) {
            // Skipped while expanding because the expand request already asks the manager to save
            // after expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling with interruption stops the loop in doInBackground at its next
            // isCancelled check, and onPostExecute is then not called.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again. A bind that has not
        // connected yet, or whose service disconnected, is undone too.
        if (serviceBound || bindRequested) {
            // Unbinding an undelivered or disconnected connection is included so that the
            // ServiceConnection is always released before the next onStart binds it again.
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes setTrackTitle and updateUi look them up again; updateUi
        // also refreshes the title when titleView is null.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a pending animation request is not carried into
        // the next menu.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before super.onDestroy so its callbacks do not post dialogs for
        // a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        // The blinking time would otherwise keep ticking with this activity's views.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        /* release member variables for garbage collection */
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        /* Activity is being torn down due to a configuration change */
        retainingInstance = true;
        // Returns whatever the superclass retains; this override only adds the flag.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrack != null) {
            // Written only while a lookup is running; onCreate reads it back and treats its
            // presence as a restored info session.
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll key is written only when the info dialog is showing; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            /* Save the scroll position in the Track Info dialog so we can restore it if it gets torn down */
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate and pushed to the title view at once.
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The shell playlist below carries the name, folder key, modes and id but no tracks; it is
     * handed to the manager, the EXPAND request names the four resource arrays and the file to
     * save, and PLAYLIST_EXPANDED later reads the result back through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        // The application context is used so the request does not hold on to this activity.
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628169_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio628169/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio628169_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628169_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628169_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628169_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628169_track_types);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", "Audio628169_playlist.json");
        // Because saving is requested here, onStop does not save again while an expansion is still
        // running.
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopRefreshAnimation.
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap in the new playlist so the
        // RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio628169));
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // Scrolls to the row stored by saveListState, or to row 0 when none was stored.
        restoreListPosition();

        // Auto-play runs only when both a playlist and a connected service exist; it starts when
        // the service is active, or when it is paused on a different playlist.
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 2 while the service is paused on another list,
            // playTrack(2) runs; if the service is paused on this same list nothing starts.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed after one attempt even when the condition did
                // not start it, so a later refresh never replays it.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Index from the launching intent's AutoPlayTrack extra; -1 means no request.
     */
    private int autoPlayTrack = -1;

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
     * The playlist cursor moves first, the row item is fetched from the adapter, and only when it
     * exists is the playlist handed to the service and the play action sent with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        // With no item at that row the method returns, but the playlist's current index has
        // already been changed.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 each time a playlist is handed to the service.
            audioService.startIndex = 0;

            audioService.resetPlayback(false);

            // The intent uses the service's own play action string and class, so it addresses the
            // exact service instance type that was bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing titleView makes the next updateUi fetch the new track title from the
            // service.
            titleView = null;

            /* Bind to the service if we're not yet bound */
            if (!serviceBound) {
                // audioService keeps its reference after a disconnect, so this branch rebinds
                // using the same play intent; onServiceConnected then refreshes the screen.
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateUi();
            }
        }
    }
    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; the list position lives separately in
     * getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1074636.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service, then to the local playlist, then to the icon, then
     * stored, so an idle service and the shown list agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        /*
            Settings change should take effect immediately even if the audio service isn't playing.
         */
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, so the saved mode is on disk
                // before any toast appears.
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; the indicator button passes a message that is
        // toasted.
        if (feedbackString != null && feedbackString.length() > 0) {
            showToast(feedbackString);
        }
    }

    /**
     * The local list reshuffles on SHUFFLE; the service's list takes the mode and reshuffles too
     * unless it holds the same tracks as the local list, or the local list is null, in which case
     * it always reshuffles.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // Example: when the service plays a different playlist it gets its own reshuffle; when
            // it holds the same tracks only the local reshuffle happens.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameTracks(playlist) : true)) {
                /* Reshuffle the service's list unless it matches ours */
                serviceList.reshuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (feedbackString != null && feedbackString.length() > 0) {
            showToast(feedbackString);
        }
    }

    /**
     * Order of precedence is the saved preference, then the local playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            /*
                Without saved settings, use the current play list or the service
             */
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: preference, local playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            /*
                Without saved settings, use the current play list or the service
             */
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        // A missing key yields the name of OFF; null comes back only when getPrefs returns null,
        // and valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
        // constant name.
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        // A missing key yields the name of SEQUENTIAL; a stored name that is not a ShuffleMode
        // constant makes valueOf throw IllegalArgumentException.
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences with MODE_PRIVATE uses a file named after this activity class, separate
        // from getPrefs.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int savedIndex = sharedPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as row 0.
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        // The player state name and current index are stored beside the scroll
                        // row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed entirely when
        // sharing is off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a request made before the menu
        // existed starts the animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked radio items follow mode changes made through
     * the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem checkedShuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF is the default; only ONE_TRACK and ALL_TRACKS pick another item.
                int checkedRepeatId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedRepeatId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise the item falls
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
            // The shuffle items leave handled false, so after the mode is set the item is also
            // passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding so refreshAdapter can return to it once
                // the expanded list arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String messageText = "";

                // Preference goes to the service's track: its title (unless it is the no-track
                // text) and the item's uri, joined by a space; for title "Song" and uri U the text
                // is the listening_to string for "Song", a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local playlist's current item is described
                    // instead, if the cursor is not -1.
                    messageText = describeTrack(playlist.getCurrentItem());
                }

                // With nothing else to say, the text names the app using the color seed.
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppNameHelper.getAppName(this, colorSeed));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist is the same playlist as the local one, whatever the play
     * state; false while either is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    @Override
    public final void buildTrackMenu(ContextMenu menu, int position) {
        // The group id chosen below encodes the action and the item id carries the list position,
        // which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is offered only when the item exists, under group 6.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the flag and a telephony-capable device.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 is passed straight to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the system write-settings permission; without it a dialog
            // leads to the system screen, and onActivityResult resumes through saveWithPermission.
            case 1: /* Set Ringtone */
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: /* Set Notification Sound */
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: /* Set Alarm Sound */
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: /* share */
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            // Checks describeTrack's result for zero length, in which case the
                            // app-name text is shared instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNameHelper.getAppName(this, colorSeed));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: /* Track info */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // starts the lookup from it.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: /* Download and play */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only remote items that are not live streams can be downloaded;
                        // everything else is ignored silently.
                        boolean downloadable = audioItem.isRemote();
                        if (downloadable && audioItem.stream.isShoutcast()) {
                            downloadable = false;
                        }
                        if (downloadable) {
                            // A fresh request code per download keeps PendingIntents distinct,
                            // since intents differing only in extras are otherwise matched to an
                            // existing PendingIntent, which with flags 0 keeps its old extras.
                            int requestCode = IdGenerator.next();

                            Playlist playlistCopy = playlist;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev842139.app1074636.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0); /* Startup flag in case service has to be started */
                            if (playlistCopy != null) {
                                intent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_ID",
                                        playlistCopy.playlistId);
                            }
                            intent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio628169_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev842139.app1074636.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent wrapping the playlist load request travels
                            // inside the play intent as PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio628169_PlaylistManager.createLoadIntent(this,
                                    "Audio628169_playlist.json");
                            intent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // With a bound cache service the download is requested
                                    // directly with the play PendingIntent attached.
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Without a bound cache service the same request goes through
                                    // startService with AUTOPLAY true and the PendingIntent as
                                    // AUTOPLAY_INTENT.
                                    Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: /* Enqueue */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean downloadable = audioItem.isRemote();
                        if (downloadable && audioItem.stream.isShoutcast()) {
                            downloadable = false;
                        }
                        if (downloadable) {
                            if (audioCacheService != null) {
                                // Enqueuing needs the same remote, non-live check; AUTOPLAY false
                                // on the fallback intent means nothing plays when it finishes.
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                            else {
                                /* Service will enqueue us */
                                Intent intent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app1074636.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: /* Cancel */
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: /* Play */
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: /* Play */
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: /* Pause */
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows do nothing.
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentTrack(position)) {
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: /* Stop */
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentTrack(position)) {
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: /* Reset */
                if (audioService != null && playlist != null) {
                    boolean affectedCurrent = false;
                    // For the track being played, playback is reset and seeks to 0 before its
                    // stored progress is cleared; any other row only has its stored progress
                    // cleared, and only with a bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startIndex = 0;
                        audioService.resetPlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(position), 0);
                        }
                        affectedCurrent = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(position), 0);
                        affectedCurrent = true;
                    }

                    // The whole list is redrawn so the row shows its cleared progress.
                    if (affectedCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: /* Delete */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes to the bound service directly, or through a DELETE intent
                        // when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev842139.app1074636.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1074636.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Any group not handled above is passed to super; all handled groups return true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Both pending values are stored first, because the permission flows finish in
     * onRequestPermissionsResult or dialog callbacks that read them.
     */
    private void saveWithPermission(int permissionRequestCode, int position) {
        pendingPermissionType = permissionRequestCode;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for a rationale, the explanation dialog runs first and its OK
            // button makes the request; otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio628169.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
            return;
        }

        /* This is normal case if user has already granted permission */
        switch (permissionRequestCode) {
            // With storage permission already granted, the sound is set at once and the pending
            // values are cleared.
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * One listener serves both buttons and decides by the button id; back or touching outside
     * reaches the cancel listener, which clears the pending values.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which the platform sends when the request is interrupted,
                // is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes handed to super.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * The OK button opens the system screen with request code 50; onActivityResult checks the
     * permission again and resumes through saveWithPermission.
     */
    private void requestWriteSettings(int permissionRequestCode, int position) {
        pendingPermissionType = permissionRequestCode;
        pendingPermissionCode = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the system screen open on this app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074636"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the pending lookup at once, then does all dialog work in a Runnable posted to the
     * handler, since the callers are lookup completions.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats shoutcastStats) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates a fresh one.
                    removeDialog(3);

                    String eol = System.getProperty("line.separator");

                    // The comparison with ShoutcastStats.empty() uses identity, so only that very
                    // instance or null counts as no stats.
                    if (shoutcastStats == null || shoutcastStats == ShoutcastStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (shoutcastStats.getDescription().length() > 0) {
                            // Example: title "Radio" and description "Jazz" give "Radio", two line
                            // separators, then "Jazz".
                            trackInfoTitle = item.title + eol + eol + shoutcastStats.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline, anything else as online; listener counts
                        // and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(shoutcastStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, shoutcastStats.currentListeners, shoutcastStats.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, shoutcastStats.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, shoutcastStats.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, shoutcastStats.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides their rows for
                    // this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll resets to the top, and showingTrackInfo must be true before
                    // showDialog(2) or onPrepareDialog leaves the fields unchanged.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    /** Clears the pending lookup once its progress dialog is gone. */
    void clearLoadingState() {
        pendingTask = null;
        pendingTrack = null;
    }

    /** A newly shown info dialog starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog of an earlier track, so the next one is built with the new fields. */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    private boolean isNewTrack(String uri) {
        // Null uris always count as not new; any other uri counts as new unless it equals
        // lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        Dialog dialog = null;
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs before every show, which is why the contents are filled there.
        switch (whichDialog) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // A null parent is fine because the AlertDialog provides the window the view lives
                // in.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while a lookup runs.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so it is
                        // rebuilt next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(whichDialog);
                break;
        }
        return dialog;
    }

    // Ensure the dialog is prepared each time
    @Override
    protected void onPrepareDialog(int whichDialog, Dialog aDialog) {
        super.onPrepareDialog(whichDialog, aDialog);
        switch (whichDialog) {
            case 2:
                // Returns early when the dialog is re-shown without fresh data, leaving the fields
                // as they were.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView != null) {
                    TextView txtView = trackInfoView.findViewById(R.id.title_text);
                    if (txtView != null) {
                        // An empty or null title falls back to the no-title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            txtView.setText(trackInfoTitle);
                        }
                        else {
                            txtView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    txtView = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field hides its heading, separator and text together when
                    // empty; the same pattern repeats for album, year, stream stats and
                    // description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoArtist);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    txtView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoAlbum);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    txtView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoYear);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    txtView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoShoutcast);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    txtView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoDescription);
                            txtView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the text;
                            // only the description branch restores it.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // Without a pending track there is nothing to look up, and a not-implemented toast
                // is shown.
                if (pendingTrack != null) {
                    AudioItem track = pendingTrack;
                    // Live streams fetch stream stats over the network unless isNewTrack rejects
                    // the uri, in which case ShowTrackInfoRunnable is posted for the track
                    // directly.
                    if (track.stream.isShoutcast()) {
                        if (isNewTrack(track.uri)) {
                            pendingTrack = track;
                            MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onComplete(final AudioItem item, ShoutcastStats shoutcastStats) {
                                    // The result is handed to TrackListenerAdapter with the track
                                    // captured here, not the item passed in.
                                    new TrackListenerAdapter(Audio628169.this, track).onMediaLoaded(shoutcastStats);
                                }

                                @Override
                                public void onError(final AudioItem item, String message) {
                                    pendingTask = null;
                                    pendingTrack = null;
                                    // Errors clear the pending state and post the error runnable
                                    // to the main thread.
                                    handler.post(new ShowTrackInfoErrorRunnable(Audio628169.this));
                                }
                            };

                            String url = track.uri;
                            ShoutcastLoadTask shoutcastTask = new ShoutcastLoadTask(listener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{url});
                        }
                        else {
                            handler.post(new ShowTrackInfoRunnable(this, track));
                        }
                    }
                    else {
                        pendingTrack = track;
                        MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onComplete(final AudioItem track, ShoutcastStats shoutcastStats) {
                                // pendingTrack is read when the callback runs, not when the
                                // listener was created.
                                new TrackInfoCallback(Audio628169.this, pendingTrack).onTrackInfo(new TrackInfo(track));
                            }

                            @Override
                            public void onError(final AudioItem track, String message) {
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new ShowTrackInfoErrorRunnable(Audio628169.this).run();
                                        }
                                    });
                                }
                            }
                        };

                        // Assets go through AssetInfoTask with a file descriptor; every other
                        // non-stream item goes through FileInfoTask with its uri.
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String assetPath = track.uri;
                                // After a rotation an expandable list may still be loading;
                                // its folder is the screen's own.
                                String folder = playlist != null ? playlist.folder : "Audio628169/playlist_0";
                                // Example: folder "Audio628169/playlist_0" and uri "a.mp3" give
                                // "Audio628169/playlist_0/a.mp3"; a null or empty folder leaves
                                // the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws an IOException for missing assets and for
                                // compressed ones, which lands in the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                                // Returns so the file lookup below is not also started.
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new ShowTrackInfoErrorRunnable(Audio628169.this).run();
                                        }
                                    });
                                }
                                return;
                            }
                        }

                        FileInfoTask fileTask = new FileInfoTask(listener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio628169.this, R.string.function_not_implemented,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Request code 50 is the write-settings screen; if the permission is now granted
                // and a request is pending, the storage check and sound change resume, otherwise
                // the pending values are cleared.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                        saveWithPermission(pendingPermissionType, pendingPermissionCode);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone.
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * ringtone only on a phone; each failure shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.stream.isShoutcast()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, its folder and the RingtoneManager type go to SetRingtoneService,
                // which reports back through the broadcasts SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev842139.app1074636.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev842139.app1074636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "T" with artist "A" and year "Y" gives "T (A, Y)"; album "B" alone gives "T
     * (B)"; no details give "T"; a uri is then appended after a space.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {

                    message = trackTitle + " (";
                    if (hasArtist) {
                        message = message + artist;

                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            message = message + year;
                        }
                    }
                    message = message + ")";
                }
                else {
                    message = trackTitle;
                }

                if (item.hasUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else {
                // Without a title the uri alone is used.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to string, including when it is empty.
        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int vuId = v.getId();
        if (vuId == R.id.play) {
            // The playlist is handed to the service and play starts at the playlist's current
            // index, or 0 without a playlist; PLAYER_TYPE lets the service start if needed.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0); /* Startup flag in case service has to be started */
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vuId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vuId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vuId == R.id.prev) {
            // While the service plays this playlist it moves itself; otherwise only the local
            // cursor moves and the list redraws to show it.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vuId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vuId == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vuId == R.id.indicator_repeat) {
            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private void updateUi() {
        // The seek bar is looked up again each time because onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls are shown only when the service's playlist is this one; any other
            // state shows the idle no-track view.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when no view is cached, no text is
                    // set, or the text is the no-track placeholder; otherwise live now-playing
                    // text is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater chain, which keeps rescheduling
                        // itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags act; they seek only while this playlist is still in the service,
                // and the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
                return;
            }

            // The idle view disables seeking, shows play, zeros the times, shows the no-track
            // title and starts the time blinker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeProgress();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /* Hands the given playlist to the audio service, keeping the service's current track where possible */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both call sites assign playlist before calling this, so the equivalence test compares
        // the service list with the new list itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The shared cache is flushed before any comparison, whatever the outcome.
                Playlist.flushCache();

                if (!servicePlaylist.isEquivalent(playlist)) {
                    // A service playing an unrelated playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: if index 4 of the service list holds the playing item, 4 is used;
                    // if not, the new list is searched by item and then by uri, so finding it at 6
                    // makes 6 current.
                    int servicePlistCurrentTrack = servicePlaylist.getCurrentIndex();
                    if (servicePlistCurrentTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(servicePlistCurrentTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            servicePlistCurrentTrack = newPlaylist.indexOf(currentTrack);
                            if (servicePlistCurrentTrack == -1) {
                                servicePlistCurrentTrack = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else {
                            servicePlistCurrentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(servicePlistCurrentTrack)) {
                        newPlaylist.setCurrentIndex(servicePlistCurrentTrack);
                    }
                }

                // The service's play state is copied even when the lists are equivalent, so the
                // new list reflects playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Rotation read once in onCreate.
     */
    private int displayRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so "same playlist" refers to the list shown
                // before the load.
                boolean updateAudioService =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                /* Keep the user's current shuffle and repeat settings rather than the ones saved with the play list */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the replacement because getRepeatMode and getShuffleMode fall back
                // to the current playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio628169_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The adopted list, now with the user's modes, is saved back through the
                    // manager.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateUi();

                    // A paused service stops the time blinker that updateUi started.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expansion from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but no save here since the expansion already asked the
                // manager to save.
                boolean updateAudioService =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                /* Keep the user's current shuffle and repeat settings rather than the ones saved with the play list */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio628169_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even if no playlist came back.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the STATUS text is not a
                    // PlaylistStatus name; only ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev842139.app1074636.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app1074636.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives intents from our Service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays any other playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev842139.app1074636.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.STATE");

                intent.getIntExtra("com.mivorio.dev842139.app1074636.extra.PLAYER_TYPE", 0);

                // Each STATE_CHANGED broadcast must carry a STATE extra naming an
                // AudioService.State constant, or valueOf throws.
                AudioService.State state = AudioService.State.valueOf(stateText);

                switch (state) {
                    // Stopped resets the seek bar and time, shows play and starts blinking; a real
                    // title is cleared to blank, but the no-track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);

                        showTimeProgress();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // updateUi refreshes everything and schedules progress updates.
                        updateUi();

                        setPlayPauseVisible(true);

                        showTimeProgress();

                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                        break;

                    case Preparing:
                        // Preparing shows the new title and pause, and zeros progress before
                        // playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        setPlayPauseVisible(true);

                        showTimeProgress();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev842139.app1074636.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev842139.app1074636.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev842139.app1074636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; a stopped service with a real title
                // showing gets blank text instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null  && audioService.getState() == AudioService.State.Stopped
                        && (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev842139.app1074636.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app1074636.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is skipped; an ERROR broadcast shows its message in the title, if
                // it carries one.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1074636.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.action.LOAD", null,
                this, Audio628169_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", "Audio628169_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when it does not load
        // the saved file, for example when it is older than the age limit.
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.action.SAVE", null,
                this, Audio628169_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074636.PlaylistManager.extra.FILENAME", "Audio628169_playlist.json");

        // The list is published to the manager before the SAVE request, so the request carries
        // only the file name.
        Audio628169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Pause shows only while the service plays this playlist; any other case shows play.
        boolean isPlayingMine = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingMine) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingMine) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other
            // value reset the drawable and use the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted
            // primary, OFF and others secondary.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the text instead of queuing several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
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

    private boolean timeBlinkOn = false;

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is updated even when no view exists, so it can be saved and restored.
        statusText = titleText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void showTimeProgress() {
        // Blinking starts only when the time view is already cached.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and current playback, in the
     * background, returning whether any record changed so onPostExecute can redraw.
     */
    final class SyncCacheTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Must be set before execute; doInBackground reads the playlist and services through it.
         */
        Audio628169 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean cacheInitialized = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // For another playlist an empty item is used, so no row counts as current.
                    AudioItem serviceAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // The loop stops early once the task is cancelled.
                    for (int k = 0, count = activity.playlist.size(); k < count && !isCancelled(); ++k) {
                        AudioItem playlistAudioItem = activity.playlist.getItem(k);
                        if (playlistAudioItem != null) {
                            String uri = playlistAudioItem.uri;
                            boolean isCurrentTrack = playlistAudioItem.isSameAs(serviceAudioItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                boolean isDownloaded = false;
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isFile) {

                                    // A file entry becomes unplayable when caching is off, its
                                    // path is empty, or the file is missing.
                                    if (!(cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(uri)).exists())) {

                                        activity.audioCacheService.setPlayable(uri, false);
                                        isDownloaded = true;
                                    }
                                }
                                else {
                                    // A downloaded entry is playable if its file exists, otherwise
                                    // its status goes back to NONE.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean isDownloaded2 = cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.path != null && cacheItem.path.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(uri)).exists();
                                        if (isDownloaded2) {
                                            activity.audioCacheService.setPlayable(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.Status.NONE);
                                        }
                                        isDownloaded = true;
                                    }
                                }

                                CacheItem.Status queuedStatus = cacheItem.status;
                                // With auto-download on, queued remote non-live items are enqueued
                                // again.
                                if (autoDownload && queuedStatus == CacheItem.Status.QUEUED) {
                                    if (playlistAudioItem.isRemote() && !playlistAudioItem.stream.isShoutcast()) {
                                        activity.audioCacheService.enqueueDownload(uri);
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track becomes STOPPED.
                                    if (queuedStatus == CacheItem.Status.PLAYING ||
                                            queuedStatus == CacheItem.Status.STREAMING) {
                                        if (!isCurrentTrack || !isCurrentPlaylist) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            isDownloaded = true;
                                        }
                                    }
                                }

                                cacheInitialized = isDownloaded || cacheInitialized;
                            }

                            // The service's current row is marked STREAMING, PLAYING or PAUSED
                            // from its live state.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    cacheInitialized = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    cacheInitialized = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; play states are left alone.
                    for (int k = 0, count = activity.playlist.size(); k < count && !isCancelled(); ++k) {
                        AudioItem playlistAudioItem = activity.playlist.getItem(k);
                        if (playlistAudioItem != null) {
                            String uri = playlistAudioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isFile) {

                                    boolean isValid = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!isValid) {
                                        activity.audioCacheService.setPlayable(uri, false);
                                        cacheInitialized = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean isValid = cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.path != null && cacheItem.path.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(uri)).exists();
                                        if (isValid) {
                                            activity.audioCacheService.setPlayable(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        cacheInitialized = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return cacheInitialized;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when a record changed and the task was not cancelled.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            /* Get the service instance from the binder */
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service, read with get().
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this one and reset.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // With the same playlist the local field adopts the service's instance, so
                    // both share one cursor and state from then on.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An AutoPlayTrack request made at launch is played now that the service is
                // connected, then both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            /* Get the service instance from the binder */
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // The current cache file is set first, then this screen's own cache file is merged in
            // and deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio628169_cache.dat");

            // Each connection starts a new sync task; onStop cancels the one held here.
            cacheSyncTask = new SyncCacheTask();
            cacheSyncTask.activity = Audio628169.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears the pending cache request with the connection.
            cacheRequest = null;
        }
    };

    private TimeBlinker timeBlinker = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips the time view between visible and invisible, so while the blinker
                // runs the elapsed time flashes.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private SeekBar seekBar;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    // -1 shows 0:00; the seek bar clamps the -1 progress to its minimum.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                    else {
                        seekBar.setProgress(newPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Rescheduling stops once the service is not playing, ending the chain.
                        seekBar.postDelayed(progressUpdater, 1000L); /* only update seek bar while playing */
                    }
                }
            }
        }
    };

}
