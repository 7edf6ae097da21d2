/*
 * Builds the movies browse rows on a background thread and posts every adapter change to the UI
 * thread. Home data is fetched live, or from the cache when the live result has no "sections". All
 * rows are then replaced by one row per section, keeping only subject-type-1 items that have a
 * non-empty id not already in that row. Next, five fixed genre searches each append a row of at
 * most 20 such items. If no row exists at the end, a single retry card is added; clicking it
 * reruns loadData, and any other card opens DetailActivity with the item as the "MEDIA_ITEM"
 * extra.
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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviesRowsFragment extends RowsSupportFragment {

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
                MediaItem mediaItem = (MediaItem) item;
                // The retry card is recognised only by this sentinel id, set in the fallback row
                // at the end of loadData.
                if ("retry_action".equals(mediaItem.getId())) {
                    loadData();
                } else {
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("MEDIA_ITEM", mediaItem);
                    startActivity(intent);
                }
            }
        });

        loadData();
    }

    private void loadData() {
        sExecutor.execute(() -> {
            try {
                JSONObject homeData = null;
                MainActivity act = MainActivity.getInstance();
                if (act != null) {
                    homeData = act.getHomeData();
                }
                
                // The cache is consulted when the live result is null or lacks a "sections" array.
                if ((homeData == null || homeData.optJSONArray("sections") == null) && act != null) {
                    homeData = act.getCachedHomeData();
                }
                
                final JSONArray sections = homeData != null ? homeData.optJSONArray("sections") : null;
                
                // The activity is captured once and used for every later post; if the fragment is
                // already detached here, no rows, genres or retry card are added.
                Activity activity = getActivity();
                if (activity == null) return;

                activity.runOnUiThread(() -> {
                    // Clearing first lets a retry replace the retry row and any earlier rows,
                    // genre rows included.
                    mRowsAdapter.clear();
                    if (sections != null) {
                        // Header ids count only the rows actually added, so skipped sections leave
                        // no gaps.
                        int headerId = 0;
                        for (int i = 0; i < sections.length(); i++) {
                            JSONObject sec = sections.optJSONObject(i);
                            if (sec == null) continue;
                            String title = sec.optString("title", "Movies");
                            JSONArray items = sec.optJSONArray("items");
                            if (items == null) continue;
                            
                            ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(mCardPresenter);
                            // Duplicates are removed within one row only; the same id may still
                            // appear in different rows. Set.add returns false for a repeat, and
                            // because of short-circuiting it is reached only for type-1 items with
                            // a non-empty id.
                            java.util.Set<String> seenRowIds = new java.util.HashSet<>();
                            for (int j = 0; j < items.length(); j++) {
                                MediaItem item = MediaItem.fromJson(items.optJSONObject(j));
                                String id = item.getId();
                                if (item.getSubjectType() == 1 && id != null && !id.isEmpty() && seenRowIds.add(id)) {
                                    rowAdapter.add(item);
                                }
                            }
                            if (rowAdapter.size() > 0) {
                                mRowsAdapter.add(new ListRow(new HeaderItem(headerId++, title), rowAdapter));
                            }
                        }
                    }
                });

                // Preload genres
                String[] movieGenres = {"Action", "Comedy", "Sci-Fi", "Horror", "Animation"};
                // Each genre has its own try, so a failed search skips only that genre and the
                // loop goes on.
                for (String genre : movieGenres) {
                    try {
                        JSONObject searchData = null;
                        if (MainActivity.getInstance() != null) {
                            // getSearchData is static, but it is called only when a MainActivity
                            // instance exists.
                            searchData = MainActivity.getSearchData(genre);
                        }
                        final JSONArray items = searchData != null ? searchData.optJSONArray("items") : null;
                        if (items != null && items.length() > 0 && getActivity() != null) {
                            activity.runOnUiThread(() -> {
                                ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(mCardPresenter);
                                java.util.Set<String> seenRowIds = new java.util.HashSet<>();
                                for (int k = 0; k < items.length(); k++) {
                                    // The cap is checked before each item, so a row holds at most
                                    // 20 cards, e.g. 35 matches give 20.
                                    if (rowAdapter.size() >= 20) break;
                                    MediaItem mediaItem = MediaItem.fromJson(items.optJSONObject(k));
                                    String id = mediaItem.getId();
                                    if (mediaItem.getSubjectType() == 1 && id != null && !id.isEmpty() && seenRowIds.add(id)) {
                                        rowAdapter.add(mediaItem);
                                    }
                                }
                                if (rowAdapter.size() > 0) {
                                    // The header id is the row count when this post runs, so with
                                    // three section rows the first genre row gets id 3.
                                    mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), genre + " Movies"), rowAdapter));
                                }
                            });
                        }
                    } catch (Exception ignored) {}
                }

                if (getActivity() != null) {
                    // Posted after all section and genre posts, this runs after them in the UI
                    // queue, so the empty check sees every row that was added.
                    activity.runOnUiThread(() -> {
                        if (mRowsAdapter.size() == 0) {
                            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(mCardPresenter);
                            MediaItem retryItem = new MediaItem();
                            retryItem.setId("retry_action");
                            retryItem.setTitle("Tap OK to Reload Movies");
                            retryItem.setDescription("Unable to load movies catalog. Press OK to retry.");
                            listRowAdapter.add(retryItem);
                            // The fallback row holds only the retry card, whose click reloads the
                            // catalog.
                            mRowsAdapter.add(new ListRow(new HeaderItem(999, "Movies Temporarily Unavailable"), listRowAdapter));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
