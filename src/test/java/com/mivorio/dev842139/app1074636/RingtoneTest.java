/*
 * Checks, per screen kind, the context-menu entries that make a row's track the ringtone,
 * notification or alarm sound. The track is copied into the media store under the matching folder,
 * flagged with the matching column, and set as the system default of that type. screen(...)
 * arranges the write-settings and storage permissions for each test. Before each action,
 * expectSound fixes the id the next insert gets and captures the bytes written to it. Further
 * tests cover the detour through the system write-settings screen, a refused storage permission
 * and a live-stream row.
 */
package com.mivorio.dev842139.app1074636;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** Setting a row's track as the ringtone, notification sound or alarm sound. */
public class RingtoneTest extends ScreenTest {

    public RingtoneTest(Kind kind) {
        super(kind);
    }


    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package: allowed gives MODE_ALLOWED,
     * otherwise MODE_ERRORED.
     */
    private static void allowWriteSettings(Context context, boolean allowed) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Opens the screen first, then applies the permissions; passing false for storage only skips
     * the grant.
     */
    private Screen screen(boolean mayWriteSettings, boolean mayWriteStorage) {
        Screen screen = open();
        allowWriteSettings(screen.activity, mayWriteSettings);
        if (mayWriteStorage) {
            shadowOf(screen.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return screen;
    }

    /**
     * nextSound is the id for the next insert and grows by one per expectSound call, so three
     * sounds in one test get ids 1, 2 and 3; copy holds the bytes written for the latest one.
     */
    private int nextSound = 1;
    private ByteArrayOutputStream copy;

    /** The media store here is Robolectric's stand-in: it records inserts and hands out streams. */
    private Uri expectSound(Screen screen) {
        ShadowContentResolver mediaStore = shadowOf(screen.activity.getContentResolver());
        // The insert id is fixed before the Uri is built, so the Uri the app's insert returns is
        // the one whose output stream is registered below.
        mediaStore.setNextDatabaseIdForInserts(nextSound);
        Uri sound = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, nextSound++);
        // A new buffer per sound keeps bytes from earlier copies out of the comparison.
        copy = new ByteArrayOutputStream();
        mediaStore.registerOutputStream(sound, copy);
        return sound;
    }

    private void assertDefaultIsTheTrack(Screen screen, Uri sound, int type, String soundKind, String folder) throws Exception {
        // The system default of the given type must be the Uri of the inserted sound.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(screen.activity, type));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(screen.activity.getContentResolver()).getInsertStatements();
        // Only the latest insert is checked, which is the one the preceding action made, since
        // each action follows its own expectSound call.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        // soundKind names the boolean column that must be true, and folder the relative path
        // expected, such as Environment.DIRECTORY_ALARMS for an alarm.
        assertTrue(values.getAsBoolean(soundKind));
        assertEquals(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The bytes written must equal the kind's first asset, the track these tests use for row
        // 0.
        try (InputStream track = screen.activity.getAssets().open(kind.firstAsset)) {
            assertArrayEquals(track.readAllBytes(), copy.toByteArray());
        }
    }

    @Test
    public void eachKindOfSoundBecomesTheCopiedTrack() throws Exception {
        // All three types are set from row 0 in turn, each with its own expected id and buffer.
        Screen screen = screen(true, true);
        Uri sound = expectSound(screen);
        screen.chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
        assertDefaultIsTheTrack(screen, sound, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES);
        sound = expectSound(screen);
        screen.chooseFromContextMenu(0, R.string.audio_context_menu_notification_sound);
        assertDefaultIsTheTrack(screen, sound, RingtoneManager.TYPE_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        sound = expectSound(screen);
        screen.chooseFromContextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertDefaultIsTheTrack(screen, sound, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedAndTheChoiceResumes() throws Exception {
        Screen screen = screen(false, true);
        Uri sound = expectSound(screen);
        // With write settings denied, choosing the entry shows a dialog whose positive button
        // leads to the system screen.
        screen.chooseFromContextMenu(0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The run lets the click's work finish before the started activity is read.
        screen.device.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The request code is checked as a fixed value, and no alarm default exists before the
        // user returns.
        assertEquals(50, settings.requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_ALARM));

        // The op is granted before the result is delivered, so after RESULT_OK and a run the
        // pending alarm choice completes with the sound prepared earlier.
        allowWriteSettings(screen.activity, true);
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        screen.device.run();
        assertDefaultIsTheTrack(screen, sound, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void storagePermissionRefusedSetsNothing() {
        Screen screen = screen(true, false);
        // Write settings are allowed but storage is not granted, so choosing the ringtone requests
        // WRITE_EXTERNAL_STORAGE.
        screen.chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The denial is delivered by hand with the request's own code; after the run no ringtone
        // default has been set.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        screen.device.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsRefused() {
        Screen screen = screen(true, true);
        // stationRow is the kind's live station row; choosing it must toast the live-stream
        // message naming the notification sound and leave that default unset.
        screen.chooseFromContextMenu(kind.stationRow, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.activity.getString(R.string.unable_to_set_live_stream,
                screen.activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
