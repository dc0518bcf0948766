/*
 * Keeps tracks in a list with a current index and a separate play order, which step walks through
 * in shuffle mode and ignores otherwise. PlaylistBuilder gathers tracks from parallel resource
 * string arrays or from a loader, and build copies them into a new Playlist together with its
 * settings. PlaylistLoader saves a Playlist as JSON in the app's private files and reads it back
 * in two steps. First load parses the file and its tracks; then getPlaylist turns the parsed
 * object into a Playlist through a builder, and it throws if no load has produced JSON.
 */
package com.music.SalmanKhanSongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** An ordered list of tracks with a current index, play modes and a play order for shuffling. */
public class Playlist {

    public enum RepeatMode { OFF, ALL_TRACKS, ONE_TRACK }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AutoMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String name;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String imageUrl;
    public String category;
    public String source;

    private final List<AudioItem> items;
    /** playOrder[k] is the index of the k-th track to play. */
    private int[] playOrder;
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        playOrder = new int[items.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = i;
        }
        // An empty list has no current track, hence -1; any other list starts at the first track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when some entry is a `file` track whose uri is an http(s) URL. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Pairs the two arrays by position and stops at the shorter one, so a type that has no
        // matching file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FILE && isUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the previous current index stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal but separate AudioItem is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match when uris repeat; a null uri matches nothing.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** A new random play order that starts at the current track; items and current index stay. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out here and put in front after shuffling, so shuffled
            // playback begins with it: four tracks with current 2 give an order such as [2, 0, 3,
            // 1].
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, new Random());
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        for (int k = 0; k < playOrder.length; k++) {
            playOrder[k] = order.get(k);
        }
    }

    public void advance(AdvanceReason reason) {
        // The reason is not consulted, and each call moves one step forward.
        step(1);
    }

    public void previous() {
        step(-1);
    }

    private void step(int delta) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int k = 0;
            // Finds the current track's position in the play order, then takes the entry delta
            // positions away, wrapping at both ends.
            while (k < n && playOrder[k] != currentIndex) {
                k++;
            }
            if (k == n) {
                // If the current track is not in the order, going forward lands on playOrder[0]
                // (from n-1) and going back lands on playOrder[n-1] (from 0).
                k = delta > 0 ? n - 1 : 0;
            }
            // With n = 4, playOrder [2, 0, 3, 1] and current 1 at k = 3, advancing gives
            // playOrder[0] = 2 and going back gives playOrder[2] = 3.
            currentIndex = playOrder[(k + delta + n) % n];
        } else {
            // Sequential steps wrap: with five tracks, going back from 0 gives 4 and advancing
            // from 4 gives 0, while -1 moves to the first track.
            currentIndex = currentIndex < 0 ? 0 : (currentIndex + delta + n) % n;
        }
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares only id and name, null-safe, and not the tracks.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean hasSameTracks(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // The tracks must match position by position and the play orders must also be equal,
            // so the same tracks shuffled differently do not match.
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i)) || playOrder[i] != other.playOrder[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Collects a playlist's fields and tracks; cancellable from another thread. */
    public static class PlaylistBuilder {
        public String id, name, folder, description, imageUrl, category, source;
        public AutoMode autoMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel and the status queries may come from a thread other than the one
         * running addTracks or build.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Package-private so the loader can set it; build applies it through setCurrentIndex, so
         * an out-of-range value leaves 0, or -1 when there are no tracks.
         */
        int currentIndex;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = c.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // The files array sets the number of tracks; a cancel stops the loop between
                // tracks and keeps those already added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    items.add(new AudioItem(files[i], at(titles, i, ""), at(descriptions, i, ""),
                            AudioItem.TrackType.parse(at(types, i, "file"))));
                }
            } finally {
                running = false;
            }
            return this;
        }

        private static String at(String[] a, int i, String missing) {
            // Missing or null titles, descriptions or types fall back to the defaults, so a track
            // given only a file gets an empty title and description and type "file".
            return a != null && i < a.length && a[i] != null ? a[i] : missing;
        }

        public Playlist build() {
            // Cancel is checked both before and after building, so a cancel that arrives during
            // build also yields null.
            if (cancelled) {
                return null;
            }
            // The copy keeps later addTracks calls from changing a playlist that is already built.
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.description = description;
            p.imageUrl = imageUrl;
            p.category = category;
            p.source = source;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.setCurrentIndex(currentIndex);
            return cancelled ? null : p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files dir. */
    public static class PlaylistLoader {
        public enum CancelMode { CANCELLED }

        public volatile CancelMode cancelMode;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private List<AudioItem> tracks;
        private volatile boolean failed;
        private volatile boolean started;
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return loading || saving;
        }

        public void load(Context c, String filename) throws IOException {
            started = true;
            loading = true;
            failed = false;
            json = null;
            // Reset before reading, so a failed or cancelled load never keeps the previous file's
            // JSON or tracks.
            tracks = new ArrayList<>();
            // An IOException from opening or reading the file, such as a missing file, propagates
            // once loading is reset; only malformed JSON is caught and recorded in failed.
            try (FileInputStream in = c.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    bytes.write(buf, 0, n);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.optLong("timestamp");
                JSONArray array = json.optJSONArray("tracks");
                for (int i = 0; array != null && i < array.length() && !isCancelled(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    tracks.add(new AudioItem(t.getString("uri"), t.optString("title", ""),
                            t.optString("description", ""), AudioItem.TrackType.parse(t.optString("type"))));
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        public Playlist getPlaylist(Context c) throws IOException {
            if (json == null) {
                throw new IOException("nothing loaded");
            }
            try {
                // These reads throw if timestamp or tracks is missing, and the file is then
                // rejected as an IOException.
                json.getLong("timestamp");
                json.getJSONArray("tracks");
                PlaylistBuilder b = new PlaylistBuilder(json.getString("id"), json.getString("name"));
                b.folder = string("folder");
                b.description = string("description");
                b.imageUrl = string("imageUrl");
                b.category = string("category");
                b.source = string("source");
                if (json.has("repeatMode")) {
                    // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                    // also turned into an IOException.
                    b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                }
                if (json.has("shuffleMode")) {
                    b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                }
                // A missing currentIndex falls back to 0, and build ignores an index outside the
                // track list.
                b.currentIndex = json.optInt("currentIndex", 0);
                // Reaches the builder's private list because both are nested in Playlist; it uses
                // the tracks parsed by load, not the JSON array.
                b.items.addAll(tracks);
                return b.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        private String string(String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }

        public void save(Context c, String filename) throws IOException {
            started = true;
            saving = true;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                // org.json's put removes the key when the value is null, so null fields are left
                // out of the file and string() reads them back as null, but a missing id or name
                // makes getPlaylist reject the file.
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.getCurrentIndex());
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("category", playlist.category);
                o.put("source", playlist.source);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("type", item.trackType.name().toLowerCase());
                    array.put(t);
                }
                o.put("tracks", array);
                // MODE_PRIVATE replaces any existing file of that name.
                try (FileOutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }
    }
}
