/*
 * Tests the WatchlistManager singleton built on the Robolectric application: toggling items on the
 * watchlist, how playback progress is keyed for episodes and for single items, how
 * continue-watching history orders and updates entries, and the 90 % watched threshold.
 */
package com.cyrevo.stream.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrevo.stream.TestBackend;
import com.cyrevo.stream.model.MediaItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchlistManagerTest {
    private WatchlistManager manager;

    @Before
    public void setUp() throws Exception {
        // Resetting first makes getInstance build a new manager, so state from an earlier test
        // does not carry over.
        TestBackend.resetSingletons();
        manager = WatchlistManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static MediaItem item(String id) throws Exception {
        // Only subjectId and title are set, which is enough for the manager to key the item by id.
        return MediaItem.fromJson(new JSONObject().put("subjectId", id).put("title", "Title " + id));
    }

    @Test
    public void toggleAddsNewestFirstAndRemoves() throws Exception {
        manager.toggleWatchlist(item("a"));
        manager.toggleWatchlist(item("b"));
        assertTrue(manager.isInWatchlist("a"));
        // The newest entry goes first: "b" was added after "a", so it is at index 0.
        assertEquals("b", manager.getWatchlist().get(0).getId());
        // Toggling an id that is already present removes it, leaving only "b".
        manager.toggleWatchlist(item("a"));
        assertFalse(manager.isInWatchlist("a"));
        assertEquals(1, manager.getWatchlist().size());
    }

    @Test
    public void progressIsKeyedPerEpisodeOrPerItem() {
        manager.saveProgress("s1", 2, 3, 5000L, 60000L);
        manager.saveProgress("m1", 0, 0, 7000L, 60000L);
        // Season 2 episode 3 of "s1" is stored under "s1_s2e3". The three-argument getter builds
        // the same key, and the plain id "s1" finds nothing.
        assertEquals(5000L, manager.getProgress("s1_s2e3"));
        assertEquals(5000L, manager.getProgress("s1", 2, 3));
        assertEquals(0L, manager.getProgress("s1"));
        assertEquals(7000L, manager.getProgress("m1"));
        // Season 0 episode 0 is keyed by the bare id, so both getters return 7000 for "m1".
        assertEquals(7000L, manager.getProgress("m1", 0, 0));
    }

    @Test
    public void historyMovesAnItemToTheFrontWithItsProgress() throws Exception {
        manager.saveToHistory(item("a"), 1000L);
        manager.saveToHistory(item("b"), 2000L);
        MediaItem again = item("a");
        again.setSeason(2);
        again.setEpisode(4);
        again.setDurationMs(10_000L);
        // Saving "a" again moves it ahead of "b" and replaces its position and episode, without
        // adding a second entry.
        manager.saveToHistory(again, 3000L);
        List<MediaItem> history = manager.getContinueWatching();
        assertEquals(2, history.size());
        assertEquals("a", history.get(0).getId());
        assertEquals(3000L, history.get(0).getPlaybackPositionMs());
        assertEquals(4, history.get(0).getEpisode());
        assertEquals("b", history.get(1).getId());
    }

    @Test
    public void watchedFromNinetyPercentOfTheDuration() throws Exception {
        MediaItem a = item("a");
        a.setDurationMs(10_000L);
        // 9,000 of 10,000 ms is exactly 90 %, which counts as watched; 8,999 falls just short. An
        // id with no history is not watched.
        manager.saveToHistory(a, 9_000L);
        MediaItem b = item("b");
        b.setDurationMs(10_000L);
        manager.saveToHistory(b, 8_999L);
        assertTrue(manager.isWatched("a"));
        assertFalse(manager.isWatched("b"));
        assertFalse(manager.isWatched("unknown"));
    }
}
