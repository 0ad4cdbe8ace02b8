package com.mivorio.dev842139.app1074636;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks a track up off the main thread, then tells the listener on the main thread what it found
 * (a track with the tags it read, and a station's stats), or why it failed, or that it was
 * cancelled.
 */
public abstract class MetadataTask<Source> extends AsyncTask<Source, Void, AudioItem> {

    /**
     * Hears the lookup whole (onComplete, onError, onCancel), or only what it found: the stats
     * (onInfoReady) or the tags (onLoaded). A listener of the stats alone gets empty stats
     * when the lookup fails, so the info dialog still opens with what the track itself says.
     */
    public interface MetadataListener {
        default void onCancel() {
        }

        /**
         * The stats go out before the tags. A listener that overrides onComplete gets neither
         * unless it calls these itself.
         */
        default void onComplete(AudioItem item, ShoutcastStats stats) {
            onInfoReady(stats);
            onLoaded(item.title, item.album, item.artist, item.year);
        }

        default void onError(AudioItem item, String message) {
            // Only the stats listener hears of a failure. onLoaded is not called.
            onInfoReady(ShoutcastStats.empty());
        }

        default void onInfoReady(ShoutcastStats stats) {
        }

        default void onLoaded(String title, String album, String artist, String year) {
        }
    }

    private final MetadataListener listener;
    /** What the lookup found. */
    protected final AudioItem found = new AudioItem();
    /**
     * Starts empty, so a lookup that never sets stats still reports empty stats, not null.
     */
    protected ShoutcastStats stats = ShoutcastStats.empty();
    private String error;

    MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /** Looks the source up into {@link #found} and {@link #stats}. */
    protected abstract void lookUp(Source source) throws IOException;

    @SafeVarargs
    @Override
    protected final AudioItem doInBackground(Source... sources) {
        try {
            // Only the first source is looked up.
            lookUp(sources[0]);
            return found;
        } catch (IOException | RuntimeException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        if (result != null) {
            listener.onComplete(result, stats);
        } else {
            // The listener gets the partly filled item, with whatever the lookup set before it
            // failed.
            listener.onError(found, error);
        }
    }

    @Override
    protected void onCancelled(AudioItem result) {
        // After cancel() this replaces onPostExecute, so the listener hears only onCancel.
        listener.onCancel();
    }

    /** Reads the tags of the retriever's source, then releases it. */
    void readTags(MediaMetadataRetriever retriever) throws IOException {
        try {
            // extractMetadata gives null for a tag the source lacks, and that null is passed on.
            found.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            found.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            found.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            found.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } finally {
            // The retriever is released even when reading a tag throws. It cannot be used after
            // this.
            retriever.release();
        }
    }
}
