/*
 * Holds the numbers taken from a stream server's status line. parse builds a new instance or
 * returns null, and empty returns one shared instance with all numbers 0 and an empty title.
 */
package com.miritix.bobmarley;

/**
 * A live stream's listener statistics, as its server's status page gives them. status is 0 while
 * the stream is offline.
 */
final class ListenerStats {
    /**
     * Shared by every caller of empty(). Its fields can be written, so a write to it changes what
     * all of those callers see.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * @return the one instance that stands for no statistics; callers compare it by identity
     */
    static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * Reads a SHOUTcast v1 status page (/7.html): one line of seven comma-separated fields,
     * current listeners, status, peak, maximum, unique listeners, bitrate and the song title,
     * which may itself hold commas.
     *
     * @return the statistics, or null when the page is not a status page
     */
    static ListenerStats parse(String html) {
        // Tags are stripped first, e.g. "<body>3,1,10,500,2,128,Song, Live</body>" becomes
        // "3,1,10,500,2,128,Song, Live". The limit of 7 keeps "Song, Live" together as the last
        // field.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, such as an ordinary HTML page with no commas, means the page is
        // not a status line.
        if (fields.length < 7) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        // If any of the first six fields is not an integer, the whole result is null and no
        // partial statistics are returned.
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as text with only its outer spaces trimmed.
        stats.songTitle = fields[6].trim();
        return stats;
    }

    /**
     * @return the title of the song on air, or "" when there is none (never null)
     */
    String getSongTitle() {
        return songTitle;
    }
}
