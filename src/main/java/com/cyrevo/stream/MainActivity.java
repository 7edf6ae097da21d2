/*
 * Hosts the leanback browse menu and doubles as the app's gateway to the catalog backend. The
 * NexusNetwork calls are wrapped so that any network or JSON failure is logged and comes back as
 * null, and the home catalog is also kept in SharedPreferences for offline start. playMediaItem
 * turns a MediaItem plus season and episode into a PlaybackActivity launch. It fetches play data
 * on a worker thread, looks up saved progress under the key WatchlistManager uses, and goes back
 * to the UI thread for the toast or the start. A static reference to the live activity lets other
 * code reach the instance methods.
 */
package com.cyrevo.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;

import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.net.NexusNetwork;
import com.cyrevo.stream.ui.HomeRowsFragment;
import com.cyrevo.stream.ui.LibraryRowsFragment;
import com.cyrevo.stream.ui.MoviesRowsFragment;
import com.cyrevo.stream.ui.PlaybackActivity;
import com.cyrevo.stream.ui.PlaybackVideoFragment;
import com.cyrevo.stream.ui.SearchActivity;
import com.cyrevo.stream.ui.SeriesRowsFragment;

import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher screen: a leanback browse menu (Home, Movies, Series, Library) with search. It is also
 * the app-wide entry to the catalog backend; the data calls return null when the backend fails.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";
    private static final String PREF_NAME = "nexus_tv_home_cache";
    private static final String KEY_HOME_JSON = "home_json";

    /**
     * Set in onCreate and cleared in onDestroy; callers of getInstance must expect null whenever
     * no activity is alive.
     */
    private static volatile MainActivity sInstance;

    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the browse fragment itself, so replacing
        // only on a fresh start avoids building a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_browse_fragment, new MainBrowseFragment())
                    .commit();
        }

        AdManager.getInstance().init(this);
        UpdateManager.checkForUpdates(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only at creation, so an install started
        // earlier can be taken up again after the user comes back.
        UpdateManager.checkAndResumeInstallation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when it still points at this activity, so a newer instance that already set
        // itself is not wiped out.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /** The fresh catalog, saved as the cache when it has items. Call off the main thread. */
    public JSONObject getHomeData() {
        try {
            JSONObject data = NexusNetwork.getHomeData();
            JSONArray hero = data.optJSONArray("hero");
            JSONArray sections = data.optJSONArray("sections");
            // Only a response with at least one hero item or section overwrites the cache, so an
            // empty answer never replaces a good copy; the empty data is still returned to the
            // caller.
            if ((hero != null && hero.length() > 0) || (sections != null && sections.length() > 0)) {
                getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                        .putString(KEY_HOME_JSON, data.toString()).apply();
            }
            return data;
        } catch (Exception e) {
            Log.w(TAG, "Home catalog fetch failed: " + e.getMessage());
            return null;
        }
    }

    /** The last saved catalog, or null. */
    public JSONObject getCachedHomeData() {
        String cached = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_HOME_JSON, null);
        try {
            // A cached string that no longer parses is treated like no cache at all.
            return cached != null ? new JSONObject(cached) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Static, unlike the other fetches, so it can be called without a live activity; a failure
     * gives null, as they do.
     */
    public static JSONObject getSearchData(String query) {
        try {
            return NexusNetwork.search(query);
        } catch (Exception e) {
            Log.w(TAG, "Search failed for " + query + ": " + e.getMessage());
            return null;
        }
    }

    public JSONObject getDetailData(String id) {
        try {
            return NexusNetwork.getDetailData(id);
        } catch (Exception e) {
            Log.w(TAG, "Detail fetch failed for " + id + ": " + e.getMessage());
            return null;
        }
    }

    public JSONObject getPlayData(String id, int season, int episode, String detailPath) {
        try {
            return NexusNetwork.getPlayData(id, season, episode, detailPath);
        } catch (Exception e) {
            Log.w(TAG, "Play data fetch failed for " + id + " S" + season + "E" + episode + ": " + e.getMessage());
            return null;
        }
    }

    /** The episode object's "episode" number, else its position counted from 1. */
    public static int extractEpNumber(JSONObject episode, int index) {
        // A null object, a missing key, a non-numeric value or a number of 0 or less all fall back
        // to the position. For example, {"episode":5} at index 2 gives 5, and {"episode":0} at
        // index 2 gives 3.
        int number = episode != null ? episode.optInt("episode", 0) : 0;
        return number > 0 ? number : index + 1;
    }

    /**
     * Fetches the play data off the main thread and opens the player on its first stream, resuming
     * at the progress saved for this item (and episode).
     */
    public static void playMediaItem(Activity activity, MediaItem item, int season, int episode) {
        if (activity == null || item == null) return;
        // Each call gets its own single-thread executor, so the network request never runs on the
        // calling UI thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            JSONObject playData = null;
            try {
                playData = NexusNetwork.getPlayData(item.getId(), season, episode, item.getDetailPath());
            } catch (Exception e) {
                Log.w(TAG, "playMediaItem: play data fetch failed: " + e.getMessage());
            }
            JSONArray streams = playData != null ? playData.optJSONArray("streams") : null;
            JSONObject first = streams != null ? streams.optJSONObject(0) : null;
            String streamUrl = first != null ? first.optString("stream_url", "") : "";
            // A missing response, a missing or empty "streams" array, or a first stream without
            // "stream_url" all end in the same toast. Toast must be shown from the UI thread, so
            // it goes through runOnUiThread.
            if (streamUrl.isEmpty()) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "No stream is available for " + item.getTitle(), Toast.LENGTH_LONG).show());
                return;
            }
            // playData is non-null here, because an empty streamUrl would have returned above.
            JSONArray captions = playData.optJSONArray("captions");
            // Both numbers must be positive to count as an episode. With season 1 and episode 0,
            // the item is treated as a movie.
            boolean isEpisode = season > 0 && episode > 0;
            // Must match WatchlistManager.progressKey, or the saved position is never found. For
            // example, id "42" with season 1 and episode 3 gives "42_s1e3".
            String progressKey = isEpisode ? item.getId() + "_s" + season + "e" + episode : item.getId();
            // Returns 0 when nothing has been saved under the key.
            long startPositionMs = WatchlistManager.getInstance(activity).getProgress(progressKey);

            Intent intent = new Intent(activity, PlaybackActivity.class);
            intent.putExtra("STREAM_URL", streamUrl);
            intent.putExtra("TITLE", isEpisode ? item.getTitle() + " - S" + season + "E" + episode : item.getTitle());
            intent.putExtra("SUBTITLE", isEpisode ? "Season " + season + ", Episode " + episode : item.getGenre());
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("SEASON", season);
            intent.putExtra("EPISODE", episode);
            intent.putExtra("MEDIA_ITEM", item);
            intent.putExtra(PlaybackVideoFragment.EXTRA_START_POSITION_MS, startPositionMs);
            intent.putExtra("PROGRESS_KEY", progressKey);
            // The whole array goes along, not just the first entry, so the player gets every
            // stream the backend listed; captions default to an empty JSON array.
            intent.putExtra("STREAMS_JSON", streams.toString());
            intent.putExtra("CAPTIONS_JSON", captions != null ? captions.toString() : "[]");
            activity.runOnUiThread(() -> activity.startActivity(intent));
        });
    }

    /**
     * The browse menu: each header shows its rows fragment, and the search orb opens SearchActivity.
     */
    public static class MainBrowseFragment extends BrowseSupportFragment {
        /**
         * These ids link the HeaderItems built below to the choice made in the fragment factory,
         * so each pair must stay in step.
         */
        private static final long HEADER_HOME = 0;
        private static final long HEADER_MOVIES = 1;
        private static final long HEADER_SERIES = 2;
        private static final long HEADER_LIBRARY = 3;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Nexus TV");
            setHeadersState(HEADERS_ENABLED);
            setHeadersTransitionOnBackEnabled(true);

            // Registered against the PageRow class, so every menu row goes through this one
            // factory, and the header id picks the screen.
            getMainFragmentRegistry().registerFragment(PageRow.class, new FragmentFactory<Fragment>() {
                @Override
                public Fragment createFragment(Object row) {
                    long id = ((Row) row).getHeaderItem().getId();
                    if (id == HEADER_MOVIES) return new MoviesRowsFragment();
                    if (id == HEADER_SERIES) return new SeriesRowsFragment();
                    if (id == HEADER_LIBRARY) return new LibraryRowsFragment();
                    // Any id that is not matched, including HEADER_HOME, opens the home rows.
                    return new HomeRowsFragment();
                }
            });

            ArrayObjectAdapter menu = new ArrayObjectAdapter(new ListRowPresenter());
            menu.add(new PageRow(new HeaderItem(HEADER_HOME, "Home")));
            menu.add(new PageRow(new HeaderItem(HEADER_MOVIES, "Movies")));
            menu.add(new PageRow(new HeaderItem(HEADER_SERIES, "Series")));
            menu.add(new PageRow(new HeaderItem(HEADER_LIBRARY, "Library")));
            setAdapter(menu);

            setOnSearchClickedListener(v -> startActivity(new Intent(getActivity(), SearchActivity.class)));
        }
    }
}
