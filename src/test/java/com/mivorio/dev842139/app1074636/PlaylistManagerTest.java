package com.mivorio.dev842139.app1074636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import remotehost.RemoteHost;

/** A playlist manager's LOAD, EXPAND, SAVE and CANCEL, sent as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = "com.mivorio.dev842139.app1074636.Audio628169.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev842139.app1074636.PlaylistManager.extra.";
    private static final String FILE = "Audio628170_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private Device device;
    private RemoteHost remoteHost;

    @Before
    public void setUp() throws Exception {
        remoteHost = RemoteHost.start(new File("stubs/remote-host/files"));
        device = new Device();
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + answer);
        }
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
        answers.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        device.run();
        List<String> names = new ArrayList<>();
        for (Intent answer : answers) {
            String status = answer.getStringExtra(EXTRA + "STATUS");
            names.add(answer.getAction().substring(ACTION.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private Intent intent(String action) {
        return new Intent(ACTION + "action." + action, null, app, Audio628169_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand() {
        Playlist.Builder template = new Playlist.Builder(app);
        template.name = "Audio628170/playlist_1";
        template.playlistId = "com.mivorio.dev842139.app1074636.Audio628170";
        Audio628169_PlaylistManager.setCurrentPlaylist(template.build());
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio628170_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio628170_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio628170_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio628170_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAgeMillis) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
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
        assertEquals(expanded, titles(Audio628169_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Audio628169_PlaylistManager.readStatus(app));

        Audio628169_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load(86400000L)));
        Playlist loaded = Audio628169_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded, titles(loaded));
        assertEquals("com.mivorio.dev842139.app1074636.Audio628170", loaded.playlistId);
        assertEquals("http://localhost:8642/files/episode_1.wav", loaded.getUriAt(2));
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(load(86400000L)));

        send(expand());
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(load(1L)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load(0L)));
    }

    @Test
    public void aFailedOrCancelledExpansionIsAnError() {
        remoteHost.stop();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(expand()));

        assertEquals("ERROR CANCELLED_EXPANDING", send(intent("CANCEL"), expand()).get(0));
        assertTrue(!app.getFileStreamPath(FILE).exists());
    }
}
