/*
 * Exercises the download-cache entries of the context menu on the remote row of each Kind that the
 * ScreenTest parent supplies. The cases are downloading for later or for playing, deleting,
 * cancelling, resetting progress, failing while the host is down, and saving and loading the cache
 * map. Each test opens a screen, picks menu entries, and checks the CacheSettings record for the
 * row's URI, the copied file, the player and the notification manager. Most tests assert right
 * after chooseFromContextMenu. The cancel test instead picks both entries and then runs the device
 * itself.
 */
package com.mivorio.dev842139.app1074636;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import remotehost.RemoteHost;

/** A screen's download cache entries, with the remote-host stand-in serving its remote tracks. */
public class DownloadCacheTest extends ScreenTest {

    public DownloadCacheTest(Kind kind) {
        super(kind);
    }


    /**
     * The URI comes from the player's playlist, so the cache record and file are looked up under
     * the same key the player uses.
     */
    private String uri(Screen screen) {
        return screen.player().getPlaylist().getUriAt(kind.remoteRow);
    }

    private CacheItem record(Screen screen) {
        return CacheSettings.getCache().getItem(uri(screen));
    }

    private String entry(Screen screen, int titleId) {
        return screen.activity.getString(titleId);
    }

    private void assertDownloadedAndNotificationGone(Screen screen) throws Exception {
        File copy = CacheSettings.getCachedFile(uri(screen));
        // The cached copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/remote-host/files", REMOTE_FILE).toPath()),
                Files.readAllBytes(copy.toPath()));
        // Device cancels the notification of a self-stopped service only when its foreground was
        // not stopped. Asserting both this and zero active notifications shows the service removed
        // it itself.
        assertTrue(shadowOf(screen.device.service(AudioCacheService.class)).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) screen.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
        Screen screen = open();
        screen.chooseFromContextMenu(kind.remoteRow, R.string.audio_context_menu_download_and_play);
        assertDownloadedAndNotificationGone(screen);
        assertEquals(AudioService.State.Playing, screen.player().getState());
        assertEquals(uri(screen), screen.player().getCurrentItem().uri);
        // Not streaming means the player took the downloaded copy rather than the remote URI.
        assertFalse(screen.player().isStreaming());
    }

    @Test
    public void downloadForLaterThenDeleteIt() throws Exception {
        Screen screen = open();
        screen.chooseFromContextMenu(kind.remoteRow, R.string.audio_context_menu_download);
        assertDownloadedAndNotificationGone(screen);
        assertEquals(AudioService.State.Stopped, screen.player().getState());
        // Once the copy exists, menu entries 5 and 6 are play and delete download; these offsets
        // follow the menu's order.
        assertEquals(Arrays.asList(entry(screen, R.string.audio_context_menu_play), entry(screen, R.string.audio_context_menu_delete_download)),
                screen.contextMenuEntries(kind.remoteRow).subList(5, 7));

        File copy = CacheSettings.getCachedFile(uri(screen));
        screen.chooseFromContextMenu(kind.remoteRow, R.string.audio_context_menu_delete_download);
        assertFalse(copy.exists());
        // After deleting, the file is gone and the download entry is offered again.
        assertTrue(screen.contextMenuEntries(kind.remoteRow).contains(entry(screen, R.string.audio_context_menu_download)));
    }

    @Test
    public void aTrackAlreadyDownloadedIsNotFetchedAgainAndLeavesNoNotification() throws Exception {
        Screen screen = open();
        screen.chooseFromContextMenu(kind.remoteRow, R.string.audio_context_menu_download);
        // The same URI is queued again after its download has finished; the copy and the absence
        // of notifications must be unchanged afterwards.
        screen.device.service(AudioCacheService.class).enqueueDownload(uri(screen));
        screen.device.run();
        assertDownloadedAndNotificationGone(screen);
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        Screen screen = open();
        // Both picks happen before the device runs, so the cancel reaches the download while it is
        // still queued.
        screen.pickFromContextMenu(kind.remoteRow, R.string.audio_context_menu_download);
        screen.pickFromContextMenu(kind.remoteRow, R.string.audio_context_menu_cancel_download);
        screen.device.run();
        assertEquals(CacheItem.Status.CANCELLED, record(screen).status);
        assertFalse(record(screen).isFile);
        assertTrue(shadowOf(screen.device.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void resetProgressStartsTheTrackOver() {
        Screen screen = open();
        screen.chooseFromContextMenu(kind.remoteRow, R.string.audio_context_menu_download_and_play);
        // Advancing the clock 400 ms plays 400 ms of the 1000 ms track before the pause, so the
        // stored progress is at least 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        screen.click(R.id.pause);
        assertTrue(record(screen).progress >= 400);

        // Resetting sets both the record's progress and the player's position back to zero.
        screen.chooseFromContextMenu(kind.remoteRow, R.string.audio_context_menu_reset_progress);
        assertEquals(0, record(screen).progress);
        assertEquals(0, screen.player().getPosition());
    }

    @Test
    public void aFailedDownloadIsReportedAndLeavesNoNotification() {
        Screen screen = open();
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_INTENT_ERROR);
        // IntentFilter matching requires every category of an intent to be in the filter, so
        // CATEGORY_DEFAULT is added in case the error broadcast carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(AudioCacheService.Keys.FILE));
            }
        }, filter);
        // With the host stopped, the fetch of the remote file fails.
        remoteHost.stop();
        screen.chooseFromContextMenu(kind.remoteRow, R.string.audio_context_menu_download);
        assertEquals(CacheItem.Status.ERROR, record(screen).status);
        assertEquals(1, errors.size());
        // Formatting download_failed with an empty second argument gives the text before the
        // failure reason, so the message only has to start with it.
        assertTrue(errors.get(0), errors.get(0).startsWith(screen.activity.getString(R.string.download_failed, uri(screen), "")));
        NotificationManager notifications = (NotificationManager) screen.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void theCacheMapIsSavedAndLoadedAcrossARestart() {
        Screen screen = open();
        screen.chooseFromContextMenu(kind.remoteRow, R.string.audio_context_menu_download);
        // The map is saved while the services still hold it, before the screen is destroyed and
        // the device runs.
        screen.activity.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, screen.activity, AudioCacheService.class));
        screen.controller.pause().stop().destroy();
        screen.device.run();

        // A new process: no cache maps in memory, new services.
        Screen restarted = open();
        // Loading the saved map lets the new process find the file again, which the menu shows by
        // offering delete download.
        restarted.activity.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, restarted.activity, AudioCacheService.class));
        restarted.device.run();
        assertTrue(record(restarted).isFile);
        assertTrue(restarted.contextMenuEntries(kind.remoteRow).contains(entry(restarted, R.string.audio_context_menu_delete_download)));
    }
}
