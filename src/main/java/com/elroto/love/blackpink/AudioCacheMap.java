/*
 * Keeps the cache entries by url in a ConcurrentHashMap, so the services' worker threads and the
 * main thread can share one map, and saves and restores it as JSON in the app's private files.
 * Setters go through entry(), which creates a missing entry; getters fall back to
 * CacheItem.empty() and never add one. EMPTY ignores every setter, since entry() returns null for
 * it. File names are kept bare and joined to getDirectory() only when a path is asked for.
 */
package com.elroto.love.blackpink;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, by url. A setter makes the entry of a url it does not hold yet; a
 * getter leaves the map as it is.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteFinished(String key, String path, boolean result);
    }

    /** A placeholder for a map not made yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * setStatus reads this into a local first, so another thread clearing it between the null
     * check and the call does no harm.
     */
    volatile CacheStatusReporter.StatusCallback statusCallback;
    volatile DeleteCallback deleteCallback;
    /**
     * ConcurrentHashMap takes no null keys, hence the null-uri checks in every accessor.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean hasEntry(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * @return the url's entry, or CacheItem.empty() when there is none
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.cached = downloaded;
        }
    }

    /**
     * @return the path of the url's file in the cache directory, or "" before a file name is set
     */
    public String getFilePath(String uri) {
        String fileName = getItem(uri).fileName;
        // A null or empty name, as on an entry made by setDownloaded alone, gives "" rather than
        // the directory itself.
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Sets the url's status and tells the status callback when it changes.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = entry(uri);
        // Only a real change notifies, so setting DOWNLOADED twice calls back once; a new entry is
        // compared with the status CacheItem starts with.
        if (item != null && item.status != status) {
            item.status = status;
            CacheStatusReporter.StatusCallback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(uri, status);
            }
        }
    }

    public void setPriority(String uri, int priority) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.priority = priority;
        }
    }

    public void setPosition(String uri, int position) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.position = position;
        }
    }

    public void setFileName(String uri, String fileName) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.fileName = fileName;
        }
    }

    /**
     * A file name for the url: the hex hash of the url, then the last segment of its path with
     * every character but letters, digits, '.', '-' and '_' replaced by '_'. For
     * "http://host/music/a song.mp3?x=1" it is "&lt;hash&gt;_a_song.mp3".
     */
    public String generateFileName(String uri) {
        // The query and fragment are cut here, but the hash below uses the whole uri, so
        // "a.mp3?x=1" and "a.mp3?x=2" get different names.
        String path = uri == null ? "" : uri.split("[?#]", 2)[0];
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            // the host is no file name
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        if (segment.length() == 0) {
            segment = "audio";
        }
        // toHexString treats the hash as unsigned, so a negative hash gives eight hex digits and
        // no minus sign; a null uri gives "0_audio".
        return Integer.toHexString(uri == null ? 0 : uri.hashCode()) + "_" + segment;
    }

    /**
     * The app's folder for downloaded audio on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elroto.love.blackpink/files/audio_cache").getPath();
    }

    /**
     * Takes the other map's entries: those this map lacks, and those the other map has downloaded
     * where this one has not.
     */
    public void merge(AudioCacheMap other) {
        // Merging with null or with itself changes nothing.
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // A downloaded entry here is never replaced, and one that isn't downloaded gives way
            // only to a downloaded one: here cached=false against other cached=true is taken,
            // while both false keeps this map's entry.
            if (mine == null || (!mine.cached && entry.getValue().cached)) {
                // The entry is copied, so later changes made through the other map don't reach
                // this one.
                items.put(entry.getKey(), copy(entry.getValue()));
            }
        }
    }

    /**
     * The map as JSON: an object per url with its entry's fields.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("fileName", item.fileName);
            value.put("cached", item.cached);
            // The status is stored by enum name, which fromJson reads back with valueOf.
            value.put("status", item.status.name());
            value.put("position", item.position);
            value.put("priority", item.priority);
            json.put(entry.getKey(), value);
        }
        return json.toString();
    }

    /**
     * Adds the entries of a map written by toJson.
     */
    public void fromJson(String text) throws JSONException {
        // Entries in the text replace this map's entries for the same url, and other entries stay.
        // Missing fields fall back to fileName "", cached false, status READY, and position and
        // priority 0.
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject value = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.fileName = value.optString("fileName", "");
            item.cached = value.optBoolean("cached");
            item.status = CacheItem.Status.valueOf(value.optString("status", CacheItem.Status.READY.name()));
            item.position = value.optInt("position");
            item.priority = value.optInt("priority");
            items.put(uri, item);
        }
    }

    /**
     * Reads the map saved under the given name in the app's private files.
     *
     * @throws java.io.FileNotFoundException when no map is saved under that name
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is missing, and
        // AudioCacheLoader reports that as FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[4096];
            // The whole file is read into memory and decoded once as UTF-8, the encoding write
            // uses.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The map read here has no delete callback.
        AudioCacheMap map = new AudioCacheMap(null);
        map.fromJson(bytes.toString("UTF-8"));
        return map;
    }

    /**
     * Writes the map under the given name in the app's private files.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        byte[] json = toJson().getBytes("UTF-8");
        // MODE_PRIVATE replaces any earlier file of the same name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json);
        } finally {
            out.close();
        }
    }

    private CacheItem entry(String uri) {
        // EMPTY is shared, so no setter may add entries to it.
        if (uri == null || this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.cached = item.cached;
        copy.status = item.status;
        copy.position = item.position;
        copy.priority = item.priority;
        return copy;
    }
}
