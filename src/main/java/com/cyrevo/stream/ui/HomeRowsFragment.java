/*
 * Builds the home screen's Leanback rows from catalog JSON supplied by MainActivity, plus a
 * Continue Watching row read from WatchlistManager. onCreate wires the click handler and starts
 * loadData. loadData shows cached data first, then tries a fresh fetch up to three times, and
 * falls back to a retry card. renderCatalog sorts items into capped rows without duplicates and
 * replaces every row on the UI thread. onResume refreshes only the Continue Watching row;
 * background work runs on a shared static pool, and adapter changes are posted to the UI thread.
 */
package com.cyrevo.stream.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeRowsFragment extends RowsSupportFragment {

    /**
     * Holds the top-level rows; renderCatalog rebuilds it entirely, while
     * updateContinueWatchingRow refills or inserts row 0.
     */
    private ArrayObjectAdapter mRowsAdapter;
    private CardPresenter mCardPresenter;
    // Background work shares one pool, whose idle threads end after a minute.
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One card presenter is shared by every row this fragment creates.
        mCardPresenter = new CardPresenter();
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);

        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof MediaItem && getActivity() != null) {
                MediaItem mediaItem = (MediaItem) item;
                
                // Handle retry action card state click
                if ("retry_action".equals(mediaItem.getId())) {
                    loadData();
                    return;
                }

                // Check if this item is from the Continue Watching row
                boolean isContinueWatching = false;
                // Rows are told apart only by header title. Items in Continue Watching play at
                // once from their saved season and episode, while items in other rows open
                // DetailActivity.
                if (row instanceof ListRow && ((ListRow) row).getHeaderItem() != null) {
                    String rowTitle = ((ListRow) row).getHeaderItem().getName();
                    if ("Continue Watching".equals(rowTitle)) {
                        isContinueWatching = true;
                    }
                }

                if (isContinueWatching) {
                    // Play directly
                    MainActivity.playMediaItem(getActivity(), mediaItem, mediaItem.getSeason(), mediaItem.getEpisode());
                } else {
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("MEDIA_ITEM", mediaItem);
                    startActivity(intent);
                }
            }
        });

        // Initial data load
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dynamically update Continue Watching row on resume
        updateContinueWatchingRow();
    }

    private void updateContinueWatchingRow() {
        // Does nothing while the fragment is not attached or before onCreate has built the
        // adapter.
        if (getContext() == null || mRowsAdapter == null) return;
        
        // The application context is used for the WatchlistManager lookup on the pool thread.
        Context ctx = getContext().getApplicationContext();
        sExecutor.execute(() -> {
            List<MediaItem> history = WatchlistManager.getInstance(ctx).getContinueWatching();
            Activity activity = getActivity();
            if (activity == null) return;
            
            activity.runOnUiThread(() -> {
                if (mRowsAdapter == null) return;
                
                // An empty history leaves the rows as they are, so an existing Continue Watching
                // row is not removed here.
                if (!history.isEmpty()) {
                    // Check if first row is already Continue Watching
                    boolean sameHeader = false;
                    if (mRowsAdapter.size() > 0) {
                        // The cast treats row 0 as a ListRow, which matches every row this
                        // fragment adds.
                        ListRow first = (ListRow) mRowsAdapter.get(0);
                        if (first.getHeaderItem() != null) {
                            if ("Continue Watching".equals(first.getHeaderItem().getName())) {
                                sameHeader = true;
                            }
                        }
                    }

                    // Refilling the existing row's item adapter keeps the row in place. Otherwise
                    // a new row with header id 100 is inserted at index 0, above the catalog rows.
                    if (sameHeader) {
                        // Update existing row
                        ArrayObjectAdapter cwAdapter = (ArrayObjectAdapter) ((ListRow) mRowsAdapter.get(0)).getAdapter();
                        cwAdapter.clear();
                        for (MediaItem item : history) {
                            cwAdapter.add(item);
                        }
                    } else {
                        // Insert new Continue Watching row at top
                        ArrayObjectAdapter cwAdapter = new ArrayObjectAdapter(mCardPresenter);
                        for (MediaItem item : history) {
                            cwAdapter.add(item);
                        }
                        mRowsAdapter.add(0, new ListRow(new HeaderItem(100L, "Continue Watching"), cwAdapter));
                    }
                }
            });
        });
    }

    /**
     * Returns true when hero or sections is a non-empty array, and false for null data or when
     * both are missing or empty. A non-empty sections array counts even if it holds no usable
     * items.
     */
    private boolean hasCatalogItems(JSONObject homeData) {
        if (homeData == null) return false;
        JSONArray hero = homeData.optJSONArray("hero");
        JSONArray sections = homeData.optJSONArray("sections");
        return (hero != null && hero.length() > 0) || (sections != null && sections.length() > 0);
    }

    private void showEmptyOrRetryState() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Acts only when no rows are shown, so rows already rendered from the cache or a fetch
            // are not replaced by the retry card.
            if (mRowsAdapter != null && mRowsAdapter.size() <= 0) {
                mRowsAdapter.clear();
                
                ArrayObjectAdapter retryAdapter = new ArrayObjectAdapter(mCardPresenter);
                MediaItem retryItem = new MediaItem();
                // The click handler in onCreate matches this id to trigger a reload.
                retryItem.setId("retry_action");
                retryItem.setTitle("Tap OK to Reload Catalog");
                retryItem.setDescription("Connection to the streaming catalog timed out. Please verify your Internet connection and press OK to retry.");
                retryAdapter.add(retryItem);
                
                mRowsAdapter.add(new ListRow(new HeaderItem(999L, "Catalog Temporarily Offline - Press to Retry"), retryAdapter));
            }
        });
    }

    /**
     * Each call runs on its own pooled thread, so a retry click can overlap a load
     * still in progress.
     */
    private void loadData() {
        // Load row data in background thread
        sExecutor.execute(() -> {
            // 1. Render cached catalog first so the screen is not empty
            if (MainActivity.getInstance() != null) {
                // Cached data that has items is rendered at once; a successful fresh fetch below
                // then replaces these rows.
                JSONObject cached = MainActivity.getInstance().getCachedHomeData();
                if (cached != null && hasCatalogItems(cached)) {
                    renderCatalog(cached);
                }
            }

            // 2. Active Refresh/Retry attempts in background
            boolean success = false;
            // Makes up to three fetch attempts. A null result, a result with no items, or any
            // Throwable counts as a failure. The wait grows with the attempt number: 1.5 s after
            // the first, 3 s after the second, and none after the third.
            for (int attempt = 1; attempt <= 3; attempt++) {
                if (success) break;
                try {
                    if (MainActivity.getInstance() != null) {
                        JSONObject freshData = MainActivity.getInstance().getHomeData();
                        if (freshData != null && hasCatalogItems(freshData)) {
                            renderCatalog(freshData);
                            success = true;
                            break;
                        }
                    }
                } catch (Throwable e) {
                    Log.w("HomeRowsFragment", "Attempt " + attempt + " loading catalog notice: " + e.getMessage());
                }
                if (!success && attempt < 3) {
                    try {
                        // An interrupt only cuts this wait short; the loop still goes on to the
                        // next attempt.
                        Thread.sleep(1500L * attempt);
                    } catch (InterruptedException ie) {
                        // keep retrying
                    }
                }
            }

            // 3. Check if adapter is still empty. If so, show Empty/Retry state
            if (!success && (mRowsAdapter == null || mRowsAdapter.size() == 0)) {
                // The retry card appears only when every attempt failed and no rows exist, for
                // example when no cached catalog was rendered. showEmptyOrRetryState checks the
                // row count again on the UI thread.
                showEmptyOrRetryState();
            }

            // Always hide loading spinner at the end, on the main thread that owns the view
            Activity activity = getActivity();
            // renderCatalog also calls this on success; a repeated call acts only while the
            // spinner is still VISIBLE.
            if (activity != null) activity.runOnUiThread(this::hideStartupSpinner);
        });
    }

    /**
     * Synchronized on the fragment, so overlapping loads (cached render, fresh fetch, a retry)
     * build their lists one at a time. Their UI-thread posts then run in the order they were
     * posted.
     */
    private synchronized void renderCatalog(JSONObject homeData) {
        if (homeData == null) return;
        JSONArray hero = homeData.optJSONArray("hero");
        JSONArray sections = homeData.optJSONArray("sections");
        if ((hero == null || hero.length() == 0) && (sections == null || sections.length() == 0)) return;

        // Curate rows
        List<MediaItem> popularMovies = new ArrayList<>();
        List<MediaItem> popularSeries = new ArrayList<>();
        List<MediaItem> trending = new ArrayList<>();

        // Each row has its own set of seen ids, so an item can appear in Trending and also in
        // Movies or Series, but only once within a row.
        Set<String> seenMovies = new HashSet<>();
        Set<String> seenSeries = new HashSet<>();
        Set<String> seenTrending = new HashSet<>();

        // Add all hero items to the trending row
        if (hero != null && hero.length() > 0) {
            // Hero items enter Trending before any section item and with no 20-item cap, so hero
            // items alone can make Trending longer than 20.
            for (int h = 0; h < hero.length(); h++) {
                JSONObject heroJson = hero.optJSONObject(h);
                MediaItem item = MediaItem.fromJson(heroJson);
                String id = item.getId();
                // Items with no id are skipped for every row.
                if (id == null || id.isEmpty()) continue;
                
                if (seenTrending.add(id)) {
                    trending.add(item);
                }
            }
        }

        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject sectionObj = sections.optJSONObject(i);
                if (sectionObj == null) continue;
                JSONArray items = sectionObj.optJSONArray("items");
                if (items == null) continue;

                for (int j = 0; j < items.length(); j++) {
                    JSONObject itemJson = items.optJSONObject(j);
                    MediaItem item = MediaItem.fromJson(itemJson);
                    String id = item.getId();
                    if (id == null || id.isEmpty()) continue;

                    // Subject type 1 goes to Popular Movies and type 2 to Popular Series, each
                    // capped at 20; items of other types reach only Trending.
                    if (item.getSubjectType() == 1) { // Movie
                        if (popularMovies.size() < 20 && seenMovies.add(id)) {
                            popularMovies.add(item);
                        }
                    } else if (item.getSubjectType() == 2) { // Series
                        if (popularSeries.size() < 20 && seenSeries.add(id)) {
                            popularSeries.add(item);
                        }
                    }

                    // Section items fill Trending after the hero items until it holds 20; for
                    // example, 5 hero items leave room for 15 section items.
                    if (trending.size() < 20 && seenTrending.add(id)) {
                        trending.add(item);
                    }
                }
            }
        }

        // Fetch Continue Watching history
        List<MediaItem> continueWatching = null;
        // Continue Watching is read here on the calling thread, before the post to the UI thread.
        Context context = getContext();
        if (context != null) {
            continueWatching = WatchlistManager.getInstance(context).getContinueWatching();
        }
        Activity activity = getActivity();
        // If the fragment is detached, the method stops here and the built lists are discarded.
        if (activity == null) return;

        final List<MediaItem> finalContinueWatching = continueWatching;
        activity.runOnUiThread(() -> {
            // Clear previous rows so we don't duplicate items on refresh
            mRowsAdapter.clear();

            // Rows are added in a fixed order: Continue Watching (header id 1), Trending Now,
            // Popular Movies, Popular Series. An empty list produces no row.
            if (finalContinueWatching != null && !finalContinueWatching.isEmpty()) {
                ArrayObjectAdapter cwAdapter = new ArrayObjectAdapter(mCardPresenter);
                for (MediaItem item : finalContinueWatching) {
                    cwAdapter.add(item);
                }
                mRowsAdapter.add(new ListRow(new HeaderItem(1, "Continue Watching"), cwAdapter));
            }

            if (!trending.isEmpty()) {
                ArrayObjectAdapter trendingAdapter = new ArrayObjectAdapter(mCardPresenter);
                for (MediaItem item : trending) {
                    trendingAdapter.add(item);
                }
                mRowsAdapter.add(new ListRow(new HeaderItem(2, "Trending Now"), trendingAdapter));
            }

            if (!popularMovies.isEmpty()) {
                ArrayObjectAdapter moviesAdapter = new ArrayObjectAdapter(mCardPresenter);
                for (MediaItem item : popularMovies) {
                    moviesAdapter.add(item);
                }
                mRowsAdapter.add(new ListRow(new HeaderItem(3, "Popular Movies"), moviesAdapter));
            }

            if (!popularSeries.isEmpty()) {
                ArrayObjectAdapter seriesAdapter = new ArrayObjectAdapter(mCardPresenter);
                for (MediaItem item : popularSeries) {
                    seriesAdapter.add(item);
                }
                mRowsAdapter.add(new ListRow(new HeaderItem(4, "Popular Series"), seriesAdapter));
            }

            // Ensure spinner is hidden on the main thread as well
            hideStartupSpinner();
        });
    }

    /**
     * Looks up the spinner in the host activity's layout, fades it out over 400 ms and then sets
     * it to GONE. Does nothing if the spinner is missing or no longer VISIBLE.
     */
    private void hideStartupSpinner() {
        if (getActivity() == null) return;
        View spinner = getActivity().findViewById(R.id.startup_loading_spinner);
        if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
            spinner.animate()
                .alpha(0f)
                .setDuration(400)
                .withEndAction(() -> spinner.setVisibility(View.GONE))
                .start();
        }
    }
}
