/*
 * Holds an ordered list of AudioItems with a current index, and moves through it either in list
 * order or in a shuffled order that is rebuilt lazily whenever the list size changes. next and
 * previous turn the current index into a step in play order, move the step and turn it back into
 * an index, with repeat mode and advance type deciding what happens at the end. PlaylistExpander
 * builds a Playlist from string-array resources and fetches RSS feeds for expandable entries.
 * PlaylistLoader writes a Playlist to JSON in the files dir and reads it back. Items and current
 * index are touched without locks, and checkState throws off the main thread.
 */
package com.PriraRex.MRSong;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track and its play modes. A playlist is built by a
 * PlaylistExpander, saved and loaded by a PlaylistLoader, and shared by a screen and AudioService
 * on the main thread.
 */
public class Playlist {
    /**
     * SHUFFLE makes next, previous and hasSameTracks follow the order array rather than list
     * order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * ALL_TRACKS has no check of its own in next: it gets the wrap to the first step that next
     * falls through to.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Who moves to the next track: the user (MANUAL) or the end of the track (AUTOMATIC). Only an
     * automatic move honours repeat OFF and ONE_TRACK.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * How a PlaylistExpander treats the expandable entries: AUTOMATIC fetches each feed while
     * expanding and puts its episodes in the entry's place.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Compared by isSamePlaylist; a null id never matches, not even another null id.
     */
    public String id;
    public String title;
    /** The assets folder that asset tracks are relative to; "" for the assets root. */
    public String folder = "";
    public String author;
    public String artworkUrl;
    public String description;
    public String genre;
    /** The class name of the screen the playlist belongs to. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * No shown method writes this and PlaylistLoader does not save it, so a loaded or built
     * playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.fromJson; the playlist itself
     * offers no add or remove.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex keeps this at -1 or a valid index; next and previous treat any invalid value
     * as no current track.
     */
    private int currentIndex = -1;
    /** The play order while shuffling: order[step] is the index of the step-th track to play. */
    private int[] order;
    /**
     * One generator shared by all playlists, used only by shuffle.
     */
    private static final Random random = new Random();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the track at index, or null for an index out of range.
     */
    public String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes a valid index, or -1 for no current track; other values are ignored.
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, 2 and -1 are taken, while 3 or -2 leave the current index as it
        // was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // isValidIndex keeps an index of -1 from matching when no track is current.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The first index of a track that isSameAs item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first index of a track with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order (the shuffled order in SHUFFLE mode). Without a
     * current track it moves to the first. An AUTOMATIC move stays on the track with repeat
     * ONE_TRACK and stops after the last track with repeat OFF; otherwise the last track wraps to
     * the first.
     *
     * @return false when there is no track to move to, true when a track is current afterwards
     */
    public boolean next(AdvanceType advance) {
        // Example, sequential with 3 tracks and index 2 current: the step becomes 3, which reaches
        // count, so an AUTOMATIC move with repeat OFF returns false and a MANUAL move goes to step
        // 0.
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // With no current track the move goes to the first step of play order, which in SHUFFLE is
        // order[0], whatever the repeat mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        // The current index stays unchanged, but true is returned, so the same track counts as the
        // next one.
        if (advance == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Mapping the index to its step makes shuffled playback advance through order instead of
        // through the list.
        int step = stepOf(currentIndex) + 1;
        if (step >= count) {
            // Returning false here leaves the last track current.
            if (advance == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        currentIndex = indexAt(step);
        return true;
    }

    /**
     * Moves to the previous track in play order; the first wraps to the last. Without a current
     * track it moves to the first.
     *
     * @return false for an empty playlist
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        // Example: with 4 tracks and step 0 current, step -1 becomes 3, the last in play order;
        // repeat mode and advance type play no part here.
        int step = stepOf(currentIndex) - 1;
        if (step < 0) {
            step = count - 1;
        }
        currentIndex = indexAt(step);
        return true;
    }

    /**
     * Makes a new random play order, used while shuffleMode is SHUFFLE. The current track comes
     * first, so the tracks after it are all still to be played.
     */
    public void shuffle() {
        int count = items.size();
        // An empty playlist gets an empty order, which isShuffled then counts as up to date.
        order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Fisher-Yates shuffle: each position from the end swaps with a random position from 0 up
        // to itself, so every permutation is equally likely.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Example: order {2,0,1} with index 1 current becomes {1,0,2}. With no current track (-1)
        // no step matches and the shuffled order stays as it is.
        for (int step = 0; step < count; step++) {
            if (order[step] == currentIndex) {
                order[step] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Rebuilds the order when it is missing or its length no longer matches the item count, so
     * indexAt and stepOf never read past the end of order.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Maps a play-order step to a list index; sequential order maps each step to itself.
     */
    private int indexAt(int step) {
        return isShuffled() ? order[step] : step;
    }

    /**
     * Reverses indexAt by searching order linearly; an index not found in order, and any index in
     * sequential mode, comes back unchanged.
     */
    private int stepOf(int index) {
        if (isShuffled()) {
            for (int step = 0; step < order.length; step++) {
                if (order[step] == index) {
                    return step;
                }
            }
        }
        return index;
    }

    /**
     * Both have the same id, as a playlist and its reloaded or expanded copy do.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared; tracks, order and titles play no part.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameTracks(Playlist other) {
        // Playlists of different sizes differ at once. Otherwise tracks are compared step by step
        // in each playlist's own play order, so the same tracks shuffled differently count as
        // different. Calling indexAt on both may build a shuffle order for either one.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int step = 0; step < size(); step++) {
            if (!AudioItem.areSame(getItem(indexAt(step)), other.getItem(other.indexAt(step)))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Object other) {
        // Unlike isSamePlaylist, a reloaded or expanded copy with the same id is not the same
        // instance.
        return this == other;
    }

    /**
     * A screen and AudioService share their playlists without locks, so they compare and hand
     * them over on the main thread only.
     *
     * @throws IllegalStateException when called on another thread
     */
    public static void checkState() {
        // Loopers are compared, not threads; a thread without a Looper gets null here and fails
        // the check as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    /**
     * True when the screen's track arrays hold an entry to expand, such as a podcast feed, so the
     * playlist comes from its manager rather than straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Reads the resources on every call and walks both arrays only up to the shorter length. A
        // type string that names no AudioItem.Type makes valueOf throw IllegalArgumentException.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types).
     * loadTracks takes the entries as they are; expand fetches each expandable entry's feed over
     * HTTP and puts one REMOTE track per enclosure in its place. expand runs on a worker thread
     * and cancel stops it from another; a failed or cancelled expansion builds no playlist.
     */
    public static class PlaylistExpander {
        /**
         * build copies these onto the Playlist, so they must be set before build.
         */
        public String id;
        public String title;
        public String author;
        public String artworkUrl;
        public String description;
        public String genre;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * expand writes these flags on the worker thread, while cancel and the is-methods may run
         * on another thread, hence volatile.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed connection in progress, published so cancel on another thread can disconnect
         * it; readFeed clears it when it finishes.
         */
        private volatile HttpURLConnection connection;

        /**
         * For a screen: the playlist takes the screen's title.
         */
        public PlaylistExpander(Context context) {
            // A context that is not an Activity leaves the title null; the id is null either way.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the entries of the four arrays as they are, without expanding any.
         */
        public PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // Rows are counted by the files array, so the other three arrays need at least as many
            // entries or the lookups throw ArrayIndexOutOfBoundsException.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                // Each type string must name an AudioItem.Type, or valueOf throws.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries of the four arrays, each expandable one replaced by its feed's episodes.
         * Blocks while feeds are fetched. A feed that cannot be read makes the expansion fail.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the loop, so isPending turns false even when the loop adds nothing.
            started = true;
            // The loop stops at the first cancel or failure; entries already added stay in items,
            // but build then returns null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (expandMode == ExpandMode.AUTOMATIC && type.isExpandable()) {
                    try {
                        // A feed's episodes go in at the entry's position, keeping the order of
                        // the entries around it.
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // One unreadable feed fails the whole expansion instead of being skipped.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // Set after a cancel or failure too, so isRunning turns false in every case.
            finished = true;
            return this;
        }

        /**
         * Stops a running expansion; a feed being read is disconnected.
         */
        public void cancel() {
            // The flag is set first; readFeed checks it right after publishing its connection, so
            // a cancel that lands between opening and requesting is still seen.
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Not started yet.
         */
        public boolean isPending() {
            // A cancel before the start also ends the pending state.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            // A cancel counts as not running at once, although the worker thread may still be
            // inside expand.
            return started && !finished && !cancelled;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // Items gathered before a failure or cancel are dropped together with the playlist.
            if (failed || cancelled) {
                return null;
            }
            // The new playlist starts with no current track and with folder at its default.
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.description = description;
            playlist.genre = genre;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are added to the new playlist's own list, while the AudioItem objects stay
            // shared with the expander.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * One REMOTE track per enclosure of each RSS item, titled and described by its item.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            // openConnection does not contact the server; getResponseCode below makes the request.
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = c;
            try {
                // An empty list is returned for a cancel that came before the connection was
                // published, and build later drops the result.
                if (cancelled) {
                    return episodes;
                }
                int code = c.getResponseCode();
                // Any status other than 200 fails the expansion through the IOException that
                // expand catches.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = c.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                boolean inItem = false;
                String itemTitle = null;
                String itemDescription = null;
                List<String> enclosures = new ArrayList<String>();
                // Events are walked to the end of the document, with inItem telling whether the
                // parser is between an item's start and end tags.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("item".equals(name)) {
                            inItem = true;
                            // Title, description and enclosures are reset for each item, so no
                            // value carries over from the previous item.
                            itemTitle = null;
                            itemDescription = null;
                            enclosures.clear();
                        } else if (inItem && "title".equals(name)) {
                            // nextText consumes the element through its end tag, so the loop's
                            // next event comes after it.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            String url = parser.getAttributeValue(null, "url");
                            // An enclosure without a url attribute is skipped.
                            if (url != null) {
                                enclosures.add(url);
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // Tracks are made at the item's end tag, so a title that comes after the
                        // enclosure still applies. Example: an item with two enclosures yields two
                        // REMOTE tracks sharing its title and description, and one with none
                        // yields nothing.
                        inItem = false;
                        for (String url : enclosures) {
                            episodes.add(new AudioItem(url, itemTitle, itemDescription, AudioItem.Type.REMOTE));
                        }
                    }
                }
                return episodes;
            } finally {
                // Runs on every path, including a cancelled or failed read, and clears the field
                // so cancel no longer reaches this connection.
                c.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files dir and loads it back, with the time
     * of the save in timestamp. The managers run it on their worker thread and set state to
     * CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a CANCELLED set on the main thread is seen by the worker thread; moveTo
         * never leaves CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in System.currentTimeMillis() time. */
        public long timestamp;
        /**
         * Set by the constructor for saving and replaced only by a load that parses its file.
         */
        private Playlist playlist;

        /**
         * For loading.
         */
        public PlaylistLoader() {
        }

        /**
         * For saving the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A file that is no playlist leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // Moves to RUNNING unless the loader is already cancelled.
            moveTo(LoaderState.RUNNING);
            String text;
            try {
                text = readText(new File(context.getFilesDir(), filename));
            } catch (IOException e) {
                // A missing or unreadable file marks the loader failed, and the exception still
                // reaches the caller.
                moveTo(LoaderState.FAILED);
                throw e;
            }
            // A cancel during the read stops before parsing, leaving playlist and timestamp
            // untouched and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // getLong throws JSONException for a file without a timestamp, so such a file
                // fails like any other malformed one.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist getPlaylist(Context context) {
            // The context is unused. On a loader made for loading this stays null unless a load
            // parsed its file.
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp. The file is replaced only
         * once the new one is written whole.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            // Taken before writing, so the stored timestamp and the field end up equal.
            long now = System.currentTimeMillis();
            File file = new File(context.getFilesDir(), filename);
            // The temp file sits in the same directory as the target, so a failed write leaves the
            // old file untouched and only renameTo replaces it.
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    // Closed even when write throws, so the file handle never stays open.
                    out.close();
                }
                // renameTo reports failure only by returning false, which becomes an IOException
                // here.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
            } catch (IOException | JSONException e) {
                // Any failure marks the loader failed, removes the partial temp file and rethrows
                // as an IOException, wrapping a JSONException.
                moveTo(LoaderState.FAILED);
                temp.delete();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Only a completed save updates timestamp; a failed one keeps the previous value.
            timestamp = now;
            moveTo(LoaderState.DONE);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A cancelled loader stays cancelled.
         */
        private synchronized void moveTo(LoaderState newState) {
            // Example: a loader cancelled during save stays CANCELLED even when save then reaches
            // moveTo(DONE).
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String readText(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Copies in 8 KiB chunks until read returns -1 at end of file, then decodes the
                // whole as UTF-8, the charset save writes.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        /**
         * A null field goes through put, which in org.json removes the key; fromJson's string()
         * turns the missing key back into null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("author", playlist.author);
            json.put("artworkUrl", playlist.artworkUrl);
            json.put("description", playlist.description);
            json.put("genre", playlist.genre);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The current index is saved, but the shuffle order and playerState are not, so a
            // loaded shuffled playlist gets a new order on first use.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(string(json, "id"), string(json, "title"));
            // A file without a folder key loads with the assets root.
            playlist.folder = json.optString("folder", "");
            playlist.author = string(json, "author");
            playlist.artworkUrl = string(json, "artworkUrl");
            playlist.description = string(json, "description");
            playlist.genre = string(json, "genre");
            playlist.ownerClassName = string(json, "ownerClassName");
            // A mode name no enum has makes valueOf throw, which load treats as a failed file.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.Type.valueOf(o.getString("type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                playlist.items.add(item);
            }
            // Set after the items, so setCurrentIndex can check it against their count; a saved
            // index out of range leaves no current track.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /**
         * A missing value is null.
         */
        private static String string(JSONObject json, String name) {
            // isNull is true for a missing key and for JSON null, so both give null; other values
            // come back in their string form.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
