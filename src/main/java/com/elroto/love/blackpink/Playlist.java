/*
 * Keeps an ordered list of audio items with two play orders, sequential and shuffled, plus a
 * current index and repeat and shuffle modes; next and previous move through them. Playlists are
 * built by PlaylistExpander from a screen's local track arrays, or by Expander, which also fetches
 * remote m3u and pls lists. Both builders finish through settle, which fits the orders and current
 * index to the items. Serializer writes a playlist as JSON, and its read stores the JSON for the
 * Serializer constructor, which rebuilds the fields without settling; playOrder therefore falls
 * back to index order when a saved order does not fit.
 */
package com.elroto.love.blackpink;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current track, a play order and the shuffle and repeat modes.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** What starts a playlist's tracks. */
    public enum Trigger {AUTOMATIC}

    /** Why the playlist moves to its next track: the user asked, or the current track ended. */
    public enum Advance {MANUAL, TRACK_ENDED}

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Created lazily by prepare and shared by every playlist; shuffle calls prepare first, so this
     * is set before Collections.shuffle uses it.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String ownerClassName;
    /** Folder of the asset tracks, relative to the app's assets. */
    public String assetFolder;
    public PlaylistExpander.Source source;
    public Trigger trigger;
    /**
     * The order lists hold indices into this list, so they must be rebuilt by settle or shuffle
     * when the items change; playOrder ignores an order whose size differs.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** Item indices in the order SHUFFLE plays them. */
    public List<Integer> shuffleOrder;
    /** Item indices in the order SEQUENTIAL plays them. */
    public List<Integer> trackOrder;
    /** Index of the current item, -1 for none. */
    public int currentTrack = -1;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Serializer does not write this, so a playlist read back always starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    Playlist() {
    }

    /**
     * A playlist read back by the serializer.
     */
    public Playlist(Serializer serializer, Context context) throws IOException {
        // Required keys are read with get methods, and optional ones through string and indices,
        // which turn a missing key into null. JSON errors, bad enum names and nulls all become one
        // IOException for the caller.
        try {
            JSONObject json = serializer.json;
            id = string(json, "id");
            name = string(json, "name");
            title = string(json, "title");
            ownerClassName = string(json, "ownerClassName");
            assetFolder = string(json, "assetFolder");
            String value = string(json, "source");
            source = value == null ? null : PlaylistExpander.Source.valueOf(value);
            value = string(json, "trigger");
            trigger = value == null ? null : Trigger.valueOf(value);
            // shuffleMode, repeatMode, currentTrack and items must be present, or a JSONException
            // fails the read.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            currentTrack = json.getInt("currentTrack");
            // The orders are taken as saved and not checked against the items, and currentTrack is
            // kept even when out of range; getCurrentIndex then reports -1 for it.
            trackOrder = indices(json.optJSONArray("trackOrder"));
            shuffleOrder = indices(json.optJSONArray("shuffleOrder"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                        string(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.author = string(entry, "author");
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            throw new IOException("Malformed playlist", e);
        }
    }

    public int size() {
        // A null items list counts as empty, so the index helpers below never touch it.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        // An out-of-range currentTrack, such as 5 in a 3-item list or the initial -1, reads as -1.
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public void setCurrentIndex(int index) {
        // Invalid indices are ignored without notice, and the current track stays as it was.
        if (isValidIndex(index)) {
            currentTrack = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * @return true when the other playlist is this one, though perhaps another copy of it
     */
    public boolean matches(Playlist other) {
        // A playlist without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Draws a new shuffle order.
     */
    public void shuffle() {
        prepare();
        // Every index appears exactly once, so the shuffled order is a permutation of the items;
        // with no items it is empty.
        List<Integer> order = identity(size());
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The item indices in the order the current mode plays them.
     */
    List<Integer> playOrder() {
        List<Integer> order = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder : trackOrder;
        // The fallback is not stored, so a mismatched order stays in its field while index order
        // is used: a 4-item playlist whose shuffleOrder has 3 entries plays 0, 1, 2, 3.
        if (order == null || order.size() != size()) {
            order = identity(size());
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. A track that ends under ONE_TRACK stays current;
     * after the last track the playlist wraps to the first only under ALL_TRACKS.
     *
     * @return false when there is no next track, and the current track stays
     */
    public boolean next(Advance advance) {
        if (size() == 0) {
            return false;
        }
        // A MANUAL advance ignores ONE_TRACK and moves on, while TRACK_ENDED keeps the current
        // track and reports true. With no valid current track it falls through to the normal move.
        if (advance == Advance.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        // A current track absent from the order gives -1, so the step below picks the order's
        // first entry. With order [2,0,1] and current 0, the position is 1 and current becomes 1.
        // From 1, at the end, ALL_TRACKS wraps to 2 and OFF returns false.
        int position = order.indexOf(getCurrentIndex());
        if (position + 1 < order.size()) {
            currentTrack = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first track the playlist wraps to
     * the last only under ALL_TRACKS.
     *
     * @return false when there is no previous track, and the current track stays
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(getCurrentIndex());
        // From the first entry it wraps only under ALL_TRACKS. With no current track in the order
        // it jumps to the last entry whatever the mode. With order [2,0,1] and current 2 under
        // OFF, it returns false.
        if (position > 0) {
            currentTrack = order.get(position - 1);
        } else if (position == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Makes sure the random source of the shuffle orders exists.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true when the activity's own track types hold a remote playlist, which only the
     *         playlist manager can expand
     */
    public static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        // For a context class named X the array X_track_types is looked up; getIdentifier gives 0
        // when no such array exists, and the answer is then false.
        int typesId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
        if (typesId != 0) {
            for (String marker : resources.getStringArray(typesId)) {
                // One PLAYLIST marker anywhere in the array is enough.
                if (AudioItem.Type.fromMarker(marker) == AudioItem.Type.PLAYLIST) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * identity(3) is [0, 1, 2], and identity(0) is empty.
     */
    static List<Integer> identity(int size) {
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    private static String string(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for an explicit null, so both read as null.
        // write relies on this, because putting null removes the key.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static List<Integer> indices(JSONArray array) throws JSONException {
        // A missing order array reads as null, which playOrder later treats as index order.
        if (array == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    private static JSONArray array(List<Integer> list) {
        return list == null ? null : new JSONArray(list);
    }

    /**
     * Builds the tracks of the given arrays into items.
     */
    static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Items follow the files array: a null or shorter titles, descriptions or types array
        // gives an empty string for the missing entries, and a null files array gives an empty
        // list.
        List<AudioItem> list = new ArrayList<>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                list.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.fromMarker(entry(types, i))));
            }
        }
        return list;
    }

    private static String entry(String[] array, int index) {
        return array != null && index < array.length ? array[index] : "";
    }

    /**
     * Fills the orders, the current track and the modes of a freshly built playlist.
     */
    void settle(List<Integer> trackOrder, List<Integer> shuffleOrder, int currentTrack) {
        // A given trackOrder is kept only if its size equals the item count, and otherwise
        // replaced by index order; shuffleOrder is stored first and drawn anew when it is null or
        // the wrong size.
        this.trackOrder = trackOrder != null && trackOrder.size() == size() ? trackOrder : identity(size());
        this.shuffleOrder = shuffleOrder;
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // In a 3-item list, currentTrack 5 becomes 0; an empty list gets -1.
        this.currentTrack = isValidIndex(currentTrack) ? currentTrack : (size() > 0 ? 0 : -1);
    }

    /**
     * Builds a playlist from the track arrays of a screen.
     */
    public static class PlaylistExpander {
        public enum Source {LOCAL}

        private final Context context;
        public String path;
        public Source source;
        public Trigger trigger;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = tracks(files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // id, name and assetFolder all take path, so two builds from the same path produce
            // matching playlists.
            playlist.id = path;
            playlist.name = path;
            playlist.title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "";
            playlist.ownerClassName = ownerClassName;
            playlist.assetFolder = path;
            playlist.source = source;
            playlist.trigger = trigger;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(tracks);
            // Passing no orders makes settle give index order, a fresh shuffle and current track
            // 0, or -1 when there are no tracks.
            playlist.settle(null, null, 0);
            return playlist;
        }
    }

    /**
     * Writes a playlist to, and reads one from, a JSON file in the app's private storage.
     */
    public static class Serializer {
        public enum State {IDLE, LOADING, SAVING, CANCELLED, FAILED, DONE}

        /**
         * Volatile, so a cancel set from another thread is seen by read's line loop.
         */
        public volatile State state = State.IDLE;
        /** When the playlist read was saved, in milliseconds since the epoch. */
        public long timestamp;
        JSONObject json;
        private final Playlist playlist;

        public Serializer() {
            this(null);
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file of the app's private storage.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is no playlist
         */
        public void read(Context context, String filename) throws IOException {
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(filename);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
                // Cancel is checked at each line. A cancelled read returns without parsing,
                // leaving json unset and state CANCELLED.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without timestamp is treated as malformed. The parsed json stays here for
                // the Playlist constructor to read.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Malformed playlist " + filename, e);
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the time of the save.
         */
        public void write(DataOutputStream out) throws IOException {
            // Writes the UTF-8 bytes of one JSON object; the stream is neither flushed nor closed
            // here, so the caller owns it.
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("assetFolder", playlist.assetFolder);
                // A null source or trigger is put as null, which drops the key; on reading, string
                // turns the absent key back into null.
                json.put("source", playlist.source == null ? null : playlist.source.name());
                json.put("trigger", playlist.trigger == null ? null : playlist.trigger.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentTrack", playlist.currentTrack);
                json.put("trackOrder", array(playlist.trackOrder));
                json.put("shuffleOrder", array(playlist.shuffleOrder));
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("author", item.author);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                out.write(json.toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
        }
    }

    /**
     * Builds a playlist from track arrays in the playlist manager's worker thread. An entry that is
     * a remote playlist (an m3u or pls url) is fetched and replaced by the tracks it lists.
     */
    public static class Expander {
        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile, because cancel may be called from another thread; expand checks it between
         * entries, and fetch checks it between lines.
         */
        public volatile State state = State.PENDING;
        /**
         * The caller may set these before build. settle replaces any order that does not fit the
         * expanded items, whose count differs from the entries once remote lists are replaced by
         * their tracks.
         */
        public List<Integer> trackOrder;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<Integer> shuffleOrder;
        public int currentTrack = -1;
        private final String id;
        private final String title;
        private final List<AudioItem> expanded = new ArrayList<>();
        /**
         * Matches lines such as File2=... or title2=... in any case; group 2 is the entry number
         * and group 3 the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");
        /**
         * Column order of each entry's array: the index of a key here is its slot.
         */
        private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns this so that build can be chained. Entries keep their order, and a remote list's
         * tracks take that list's place. A cancel leaves state CANCELLED, and build then discards
         * the partial list.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                for (AudioItem item : tracks(files, titles, descriptions, types)) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (item.type == AudioItem.Type.PLAYLIST) {
                        // An IOException from any remote list fails the whole expansion, and build
                        // discards the tracks gathered so far.
                        expanded.addAll(fetch(item));
                    } else {
                        expanded.add(item);
                    }
                }
                // Not overwriting CANCELLED keeps a cancel that arrived during the last fetch.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /**
         * @return the expanded playlist, or null when the expansion did not finish
         */
        public Playlist build() {
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = id;
            playlist.title = title;
            playlist.assetFolder = id;
            // Trigger is always AUTOMATIC, while source and ownerClassName stay null.
            playlist.trigger = Trigger.AUTOMATIC;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(expanded);
            playlist.settle(trackOrder, shuffleOrder, currentTrack);
            return playlist;
        }

        /**
         * The tracks a remote m3u or pls playlist lists. An entry whose length is -1 is a live
         * stream. A track without its own title takes the playlist entry's title.
         */
        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            List<AudioItem> found = new ArrayList<>();
            URL base = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Both timeouts are 15 seconds, so a remote list that does not answer ends in an
            // IOException and fails the expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Only 200 is accepted here, while FileDownloader takes any 2xx.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
                List<String> lines = new ArrayList<>();
                // Each line is trimmed and blank lines are dropped. A cancel stops the reading,
                // but the lines read so far are still parsed.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
                // The format is chosen from the first non-blank line; anything that does not start
                // with [playlist] is parsed as m3u.
                if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                    // pls: FileN, TitleN and LengthN lines, numbered from 1
                    Map<Integer, String[]> entries = new TreeMap<>();
                    for (String line : lines) {
                        Matcher matcher = PLS_LINE.matcher(line);
                        if (matcher.matches()) {
                            int number = Integer.parseInt(matcher.group(2));
                            // A number's array is created at its first line; a repeated key for
                            // the same number overwrites its slot.
                            if (!entries.containsKey(number)) {
                                entries.put(number, new String[3]);
                            }
                            entries.get(number)[PLS_KEYS.indexOf(matcher.group(1).toLowerCase())] = matcher.group(3).trim();
                        }
                    }
                    for (String[] values : entries.values()) {
                        // Entries with only a title or length and no file are skipped.
                        if (values[0] != null) {
                            // Only a length of exactly "-1" marks a live stream; any other value,
                            // or none, means a remote file.
                            found.add(track(base, values[0], values[1], "-1".equals(values[2]), entry));
                        }
                    }
                } else {
                    // m3u: a url a line, each perhaps after an #EXTINF:length,title line
                    String trackTitle = null;
                    boolean stream = false;
                    for (String line : lines) {
                        if (line.toUpperCase().startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // "#EXTINF:-1,Radio One" gives stream true and the title "Radio One".
                            // "#EXTINF:120", with no comma, gives stream false and no title. The
                            // substring starts at 8 to skip "#EXTINF:".
                            stream = line.substring(8, comma > 0 ? comma : line.length()).trim().startsWith("-1");
                            trackTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                        } else if (!line.startsWith("#")) {
                            found.add(track(base, line, trackTitle, stream, entry));
                            // Reset so that an EXTINF line applies only to the url right after it.
                            trackTitle = null;
                            stream = false;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return found;
        }

        private static AudioItem track(URL base, String location, String trackTitle, boolean stream, AudioItem entry) throws IOException {
            // A relative location resolves against the list's url: "song.mp3" in a list under
            // /lists/ becomes a url under /lists/ on the same host. A malformed location throws
            // MalformedURLException, an IOException, which fails the expansion.
            String uri = new URL(base, location).toString();
            return new AudioItem(uri, trackTitle != null && trackTitle.length() > 0 ? trackTitle : entry.title,
                    entry.description, stream ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE);
        }
    }
}
