/*
 * Holds an ordered track list with a current index that playback moves through, plus two nested
 * helpers that produce instances. PlaylistBuilder turns parallel resource arrays into tracks,
 * fetching and parsing an RSS feed for each playlist-type entry; build() then copies the items
 * into a new Playlist and shuffles it when asked. PlaylistLoader saves a Playlist as JSON in
 * private app storage and reads it back, including the current index. shuffle, next and previous
 * are synchronized on the instance, and the JSON writer locks the same monitor while it walks the
 * items, so a save never sees a half-shuffled list.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * An ordered list of tracks with a current index. One instance is shared by a screen, its playlist
 * manager and the AudioService, so the modes and the current index are read from it live.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** MANUAL is a user's next; COMPLETED is the advance after a track ends (ONE_TRACK repeats it). */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    /** Asset folder of the asset tracks: the builder's path. */
    public String folder;
    public String ownerClassName;
    /**
     * Both modes start at SEQUENTIAL and OFF; PlaylistBuilder.build overwrites them from the
     * builder.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means there is no current track. The field is volatile so that reads on other threads see
     * setCurrentIndex, which is unsynchronized and stores any value, out-of-range values included.
     */
    private volatile int currentIndex = -1;

    /**
     * The list is kept, not copied, so shuffle reorders the caller's list; build passes it a fresh
     * ArrayList.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when a track of the types array is a playlist, which the manager has to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // An entry counts only when its type maps to PLAYLIST and its file string is non-empty;
        // pairs past the end of the shorter array are skipped.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromKey(types[i]) == AudioItem.TrackType.PLAYLIST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null rather than throwing for any index outside 0..size-1, which is how
        // getCurrentItem yields null while currentIndex is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The same logical playlist: this instance, or a loaded or expanded copy with the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same only when they are one instance.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares position by position: an identical reference passes at once, and otherwise
            // AudioItem.areSame decides. The same tracks in a different order give false.
            if (items.get(i) != other.items.get(i) && !AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public synchronized void shuffle() {
        // The current track is taken before the shuffle and found again with List.indexOf. With no
        // current track the index is left as it was, so -1 stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves the current index to the next track by the repeat mode: ALL_TRACKS wraps around, ONE_TRACK
     * stays on the track after it COMPLETED. Returns false when there is no next track.
     */
    public synchronized boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A COMPLETED advance under ONE_TRACK keeps the index and returns true, so the same track
        // plays again, while a MANUAL next moves on. With an invalid index such as -1 it falls
        // through, and -1 + 1 selects the first track.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With 3 tracks and index 1, the index becomes 2. At index 2 it becomes 0 under
        // ALL_TRACKS; otherwise false is returned and the index stays 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves the current index back; from the first track only ALL_TRACKS wraps to the last. */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            // Math.min pulls an index past the end back inside: with 3 tracks and index 5 the
            // result is 2, not 4. Index 2 gives 1.
            currentIndex = Math.min(currentIndex, items.size()) - 1;
            return true;
        }
        // At index 0 or -1, only ALL_TRACKS moves to the last track; otherwise the index is
        // unchanged and false is returned.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that areSame matches, or -1.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches the uri string exactly. Tracks with a null uri never match, and a null
            // argument finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     * Another thread may set state to CANCELLED to stop it.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, because another thread cancels by writing CANCELLED while load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (epoch milliseconds). */
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a malformed one leaves the
         * loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load starts does no I/O at all.
            if (!begin()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws here, after begin has already set RUNNING, so the state stays
            // RUNNING.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancellation is checked once per chunk of up to 8192 bytes. Returning here
                    // leaves the state CANCELLED and the playlist unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                // The whole file is buffered first because JSONObject parses complete text.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json);
                // end does not overwrite CANCELLED. A cancel that lands during parsing still wins,
                // even though playlist has already been replaced.
                end(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
            }
        }

        /** Writes the playlist with the current time as its saved time; a save runs to its end. */
        public void save(Context context, String filename) throws IOException {
            // save does not consult CANCELLED. It ends FINISHED unless it throws, in which case
            // the state stays RUNNING.
            state = LoaderState.RUNNING;
            byte[] bytes;
            try {
                // The JSON is built before the file is opened, so a JSONException leaves any
                // existing file untouched; openFileOutput with MODE_PRIVATE would truncate it.
                bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = LoaderState.FINISHED;
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            // Returns the playlist given to the constructor, or the one load last parsed, or null
            // if there is neither.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private boolean begin() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Within load, only a loader that was not cancelled records its result, so CANCELLED set
         * during a load remains.
         */
        private void end(LoaderState result) {
            if (!isCancelled()) {
                state = result;
            }
        }

        private static JSONObject toJson(Playlist p, long savedTimeMillis) throws JSONException {
            JSONArray items = new JSONArray();
            // The screen may shuffle the shared playlist meanwhile.
            synchronized (p) {
                for (AudioItem item : p.items) {
                    // JSONObject.put with a null value drops the key, so null fields are simply
                    // absent from the file.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
            }
            // currentIndex is written as is, so -1 round-trips. Shuffle mode, repeat mode and
            // playerState are not saved, so a loaded playlist gets SEQUENTIAL, OFF and Stopped.
            return new JSONObject().put("savedTimeMillis", savedTimeMillis).put("id", p.id).put("title", p.title)
                    .put("description", p.description).put("author", p.author).put("imageUrl", p.imageUrl)
                    .put("link", p.link).put("category", p.category).put("folder", p.folder)
                    .put("ownerClassName", p.ownerClassName).put("currentIndex", p.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // A missing items array, or a track without a type, throws JSONException and the load
            // ends FAILED.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = text(json, "id");
            p.title = text(json, "title");
            p.description = text(json, "description");
            p.author = text(json, "author");
            p.imageUrl = text(json, "imageUrl");
            p.link = text(json, "link");
            p.category = text(json, "category");
            p.folder = text(json, "folder");
            p.ownerClassName = text(json, "ownerClassName");
            // currentIndex is required, and it is not checked against the item count, so a stale
            // index comes back unchanged.
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }

        private static String text(JSONObject o, String name) {
            // isNull is true both for a missing key and for JSON null, so the fields that toJson
            // omitted come back as null rather than as text.
            return o.isNull(name) ? null : o.optString(name);
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays. A track of the playlist kind is a podcast
     * feed: it is fetched and its items are added, and its channel fills the playlist's metadata.
     * Another thread may cancel it.
     */
    public static class PlaylistBuilder {

        /** Asset folder of the tracks; also the id of a playlist built without one. */
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Uses the same states as PlaylistLoader. It is volatile because cancel runs on another
         * thread while addTracks loops.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The builder gets no id or title, so build takes the id from path, or from a random UUID
         * when path is null.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        /** A builder that keeps the identity of an existing playlist. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel by index. addTracks reads titles, descriptions and types at
         * each file index, so each must be at least as long as files.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The check and the switch to RUNNING run under the monitor that cancel and finish
            // also take, so RUNNING cannot replace a cancel that came first.
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Cancellation is rechecked before each track, and tracks added so far stay in items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromKey(types[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    // A feed's items are appended where its entry stands, so the order follows the
                    // arrays with each feed expanded in place.
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // One unreadable feed marks the builder FAILED and skips the remaining tracks;
                    // build then returns null.
                    finish(PlaylistLoader.LoaderState.FAILED);
                    return this;
                }
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read or the builder was cancelled. */
        public Playlist build() {
            // finish only moves PENDING or RUNNING to FINISHED, so a failed or cancelled builder
            // keeps its state and yields null. A builder that never ran addTracks goes from
            // PENDING to FINISHED and builds an empty playlist. A second call returns another
            // copy.
            finish(PlaylistLoader.LoaderState.FINISHED);
            if (state != PlaylistLoader.LoaderState.FINISHED) {
                return null;
            }
            // The items are copied, so shuffling the playlist does not reorder the builder's list.
            Playlist p = new Playlist(new ArrayList<>(items));
            // A builder made from an existing playlist's id keeps its folder: the id of a built
            // playlist is its path.
            p.id = id != null ? id : path != null ? path : UUID.randomUUID().toString();
            // With id "a" and a null path, both id and folder are "a". With path "b" and a null
            // id, both are "b".
            p.folder = path != null ? path : id;
            p.title = title;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.link = link;
            p.category = category;
            p.ownerClassName = ownerClassName;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The shuffle runs while currentIndex is -1, so no track is held in place.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        public synchronized void cancel() {
            // Overrides any state, FINISHED and FAILED included. The loops in addTracks and
            // addFeed see it at their next check.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private synchronized void finish(PlaylistLoader.LoaderState result) {
            if (state == PlaylistLoader.LoaderState.PENDING || state == PlaylistLoader.LoaderState.RUNNING) {
                state = result;
            }
        }

        /** Adds the items of an RSS feed that have an enclosure, and takes the channel's metadata. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // The 15-second connect and read timeouts make a stalled server fail the feed with an
            // IOException instead of blocking the builder.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the feed, which addTracks turns into FAILED.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                boolean inImage = false;
                boolean hasCategory = false;
                // Only start and end tags are handled, and element text is pulled with nextText
                // for the tags that need it. Stopping on cancel keeps the items already added.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
                        continue;
                    }
                    // Namespace prefixes (itunes:author, itunes:image) are dropped.
                    String name = parser.getName().substring(parser.getName().indexOf(':') + 1);
                    if (event == XmlPullParser.END_TAG) {
                        if (name.equals("item") && item != null) {
                            // An item is kept only when an enclosure gave it a uri. An item still
                            // open when parsing stops is not added.
                            if (item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        } else if (name.equals("image")) {
                            inImage = false;
                        }
                        continue;
                    }
                    // These are read for every start tag. A link carrying href is skipped, so only
                    // a link with text content sets link.
                    String href = parser.getAttributeValue(null, "href");
                    String text = parser.getAttributeValue(null, "text");
                    if (name.equals("item")) {
                        // Feed tracks are typed FILE and start with a null uri, title and
                        // description.
                        item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                    } else if (name.equals("enclosure") && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (name.equals("image") && item == null) {
                        if (href != null) {
                            imageUrl = href;
                        } else {
                            inImage = true;
                        }
                    } else if (name.equals("url") && inImage) {
                        imageUrl = parser.nextText().trim();
                    } else if (inImage) {
                        continue;
                    } else if (name.equals("title") && item != null) {
                        item.title = parser.nextText().trim();
                    } else if (name.equals("description")) {
                        if (item != null) {
                            item.description = parser.nextText().trim();
                        } else {
                            description = parser.nextText().trim();
                        }
                    } else if (name.equals("author") && item == null) {
                        author = parser.nextText().trim();
                    } else if (name.equals("link") && item == null && href == null) {
                        link = parser.nextText().trim();
                    } else if (name.equals("category") && item == null && !hasCategory) {
                        category = text != null ? text : parser.nextText().trim();
                        hasCategory = true;
                    }
                }
            } finally {
                // Runs on parse errors and cancellation too, so the connection is released on
                // every exit.
                connection.disconnect();
            }
        }
    }
}
