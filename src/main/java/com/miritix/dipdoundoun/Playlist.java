/*
 * Models a playable list and the two ways it is made and kept. A Playlist holds the tracks in play
 * order with a current index and shuffle and repeat modes. next, previous, shuffle and
 * restoreOrder move through or reorder the list and carry the current item along. PlaylistBuilder
 * gathers resource array entries, optionally fetching RSS feeds, and can be cancelled from another
 * thread through its volatile state and connection; build copies the result into a new Playlist.
 * PlaylistLoader writes a Playlist to a JSON file and reads it back, storing the pre-shuffle order
 * as indices into tracks.
 */
package com.miritix.dipdoundoun;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of AudioItems with a current track and shuffle and repeat modes, shared by a screen and
 * the playback service. PlaylistBuilder makes one from a screen's resource arrays (expanding feeds
 * over HTTP); PlaylistLoader saves and loads one as JSON in the app's files.
 */
public class Playlist {

    /** Order of play: the shown order, or the list reshuffled. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What happens at the end of a track or of the list. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user asked, or a track finished. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** Where a list comes from. */
    public enum PlaylistSource { AUTOMATIC }

    private static boolean debugEnabled = false;

    public String id;
    public String title;
    public String assetFolder;
    public String audioDirectory;
    public String downloadDirectory;
    public String cacheDirectory;
    public String artist;
    /** The items, in the order shown and played. */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** The resource array entries the list was made from (a feed entry stands for its episodes). */
    public List<String> trackFiles = new ArrayList<String>();
    /**
     * trackFiles, trackTitles and trackTypes run in parallel, one slot per resource entry, so
     * after feed expansion they can be shorter than tracks. For example, three entries, one of
     * them a feed of ten episodes, give three slots and twelve tracks.
     */
    public List<String> trackTitles = new ArrayList<String>();
    public List<String> trackTypes = new ArrayList<String>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex accepts no other value outside the list.
     */
    private int currentIndex = -1;
    /** The tracks in their order before the first shuffle; null while the list is in that order. */
    private List<AudioItem> sequentialTracks;

    /** True when the types array holds a feed entry with a file (a URL) to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesRes);
        String[] files = r.getStringArray(filesRes);
        // Stops at the shorter array, so a type with no matching file is not counted. An empty
        // file string marks a feed with nothing to fetch.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.FEED && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public int size() {
        return tracks.size();
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; an index outside the list is ignored (-1 clears it). */
    public void setCurrentIndex(int index) {
        // -1 is let through although isValidIndex rejects it, so the current track can be cleared.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? tracks.get(currentIndex) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track. At the end of a track, ONE_TRACK stays on it and OFF stops at the
     * end of the list; otherwise the list wraps, reshuffled first in SHUFFLE mode.
     *
     * @return false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // When one track repeats and it ends, the index stays put. The result is true when some
        // track is current and false when none is.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex != -1;
        }
        // Ordinary step: with 3 tracks, index 1 becomes 2, and -1 becomes 0.
        if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
            return true;
        }
        // At the last track, a track ending with repeat OFF stops play and keeps the index. A
        // MANUAL move, or ALL_TRACKS, wraps to 0 below.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
            return false;
        }
        // Wrapping in SHUFFLE mode reshuffles first, so each round plays a new order. Shuffle
        // moves the current index, which is then reset to 0.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
        currentIndex = 0;
        return true;
    }

    /** Moves to the previous track, wrapping to the last one. */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        // Index 0 or -1 wraps to the last track: with 4 tracks, 0 gives 3 and 2 gives 1. Repeat
        // and shuffle modes play no part here.
        currentIndex = (currentIndex > 0 ? currentIndex : tracks.size()) - 1;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // The snapshot is taken only on the first shuffle, so after several shuffles restoreOrder
        // still returns to the original order.
        if (sequentialTracks == null) {
            sequentialTracks = new ArrayList<AudioItem>(tracks);
        }
        AudioItem current = getCurrentItem();
        // Shuffles the list in place. The current item is then found again by List.indexOf, which
        // compares with equals.
        Collections.shuffle(tracks);
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
    }

    /** Puts the tracks back in their order before the first shuffle; the current track stays current. */
    public void restoreOrder() {
        if (sequentialTracks != null) {
            AudioItem current = getCurrentItem();
            // The snapshot becomes the list itself, and clearing it lets the next shuffle take a
            // fresh one.
            tracks = sequentialTracks;
            sequentialTracks = null;
            if (current != null) {
                currentIndex = tracks.indexOf(current);
            }
        }
    }

    /** True when both lists hold the same track keys in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares only the keys (the uris) by position; titles and the current index are ignored,
        // unlike in matchesContent.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItemKey(i).equals(other.getItemKey(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when other is the same playlist (same id), whatever its contents. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when other holds the same items in the same order, with the same current track. */
    public boolean matchesContent(Playlist other) {
        // The current index must match as well, so the same items with a different current track
        // do not match.
        if (other == null || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).sameAs(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // Matches with AudioItem.sameAs, not equals, and returns the first match.
            if (getItem(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            // Items with a null uri are skipped, so a null argument never matches; the first match
            // wins.
            if (getItem(i).uri != null && getItem(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The item's key in the download cache: its uri. */
    public String getItemKey(int index) {
        return getItem(index).uri;
    }

    /**
     * Makes a Playlist from resource arrays. fromResources keeps a feed entry as one FEED item;
     * addTracks fetches each feed and adds its episodes. cancel() stops a running addTracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        /** Asset folder of the list's asset tracks; becomes Playlist.assetFolder. */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> tracks = new ArrayList<AudioItem>();
        public List<String> trackFiles = new ArrayList<String>();
        public List<String> trackTitles = new ArrayList<String>();
        public List<String> trackTypes = new ArrayList<String>();
        public String audioDirectory;
        public String downloadDirectory;
        public String cacheDirectory;
        public String artist;
        /**
         * Volatile because cancel can run on a different thread from addTracks. Once set,
         * CANCELLED and FAILED are never left through move.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The connection of the feed being fetched, published so that cancel can disconnect it
         * from another thread.
         */
        private volatile HttpURLConnection connection;

        /** A builder titled after the screen given. */
        public PlaylistBuilder(Context context) {
            // Any other context leaves title null. An Activity without a title gives the string
            // "null" through String.valueOf.
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the arrays' entries as they are (a feed stays one FEED item). */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources r = context.getResources();
            // Passes expand as false, so no network is used and the builder's state is not moved.
            add(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes),
                    r.getStringArray(typesRes), false);
            return this;
        }

        /** Adds the arrays' tracks, replacing each feed entry by the episodes fetched from it. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // move does not overwrite CANCELLED or FAILED, so a feed failure during add keeps
            // FAILED and build then returns null.
            move(PlaylistLoader.LoaderState.RUNNING);
            add(files, titles, descriptions, types, true);
            move(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // Fresh lists, so lists copied in from a playlist are never changed.
            tracks = new ArrayList<AudioItem>(tracks);
            trackFiles = new ArrayList<String>(trackFiles);
            trackTitles = new ArrayList<String>(trackTitles);
            trackTypes = new ArrayList<String>(trackTypes);
            // files sets the count; a shorter titles, types or descriptions array yields null for
            // the missing entries. The loop ends early once the build is cancelled.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = i < titles.length ? titles[i] : null;
                String type = i < types.length ? types[i] : null;
                // The entry is recorded before any feed fetch, so the parallel lists keep it even
                // when the fetch fails.
                trackFiles.add(files[i]);
                trackTitles.add(title);
                trackTypes.add(type);
                AudioItem.Type t = AudioItem.Type.fromString(type);
                // A FEED entry with an empty file, or any entry when not expanding, is kept as a
                // single item of its type.
                if (expand && t == AudioItem.Type.FEED && !files[i].isEmpty()) {
                    // One failed feed stops the remaining entries from being added.
                    if (!addFeed(files[i])) {
                        move(PlaylistLoader.LoaderState.FAILED);
                        return;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], title, i < descriptions.length ? descriptions[i] : null, t));
                }
            }
        }

        /** Fetches an RSS feed and adds each item with an enclosure as a REMOTE track. */
        private boolean addFeed(String url) {
            // Episodes collect here and join tracks only after the whole feed has parsed, so a
            // failed or cancelled fetch adds nothing.
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                // Published before the request, so any later cancel disconnects it.
                connection = con;
                // 15 s limits both connecting and each read, so a silent server fails the fetch
                // rather than blocking without end.
                con.setConnectTimeout(15000);
                con.setReadTimeout(15000);
                try {
                    // Checking here catches a cancel that came before the connection was
                    // published.
                    if (isCancelled() || con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the XML itself.
                    parser.setInput(con.getInputStream(), null);
                    String title = null;
                    String description = null;
                    String enclosure = null;
                    // inItem keeps the channel's own title and description out of the episode
                    // fields.
                    boolean inItem = false;
                    for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                        // Only RSS's own elements (no namespace), so <itunes:title> is not the title.
                        String name = "".equals(parser.getNamespace()) ? parser.getName() : null;
                        if (e == XmlPullParser.START_TAG && "item".equals(name)) {
                            inItem = true;
                            // Each item starts empty, so a field missing from one item is not
                            // taken from the item before.
                            title = description = enclosure = null;
                        } else if (e == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                            title = parser.nextText();
                        } else if (e == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                            description = parser.nextText();
                        } else if (e == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (e == XmlPullParser.END_TAG && "item".equals(name)) {
                            inItem = false;
                            // Items without an enclosure url have nothing to play and are dropped.
                            // A feed of five items, two of them without enclosures, gives three
                            // tracks.
                            if (enclosure != null) {
                                episodes.add(new AudioItem(enclosure, title, description, AudioItem.Type.REMOTE));
                            }
                        }
                    }
                } finally {
                    con.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // A network or parse error fails the feed, which add turns into FAILED.
                return false;
            } catch (RuntimeException e) {
                // A disconnect from cancel() can surface as an unchecked error inside the fetch.
                if (!isCancelled()) {
                    // Only a runtime error that comes with a cancel is swallowed; any other error
                    // is passed on.
                    throw e;
                }
                return false;
            }
            tracks.addAll(episodes);
            return true;
        }

        /** Stops a running addTracks (an HTTP fetch in progress is disconnected). */
        public void cancel() {
            // Sets the state directly rather than through move, so it overrides FINISHED or FAILED
            // as well, and build then returns null.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local, because the fetching thread may change the field between the
            // check and the call.
            HttpURLConnection con = connection;
            if (con != null) {
                con.disconnect();
            }
        }

        private synchronized void move(PlaylistLoader.LoaderState next) {
            // Being synchronized, two moves never interleave their check and set.
            if (state != PlaylistLoader.LoaderState.CANCELLED && state != PlaylistLoader.LoaderState.FAILED) {
                state = next;
            }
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

        /** The list made, or null when a feed could not be fetched or the build was cancelled. */
        public Playlist build() {
            // A builder never run through addTracks is still PENDING and builds normally.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.assetFolder = path;
            p.audioDirectory = audioDirectory;
            p.downloadDirectory = downloadDirectory;
            p.cacheDirectory = cacheDirectory;
            p.artist = artist;
            // The lists are copied, so later changes to the builder never reach the playlist.
            p.tracks = new ArrayList<AudioItem>(tracks);
            p.trackFiles = new ArrayList<String>(trackFiles);
            p.trackTitles = new ArrayList<String>(trackTitles);
            p.trackTypes = new ArrayList<String>(trackTypes);
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Track 0 is current before shuffling, and shuffle keeps that item current at its new
            // position.
            p.currentIndex = p.tracks.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Saves a Playlist as JSON in the app's files with the time of saving, or loads one back.
     */
    public static class PlaylistLoader {

        /** Progress of a load or save (also used by PlaylistBuilder). */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a state set on one thread is seen by another thread that polls isRunning or
         * isCancelled.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a file that is no playlist leaves isFailed() true. */
        public void load(Context context, String filename) throws IOException {
            move(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            // A missing file throws from openFileInput to the caller and leaves the state RUNNING.
            BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                // A cancel stops reading early, and the state stays CANCELLED whatever the parse
                // below does, since move never leaves it.
                for (String line = in.readLine(); line != null && !isCancelled(); line = in.readLine()) {
                    text.append(line).append('\n');
                }
            } finally {
                in.close();
            }
            try {
                // A missing key, a wrong type or an unknown enum name throws into the catch below,
                // leaving FAILED and no playlist.
                JSONObject o = new JSONObject(text.toString());
                Playlist p = new Playlist();
                p.id = str(o, "id");
                p.title = str(o, "title");
                p.assetFolder = str(o, "assetFolder");
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                JSONArray items = o.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject t = items.getJSONObject(i);
                    p.tracks.add(new AudioItem(str(t, "uri"), str(t, "title"), str(t, "description"),
                            AudioItem.Type.valueOf(t.getString("type"))));
                }
                strings(o.getJSONArray("trackFiles"), p.trackFiles);
                strings(o.getJSONArray("trackTitles"), p.trackTitles);
                strings(o.getJSONArray("trackTypes"), p.trackTypes);
                // An index outside the loaded tracks is ignored and leaves -1.
                p.setCurrentIndex(o.getInt("currentIndex"));
                JSONArray order = o.optJSONArray("sequentialOrder");
                if (order != null) {
                    p.sequentialTracks = new ArrayList<AudioItem>();
                    for (int i = 0; i < order.length(); i++) {
                        // Each number is an index into the saved, shuffled tracks: tracks [C, A,
                        // B] with order [1, 2, 0] give the sequential list [A, B, C].
                        p.sequentialTracks.add(p.tracks.get(order.getInt(i)));
                    }
                }
                // The playlist and timestamp are kept only when the whole file has parsed.
                timestamp = o.getLong("timestamp");
                playlist = p;
                move(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                move(LoaderState.FAILED);
            }
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException {
            move(LoaderState.RUNNING);
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                // org.json drops a key that is put with a null value, and str reads a missing key
                // back as null, so null fields survive the round trip.
                o.put("id", p.id);
                o.put("title", p.title);
                o.put("assetFolder", p.assetFolder);
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name());
                // Saved as it is; load checks it against the tracks it reads.
                o.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.tracks) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("type", item.type.name());
                    items.put(t);
                }
                o.put("tracks", items);
                o.put("trackFiles", new JSONArray(p.trackFiles));
                o.put("trackTitles", new JSONArray(p.trackTitles));
                o.put("trackTypes", new JSONArray(p.trackTypes));
                if (p.sequentialTracks != null) {
                    JSONArray order = new JSONArray();
                    for (AudioItem item : p.sequentialTracks) {
                        // Records the pre-shuffle order as positions in the current tracks, found
                        // by equals; load reverses this.
                        order.put(p.tracks.indexOf(item));
                    }
                    o.put("sequentialOrder", order);
                }
                // timestamp is set before the write, so it holds the new time even if the write
                // then fails.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // A JSON error reaches the caller as an IOException, like a write failure, and the
                // state stays RUNNING.
                throw new IOException(e);
            }
            move(LoaderState.FINISHED);
        }

        /** The playlist loaded (or given for saving). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private synchronized void move(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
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

        private static String str(JSONObject o, String key) {
            // isNull is true for a missing key as well as for a JSON null, so both read as null.
            return o.isNull(key) ? null : o.optString(key);
        }

        private static void strings(JSONArray a, List<String> into) throws JSONException {
            for (int i = 0; i < a.length(); i++) {
                // Null entries are kept as null, so the parallel lists keep their positions.
                into.add(a.isNull(i) ? null : a.getString(i));
            }
        }
    }
}
