package com.mivorio.dev842139.app1074636;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the download cache's workers: they take requests one at a time, off the main thread,
 * and reply to the cache service with local broadcasts.
 */
abstract class CacheWorker extends IntentService {

    /**
     * Prefix of the workers' action names.
     */
    static final String PREFIX = "com.mivorio.dev842139.app1074636.";
    private static final int NOTIFICATION_ID = 2;

    CacheWorker(String name) {
        super(name);
    }

    /** Replies with the action, carrying the request's extras and the given ones. */
    Intent reply(String action, Intent request) {
        Intent reply = new Intent(action);
        // Every category of an intent must be in a receiver's filter, so receivers must list
        // DEFAULT for this reply to reach them.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // The reply keeps the request's extras, such as its URI, so a receiver knows which
            // request it answers.
            reply.putExtras(request.getExtras());
        }
        return reply;
    }

    void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** A worker started as a foreground service shows the cache's notification while it works. */
    void showForeground(int titleId) {
        // Every worker uses the same id, so they share one notification. On Android 8 and later it
        // shows only if the "audio_cache" channel exists.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(titleId))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }
}
