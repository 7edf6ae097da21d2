/*
 * Persists three stores in one private SharedPreferences file: the watchlist and the history as
 * JSON arrays of MediaItem, and progress as one JSON object mapping keys to positions in
 * milliseconds. Every change reads the whole value, edits it in memory and writes it back. The
 * public methods are synchronized on the single instance so such read-modify-write cycles in this
 * process do not lose each other's updates. apply() updates the in-memory preferences at once, so
 * a read that follows sees the write.
 */
package com.cyrevo.stream.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrevo.stream.model.MediaItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide watchlist, viewing history and playback progress, kept in SharedPreferences as JSON.
 * Lists are stored newest first.
 */
public class WatchlistManager {
    private static final String TAG = "WatchlistManager";
    private static final String PREF_NAME = "nexus_tv_library";
    private static final String KEY_WATCHLIST = "watchlist";
    private static final String KEY_HISTORY = "history";
    private static final String KEY_PROGRESS = "progress";

    private static volatile WatchlistManager sInstance;

    private final SharedPreferences mPrefs;

    private WatchlistManager(Context context) {
        // The application context is kept instead of the caller's, so holding the singleton does
        // not keep an activity alive.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static WatchlistManager getInstance(Context context) {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (sInstance == null) {
            synchronized (WatchlistManager.class) {
                if (sInstance == null) {
                    sInstance = new WatchlistManager(context);
                }
            }
        }
        return sInstance;
    }

    /** Adds the item at the front, or removes it when its id is already listed. */
    public synchronized void toggleWatchlist(MediaItem item) {
        List<MediaItem> list = readList(KEY_WATCHLIST);
        // Matching is by id only, so an item whose other fields differ still counts as the same
        // entry.
        if (indexOf(list, item.getId()) >= 0) {
            list.remove(indexOf(list, item.getId()));
        } else {
            list.add(0, item);
        }
        writeList(KEY_WATCHLIST, list);
    }

    public synchronized boolean isInWatchlist(String id) {
        return indexOf(readList(KEY_WATCHLIST), id) >= 0;
    }

    /**
     * A new list is parsed on every call, so changing it does not change what is stored.
     */
    public synchronized List<MediaItem> getWatchlist() {
        return readList(KEY_WATCHLIST);
    }

    /** Progress of an episode is keyed "id_sSeE"; anything else by the id alone. */
    public synchronized void saveProgress(String id, int season, int episode, long positionMs, long durationMs) {
        try {
            // The whole progress map is one string. If that string stops parsing, the exception is
            // caught and logged, and the save is lost.
            JSONObject progress = new JSONObject(mPrefs.getString(KEY_PROGRESS, "{}"));
            progress.put(progressKey(id, season, episode), positionMs);
            mPrefs.edit().putString(KEY_PROGRESS, progress.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "Could not save progress: " + e.getMessage());
        }
    }

    /**
     * Not synchronized itself; it builds the key and relies on the synchronized overload for the
     * read.
     */
    public long getProgress(String id, int season, int episode) {
        return getProgress(progressKey(id, season, episode));
    }

    public synchronized long getProgress(String key) {
        try {
            return new JSONObject(mPrefs.getString(KEY_PROGRESS, "{}")).optLong(key, 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    private static String progressKey(String id, int season, int episode) {
        // For example, "abc" with season 2 and episode 5 gives "abc_s2e5". A season or episode of
        // 0 gives just "abc".
        return (season > 0 && episode > 0) ? id + "_s" + season + "e" + episode : id;
    }

    /** Moves the item, by id, to the front of the history with its position and the time. */
    public synchronized void saveToHistory(MediaItem item, long positionMs) {
        List<MediaItem> history = readList(KEY_HISTORY);
        int index = indexOf(history, item.getId());
        if (index >= 0) history.remove(index);
        // The item passed in is changed in place, so the caller's object carries the new position
        // and timestamp afterwards.
        item.setPlaybackPositionMs(positionMs);
        item.setTimestamp(System.currentTimeMillis());
        history.add(0, item);
        writeList(KEY_HISTORY, history);
    }

    public synchronized List<MediaItem> getContinueWatching() {
        return readList(KEY_HISTORY);
    }

    /** True when the history entry of this id reached 90% of its duration. */
    public synchronized boolean isWatched(String id) {
        List<MediaItem> history = readList(KEY_HISTORY);
        int index = indexOf(history, id);
        if (index < 0) return false;
        MediaItem item = history.get(index);
        // For example, durationMs 3,600,000 puts the threshold at 3,240,000. A durationMs of 0
        // means the entry is never marked watched.
        return item.getDurationMs() > 0 && item.getPlaybackPositionMs() >= item.getDurationMs() * 9 / 10;
    }

    private static int indexOf(List<MediaItem> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            // getId never returns null, because MediaItem turns null ids into "".
            if (list.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    private List<MediaItem> readList(String key) {
        List<MediaItem> items = new ArrayList<>();
        try {
            // If the stored text is not a JSON array, the list comes back empty. A slot that holds
            // no object becomes an empty MediaItem.
            JSONArray array = new JSONArray(mPrefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                items.add(MediaItem.fromJson(array.optJSONObject(i)));
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read " + key + ": " + e.getMessage());
        }
        return items;
    }

    private void writeList(String key, List<MediaItem> items) {
        try {
            JSONArray array = new JSONArray();
            for (MediaItem item : items) {
                // toJson can throw. The catch then leaves the value already stored untouched.
                array.put(item.toJson());
            }
            mPrefs.edit().putString(key, array.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "Could not save " + key + ": " + e.getMessage());
        }
    }
}
