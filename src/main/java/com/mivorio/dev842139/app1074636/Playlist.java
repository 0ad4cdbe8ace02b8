/*
 * Holds a screen's tracks and current position, and computes the play order. advance and previous
 * step through the list directly, or through shuffledOrder when shuffle is on, and both honour the
 * repeat mode. Builder and PlaylistExpander create lists from a screen's string arrays, and the
 * expander also fetches RSS feeds and turns them into episodes. PlaylistCache writes a list to the
 * app's private storage as JSON lines and reads it back. Look-ups by URI are memoised per list,
 * and all lists drop them together when the shared generation counter is bumped.
 */
package com.mivorio.dev842139.app1074636;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the repeat and shuffle modes, and the order
 * in which playback moves through it.
 *
 * <p>{@link #playlistId} (also {@link #id}) names the screen that owns the list; {@link #folder}
 * (also {@link #title}) is the asset folder of its bundled tracks.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** How the list is built: AUTOMATIC, by the app from the screen's track arrays. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the list moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static final Random random = new Random();
    /**
     * Bumped by flushCache. Each list compares its own uriIndexGeneration against it to know when
     * its URI map is stale.
     */
    private static volatile int cacheGeneration;

    public String id;
    public String playlistId;
    public String title;
    public String folder;
    public String artist;
    public String artworkUrl;
    public String album;
    public String genre;
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Kept as passed in: the Builder and the expander hand over a copy, and no method of this
     * class adds to it or removes from it.
     */
    private final List<AudioItem> items;
    /**
     * Track indexes in shuffled play order, consulted only while shuffleMode is SHUFFLE.
     */
    private final List<Integer> shuffledOrder = new ArrayList<>();
    private int currentIndex = -1;
    /**
     * Memo of URI to index for indexOf(String), rebuilt whenever cacheGeneration has moved on.
     */
    private Map<String, Integer> uriIndex;
    private int uriIndexGeneration;

    Playlist(String playlistId, String name, List<AudioItem> items) {
        this.id = playlistId;
        this.playlistId = playlistId;
        this.title = name;
        this.folder = name;
        this.items = items;
    }

    /** Whether a screen's arrays list a feed, which has to be expanded into its episodes. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Only pairs present in both arrays are checked, so entries beyond the shorter array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TYPE_FEED.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Drops every list's cached look-ups, so the next comparison reads the tracks afresh. */
    public static void flushCache() {
        // Nothing is rebuilt here; each list rebuilds its URI map on its next indexOf(String).
        cacheGeneration++;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /** The very same list. */
    public boolean isEquivalent(Object other) {
        // Identity only, so two lists holding the same tracks are not equivalent.
        return other == this;
    }

    public boolean hasSameTracks(Playlist other) {
        // URIs are compared position by position, so the same tracks in another order do not
        // match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(getUriAt(i), other.getUriAt(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public void setCurrentIndex(int index) {
        // An index outside the list clears the current track instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** The current track's index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        // The index >= 0 test keeps -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Linear search with isSameAs, and the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        // Built from the end, so when a URI is listed twice the earlier index overwrites the later
        // one: for [a, b, a] the map holds a -> 0.
        if (uriIndex == null || uriIndexGeneration != cacheGeneration) {
            uriIndex = new HashMap<>();
            for (int i = items.size() - 1; i >= 0; i--) {
                uriIndex.put(items.get(i).uri, i);
            }
            uriIndexGeneration = cacheGeneration;
        }
        Integer index = uriIndex.get(uri);
        return index != null ? index : -1;
    }

    /** Makes a new shuffled order, starting with the current track. */
    public void reshuffle() {
        shuffledOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            shuffledOrder.add(i);
        }
        Collections.shuffle(shuffledOrder, random);
        // Moves the current track to the front so the shuffled order starts from it. For four
        // tracks with current 2 and a shuffle of [3, 2, 0, 1], removing 2 and inserting it gives
        // [2, 3, 0, 1].
        if (currentIndex >= 0) {
            // Integer.valueOf makes this remove by value, not by position.
            shuffledOrder.remove(Integer.valueOf(currentIndex));
            shuffledOrder.add(0, currentIndex);
        }
    }

    /** Makes the shuffled order when shuffle is on and the order does not fit the tracks. */
    private void ensureOrder() {
        // After a switch to SHUFFLE the order is empty until this builds it; an order of the right
        // size is kept as it is.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledOrder.size() != items.size()) {
            reshuffle();
        }
    }

    private int positionOf(int index) {
        // Maps a track index to its place in play order; in sequential mode the two are the same.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order and returns its index. A track that ended is played
     * again with ONE_TRACK; after the last one the list starts over with ALL_TRACKS or when the
     * user asks, and otherwise ends: -1, and the current track stays.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // A track that finished replays under ONE_TRACK, while a manual skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return currentIndex;
        }
        ensureOrder();
        // With no current track, play starts at the first position.
        int position = currentIndex >= 0 ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            // With three tracks and the current one at position 2, a COMPLETED advance under OFF
            // gives position 3 and returns -1 with the current index left at 2. MANUAL or
            // ALL_TRACKS wraps to position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        ensureOrder();
        int position = currentIndex >= 0 ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            // Before the first track, ALL_TRACKS wraps to the last position; other modes stay on
            // the first. Without a current track this also lands on the first.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Builds a screen's list from its track arrays. */
    public static class Builder {
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId,
                                 int typesArrayId) {
            Resources resources = context.getResources();
            // The titles, descriptions and types arrays may be shorter than the files array;
            // missing entries become null.
            addEntries(items, resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
            return this;
        }

        public Playlist build() {
            // Copies the gathered tracks, so later addTracks calls on the builder do not change a
            // list already built.
            Playlist playlist = new Playlist(playlistId, name, new ArrayList<>(items));
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // No track is current yet, so the shuffled order is fully random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
            return playlist;
        }
    }

    private static String entry(String[] values, int index) {
        // Null for a missing array or an index past its end, so parallel arrays of different
        // lengths are tolerated.
        return values != null && index < values.length ? values[index] : null;
    }

    /** Adds the tracks of parallel track arrays; feeds are left to the expander. */
    private static void addEntries(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
        for (int i = 0; files != null && i < files.length; i++) {
            // Entries that AudioItem.fromEntry turns down come back as null and are skipped.
            AudioItem item = AudioItem.fromEntry(files[i], entry(titles, i), entry(descriptions, i), entry(types, i));
            if (item != null) {
                items.add(item);
            }
        }
    }

    /**
     * Saves a list to a file of the app's storage, with the time it was saved, and loads it back.
     * The file is a header line, a line for each track, and an end line; a file without its end
     * line was saved only in part. Setting {@link #state} to CANCELLED from another thread stops a
     * load or a save between two lines.
     */
    public static class PlaylistCache {

        public enum StorageState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED
        }

        /**
         * Written after the last track. If it is missing on load, the file is marked as saved only
         * in part.
         */
        private static final String END = "end";

        /**
         * Volatile, so a CANCELLED set by another thread is seen between lines.
         */
        public volatile StorageState state = StorageState.IDLE;
        /** When the loaded list was saved. */
        public long timestampMillis;
        private Playlist playlist;
        private boolean partiallySaved;

        public PlaylistCache() {
        }

        public PlaylistCache(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean isPartiallySaved() {
            return partiallySaved;
        }

        public void save(Context context, String fileName) throws IOException {
            state = StorageState.SAVING;
            try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8)) {
                // org.json drops a key whose value is null, so null fields are simply absent and
                // load reads them back as null through optString.
                JSONObject header = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("playlistId", playlist.playlistId)
                        .put("folder", playlist.folder)
                        .put("artist", playlist.artist)
                        .put("artworkUrl", playlist.artworkUrl)
                        .put("album", playlist.album)
                        .put("genre", playlist.genre)
                        .put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex);
                out.write(header + "\n");
                for (AudioItem item : playlist.items) {
                    // A cancelled save closes the file without the end line, so a later load
                    // reports it as partially saved; state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    out.write(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("uri", item.uri)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("stream", item.stream.name()) + "\n");
                }
                out.write(END + "\n");
                // Set only after the end line is written.
                state = StorageState.SAVED;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            state = StorageState.LOADING;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName),
                    StandardCharsets.UTF_8))) {
                String line = in.readLine();
                // An empty file has no header, so it is rejected rather than read as an empty
                // list.
                if (line == null) {
                    throw new IOException("Empty playlist file " + fileName);
                }
                JSONObject header = new JSONObject(line);
                List<AudioItem> items = new ArrayList<>();
                // Assumed partial until the end line is met, so a cancellation or a file that
                // stops early leaves it true.
                partiallySaved = true;
                while ((line = in.readLine()) != null && !isCancelled()) {
                    // The end line is not a track, and reading stops there even if more lines
                    // follow.
                    if (END.equals(line)) {
                        partiallySaved = false;
                        break;
                    }
                    JSONObject json = new JSONObject(line);
                    AudioItem item = new AudioItem();
                    item.title = json.optString("title", null);
                    item.description = json.optString("description", null);
                    item.uri = json.optString("uri", null);
                    item.artist = json.optString("artist", null);
                    item.album = json.optString("album", null);
                    item.year = json.optString("year", null);
                    // Unlike the optional fields, stream is required. A missing key throws
                    // JSONException and an unknown name throws IllegalArgumentException; both are
                    // turned into an IOException below.
                    item.stream = AudioItem.StreamType.valueOf(json.getString("stream"));
                    items.add(item);
                }
                // A cancelled load still builds a list from the tracks read so far, but leaves
                // state CANCELLED.
                timestampMillis = header.getLong("timestamp");
                playlist = new Playlist(header.optString("playlistId", null), header.optString("folder", null), items);
                playlist.artist = header.optString("artist", null);
                playlist.artworkUrl = header.optString("artworkUrl", null);
                playlist.album = header.optString("album", null);
                playlist.genre = header.optString("genre", null);
                String expandMode = header.optString("expandMode", null);
                playlist.expandMode = expandMode != null ? ExpandMode.valueOf(expandMode) : null;
                playlist.repeatMode = RepeatMode.valueOf(header.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(header.getString("shuffleMode"));
                // An index beyond the loaded tracks, as after a partial save, becomes -1.
                playlist.setCurrentIndex(header.getInt("currentIndex"));
                if (!isCancelled()) {
                    state = StorageState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Wraps parse and enum errors so callers handle only IOException. A missing file's
                // FileNotFoundException passes through unwrapped.
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }

        public Playlist toPlaylist(Context context) {
            // Null when the cache was created without a list and nothing has been loaded.
            return playlist;
        }
    }

    /**
     * Builds a list from a screen's track arrays, expanding each feed entry into the episodes the
     * feed lists (fetched over HTTP) and keeping the other entries. {@link #cancel} stops it from
     * another thread; a feed that cannot be read makes the build fail.
     */
    public static class PlaylistExpander {
        public String artist;
        public String artworkUrl;
        public String album;
        public String genre;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Read by other threads to see whether addTracks or build is running; cancel and a failed
         * feed set the last two.
         */
        private volatile boolean expanding;
        private volatile boolean building;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The open feed connection, kept so cancel can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            try {
                // Cancellation is checked before each entry, and inside a feed between parser
                // events.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    if (AudioItem.TYPE_FEED.equals(entry(types, i))) {
                        readFeed(files[i]);
                    } else {
                        // Wraps each plain entry in one-element arrays so addEntries applies the
                        // same fromEntry rules as the Builder.
                        addEntries(items, new String[]{files[i]}, new String[]{entry(titles, i)},
                                new String[]{entry(descriptions, i)}, new String[]{entry(types, i)});
                    }
                }
            } finally {
                expanding = false;
            }
            return this;
        }

        /** The expanded list, or null when it was cancelled or a feed could not be read. */
        public Playlist build() {
            building = true;
            try {
                // One unreadable feed makes the whole build return null, even when other entries
                // were added.
                if (cancelled || failed) {
                    return null;
                }
                Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
                playlist.artist = artist;
                playlist.artworkUrl = artworkUrl;
                playlist.album = album;
                playlist.genre = genre;
                return playlist;
            } finally {
                building = false;
            }
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // Read into a local first because readFeed may clear the field at any moment.
            // Disconnecting breaks a blocking read, which readFeed then records as a failure.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /** Adds an RSS feed's episodes: each item's enclosure, with the item's title and description. */
        private void readFeed(String feedUrl) {
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser work it out from the document.
                    parser.setInput(in, null);
                    // A title met outside any item is taken as the feed's title and becomes the
                    // album of each episode that follows.
                    String feedTitle = null;
                    AudioItem episode = null;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                         event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            switch (parser.getName()) {
                                case "item":
                                    episode = new AudioItem();
                                    episode.album = feedTitle;
                                    // Uses the expander's artist field, so it has to be set before
                                    // addTracks for the episodes to get it.
                                    episode.artist = artist;
                                    break;
                                case "title":
                                    if (episode != null) {
                                        // nextText reads up to the closing tag, so the loop
                                        // continues after it.
                                        episode.title = parser.nextText();
                                    } else {
                                        feedTitle = parser.nextText();
                                    }
                                    break;
                                case "description":
                                    if (episode != null) {
                                        episode.description = parser.nextText();
                                    }
                                    break;
                                case "enclosure":
                                    if (episode != null) {
                                        // Only the enclosure's url attribute is kept; an item with
                                        // several enclosures keeps the last one.
                                        episode.uri = parser.getAttributeValue(null, "url");
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())
                                && episode != null) {
                            // Items without an enclosure URL are dropped.
                            if (episode.hasUri()) {
                                items.add(episode);
                            }
                            episode = null;
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // The episodes added before the error stay in the list, but build will now return
                // null.
                failed = true;
            } finally {
                // Cleared so a later cancel does not disconnect a finished connection.
                connection = null;
            }
        }
    }
}
