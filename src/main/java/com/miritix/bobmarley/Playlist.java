/*
 * Holds one screen's tracks and steps through them. next and previous walk a play order: the list
 * order itself, or, under SHUFFLE, the order array, which shuffle fills with the current track
 * first. PlaylistExpander gathers the settings and tracks, fetching and parsing .pls and .m3u
 * files on a worker thread, and its build() makes the Playlist inside the class lock that sync()
 * takes on the UI thread. PlaylistLoader writes a list, play order included, to a JSON file in app
 * storage and reads it back into a new Playlist through an expander. readText is how both read a
 * whole stream as UTF-8 text.
 */
package com.miritix.bobmarley;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current track, its play order and its shuffle and repeat
 * modes. A list whose entries include a .pls or .m3u playlist file is expandable: its playlist
 * manager fetches those files and puts their entries in their place.
 */
public class Playlist {
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum LoadMode {
        AUTOMATIC
    }

    /** Why the list moves on: a user's choice, or the end of the current track. */
    enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The assets folder that holds the asset tracks. */
    static final String DEFAULT_AUDIO_FOLDER = "audio";

    /**
     * One generator shared by every list, so all shuffles draw from the same random sequence.
     */
    private static final Random random = new Random();

    /** Names the list and its screen, for example "Audio540958/playlist_0". */
    String id;
    String name;
    /** The screen that shows the list. */
    String className;
    String audioFolder;
    LoadMode loadMode;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** -1 when there is no current track. */
    int currentIndex;
    /** The playback position in the current track, in milliseconds. */
    int position;
    /** How many played tracks the list remembers. */
    int maxHistory;
    /**
     * Set once in the constructor, and no method here adds or removes tracks, so order always
     * keeps the same length as items.
     */
    private final List<AudioItem> items;
    /** The play order while shuffled: order[k] is the index of the k-th track to play. */
    private int[] order;

    /**
     * Copies the expander's tracks into a new list, so later adds to the expander don't reach this
     * playlist. The order starts as 0, 1, 2, … and under SHUFFLE is shuffled at once, with
     * currentIndex first.
     */
    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        name = expander.name;
        className = expander.className;
        audioFolder = expander.audioFolder;
        loadMode = expander.loadMode;
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        currentIndex = expander.currentIndex;
        position = expander.position;
        maxHistory = expander.maxHistory;
        items = new ArrayList<AudioItem>(expander.items);
        order = identityOrder(items.size());
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * @return true when a non-asset entry of the arrays is a .pls or .m3u playlist file, so the
     *         list has to be expanded by its playlist manager
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only pairs present in both arrays are checked. An ASSET entry never counts, because
        // expand never fetches an asset, whatever its name.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.fromName(types[i]) != AudioItem.Type.ASSET && isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String uri) {
        return isPls(uri) || path(uri).endsWith(".m3u");
    }

    private static boolean isPls(String uri) {
        return path(uri).endsWith(".pls");
    }

    private static String path(String uri) {
        // Lowercases the address and drops any query so the extension test sees the path's end:
        // "list.PLS?x=1" becomes "list.pls", which counts as a .pls file.
        String path = uri.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        return query >= 0 ? path.substring(0, query) : path;
    }

    /**
     * Playlists are built on a manager's worker thread and handed to the UI thread through static
     * fields. Build ends inside this class's lock and this call takes it, so a list handed over
     * is seen whole.
     */
    static synchronized void sync() {
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Takes any value without checking. Readers go through isValidIndex, so an out-of-range
        // index acts as no current track: getItem gives null, and next starts from the first track
        // in order.
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        // An exact, case-sensitive address match; the first matching track wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true when other is the same list, though perhaps another copy of it
     */
    boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even when other is this same object.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameInstance(Playlist other) {
        return other == this;
    }

    /**
     * @return true when other plays the same tracks in the same order
     */
    boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Lists in different shuffle modes never count as the same order, even when their tracks
        // would line up.
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        for (int k = 0; k < size(); k++) {
            // Compares the k-th track each list would play, each through its own trackAt.
            if (!AudioItem.isSame(items.get(trackAt(k)), other.items.get(other.trackAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track stays current and comes first, so the
     * rest of the list follows it.
     */
    void shuffle() {
        // Example: with 4 tracks and currentIndex 2, rest is {0, 1, 3}; if shuffling gives {3, 0,
        // 1}, order becomes [2, 3, 0, 1]. With no valid current track, rest holds every index and
        // fills the whole array.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int k = 0;
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (int i : rest) {
            order[k++] = i;
        }
    }

    /**
     * Moves to the next track of the play order. When a track ends under ONE_TRACK it stays. At
     * the end of the order it wraps around unless repeat is OFF.
     *
     * @return the new current index, or -1 when there is no next track
     */
    int next(AdvanceReason reason) {
        // An empty list has no next track, whatever the modes.
        if (items.isEmpty()) {
            return -1;
        }
        // Only a track's end repeats it; a MANUAL advance under ONE_TRACK moves on and wraps like
        // ALL_TRACKS.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track orderPosition gives -1, so k is 0 and play starts at the first
        // track of the order. Example: order [2, 3, 0, 1] with current track 1 gives k = 4, past
        // the end. OFF then returns -1 and leaves currentIndex at 1; the other modes wrap to k =
        // 0, which is track 2.
        int k = orderPosition(currentIndex) + 1;
        if (k >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            k = 0;
        }
        currentIndex = trackAt(k);
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order. Before the first it wraps around to the last
     * unless repeat is OFF, where it stays on the first.
     *
     * @return the new current index, or -1 for an empty list
     */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track k is -2, so OFF goes to the first track in order and the other
        // modes to the last. On the first track under OFF, it stays there and returns that same
        // index.
        int k = orderPosition(currentIndex) - 1;
        if (k < 0) {
            k = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentIndex = trackAt(k);
        return currentIndex;
    }

    /** @return where the track comes in the play order, or -1 for no track */
    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // In list order a track's play position is its own index.
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    private int trackAt(int k) {
        // Maps a play position, which must be in 0..size-1, to a list index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
    }

    private static int[] identityOrder(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Builds a playlist: straight from a screen's resource arrays, or, on a playlist manager's
     * worker thread, by expanding them, which fetches every .pls and .m3u entry over HTTP and
     * puts the tracks it lists in its place. cancel() may come from another thread.
     */
    static class PlaylistExpander {
        /**
         * PENDING until expand starts; addTracks never changes it.
         */
        private enum State {
            PENDING,
            RUNNING,
            DONE
        }

        String id;
        String name;
        String className;
        String audioFolder = DEFAULT_AUDIO_FOLDER;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;
        int position;
        int maxHistory;
        /**
         * Filled by addTracks, by expand or by PlaylistLoader.createPlaylist, then copied by the
         * Playlist constructor.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Written on the worker thread and read by isRunning and isPending from other threads,
         * hence volatile.
         */
        private volatile State state = State.PENDING;
        /**
         * Set by cancel from any thread. expand checks it before each entry and fetch checks it
         * before sending its request.
         */
        private volatile boolean cancelled;
        /**
         * Set when a playlist file can't be fetched or lists no address. It stops expand and makes
         * build() return null.
         */
        private volatile boolean failed;
        /**
         * The connection fetch is using, kept so cancel can disconnect it mid-transfer; null
         * between fetches.
         */
        private volatile HttpURLConnection connection;

        /**
         * @param context the screen the list is for
         */
        PlaylistExpander(Context context) {
            // Only the screen's class name is kept, not the context itself.
            className = context.getClass().getName();
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of four parallel resource arrays as they are, without fetching.
         */
        PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // Loops over files, so the other three arrays must be at least as long.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of four parallel arrays; a .pls or .m3u entry is fetched and the tracks
         * it lists take its place, with its type and description, and its title where the file
         * gives none. A file that can't be read makes build() return null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // Stops at the first failure or cancel. Entries added before that stay, but build()
            // then returns null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type != AudioItem.Type.ASSET && isPlaylistFile(files[i])) {
                    addListedTracks(files[i], titles[i], descriptions[i], type);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // Set to DONE even when the loop stopped early.
            state = State.DONE;
            return this;
        }

        private void addListedTracks(String uri, String title, String description, AudioItem.Type type) {
            List<String[]> entries;
            try {
                // parse gets the file's own address along with its text, and uses it as the base
                // for relative entries.
                entries = parse(uri, fetch(uri));
            } catch (IOException e) {
                failed = true;
                return;
            }
            // A file that lists no address counts as a failure, like one that can't be read.
            if (entries.isEmpty()) {
                failed = true;
            }
            for (String[] entry : entries) {
                // Each listed track takes the playlist entry's description and type; its title is
                // the file's own when the file gives one.
                items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : title, description, type));
            }
        }

        private String fetch(String uri) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            // Published before the request so cancel can disconnect it while it blocks.
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // getResponseCode sends the request, so a cancel that has already arrived skips
                // the network. Any status but 200 counts as unreadable.
                if (cancelled || c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Unable to read " + uri);
                }
                return readText(c.getInputStream());
            } finally {
                // Runs on success and on failure alike; clearing connection means cancel no longer
                // reaches this finished connection.
                c.disconnect();
                connection = null;
            }
        }

        /**
         * Reads the entries of a .pls or .m3u file as {address, title or null}, in the file's
         * order. Relative addresses are resolved against the file's own.
         */
        static List<String[]> parse(String uri, String text) throws IOException {
            // A malformed file address or entry address throws MalformedURLException, an
            // IOException, so addListedTracks fails the whole expansion.
            URL base = new URL(uri);
            List<String[]> entries = new ArrayList<String[]>();
            if (isPls(uri)) {
                // FileN and TitleN lines, in any order.
                TreeMap<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
                // Entries are keyed by their number, so File2 comes before File10 whatever their
                // order in the file. When a number repeats, its later line wins.
                for (String line : text.split("\r?\n")) {
                    int equals = line.indexOf('=');
                    // A line without '=' gets an empty key and is skipped. Keys are compared in
                    // lower case, so File1 and file1 are the same key.
                    String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(Locale.US);
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                    if (field < 0) {
                        continue;
                    }
                    try {
                        // The number follows the 4 letters of "file" or the 5 of "title", so
                        // "file12" gives 12. A key such as "filex" fails to parse and its line is
                        // skipped.
                        int n = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
                        if (!numbered.containsKey(n)) {
                            numbered.put(n, new String[2]);
                        }
                        String value = line.substring(equals + 1).trim();
                        // Addresses are resolved against the playlist file's URL, so a bare
                        // "track.mp3" points into the same folder as the playlist file.
                        numbered.get(n)[field] = field == 0 ? new URL(base, value).toString() : value;
                    } catch (NumberFormatException e) {
                        // Not an entry line.
                    }
                }
                for (String[] entry : numbered.values()) {
                    // A title with no matching File line is dropped.
                    if (entry[0] != null) {
                        entries.add(entry);
                    }
                }
            } else {
                // Address lines, each after an optional "#EXTINF:length,title".
                String title = null;
                // An #EXTINF title applies only to the next address line and is then reset; a
                // later #EXTINF replaces an unused one, and other # lines are ignored.
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    // The title is everything after the first comma: "#EXTINF:123,Song" gives
                    // "Song".
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[] {new URL(base, line).toString(), title});
                        title = null;
                    }
                }
            }
            return entries;
        }

        /**
         * @return the list, or null when a playlist file could not be read or the expansion was
         *         cancelled
         */
        Playlist build() {
            // Checked before taking the lock, so a cancelled or failed expansion never makes a
            // list.
            if (failed || cancelled) {
                return null;
            }
            synchronized (Playlist.class) {
                return new Playlist(this);
            }
        }

        void cancel() {
            cancelled = true;
            // Reads the volatile field once, so fetch clearing it in between can't leave a null to
            // call.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files, stamped with the
     * time it was saved. state may be set to CANCELLED from another thread.
     */
    static class PlaylistLoader {
        /**
         * CANCELLED is set from outside and is never overwritten by setState.
         */
        enum LoadState {
            PENDING,
            RUNNING,
            LOADED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a cancel written on another thread is seen by the loading thread and by the
         * status getters.
         */
        volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in milliseconds since 1970. */
        long timestamp;
        private final Playlist playlist;
        /**
         * The parsed file, set only after timestamp and items were both found; createPlaylist
         * reads from it.
         */
        private JSONObject data;

        PlaylistLoader() {
            this(null);
        }

        /**
         * @param playlist the list to save
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that isn't a saved playlist leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // openFileInput throws before the try, so a missing file leaves no stream open.
            InputStream in = context.openFileInput(filename);
            try {
                JSONObject json = new JSONObject(readText(in));
                // getLong and getJSONArray throw when the key is missing or of the wrong kind. A
                // JSON file without them ends FAILED, with data unset.
                timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
                data = json;
                setState(LoadState.LOADED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
            } finally {
                // Closes the file on every path, parse failure included.
                in.close();
            }
        }

        /** A cancel that came in while loading stays. */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                // org.json's put drops a key whose value is null; createPlaylist then reads it
                // back with its default, which is null for id, name and className.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("className", playlist.className);
                json.put("audioFolder", playlist.audioFolder);
                // loadMode and playerState are not written, so a loaded list gets AUTOMATIC and
                // Stopped.
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("position", playlist.position);
                json.put("maxHistory", playlist.maxHistory);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    // A null title or description is left out and comes back as an empty string,
                    // because createPlaylist reads them with optString and no default.
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    items.put(entry);
                }
                json.put("items", items);
                JSONArray order = new JSONArray();
                // order is written as it stands, whatever the shuffle mode.
                for (int i : playlist.order) {
                    order.put(i);
                }
                json.put("order", order);
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                setState(LoadState.LOADED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                // Marked FAILED, then rethrown wrapped so callers handle it like a write error.
                throw new IOException(e);
            }
        }

        /**
         * @return the loaded playlist, or null when nothing was loaded
         */
        Playlist createPlaylist(Context context) {
            if (data == null) {
                return null;
            }
            // Rebuilds the list through an expander, so the Playlist constructor stays the one way
            // a list is made.
            PlaylistExpander expander = new PlaylistExpander(data.optString("id", null), data.optString("name", null));
            expander.className = data.optString("className", null);
            expander.audioFolder = data.optString("audioFolder", DEFAULT_AUDIO_FOLDER);
            expander.shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            expander.repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
            expander.currentIndex = data.optInt("currentIndex", -1);
            expander.position = data.optInt("position", 0);
            expander.maxHistory = data.optInt("maxHistory", 0);
            // load made sure items exists before setting data, so this array is never null here.
            JSONArray items = data.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.optJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri"), entry.optString("title"),
                        entry.optString("description"), AudioItem.Type.valueOf(entry.optString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                expander.items.add(item);
            }
            Playlist loaded;
            // The constructor shuffles under SHUFFLE, and the saved order then replaces that fresh
            // one. This happens inside the lock, so a list handed over through sync() carries the
            // saved order.
            synchronized (Playlist.class) {
                loaded = new Playlist(expander);
                JSONArray order = data.optJSONArray("order");
                // A saved order whose length differs from the track count is ignored and the
                // constructor's order is kept; 5 saved entries for 4 tracks would point past the
                // list.
                if (order != null && order.length() == loaded.order.length) {
                    for (int k = 0; k < order.length(); k++) {
                        loaded.order[k] = order.optInt(k);
                    }
                }
            }
            return loaded;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }
    }

    static String readText(InputStream in) throws IOException {
        // Gathers every byte before decoding, so a UTF-8 character split across two 8192-byte
        // reads still decodes whole. Reads to the end of the stream and leaves closing it to the
        // caller.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
