/*
 * Drives each screen's playlist manager service directly. The four managers are given as
 * parameters together with their static setter and getter for the playlist in use. Intents named
 * from the screen's action prefix are started on the application and run by Device. A receiver
 * registered in setUp collects the answers, and send turns each one into its name followed by its
 * STATUS extra when present. The tests check the stored preference status, the saved
 * Audio628170_playlist.json and the manager's playlist after expanding, loading, cancelling,
 * truncating the file, and a player waiting on an expansion.
 */
package com.mivorio.dev842139.app1074636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import remotehost.RemoteHost;

/** Each screen's playlist manager: its LOAD, EXPAND, SAVE and CANCEL, sent as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Runs are labelled by screen name. Audio628171's manager exposes its playlist through
     * setLoadedPlaylist and getLoadedPlaylist instead of the current-playlist pair.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {"Audio628169", Audio628169_PlaylistManager.class, (Consumer<Playlist>) Audio628169_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio628169_PlaylistManager::getCurrentPlaylist},
                {"Audio628170", Audio628170_PlaylistManager.class, (Consumer<Playlist>) Audio628170_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio628170_PlaylistManager::getCurrentPlaylist},
                {"Audio628171", Audio628171_PlaylistManager.class, (Consumer<Playlist>) Audio628171_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio628171_PlaylistManager::getLoadedPlaylist},
                {"Audio628172", Audio628172_PlaylistManager.class, (Consumer<Playlist>) Audio628172_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio628172_PlaylistManager::getCurrentPlaylist},
        });
    }

    /**
     * Every extra key sent and the STATUS key read back is this prefix followed by a name.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.";
    private final String action;
    private final Class<?> manager;
    private final Consumer<Playlist> setCurrentPlaylist;
    private final Supplier<Playlist> currentPlaylist;
    /**
     * Every manager is given the same file name, that of the Audio628170 list.
     */
    private static final String FILE = "Audio628170_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private Device device;
    private RemoteHost remoteHost;

    public PlaylistManagerTest(String screen, Class<?> manager, Consumer<Playlist> setCurrentPlaylist,
                               Supplier<Playlist> currentPlaylist) {
        // The trailing dot lets actions and broadcasts append their names directly; for example,
        // Audio628169 gives ...Audio628169.PlaylistManager.action.LOAD.
        this.action = "com.mivorio.dev842139.app1074636." + screen + ".PlaylistManager.";
        this.manager = manager;
        this.setCurrentPlaylist = setCurrentPlaylist;
        this.currentPlaylist = currentPlaylist;
    }

    @Before
    public void setUp() throws Exception {
        remoteHost = RemoteHost.start(new File("stubs/remote-host/files"));
        device = new Device();
        IntentFilter filter = new IntentFilter();
        // The five answer names the tests compare against are each registered as a broadcast
        // action.
        for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(action + "broadcast." + answer);
        }
        // A category on an answer intent only matches if the filter lists it, so CATEGORY_DEFAULT
        // is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        remoteHost.stop();
    }

    /** Sends the intents, lets the manager work, and returns its answers' names and statuses. */
    private List<String> send(Intent... intents) {
        // Answers from an earlier send are cleared, so the result holds only this call's answers.
        answers.clear();
        for (Intent intent : intents) {
            // Every intent is started before the device runs, so with CANCEL then EXPAND both are
            // queued before either is handled.
            app.startService(intent);
        }
        device.run();
        List<String> names = new ArrayList<>();
        for (Intent answer : answers) {
            String status = answer.getStringExtra(EXTRA + "STATUS");
            // Stripping the prefix and "broadcast." leaves a name such as PLAYLIST_NOT_LOADED, and
            // a STATUS of STALE turns it into PLAYLIST_NOT_LOADED STALE.
            names.add(answer.getAction().substring(action.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private Intent intent(String name) {
        return new Intent(action + "action." + name, null, app, manager)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand() {
        Playlist.Builder template = new Playlist.Builder(app);
        template.name = "Audio628170/playlist_1";
        template.playlistId = "com.mivorio.dev842139.app1074636.Audio628170";
        // Building this intent also sets a template playlist with only a name and the Audio628170
        // id on the manager, and the loaded list later keeps that id.
        setCurrentPlaylist.accept(template.build());
        // The resource arrays are Audio628170's, and SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED
        // follow PLAYLIST_EXPANDED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio628170_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio628170_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio628170_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio628170_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAgeMillis) {
        // The tests pass one day (86,400,000 ms), 1 ms or 0; with 0, a file that was stale under 1
        // ms still loads.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** The status the manager stored for the screens to read. */
    private String status() {
        // Dropping the trailing dot gives the preferences name, for example
        // ...Audio628170.PlaylistManager.
        return app.getSharedPreferences(action.substring(0, action.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandsAFeedSavesTheListAndLoadsItBack() {
        List<String> expanded = Arrays.asList("Tone D", "Tone E", "episode_1", "episode_2", "Radio Station");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand()));
        assertEquals(expanded, titles(currentPlaylist.get()));
        assertEquals(PlaylistStatus.SAVED.name(), status());

        // Clearing the playlist first shows that the list after LOAD was read from the file.
        setCurrentPlaylist.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load(86400000L)));
        Playlist loaded = currentPlaylist.get();
        assertEquals(expanded, titles(loaded));
        assertEquals("com.mivorio.dev842139.app1074636.Audio628170", loaded.playlistId);
        // Row 2 is the first feed episode, and its URI points at the file served by the host.
        assertEquals("http://localhost:8642/files/episode_1.wav", loaded.getUriAt(2));
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(load(86400000L)));

        send(expand());
        // Sleeping 5 ms makes the saved file older than the 1 ms limit.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(load(1L)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load(0L)));
    }

    @Test
    public void aFailedOrCancelledExpansionIsAnError() {
        remoteHost.stop();
        // With the host stopped, the feed cannot be fetched, so the expansion fails.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(expand()));

        // CANCEL queued just before EXPAND ends the expansion as cancelled, and no file is
        // written.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), send(intent("CANCEL"), expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), status());
        assertTrue(!app.getFileStreamPath(FILE).exists());

        Intent withoutTitles = expand();
        withoutTitles.removeExtra(EXTRA + "TITLES_RES_ID");
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(withoutTitles));
    }

    @Test
    public void aPartlySavedFileIsNotLoaded() throws Exception {
        send(expand());
        File file = app.getFileStreamPath(FILE);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Cutting the text at its last "end" leaves a partly written file, which loading reports
        // as ERROR_LOADING.
        Files.write(file.toPath(), text.substring(0, text.lastIndexOf("end")).getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(load(0L)));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), status());
    }

    @Test
    public void aPlayerWaitingForTheListPlaysTheExpandedOne() {
        // The PendingIntent wraps an EXPAND, and building it sets the template playlist. After
        // send runs everything, the player plays row 2 of the expanded list, episode_1.
        Intent play = new Intent("com.mivorio.dev842139.app1074636.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_ID", "com.mivorio.dev842139.app1074636.Audio628170")
                .putExtra("com.mivorio.dev842139.app1074636.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev842139.app1074636.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, expand(), 0));
        send(play);
        AudioService player = device.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("episode_1", player.getCurrentItem().title);
    }
}
