/*
 * Checks the Audio628170 screen, whose list is expanded from tracks and a feed that a RemoteHost
 * serves, started before each test and stopped after it. The tests rewrite the saved
 * Audio628170_playlist.json to tell a list loaded from the file apart from a freshly expanded one.
 * Renaming a track marks the loaded list, and backdating its timestamp makes it stale. Further
 * tests cover the refresh item, leaving and returning to the screen, and a track-info lookup that
 * carries on through a rotation.
 */
package com.mivorio.dev842139.app1074636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import remotehost.RemoteHost;

/** A screen whose list expands a podcast feed: its list is expanded, saved, loaded and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableListTest {

    /**
     * These are the five titles a fresh expansion yields, in row order.
     */
    private static final List<String> EXPANDED = Arrays.asList("Tone D", "Tone E", "episode_1", "episode_2", "Radio Station");
    private static final String FILE = "Audio628170_playlist.json";
    private RemoteHost remoteHost;

    @Before
    public void setUp() throws Exception {
        remoteHost = RemoteHost.start(new File("stubs/remote-host/files"));
    }

    @After
    public void tearDown() {
        remoteHost.stop();
    }

    private static File saved(Screen screen) {
        return screen.activity.getFileStreamPath(FILE);
    }

    /** Renames a track in the saved list, so a list read from the file can be told apart. */
    private static void renameSavedTrack(Screen screen) throws Exception {
        String text = new String(Files.readAllBytes(saved(screen).toPath()), StandardCharsets.UTF_8);
        // Only the quoted title changes, so the file still parses, and a list showing Saved D must
        // have been read from it.
        Files.write(saved(screen).toPath(), text.replace("\"Tone D\"", "\"Saved D\"").getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the saved list two days old. */
    private static void ageSavedList(Screen screen) throws Exception {
        String text = new String(Files.readAllBytes(saved(screen).toPath()), StandardCharsets.UTF_8);
        // Two days is 2 × 86,400,000 = 172,800,000 ms before now.
        long old = System.currentTimeMillis() - 2 * 86400000L;
        // Only the first timestamp field in the text is replaced.
        Files.write(saved(screen).toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old)
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aNewListIsExpandedAndSavedThenLoadedWhileFreshAndExpandedWhenStale() throws Exception {
        Screen screen = new Screen(Audio628170.class);
        assertEquals(EXPANDED, screen.rows());
        assertTrue(saved(screen).exists());

        renameSavedTrack(screen);
        // The file is still fresh, so this screen loads it and shows the renamed title.
        Screen fresh = new Screen(Audio628170.class);
        assertEquals("Saved D", fresh.rows().get(0));

        ageSavedList(fresh);
        // The file is now two days old, so the screen expands again and the original titles
        // return.
        Screen stale = new Screen(Audio628170.class);
        assertEquals(EXPANDED, stale.rows());
    }

    @Test
    public void refreshExpandsAgainAndItsSpinnerStopsWithTheAnswer() throws Exception {
        Screen screen = new Screen(Audio628170.class);
        renameSavedTrack(screen);
        screen.chooseFromMenu(R.id.refresh);
        assertEquals(EXPANDED, screen.rows());
        assertFalse(screen.menuItem(R.id.refresh).isActionViewExpanded());

        // Selecting the item without running the device shows its action view expanded while the
        // expansion is pending. The action view collapses once the device runs and the answer
        // arrives.
        screen.activity.onOptionsItemSelected(screen.menuItem(R.id.refresh));
        assertTrue(screen.menuItem(R.id.refresh).isActionViewExpanded());
        screen.device.run();
        assertFalse(screen.menuItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void leavingSavesAndComingBackReloadsOrReexpandsByTheSavedStatus() throws Exception {
        Screen screen = new Screen(Audio628170.class);
        // The file is deleted first, so its reappearance shows that leaving the screen writes it.
        assertTrue(saved(screen).delete());
        screen.controller.pause().stop();
        screen.device.run();
        assertTrue(saved(screen).exists());

        renameSavedTrack(screen);
        // With the stored status left as written on leaving, coming back loads the renamed file.
        screen.controller.restart().start().resume();
        screen.device.run();
        assertEquals("Saved D", screen.rows().get(0));

        screen.controller.pause().stop();
        screen.device.run();
        // Setting the stored STATUS to EXPANDED makes the next return expand anew, bringing the
        // original titles back.
        screen.activity.getSharedPreferences("com.mivorio.dev842139.app1074636.Audio628170.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        screen.controller.restart().start().resume();
        screen.device.run();
        assertEquals(EXPANDED, screen.rows());
    }

    @Test
    public void aTrackInfoLookupUnderWayGoesOnAfterARotationBeforeTheListIsBack() {
        Screen screen = new Screen(Audio628170.class);
        // The lookup is only picked and not run, so it is still under way when the activity is
        // recreated.
        screen.pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        // The system shows the managed progress dialog again; Robolectric leaves that to us.
        screen.activity.showDialog(3);
        screen.device.run();
        // Once the device runs, dialog 2 shows row 0's title, which shows the lookup finished in
        // the new activity.
        Dialog info = shadowOf(screen.activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone D", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
