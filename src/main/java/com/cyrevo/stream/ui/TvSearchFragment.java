/*
 * Runs a leanback TV search screen that turns typed, submitted or IME-confirmed text into rows of
 * movie and series cards. Text changes pass through onSearchTextChanged, which dedupes, serves
 * cached results at once or debounces for 500 ms before executeSearch. executeSearch runs the
 * lookup on a shared two-thread pool and falls back to MainActivity when the direct search yields
 * nothing. renderResults then rebuilds the rows on the UI thread, but only for the query that is
 * still current. Stale work is dropped by comparing against mCurrentSearchQuery, and a one-shot
 * flag decides whether focus jumps from the editor to the results.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.leanback.R;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.leanback.widget.VerticalGridView;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.net.NexusNetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvSearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider {

    private static final String TAG = "TvSearchFragment";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ArrayObjectAdapter mRowsAdapter;
    private CardPresenter mCardPresenter;
    private Runnable mSearchRunnable;
    /**
     * Written on the main thread by each new search and read on the UI thread when results arrive,
     * so a reply for an older query is discarded instead of overwriting newer rows.
     */
    private volatile String mCurrentSearchQuery = "";
    /**
     * Both the TextWatcher and onQueryTextChange feed onSearchTextChanged, and this trimmed copy
     * lets the same text be handled only once.
     */
    private volatile String mLastHandledText = "";
    /**
     * Set only by explicit submits and consumed by the next render, so results that appear while
     * the user is typing never steal focus from the editor.
     */
    private volatile boolean mFocusResultsOnLoad = false;
    
    /**
     * Static, so it is shared by every instance of this fragment. It is keyed by the lower-cased
     * trimmed query, and only non-empty result arrays are stored.
     */
    private static final Map<String, JSONArray> sSearchCache = new ConcurrentHashMap<>();
    /**
     * Static pool of two worker threads that every instance of this fragment shares.
     */
    private static final ExecutorService sSearchExecutor = Executors.newFixedThreadPool(2);
    private Future<?> mCurrentSearchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCardPresenter = new CardPresenter();
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        setSearchResultProvider(this);
        // When speech input is requested, focus goes to the text editor instead.
        setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
            @Override
            public void recognizeSpeech() {
                focusSearchTextEditorSafely();
            }
        });

        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof MediaItem && getActivity() != null) {
                MediaItem mediaItem = (MediaItem) item;
                // The placeholder "No results found" card has an empty id, so clicking it opens
                // nothing.
                if (mediaItem.getId() == null || mediaItem.getId().trim().isEmpty()) return;
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtra("MEDIA_ITEM", mediaItem);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            View speechOrb = view.findViewById(R.id.lb_search_bar_speech_orb);
            // The speech orb stays usable only when RECORD_AUDIO is granted and the device reports
            // a recognizer. Otherwise it is hidden, made unfocusable and given transparent colours
            // so D-pad navigation cannot land on it.
            boolean hasAudioPerm = androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            boolean isSpeechAvail = false;
            try {
                isSpeechAvail = android.speech.SpeechRecognizer.isRecognitionAvailable(requireContext());
            } catch (Exception ignored) {}

            if (!hasAudioPerm || !isSpeechAvail) {
                if (speechOrb != null) {
                    speechOrb.setVisibility(View.GONE);
                    speechOrb.setFocusable(false);
                    speechOrb.setFocusableInTouchMode(false);
                    speechOrb.setAlpha(0f);
                    speechOrb.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                }
                setSearchAffordanceColors(new androidx.leanback.widget.SearchOrbView.Colors(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT));
            }
        } catch (Exception e) {
            Log.w(TAG, "Suppressed error configuring speech orb", e);
        }

        View searchEditor = view.findViewById(androidx.leanback.R.id.lb_search_text_editor);
        if (searchEditor instanceof androidx.leanback.widget.SearchEditText) {
            androidx.leanback.widget.SearchEditText searchEditText = (androidx.leanback.widget.SearchEditText) searchEditor;
            searchEditText.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {
                    onSearchTextChanged(s != null ? s.toString() : "");
                }
            });

            searchEditText.setOnEditorActionListener((v, actionId, event) -> {
                // NEXT and a raw Enter key-down are accepted besides SEARCH, DONE and GO, so
                // remote keyboards that send any of these still submit.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    
                    String query = (v.getText() != null) ? v.getText().toString().trim() : "";
                    // Shorter text falls through and returns false, which leaves the key to the
                    // default handling.
                    if (query.length() >= 2) {
                        // A pending debounced search for the same text is cancelled so the query
                        // does not run twice.
                        if (mSearchRunnable != null) mHandler.removeCallbacks(mSearchRunnable);
                        mFocusResultsOnLoad = true;
                        executeSearch(query);
                        hideKeyboard();
                        return true;
                    }
                }
                return false;
            });

            searchEditText.setOnKeyListener((v, keyCode, event) -> {
                // DPAD-down from the editor moves to the first result row, but only when rows
                // exist. Otherwise false lets the default focus search run.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mRowsAdapter != null && mRowsAdapter.size() > 0 && getRowsSupportFragment() != null) {
                        VerticalGridView gridView = getRowsSupportFragment().getVerticalGridView();
                        if (gridView != null) {
                            hideKeyboard();
                            gridView.setSelectedPosition(0);
                            return gridView.requestFocus();
                        }
                    }
                    return false;
                }
                return false;
            });
        }

        focusSearchTextEditorSafely();
    }

    /**
     * Failures are swallowed, because hiding the keyboard is best-effort and the editor may
     * already be detached.
     */
    public void hideKeyboard() {
        if (getActivity() == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View searchEditor = getView() != null ? getView().findViewById(androidx.leanback.R.id.lb_search_text_editor) : null;
            if (imm != null && searchEditor != null && searchEditor.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(searchEditor.getWindowToken(), 0);
            }
        } catch (Exception e) {}
    }

    public void hideKeyboardAndFocusResults() {
        if (getActivity() == null) return;
        try {
            hideKeyboard();
            if (mRowsAdapter != null && mRowsAdapter.size() > 0 && getRowsSupportFragment() != null) {
                VerticalGridView gridView = getRowsSupportFragment().getVerticalGridView();
                if (gridView != null) {
                    // Posting waits until the grid has laid out the rows just added, so selecting
                    // position 0 has a real child to focus.
                    gridView.post(() -> {
                        gridView.setSelectedPosition(0);
                        gridView.requestFocus();
                    });
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Suppressed error dismissing keyboard and focusing results", e);
        }
    }

    /**
     * Returns true only when it consumed the back press by moving focus from the results back to
     * the editor. With no real results, or with the editor already focused, it returns false so
     * the caller can handle back.
     */
    public boolean handleBackPress() {
        if (!isAdded() || getActivity() == null) return false;
        View searchEditor = getView() != null ? getView().findViewById(androidx.leanback.R.id.lb_search_text_editor) : null;
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && searchEditor != null && searchEditor.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(searchEditor.getWindowToken(), 0);
            }
        } catch (Exception e) {}

        boolean hasRealResults = false;
        if (mRowsAdapter != null && mRowsAdapter.size() > 0) {
            Object rowObj = mRowsAdapter.get(0);
            if (rowObj instanceof androidx.leanback.widget.ListRow) {
                androidx.leanback.widget.ListRow row = (androidx.leanback.widget.ListRow) rowObj;
                androidx.leanback.widget.ObjectAdapter adapter = row.getAdapter();
                if (adapter != null && adapter.size() > 0) {
                    Object item = adapter.get(0);
                    // The first card of the first row tells real results apart from the
                    // placeholder row, whose card has an empty id.
                    if (item instanceof MediaItem && !((MediaItem) item).getId().isEmpty()) {
                        hasRealResults = true;
                    }
                }
            }
        }

        if (hasRealResults && searchEditor != null && !searchEditor.hasFocus()) {
            searchEditor.requestFocus();
            return true;
        }
        return false;
    }

    private void focusSearchTextEditorSafely() {
        View view = getView();
        if (view == null) return;
        View searchEditor = view.findViewById(androidx.leanback.R.id.lb_search_text_editor);
        if (searchEditor != null) {
            // Posted so the request runs after the current layout pass. The attached and activity
            // checks inside it cover the fragment being removed before the post runs.
            searchEditor.post(() -> {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;
                searchEditor.requestFocus();
            });
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() { return mRowsAdapter; }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        onSearchTextChanged(newQuery);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mSearchRunnable != null) mHandler.removeCallbacks(mSearchRunnable);
        if (query == null || query.trim().isEmpty()) {
            clearSearchResults();
        } else {
            // Queries under two characters are dropped inside executeSearch, so they ask for no
            // focus move either.
            mFocusResultsOnLoad = query.trim().length() >= 2;
            executeSearch(query.trim());
            hideKeyboard();
        }
        return true;
    }

    private void onSearchTextChanged(String rawQuery) {
        String query = rawQuery != null ? rawQuery.trim() : "";
        // The dedupe value is recorded before the length checks, so a one-character text is also
        // remembered and not reprocessed.
        if (query.equals(mLastHandledText)) return;
        mLastHandledText = query;
        if (mSearchRunnable != null) mHandler.removeCallbacks(mSearchRunnable);

        // Clearing the query also cancels the running task, and the blank mCurrentSearchQuery
        // makes any result still on its way fail the match in renderResults.
        if (query.isEmpty()) {
            mCurrentSearchQuery = "";
            if (mCurrentSearchTask != null) mCurrentSearchTask.cancel(true);
            clearSearchResults();
            return;
        }

        // A single character leaves the previous rows on screen and starts nothing.
        if (query.length() < 2) {
            return;
        }

        // A cache hit renders at once and skips the debounce. Example: typing "Bat" after "bat"
        // was searched renders the stored array immediately.
        String cacheKey = query.toLowerCase();
        JSONArray cachedItems = sSearchCache.get(cacheKey);
        if (cachedItems != null) {
            mCurrentSearchQuery = query;
            if (mCurrentSearchTask != null) mCurrentSearchTask.cancel(true);
            renderResults(query, cachedItems);
            return;
        }

        // Debounce typing before hitting the network
        mSearchRunnable = () -> executeSearch(query);
        // Each keystroke removes the previous runnable, so typing "ba" then "bat" within 500 ms
        // runs only the search for "bat".
        mHandler.postDelayed(mSearchRunnable, 500L);
    }

    private void clearSearchResults() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (isAdded() && mRowsAdapter != null) {
                mRowsAdapter.clear();
                try {
                    // This notify call runs only if the adapter still has rows after clear().
                    if (mRowsAdapter.size() > 0) mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Must be called on the main thread, since it writes mCurrentSearchQuery and
     * mCurrentSearchTask without other synchronisation.
     */
    private void executeSearch(String query) {
        if (query == null || query.trim().length() < 2) return;
        String cleanQ = query.trim();
        // The current query is set before the cache check and before submitting, so results from
        // an earlier task fail the match in renderResults even if cancelling that task does not
        // stop it.
        mCurrentSearchQuery = cleanQ;
        String cacheKey = cleanQ.toLowerCase();
        JSONArray cachedItems = sSearchCache.get(cacheKey);
        if (cachedItems != null) {
            renderResults(cleanQ, cachedItems);
            return;
        }
        // cancel(true) interrupts the previous worker. Its result is filtered out by the query
        // match anyway.
        if (mCurrentSearchTask != null) mCurrentSearchTask.cancel(true);
        mCurrentSearchTask = sSearchExecutor.submit(() -> {
            JSONArray items = null;
            try {
                JSONObject data = null;
                try {
                    // Each source has its own try, so an exception from the direct search still
                    // lets the fallback run.
                    data = NexusNetwork.search(cleanQ);
                    if (data != null) items = data.optJSONArray("items");
                } catch (Exception ex) {
                    Log.w(TAG, "Direct NexusNetwork search error: " + ex.getMessage());
                }
                
                // The fallback is tried both when the direct call failed and when it returned no
                // items.
                if (items == null || items.length() == 0) {
                    try {
                        data = MainActivity.getSearchData(cleanQ);
                        if (data != null) items = data.optJSONArray("items");
                    } catch (Exception ex) {
                        Log.w(TAG, "MainActivity.getSearchData fallback error: " + ex.getMessage());
                    }
                }
                
                // Empty or null results are not cached, so the same query goes to the network
                // again next time.
                if (items != null && items.length() > 0) sSearchCache.put(cacheKey, items);
                // A null or empty array still goes to renderResults, which shows the placeholder
                // row.
                renderResults(cleanQ, items);
            } catch (Exception e) {
                Log.e(TAG, "Background search error for " + cleanQ, e);
                // Reached only when something outside the two inner tries throws, such as the
                // cache write or the render call.
                postEmptyState(cleanQ);
            }
        });
    }

    private void renderResults(String query, JSONArray items) {
        // This first check runs on the worker thread and only avoids posting to a missing
        // activity. The lifecycle is checked again inside the posted block because it may change
        // before the block runs.
        if (!isAdded() || getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            try {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;
                // Compared trimmed and case-insensitively against the latest query, so only the
                // newest search may replace the rows.
                if (!query.trim().equalsIgnoreCase(mCurrentSearchQuery.trim())) return;

                mRowsAdapter.clear();
                if (items != null && items.length() > 0) {
                    ArrayObjectAdapter moviesAdapter = new ArrayObjectAdapter(mCardPresenter);
                    ArrayObjectAdapter seriesAdapter = new ArrayObjectAdapter(mCardPresenter);
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject obj = items.optJSONObject(i);
                            if (obj != null) {
                                MediaItem item = MediaItem.fromJson(obj);
                                if (item != null && item.getTitle() != null && !item.getTitle().trim().isEmpty()) {
                                    // An item goes to the series row when its subject type is 2 or
                                    // it reports itself as a series. Everything else counts as a
                                    // movie.
                                    if (item.getSubjectType() == 2 || item.isSeries()) seriesAdapter.add(item);
                                    else moviesAdapter.add(item);
                                }
                            }
                        } catch (Exception cardEx) {
                            Log.w(TAG, "Skipping invalid search card at index " + i + ": " + cardEx.getMessage());
                        }
                    }
                    if (moviesAdapter.size() > 0) {
                        // Headers carry the count of cards kept. Example: 5 items, one with a
                        // blank title, split into 3 movies and 1 series, give "Movies (3)" and "TV
                        // Series (1)".
                        HeaderItem moviesHeader = new HeaderItem("Movies (" + moviesAdapter.size() + ")");
                        mRowsAdapter.add(new ListRow(moviesHeader, moviesAdapter));
                    }
                    if (seriesAdapter.size() > 0) {
                        HeaderItem seriesHeader = new HeaderItem("TV Series (" + seriesAdapter.size() + ")");
                        mRowsAdapter.add(new ListRow(seriesHeader, seriesAdapter));
                    }
                    // When every item was dropped for a missing title or a parse error, the
                    // placeholder row is shown instead of an empty screen.
                    if (moviesAdapter.size() == 0 && seriesAdapter.size() == 0) {
                        postEmptyCardRow(query);
                    }
                } else {
                    postEmptyCardRow(query);
                }

                if (mFocusResultsOnLoad) {
                    // The flag is cleared before use, so one submit moves focus at most once.
                    mFocusResultsOnLoad = false;
                    hideKeyboardAndFocusResults();
                }
            } catch (Exception uiEx) {
                Log.e(TAG, "UI error rendering search results", uiEx);
            }
        });
    }

    /**
     * Appends to the adapter and does not clear it, so callers clear first and must be on the UI
     * thread. The empty id marks the card as a placeholder for the click listener and for
     * handleBackPress.
     */
    private void postEmptyCardRow(String query) {
        ArrayObjectAdapter emptyAdapter = new ArrayObjectAdapter(mCardPresenter);
        MediaItem emptyItem = new MediaItem();
        emptyItem.setId("");
        emptyItem.setTitle("No results found");
        emptyItem.setGenre("No titles match \"" + query + "\"");
        emptyAdapter.add(emptyItem);
        mRowsAdapter.add(new ListRow(new HeaderItem("No results found for \"" + query + "\""), emptyAdapter));
    }

    private void postEmptyState(String query) {
        if (!isAdded() || getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            try {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;
                // An exact comparison is enough here, because the query passed in is the same
                // trimmed string that executeSearch stored.
                if (!query.equals(mCurrentSearchQuery)) return;
                mRowsAdapter.clear();
                postEmptyCardRow(query);
                if (mRowsAdapter.size() > 0) mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());
            } catch (Exception ignored) {}
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only this instance's pending runnable and task are stopped. The static cache and pool
        // stay alive for later instances.
        if (mSearchRunnable != null) mHandler.removeCallbacks(mSearchRunnable);
        if (mCurrentSearchTask != null) mCurrentSearchTask.cancel(true);
    }
}
