/*
 * Builds a browse screen of series rows. It reads home sections from the main activity, falling
 * back to a cached copy, then queries several genres and adds one row per genre. Loading runs on a
 * shared background pool, and each adapter change is posted to the UI thread. Posts from one
 * worker run in the order sent, so section rows are cleared and rebuilt first, genre rows are
 * appended after them, and the empty check runs last. Clicking a card opens the detail screen, and
 * clicking the placeholder card shown after an empty load starts the whole load again.
 */
package com.cyrevo.stream.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.model.MediaItem;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesRowsFragment extends RowsSupportFragment {

    /**
     * Outer adapter holding one ListRow per section or genre; it is only changed inside posts to
     * the UI thread.
     */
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
        
        // Only MediaItem cards react, and only while the fragment is attached, because the intent
        // needs the activity as its context.
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof MediaItem && getActivity() != null) {
                MediaItem mediaItem = (MediaItem) item;
                // The placeholder card carries this id. Reloading clears the rows in its first UI
                // post, so the placeholder row is replaced rather than stacked.
                if ("retry_action".equals(mediaItem.getId())) {
                    loadData();
                    return;
                }
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtra("MEDIA_ITEM", mediaItem);
                startActivity(intent);
            }
        });

        loadData();
    }

    private void loadData() {
        // Each call runs on its own pooled thread. Fetching and parsing run off the main
        // thread, and every adapter change is posted back with runOnUiThread.
        sExecutor.execute(() -> {
            try {
                MainActivity act = MainActivity.getInstance();
                JSONObject data = (act != null) ? act.getHomeData() : null;
                // Falls back to the cached copy when live data is absent or has no sections array.
                // With no activity instance both stay null and no section rows are built.
                if ((data == null || data.optJSONArray("sections") == null) && act != null) {
                    data = act.getCachedHomeData();
                }
                JSONArray sections = (data != null) ? data.optJSONArray("sections") : null;
                
                // A detached fragment stops here before any UI work, so no rows change and the
                // genre queries are skipped.
                Activity activity = getActivity();
                if (activity == null) return;
                
                activity.runOnUiThread(() -> {
                    // Clearing and rebuilding in the same post keeps the old rows on screen until
                    // the new ones replace them.
                    mRowsAdapter.clear();
                    int headerId = 0;
                    if (sections != null) {
                        for (int i = 0; i < sections.length(); i++) {
                            JSONObject sec = sections.optJSONObject(i);
                            if (sec == null) continue;
                            // A section without a title is shown as "TV Shows". Sections lacking
                            // an items array are skipped and use no header id.
                            String title = sec.optString("title", "TV Shows");
                            JSONArray itemsJson = sec.optJSONArray("items");
                            if (itemsJson == null) continue;

                            ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(mCardPresenter);
                            Set<String> seenRowIds = new HashSet<>();
                            for (int j = 0; j < itemsJson.length(); j++) {
                                MediaItem item = MediaItem.fromJson(itemsJson.optJSONObject(j));
                                String rowId = item.getId();
                                // Keeps only subject type 2 with a non-empty id. Set.add returns
                                // false for an id already seen, so ids A, B, A add only A and B.
                                // The same series can still appear in other rows.
                                if (item.getSubjectType() != 2 || rowId == null || rowId.isEmpty() || !seenRowIds.add(rowId)) continue;
                                rowAdapter.add(item);
                            }
                            // Empty rows are not added, so header ids stay consecutive: if only
                            // sections 0 and 2 have cards, their rows get ids 0 and 1.
                            if (rowAdapter.size() > 0) {
                                mRowsAdapter.add(new ListRow(new HeaderItem(headerId++, title), rowAdapter));
                            }
                        }
                    }
                });

                // Secondary loops for specific genres
                String[] genres = {"Drama", "Crime", "Mystery", "Anime", "Family"};
                // Genres are fetched one after another on this worker thread, and the per-genre
                // catch keeps one failed query from stopping the rest.
                for (String genre : genres) {
                    try {
                        JSONObject gData = (MainActivity.getInstance() != null) ? MainActivity.getSearchData(genre) : null;
                        JSONArray gItems = (gData != null) ? gData.optJSONArray("items") : null;
                        if (gItems != null && gItems.length() > 0) {
                            if (getActivity() != null) {
                                activity.runOnUiThread(() -> {
                                    ArrayObjectAdapter gAdapter = new ArrayObjectAdapter(mCardPresenter);
                                    Set<String> seenRowIds = new HashSet<>();
                                    // A genre row holds at most 20 cards after filtering, however
                                    // many the response returns.
                                    for (int k = 0; k < gItems.length() && gAdapter.size() < 20; k++) {
                                        MediaItem item = MediaItem.fromJson(gItems.optJSONObject(k));
                                        String rowId = item.getId();
                                        if (item.getSubjectType() != 2 || rowId == null || rowId.isEmpty() || !seenRowIds.add(rowId)) continue;
                                        gAdapter.add(item);
                                    }
                                    if (gAdapter.size() > 0) {
                                        // The header id is the row count when this post runs, so
                                        // with three section rows the first genre row gets id 3.
                                        mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), genre + " Series"), gAdapter));
                                    }
                                });
                            }
                        }
                    } catch (Exception ignored) {}
                }

                if (getActivity() != null) {
                    activity.runOnUiThread(() -> {
                        // This runs after all earlier posts, so the placeholder row appears only
                        // when neither sections nor genres produced a row.
                        if (mRowsAdapter.size() == 0) {
                            ArrayObjectAdapter retryRowAdapter = new ArrayObjectAdapter(mCardPresenter);
                            MediaItem retryItem = new MediaItem();
                            retryItem.setId("retry_action");
                            retryItem.setTitle("Tap OK to Reload Series");
                            retryItem.setDescription("Unable to load series catalog. Press OK to retry.");
                            retryRowAdapter.add(retryItem);
                            mRowsAdapter.add(new ListRow(new HeaderItem(999, "Series Temporarily Unavailable"), retryRowAdapter));
                        }
                    });
                }
            } catch (Exception e) {
                // A failure outside the per-genre catch is only logged, and rows posted before it
                // stay on screen.
                e.printStackTrace();
            }
        });
    }
}
