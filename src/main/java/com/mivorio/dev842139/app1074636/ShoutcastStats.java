package com.mivorio.dev842139.app1074636;

import java.io.IOException;

/**
 * A Shoutcast station's stats: whether its source is on the air (status non-zero), its
 * listeners, its bitrate in kbps and the song it plays.
 */
public class ShoutcastStats {

    /**
     * Zero in every count and an empty title.
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared "no stats" value. */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    /** The song on the air, or "". */
    public String getDescription() {
        return songTitle;
    }

    /**
     * Reads a station's stats page: within its HTML, the line
     * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     */
    static ShoutcastStats parse(String html) throws IOException {
        // Tags are stripped first. The limit of 7 keeps commas in the song title inside the
        // seventh field: "3,1,5,32,2,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page does not have the stats line.
        if (fields.length < 7) {
            throw new IOException("Not a station stats page");
        }
        try {
            ShoutcastStats stats = new ShoutcastStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            throw new IOException("Not a station stats page", e);
        }
    }
}
