/*
 * onHandleIntent reads the track, its playlist folder and the sound type from extras, and hands
 * them to copyToSharedStorage. That method inserts a media store row and streams the track's bytes
 * into it, with open choosing where the bytes come from. The returned content URI then becomes the
 * default for the type. An IOException or RuntimeException anywhere in that path becomes an ERROR
 * broadcast that names the sound type, so a failure still ends in a local broadcast.
 */
package com.mivorio.dev842139.app1074636;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the system's ringtone, notification sound or alarm sound: it copies the track (a
 * bundled asset of the playlist's folder, a local file, or a remote track's downloaded copy) to the shared folder of that
 * kind of sound, registers the copy with the media store as that kind, and makes it the default
 * for the type. It replies RINGTONE_SET, or ERROR with its message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The same prefix forms the extra keys and the reply actions.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app1074636.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type extra sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // The default is changed only after the copy is fully written, so a failed copy never
            // changes the current sound.
            Uri sound = copyToSharedStorage(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            // Fills the message's two placeholders with the localized type name and the
            // exception's message, which may be null.
            reply.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound,
                    getString(typeName(type)), e.getMessage()));
        }
        // Receivers match this reply only if their filter lists the default category.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Gives the string resource that names a sound type in error messages. Any type other than
     * notification or alarm reads as ringtone.
     */
    private static int typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    /**
     * Gives the public Environment folder for each type. As in typeName, any other value maps to
     * the ringtones folder.
     */
    private static String sharedFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * An asset path is resolved against the playlist folder. A remote track must already have a
     * cached download. Any other track treats item.uri as a local file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        if (item.isRemote()) {
            File cached = CacheSettings.getCachedFile(item.uri);
            if (cached == null) {
                throw new IOException(getString(R.string.track_not_downloaded));
            }
            return new FileInputStream(cached);
        }
        return new FileInputStream(item.uri);
    }

    /** Registers a copy of the track with the media store as that kind of sound, and writes it. */
    @SuppressWarnings("deprecation")
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // The file name is whatever follows the last slash, so "a/b/song.mp3" gives "song.mp3".
        // With no slash, lastIndexOf returns -1 and the whole uri is used.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // guessContentTypeFromName returns null for an unknown extension, which leaves the column
        // null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Each of the three known types sets exactly one of these flags. Any other type sets all
        // three to false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the media store places the file by RELATIVE_PATH. Earlier versions need
        // an absolute DATA path in the public folder, and that folder is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, sharedFolder(type));
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(sharedFolder(type)), name);
            target.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        }
        // insert returns null when the row cannot be made, and the file name then becomes the
        // exception's message.
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null) {
            throw new IOException(name);
        }
        // Both streams are closed whether the copy finishes or fails. The row already exists
        // before any bytes are written.
        try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(sound)) {
            byte[] buffer = new byte[16 * 1024];
            // Copies in 16 KiB chunks until read returns -1.
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        }
        return sound;
    }
}
