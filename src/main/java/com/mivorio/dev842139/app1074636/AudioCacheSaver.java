package com.mivorio.dev842139.app1074636;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map the cache service registered under a file name to that file of the app's
 * storage, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends CacheWorker {

    private static final String BROADCAST = PREFIX + "AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notice is shown before the command is handed to super.
        showForeground(R.string.cache_saving);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.Keys.FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // A file name with no registered map replies ERROR without touching the file.
        send(reply(BROADCAST + (map != null && write(map, fileName) ? "SAVED" : "ERROR"), intent));
    }

    /** Writes the map to a new file, which then replaces the old one. */
    boolean write(AudioCacheMap map, String fileName) {
        // Writing to the .part file first leaves the old file whole if the write fails; the rename
        // then puts the new one in its place.
        String partName = fileName + ".part";
        try (OutputStream out = openFileOutput(partName, MODE_PRIVATE)) {
            map.write(out);
        } catch (IOException e) {
            return false;
        }
        // A failed rename returns false, so the reply is ERROR even though the .part file was
        // written.
        return getFileStreamPath(partName).renameTo(getFileStreamPath(fileName));
    }
}
