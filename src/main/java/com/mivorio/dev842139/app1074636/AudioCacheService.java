/*
 * Runs as an Android service that keeps an in-memory AudioCacheMap of source URIs to cached audio
 * items. It starts downloads, loads and saves by sending intents to the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Four inner receivers take
 * those services' local broadcasts, update the active cache and its bookkeeping, and re-broadcast
 * the service's own events. State shared across these paths includes currentFileName, pendingUrls
 * and the activeDownloads counter, which drives the foreground notification. The loading, saving
 * and queued file names keep loads and saves from being started twice. onCreate must register the
 * receivers before any result arrives, and onDestroy unregisters them before saving any unsaved
 * changes.
 */
package com.mivorio.dev842139.app1074636;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Manages the audio download cache.
//
// Requests are made to this Service via Intents, and the service manages downloading
// and keeping track of status to avoid duplicate downloads.
//

public class AudioCacheService extends Service implements CacheStatusCallback {
    /**
     * Name of the cache file that the active cache belongs to; empty until switchCache sets it.
     * Downloader broadcasts are matched against it through their AUDIO_CACHE_FILENAME extra to
     * decide whether a result concerns the active cache or must be merged elsewhere.
     */
    private String currentFileName = "";

    /**
     * True only when the key is in pendingUrls. The null check is needed because every removal
     * path sets pendingUrls back to null once the set is empty, so null simply means nothing is
     * pending.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every call must be matched by one stopForegroundNotification. The same notification id is
     * used here and for progress updates, so repeated calls replace a single notification instead
     * of stacking new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The counter is clamped at zero so an unmatched extra call cannot push it negative. Example:
     * two downloads raise it to 2; the first finish drops it to 1 and the notification stays; the
     * second drops it to 0, which saves the cache if it changed and removes the notification.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Handles the five downloader broadcasts. Each one is acted on only when FROM_URI is non-empty
     * and either the broadcast names the current cache file or the active cache already tracks
     * that URI. Results for other URIs are ignored, apart from the merge hand-off in the
     * DOWNLOADED branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions are tested in separate if blocks, but at most one can match because an
            // intent carries a single action string.
            String action = intent.getAction();
            String fileName = intent.getStringExtra(Keys.AUDIO_CACHE_FILENAME);
            boolean isForCurrentFile = fileName != null
                  && fileName.equals(currentFileName);
            // Marks the item DOWNLOADING and adds the URI to pendingUrls, which is a set, so a
            // repeat is harmless. It then re-broadcasts the event as BROADCAST_INTENT_DOWNLOADING
            // with the destination path.
            if ("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(Keys.FROM_URI);
                if (from != null && from.length() > 0
                        && (isForCurrentFile
                            || cache.isTracked(from))) {
                    String path = intent.getStringExtra(Keys.TO_PATH);
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    addPending(from);
                    AudioCacheService.this.broadcastDownloading(from, path);
                }
            }
            if ("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(Keys.FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isForCurrentFile
                            || cache.isTracked(from)) {

                        String path = intent.getStringExtra(Keys.TO_PATH);
                        // The item is marked playable before its status moves to DOWNLOADED.
                        cache.setPlayable(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // The caller's PendingIntent is fired only when the AUTOPLAY extra is
                        // true. A cancelled PendingIntent is swallowed so the rest of the
                        // completion handling still runs.
                        boolean autoplay = intent.getBooleanExtra(Keys.AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(Keys.AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // This must be worked out before the URI is removed from pendingUrls
                        // below, because isPending would return false afterwards and the
                        // foreground count taken for this download would never be released.
                        boolean touchForeground = isForCurrentFile || isPending(from);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from, path);
                        if (touchForeground) {
                            stopForegroundNotification();
                        }
                    }

                    // When the finished download names a different cache file, or none, the result
                    // is forwarded to AudioCacheUpdater. This runs whether or not the active cache
                    // tracks the URI.
                    if (!isForCurrentFile) {
                        // The file download finished, but the cache this was downloaded for is no
                        // longer active.  Send off to the helper to merge the result.
                        String toPath = intent.getStringExtra(Keys.TO_PATH);
                        // All three values must be non-empty. If any is missing, the result is
                        // dropped without a broadcast.
                        if (fileName != null
                                && !fileName.isEmpty()
                                && from != null
                                && !from.isEmpty()
                                && toPath != null
                                && !toPath.isEmpty()) {
                            // The merge intent first copies every extra of the original broadcast,
                            // including the autoplay ones, and then sets the cache file name, KEY
                            // and PATH explicitly.
                            final Intent mergeIntent = new Intent(
                                    "com.mivorio.dev842139.app1074636.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                mergeIntent.putExtras(extras);
                            }
                            mergeIntent.putExtra(Keys.AUDIO_CACHE_FILENAME, fileName);
                            mergeIntent.putExtra(Keys.KEY, from);
                            mergeIntent.putExtra(Keys.PATH, toPath);
                            // The target is started as a foreground service. On Android O and
                            // later, such a service must call startForeground soon after starting
                            // or the system stops it.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    mergeIntent);
                        }
                    }
                }
            }
            // Updates the shared progress notification. The text is the last segment of TO_PATH.
            // Example: "/a/b/track.mp3" gives "track.mp3". A backslash is used only when the path
            // has no '/', a path with neither separator is shown whole, and a null path gives
            // empty text.
            if ("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra(Keys.FROM_URI);
                if (from != null
                        && from.length() > 0
                        && (isForCurrentFile
                            || cache.isTracked(from))) {
                    // Both values default to 0 when missing. They are cast to int for setProgress,
                    // so they are exact only up to Integer.MAX_VALUE bytes.
                    long progress = intent.getLongExtra(Keys.PROGRESS_BYTES, 0);
                    long maxProgress = intent.getLongExtra(Keys.TOTAL_BYTES, 0);
                    String message = "";
                    String path = intent.getStringExtra(Keys.TO_PATH);
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0)  {
                            message = path.substring(pos + 1);
                        } else {
                            message = path;
                        }
                    }

                    // This reuses the single builder, so the title, icon and flags set in
                    // getNotificationBuilder stay; only the text and progress change. Notifying
                    // with the foreground id replaces the existing notification.
                    Notification notification = getNotificationBuilder()
                        .setContentText(message)
                        .setProgress((int) maxProgress, (int) progress, false)
                        .build();
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);

                }
            }
            // The item is marked CANCELLED. The foreground count is released only for the current
            // file or a URI this service counted as pending, so a cancel for an uncounted URI
            // cannot take away another download's count.
            if ("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(Keys.FROM_URI);
                if (from != null && from.length() > 0
                        && (isForCurrentFile
                        || cache.isTracked(from))) {

                    cache.setStatus(from, CacheItem.Status.CANCELLED);
                    if (isForCurrentFile || isPending(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        stopForegroundNotification();
                    }
                }
            }
            // A non-empty ERROR_MESSAGE is broadcast with the message placed in the FILE extra.
            // Otherwise broadcastError sends an empty FILE. Foreground release follows the same
            // pending rule as CANCELLED.
            if ("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(Keys.FROM_URI);
                if (from != null && from.length() > 0
                        && (isForCurrentFile
                        || cache.isTracked(from))) {

                    cache.setStatus(from, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra(Keys.ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_INTENT_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(Keys.FILE, message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isForCurrentFile || isPending(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        stopForegroundNotification();
                    }
                }
            }
        }
    }

    /**
     * Handles results of merges handed to AudioCacheUpdater for downloads that finished under
     * another cache file. There is no file-name filter here. SAVED always re-broadcasts DOWNLOADED
     * for a non-empty key, while CANCELLED and ERROR act only on keys still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074636.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(Keys.KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(Keys.PATH);

                    boolean autoplay = intent.getBooleanExtra(Keys.AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(Keys.AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED. The only difference is that a pending
                    // key also leaves pendingUrls and gives back its foreground count.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        stopForegroundNotification();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled merge sets no cache status and sends no broadcast; it only releases the
            // pending entry and its foreground count.
            if ("com.mivorio.dev842139.app1074636.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(Keys.KEY);
                if (key != null
                        && key.length() > 0
                        && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    stopForegroundNotification();
                }
            }
            // Same handling as a cancelled merge: for a pending key only, drop it and release the
            // foreground count.
            if ("com.mivorio.dev842139.app1074636.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(Keys.KEY);
                if (key != null
                        && key.length() > 0
                        && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    stopForegroundNotification();
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences, written asynchronously by apply. Example: "cacheA" becomes key
     * "notfound_cacheA". mergeAndDeleteFile checks this flag, and nothing in this class removes
     * it, so a marked file is never merged again.
     */
    private static void markNotFound(Context context, String fname) {
        if (fname != null && fname.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(Keys.PERSIST_NOTFOUND + fname, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name that was never marked.
     */
    private static boolean isNotFound(Context context, String fname) {
        boolean notfound = false;
        if (fname != null && fname.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean(Keys.PERSIST_NOTFOUND + fname, false);
            }
        }
        return notfound;
    }

    /**
     * Handles AudioCacheLoader results. LOADED has two modes chosen by MERGE_AND_DELETE. The other
     * three actions clear loadingFileName only when they match the load currently outstanding.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074636.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(Keys.FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // In merge-and-delete mode, the loaded file is an older cache file to fold
                    // into the active one. Nothing happens when it is the current file or when no
                    // map for it is registered in cacheMaps; in both cases no LOADED broadcast is
                    // sent.
                    boolean mergeAndDelete = intent.getBooleanExtra(Keys.MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean doBroadcastLoaded = false;
                        if (fileName.length() > 0
                                && !fileName.equals(currentFileName)) {

                            AudioCacheMap mergeFrom = getCacheMap(fileName);
                            if (mergeFrom != null) {
                                // The current cache becomes the merged cache,
                                // and the map changed.

                                if (mergeFrom != null) {
                                    // The merged map takes over this service's listeners so its
                                    // later status and delete events reach the service.
                                    mergeFrom.deleteListener = deleteListener;
                                    mergeFrom.statusListener = statusListener;
                                    // The active cache is merged into the loaded map, which then
                                    // becomes active and is registered under currentFileName. The
                                    // merged data is therefore saved under the current name, not
                                    // the old one.
                                    if (mergeFrom != cache && cache != null) {
                                        mergeFrom.merge(cache);
                                    }
                                    cache = mergeFrom;
                                    putCacheMap(currentFileName, cache);
                                }

                                // Delete the file
                                File oldCacheFile = getFileStreamPath(fileName);
                                String oldCachePath = oldCacheFile.getAbsolutePath();
                                // The old cache file is deleted asynchronously through
                                // FileDeleteTask. The outcome is ignored because the merged data
                                // already lives in the active cache.
                                if (oldCacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public final void onComplete(boolean success) {
                                                    // Nothing further to do once the old cache file is handled.
                                                }
                                            });
                                    deleteTask.execute(oldCachePath);
                                }

                                // Marks the old file as not found so a later mergeAndDeleteFile
                                // call skips it instead of asking the loader for a file that is
                                // being deleted.
                                markNotFound(AudioCacheService.this, fileName);

                                // Only the old name is dropped from the shared registry; the
                                // merged map stays registered under currentFileName.
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                doBroadcastLoaded = true;
                            }
                        }
                        if (doBroadcastLoaded) {
                            // Stamping lastChangeTime makes hasUnsavedChanges true, so the next
                            // save-if-changed writes the merged cache to disk.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // A plain load is applied only when it is for the current file; loads of
                        // other names are ignored here. If no map is registered, switchCache calls
                        // loadFile, but loadingFileName still holds this name until the end of the
                        // block, so that call starts no second load.
                        AudioCacheService.this.switchCache(fileName, true);

                        // If we were queued to load the current file, now we don't need to;
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            // Clearing loadingFileName lets a later loadFile for the same name start a new load.
            if ("com.mivorio.dev842139.app1074636.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(Keys.FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // Errors from merge-and-delete loads are ignored here; only the load currently
            // outstanding reports an error and clears loadingFileName.
            if ("com.mivorio.dev842139.app1074636.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(Keys.FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(Keys.MERGE_AND_DELETE, false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
            // A missing file in merge-and-delete mode is only recorded as not found, so it is not
            // tried again. A missing file for the current load is reported as an error.
            // markNotFound does nothing when the name is null.
            if ("com.mivorio.dev842139.app1074636.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(Keys.FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(Keys.MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome counts only when its file name matches
     * savingFileName. It then clears the name and starts any queued load. Only SAVED advances
     * lastSaveTime, so after a cancelled or failed save hasUnsavedChanges still reports the
     * changes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074636.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(Keys.FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // no changes to save after this point, we only care about changes since
                    // the last disk write.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(fileName);
                    savingFileName = "";

                    // If we were queued to load the current file, kick that off now.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app1074636.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(Keys.FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFileName = "";

                    // If we were queued to load the current file, kick that off now.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app1074636.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(Keys.FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";

                    // If we were queued to load the current file, kick that off now.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The receiver fields are non-null only while registered: onCreate creates and registers them,
     * and onDestroy unregisters them and sets them to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose loader request is outstanding; it stops loadFile from sending a
     * second request for the same name. It is null until onCreate sets it to "", and reset when
     * the load ends or fails.
     */
    private String loadingFileName;
    /**
     * Name of the file whose save is outstanding; startSaver refuses a second save for the same
     * name until a saver broadcast clears it.
     */
    private String savingFileName;
    /**
     * Name of a cache file whose load waits for the current save to end; the saver receiver starts
     * it, and loadFile and the loader receiver clear it.
     */
    private String queuedFileName = "";

    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and shared by the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Installed on every AudioCacheMap this service makes active. A successful delete is broadcast
     * as DELETED; a failed one as an error carrying a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(
                    fromUri,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Compares the two timestamps, which both start at 0, so this is false until a change is
     * recorded. Example: a change at 1000 with the last save at 900 gives true; a save completing
     * at 1200 makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; adding a URI that is already pending changes nothing.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * URIs whose download holds one foreground count. Kept null instead of empty, which isPending
     * allows for.
     */
    private Set<String> pendingUrls;

    // The cache live in memory in this AudioCacheMap object.
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);


    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing, alerts only once and hides its timestamp. Callers change only its
     * text and progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true without a new foreground count when the URI is already pending. It also returns
     * true when the cached file still exists, and when a download request was sent. It returns
     * false for a null or empty URI, a null cache, or when internal storage is not in use.
     */
    public final boolean download(String sourceUri, boolean forceOverwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(sourceUri)) {
            return true;
        }
        // Goes into the foreground before the checks below, so the service is foreground before
        // any download work begins. A request that starts no download leaves it again.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        AudioCacheService.this.startForegroundNotification(notification);

        if (cache != null && sourceUri != null && sourceUri.length() > 0) {
            // A cached entry counts only if its file still exists on disk. If the file was
            // removed, the request falls through and downloads again.
            if (!forceOverwrite && cache.isCached(sourceUri)) {
                String existingPath = cache.getPath(sourceUri);
                if (new File(existingPath).exists()) {
                    cache.setStatus(sourceUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(sourceUri, existingPath);
                    stopForegroundNotification();
                    return true;
                }
            }
            // The download goes ahead only when internal storage is in use; onCreate enables it
            // through useInternalStorage.
            if (SaveInternalWorker.isUsingInternalStorage()) {
                cache.setStatus(sourceUri, CacheItem.Status.QUEUED);
                String cacheDirPath = cache.getCacheDirPath();
                File cacheDir = new File(cacheDirPath);
                cacheDir.mkdirs();

                // The generated file name is recorded on the entry before the destination path is
                // read back from the cache for the TO_PATH extra.
                String path = cache.createFileName(sourceUri);
                cache.setFileName(sourceUri, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(Keys.FROM_URI, sourceUri);
                intent.putExtra(Keys.TO_PATH, cache.getPath(sourceUri));
                intent.putExtra(Keys.ACCEPT_HEADER, "audio/*");
                intent.putExtra(Keys.AUTOPLAY, autoplay);
                // Carries the active cache file name so downloader broadcasts can be compared with
                // currentFileName, which tells the receiver whether a result belongs to the active
                // cache or goes to the updater.
                intent.putExtra(Keys.AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(Keys.TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(Keys.AUTOPLAY_INTENT, pendingIntent);
                }
                // forceOverwrite only skips the cache check above; the downloader always receives
                // false for OVERWRITE.
                intent.putExtra(
                        Keys.OVERWRITE,
                        false);

                // Do not write HTML content to the file
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        Keys.UNACCEPTABLE_MIME_TYPES,
                        unacceptableMimeTypes);
                AudioCacheService.this.startService(intent);
                // From here on the URI is pending, so a repeat request returns early at the top.
                // The foreground count taken by this call is given back when DOWNLOADED, CANCELLED
                // or ERROR arrives for the URI.
                AudioCacheService.this.addPending(sourceUri);
                return true;
            }
        }

        // Reached when the URI is empty, the cache is null or internal storage is off; it gives
        // back the foreground count taken above.
        stopForegroundNotification();
        return false;
    }

    /**
     * Requests a download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(String sourceUri) {
        return download(sourceUri, false, false, null);
    }

    /**
     * Sends a CANCEL request to FileDownloader only for items that are QUEUED or DOWNLOADING.
     * Status changes and the foreground release happen later, when the downloader's CANCELLED
     * broadcast arrives.
     */
    public final void cancelDownload(String sourceUri) {
        if (cache != null && sourceUri != null && sourceUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(sourceUri);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app1074636.FileDownloader.action.CANCEL", null,
                        AudioCacheService.this.getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(Keys.FROM_URI, sourceUri);
                intent.putExtra(Keys.TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(Keys.AUDIO_CACHE_FILENAME, currentFileName);
                AudioCacheService.this.startService(intent);
            }
        }
    }

    // processing the delete intent uses the current cache
    public final boolean deleteFromCache(final String sourceUri) {
        // Returns true as soon as the entry qualifies, before any deletion finishes. The outcome
        // arrives later as a DELETED or ERROR broadcast. If the file is already gone, the entry is
        // reset at once without a broadcast. An empty path still returns true with nothing
        // changed.
        if (cache != null && sourceUri != null && sourceUri.length() > 0
                && SaveInternalWorker.isUsingInternalStorage() && cache.isCached(sourceUri)) {
            final String path = cache.getPath(sourceUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // deleting a file is done asynchronously by thread
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    // On success the entry becomes unplayable but stays tracked
                                    // with status READY, so it can be downloaded again.
                                    if (success) {
                                        AudioCacheService.this.cache.setPlayable(sourceUri, false);
                                        AudioCacheService.this.cache.setStatus(sourceUri, CacheItem.Status.READY);
                                        AudioCacheService.this.broadcastDeleted(sourceUri, path);
                                        return;
                                    }
                                    AudioCacheService.this.broadcastErrorMessage(sourceUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            });

                    deleteTask.execute(path);

                } else { // file doesn't exist
                    cache.setPlayable(sourceUri, false);
                    cache.setStatus(sourceUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Extra names shared by the intents and broadcasts exchanged with the downloader, loader,
     * saver and updater. PERSIST_NOTFOUND is instead a preference key prefix used by markNotFound
     * and isNotFound.
     */
    public static class Keys {
        public static final String FILENAME = "com.mivorio.dev842139.app1074636.extra.FILENAME";
        public static final String FROM_URI = "com.mivorio.dev842139.app1074636.extra.FROM_URI";
        public static final String TO_PATH = "com.mivorio.dev842139.app1074636.extra.TO_PATH";
        public static final String PROGRESS_BYTES = "com.mivorio.dev842139.app1074636.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES = "com.mivorio.dev842139.app1074636.extra.TOTAL_BYTES";
        public static final String AUTOPLAY = "com.mivorio.dev842139.app1074636.extra.AUTOPLAY";
        public static final String AUTOPLAY_INTENT = "com.mivorio.dev842139.app1074636.extra.AUTOPLAY_INTENT";
        public static final String TIMESTAMP = "com.mivorio.dev842139.app1074636.extra.TIMESTAMP";
        public static final String ACCEPT_HEADER = "com.mivorio.dev842139.app1074636.extra.ACCEPT_HEADER";
        public static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app1074636.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String OVERWRITE = "com.mivorio.dev842139.app1074636.extra.OVERWRITE";
        public static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app1074636.extra.AUDIO_CACHE_FILENAME";
        public static final String ERROR_MESSAGE = "com.mivorio.dev842139.app1074636.extra.ERROR_MESSAGE";
        public static final String MERGE_AND_DELETE = "com.mivorio.dev842139.app1074636.extra.MERGE_AND_DELETE";
        public static final String STATUS = "com.mivorio.dev842139.app1074636.extra.STATUS";
        public static final String FILE = "com.mivorio.dev842139.app1074636.extra.FILE";
        public static final String KEY = "com.mivorio.dev842139.app1074636.extra.KEY";
        public static final String PATH = "com.mivorio.dev842139.app1074636.extra.PATH";
        public static final String ONLY_IF_CHANGED = "com.mivorio.dev842139.app1074636.extra.ONLY_IF_CHANGED";
        public static final String PERSIST_NOTFOUND = "notfound_";
    }

    /**
     * Actions of the local broadcasts this service sends; each is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_INTENT_DOWNLOADED = "com.mivorio.dev842139.app1074636.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_INTENT_ALREADY_IN_CACHE = "com.mivorio.dev842139.app1074636.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_INTENT_STATUS_CHANGE = "com.mivorio.dev842139.app1074636.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_INTENT_ERROR = "com.mivorio.dev842139.app1074636.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_INTENT_LOADED = "com.mivorio.dev842139.app1074636.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_INTENT_CANCELLED = "com.mivorio.dev842139.app1074636.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_INTENT_DELETED = "com.mivorio.dev842139.app1074636.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_INTENT_SAVED = "com.mivorio.dev842139.app1074636.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_INTENT_DOWNLOADING = "com.mivorio.dev842139.app1074636.AudioCache.broadcast.DOWNLOADING";

    /**
     * Actions dispatched by onStartCommand. START and SET_ITEM have no handling there.
     */
    public static final String ACTION_START = "com.mivorio.dev842139.app1074636.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev842139.app1074636.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev842139.app1074636.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev842139.app1074636.AudioCache.action.SET_ITEM";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app1074636.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app1074636.AudioCache.action.SAVE_CACHE";

    /**
     * Number of foreground counts held; it goes up on each startForegroundNotification and down on
     * each stop, clamped at zero.
     */
    private int activeDownloads;
    /**
     * Static, so registered caches are shared by every instance of this service in the process and
     * outlive onDestroy. The map is created on first putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // maps cache file names to caches
    private long lastChangeTime; // last time cache change detected
    private long lastSaveTime; // last time cache changes were saved

    /**
     * Obtained in onCreate; every broadcast sent or received here stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional extra listener; statusListener forwards each status change to it when set.
     */
    private CacheStatusCallback.CacheStatusListener callback;
    /**
     * Installed on the active cache. Each status change stamps lastChangeTime and broadcasts
     * STATUS_CHANGE with the status name and the URI in the FILE extra.
     */
    private CacheStatusCallback.CacheStatusListener statusListener = new CacheStatusCallback.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(fromUri, status);
            if (callback != null) {
                callback.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Order matters: internal storage is enabled before any download checks it, the broadcast
     * manager exists before receivers register, and the channel exists before any notification is
     * posted on Android O and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SaveInternalWorker.useInternalStorage(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) AudioCacheService.this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = AudioCacheService.this.getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            // The channel hides the notification on the lock screen and turns off its badge,
            // lights and vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the cache if it is null or the shared EMPTY map, then installs statusListener,
        // which the field initializer does not set.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered only when its field is null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1074636.FileDownloader.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            AudioCacheService.this.downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074636.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1074636.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1074636.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            AudioCacheService.this.saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be outstanding when the saver receiver is first registered, so the
                // name is reset.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074636.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app1074636.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app1074636.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1074636.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            AudioCacheService.this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is outstanding at registration, so loadingFileName starts
                // empty.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074636.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1074636.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1074636.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            AudioCacheService.this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
   }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaver
            // ignores the request.
            String fileName = intent.getStringExtra(Keys.FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(Keys.ONLY_IF_CHANGED, false);
            // ONLY_IF_CHANGED skips the save when nothing changed. Example: with lastChangeTime
            // and lastSaveTime both 0 the request does nothing; without the flag a save always
            // starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                AudioCacheService.this.saveCache(fileName);
            }
       } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as saving: an empty FILENAME means the current file, and an empty name
            // makes loadFile do nothing.
            String fileName = intent.getStringExtra(Keys.FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            AudioCacheService.this.loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String sourceUri = intent.getStringExtra(Keys.FROM_URI);
            boolean overwrite = intent.getBooleanExtra(Keys.OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(Keys.AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(Keys.AUTOPLAY_INTENT);
            // Any result of download is dropped here; outcomes reach clients through the
            // broadcasts.
            AudioCacheService.this.download(sourceUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            AudioCacheService.this.deleteFromCache(intent.getStringExtra(Keys.FROM_URI));
        }
        return START_NOT_STICKY;
    }


    /**
     * If a map for the name is registered, it becomes active with this service's listeners,
     * optionally after merging the old active cache into it. Otherwise a fresh empty map is
     * registered and a load is requested. Either way currentFileName is updated afterwards.
     */
    private void switchCache(String fileName, boolean mergeCurrent) {
        // If there is a corresponding AudioCacheMap somewhere around, use it,
        // otherwise create a new one and start loading it.
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(fileName, cache);
            loadFile(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (mergeCurrent && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Three cases for a non-empty name other than the current one. With no current name, the
     * active cache is merged into the new one. Otherwise the old cache is saved under its own name
     * first and the switch does not merge. An empty name is ignored.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // Without a current file name there is nothing to save it to,
                // so the current cache is merged into the new one instead.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                persistCurrent();
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Returns the path given by the active cache's getCacheDirPath rather than the currentFileName
     * field, or "" once onDestroy has cleared the cache.
     */
    public final String getCurrentFileName() {
        if (cache != null) {
            return cache.getCacheDirPath();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() once the cache has been cleared by onDestroy.
     */
    public final CacheItem getItem(String sourceUri) {
        if (cache != null) {
            return cache.getItem(sourceUri);
        }
        return CacheItem.empty();
    }

    /**
     * This and the accessors below pass straight through to the active cache. They do nothing, or
     * return "" or false, once onDestroy has set cache to null.
     */
    public final void setStatus(String sourceUri, CacheItem.Status status) {
        if(cache != null) {
            cache.setStatus(sourceUri, status);
        }
    }

    public final void setProgressStatus(String sourceUri, int ms, CacheItem.Status status) {
        if(cache != null) {
            cache.setProgressStatus(sourceUri, ms, status);
        }
    }

    public final String getPath(String sourceUri) {
        String ret = "";
        if (cache != null) {
            ret = cache.getPath(sourceUri);
        }
        return ret;
    }

    public final String getFileName(String sourceUri) {
        String ret = "";
        if (cache != null) {
            ret = cache.getFileName(sourceUri);
        }
        return ret;
    }

    public final boolean isTracked(String sourceUri) {
        boolean ret = false;
        if (cache != null) {
            ret = cache.isTracked(sourceUri);
        }
        return ret;
    }

    public final boolean isCached(String sourceUri) {
        boolean ret = false;
        if (cache != null) {
            ret = cache.isCached(sourceUri);
        }
        return ret;
    }

    public final void setPlayable(String sourceUri, boolean playable) {
        if(cache != null) {
            cache.setPlayable(sourceUri, playable);
        }
    }

    public final void setProgress(String sourceUri, int ms) {
        if(cache != null) {
            cache.setProgress(sourceUri, ms);
        }
    }

    /**
     * Registers the active map under its file name and starts saving it; used before switching to
     * another file.
     */
    private void persistCurrent() {
        putCacheMap(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Used when the last foreground count is released and from onDestroy. It saves under
     * currentFileName only if a change is newer than the last completed save.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The saver intent carries only the file name, so the map is first registered in cacheMaps,
     * where getCacheMap can look it up by that name. A save for the name already being saved is
     * dropped. savingFileName is set before the service is started.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null
                && fileName.length() > 0
                && cache != null
                && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cache);
            saveIntent.putExtra(Keys.FILENAME, fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Shared by the downloader and updater receivers, so DOWNLOADED is sent both for direct
     * downloads and for merged results.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_INTENT_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(Keys.FROM_URI, key);
        downloadedIntent.putExtra(Keys.TO_PATH, path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_INTENT_ALREADY_IN_CACHE);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(Keys.FROM_URI, key);
        downloadedIntent.putExtra(Keys.TO_PATH, path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_INTENT_DOWNLOADING);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(Keys.FROM_URI, key);
        downloadedIntent.putExtra(Keys.TO_PATH, path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * The status is sent as its enum name string and the URI goes in the FILE extra, not FROM_URI.
     */
    private void broadcastStatus(String sourceUri, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_INTENT_STATUS_CHANGE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Keys.STATUS, status.name());
        statusIntent.putExtra(Keys.FILE, sourceUri);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_INTENT_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(Keys.FROM_URI, fromUri);
        deletedIntent.putExtra(Keys.TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Error broadcast without details; FILE is sent as an empty string.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_INTENT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Keys.FILE, "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike broadcastError, this carries the URI in FILE and the message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String sourceUri, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_INTENT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Keys.ERROR_MESSAGE, message);
        errorIntent.putExtra(Keys.FILE, sourceUri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_INTENT_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Keys.FILENAME, fileName);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_INTENT_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(Keys.FILENAME, fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_INTENT_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(Keys.FILENAME, fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends one loader request per name: a repeat call while that name is still loading does
     * nothing. Starting the load also clears a matching queued name so it is not loaded twice.
     */
    final void loadFile(String fileName) {
        if (fileName != null
                && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(Keys.FILENAME, fileName);
                loadingFileName = fileName;
                startService(loadIntent);

                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry. An empty or null name is ignored. The map is created on first
     * use.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * Skips empty names, names marked not found and the current file. Otherwise it asks
     * AudioCacheLoader for the file with MERGE_AND_DELETE set; the result is handled in the loader
     * receiver's LOADED branch.
     */
    public final void mergeAndDeleteFile(String fileToDelete) {
        if (fileToDelete.length() == 0 || isNotFound(this, fileToDelete)|| fileToDelete.equals(currentFileName)) {
            return;
        }
        final Intent intent = new Intent(
                AudioCacheService.this,
                AudioCacheLoader.class);
        intent.putExtra(Keys.FILENAME, fileToDelete);
        intent.putExtra(Keys.MERGE_AND_DELETE, true);
        startService(intent);
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Value passed as the first constructor argument to every AudioCacheMap created in this
     * service.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Receivers are unregistered first so no broadcast changes state during teardown. The save
     * runs while cache is still set, because startSaver needs a non-null map. savingFileName was
     * just reset, so an earlier outstanding save cannot block this one. The saver's reply is never
     * received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        // The listeners are detached so the map, which may stay in the static cacheMaps registry,
        // no longer calls back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
