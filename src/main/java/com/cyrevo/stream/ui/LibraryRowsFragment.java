/*
 * Shows the user's library as Leanback rows: the watchlist and the Continue Watching history from
 * WatchlistManager, reloaded on create and on every resume. loadLibrary reads both lists on a
 * shared pool thread, then rebuilds the rows on the UI thread. When both lists are empty, it falls
 * back to the home catalog's hero items as a recommendation row, taken from a fresh fetch or the
 * cached copy. Every item click opens DetailActivity with that item.
 */
package com.cyrevo.stream.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryRowsFragment extends RowsSupportFragment {

    private ArrayObjectAdapter mRowsAdapter;
    private CardPresenter mCardPresenter;
    // Background work shares one pool, whose idle threads end after a minute.
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCardPresenter = new CardPresenter();
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);

        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof MediaItem && getActivity() != null) {
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtra("MEDIA_ITEM", (MediaItem) item);
                startActivity(intent);
            }
        });

        // Initial load
        loadLibrary();
    }

    /**
     * On first display this follows the load started in onCreate, so two loads run.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reload when user returns to Library
        loadLibrary();
    }

    private void loadLibrary() {
        // Skipped while the fragment is not attached.
        if (getContext() == null) return;
        Context ctx = getContext().getApplicationContext();

        sExecutor.execute(() -> {
            List<MediaItem> watchlist = WatchlistManager.getInstance(ctx).getWatchlist();
            List<MediaItem> history = WatchlistManager.getInstance(ctx).getContinueWatching();

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (mRowsAdapter == null) return;
                    // Clearing first means each reload replaces every row, including a
                    // recommendation row from an earlier load.
                    mRowsAdapter.clear();

                    // Header ids count up from 0 in row order, so Continue Watching gets 0 when
                    // the watchlist is empty and 1 otherwise.
                    int rowId = 0;
                    if (!watchlist.isEmpty()) {
                        ArrayObjectAdapter wlAdapter = new ArrayObjectAdapter(mCardPresenter);
                        for (MediaItem item : watchlist) {
                            wlAdapter.add(item);
                        }
                        mRowsAdapter.add(new ListRow(new HeaderItem(rowId++, "My Watchlist"), wlAdapter));
                    }

                    if (!history.isEmpty()) {
                        ArrayObjectAdapter histAdapter = new ArrayObjectAdapter(mCardPresenter);
                        for (MediaItem item : history) {
                            histAdapter.add(item);
                        }
                        mRowsAdapter.add(new ListRow(new HeaderItem(rowId++, "Continue Watching / History"), histAdapter));
                    }
                });
            }

            // Show recommendations from the home catalog when the library is empty
            if (watchlist.isEmpty() && history.isEmpty()) {
                // This branch uses the lists read on the pool thread and runs while the row
                // rebuild posted above is pending. Its fetch can take time, so the recommendation
                // post checks again that the adapter is still empty.
                try {
                    MainActivity act = MainActivity.getInstance();
                    JSONObject homeData = act != null ? act.getHomeData() : null;
                    // If a fresh fetch returns nothing or has no hero array, the cached home data
                    // is used instead; any exception skips recommendations entirely.
                    if (homeData == null || homeData.optJSONArray("hero") == null) {
                        if (act != null) {
                            homeData = act.getCachedHomeData();
                        }
                    }

                    if (homeData != null) {
                        JSONArray hero = homeData.optJSONArray("hero");
                        Activity heroActivity = getActivity();
                        if (hero != null && hero.length() > 0 && heroActivity != null) {
                            heroActivity.runOnUiThread(() -> {
                                // The row is added only if nothing else has filled the adapter in
                                // the meantime, for example a later reload that already showed
                                // watchlist items.
                                if (mRowsAdapter != null && mRowsAdapter.size() == 0) {
                                    ArrayObjectAdapter recAdapter = new ArrayObjectAdapter(mCardPresenter);
                                    for (int i = 0; i < hero.length(); i++) {
                                        recAdapter.add(MediaItem.fromJson(hero.optJSONObject(i)));
                                    }
                                    mRowsAdapter.add(new ListRow(new HeaderItem(0, "Recommended For Your Watchlist"), recAdapter));
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }
}
