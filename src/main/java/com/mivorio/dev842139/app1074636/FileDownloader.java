/*
 * Downloads one remote file per queued request into the cache folder and reports each step to the
 * cache service by local broadcast. Requests run one after another on the worker thread through
 * onHandleIntent, which calls download. A cancel arrives through onStartCommand on the main
 * thread: it records its time in cancelTimes and disconnects the live connection when that
 * connection serves the same URI. currentUri and connection are shared between the two threads,
 * and cancelTimes lets the worker drop a request that was queued before its cancel.
 */
package com.mivorio.dev842139.app1074636;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a file of the cache, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. A response of an unacceptable type is not
 * written. A CANCEL, handled at once on the main thread, stops the running download of its URL
 * and any queued request for it made before the cancel.
 */
public class FileDownloader extends CacheWorker {

    /**
     * Sent as an intent to this service. Besides being handled in onStartCommand, it is also
     * queued like any request, so onHandleIntent has to skip it.
     */
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * PROGRESS broadcasts go out at most once per this many milliseconds.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /** When each URI was last cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * The URI being downloaded and its open connection. The worker thread sets them and
     * onStartCommand reads them to stop the running download; both go back to null when a request
     * ends.
     */
    private volatile String currentUri;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while the worker is busy, so a cancel takes effect at once
        // instead of waiting in the queue behind the download it cancels.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.Keys.FROM_URI);
            if (uri != null) {
                // A cancel without a timestamp counts from now, so it covers every request already
                // queued for the URI.
                cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.Keys.TIMESTAMP, System.currentTimeMillis()));
                HttpURLConnection running = connection;
                // Disconnecting makes the blocked read in download fail, which ends the copy loop.
                if (uri.equals(currentUri) && running != null) {
                    running.disconnect();
                }
            }
        }
        // The cancel intent is queued as well; onHandleIntent returns early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when a cancel for its URI is at least as recent as the request. With
     * a request at 1000 and a cancel at 1500 it is; a new request at 2000 is not. A request
     * without a timestamp counts as 0, so any recorded cancel for its URI stops it.
     */
    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.Keys.FROM_URI);
        long requestTime = intent.getLongExtra(AudioCacheService.Keys.TIMESTAMP, 0L);
        if (isCancelled(uri, requestTime)) {
            // Removing the entry once the cancellation is reported means later requests for the
            // URI are no longer matched against it.
            cancelTimes.remove(uri);
            send(reply(BROADCAST + "CANCELLED", intent));
            return;
        }
        currentUri = uri;
        try {
            send(reply(BROADCAST + "DOWNLOADING", intent));
            String error = download(intent, uri, requestTime);
            // Checked before the error, because a cancel disconnects the connection and the read
            // failure that follows must be reported as CANCELLED, not ERROR.
            if (isCancelled(uri, requestTime)) {
                cancelTimes.remove(uri);
                send(reply(BROADCAST + "CANCELLED", intent));
            } else if (error != null) {
                Intent reply = reply(BROADCAST + "ERROR", intent);
                reply.putExtra(AudioCacheService.Keys.ERROR_MESSAGE, getString(R.string.download_failed, uri, error));
                send(reply);
            } else {
                // Also reached when the target already existed and OVERWRITE was not set, since
                // download then returns null without fetching.
                send(reply(BROADCAST + "DOWNLOADED", intent));
            }
        } finally {
            currentUri = null;
            connection = null;
        }
    }

    /** Fetches the URI into TO_PATH; returns why it failed, or null. */
    private String download(Intent request, String uri, long requestTime) {
        File target = new File(request.getStringExtra(AudioCacheService.Keys.TO_PATH));
        // An existing target is kept unless OVERWRITE is set, and that case counts as success
        // without any request.
        if (target.exists() && !request.getBooleanExtra(AudioCacheService.Keys.OVERWRITE, false)) {
            return null;
        }
        // Bytes go to a .part file beside the target and are renamed into place only when
        // complete, so the target never holds a partial download.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            // Published before the request is made, so a cancel can disconnect it while it
            // connects or reads.
            connection = http;
            String accept = request.getStringExtra(AudioCacheService.Keys.ACCEPT_HEADER);
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "HTTP " + http.getResponseCode();
            }
            // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg"; a
            // missing type becomes the empty string.
            String type = http.getContentType() != null ? http.getContentType().split(";")[0].trim() : "";
            List<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.Keys.UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                return type;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = http.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast; after that,
            // one is sent only once 500 ms have passed since the last.
            long lastProgress = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                for (int read = in.read(buffer); read >= 0 && !isCancelled(uri, requestTime); read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = reply(BROADCAST + "PROGRESS", request);
                        progress.putExtra(AudioCacheService.Keys.PROGRESS_BYTES, done);
                        progress.putExtra(AudioCacheService.Keys.TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            }
            // A cancel seen after copying returns no error, so onHandleIntent reports CANCELLED
            // and the .part is deleted below.
            if (isCancelled(uri, requestTime)) {
                return null;
            }
            // A failed rename is reported with the target's path as the reason.
            if (!part.renameTo(target)) {
                return target.getPath();
            }
            return null;
        } catch (IOException e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // After a successful rename the .part no longer exists, so this delete has nothing to
            // remove.
            part.delete();
        }
    }
}
