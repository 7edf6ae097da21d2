/*
 * Drives MainActivity and SearchActivity under Robolectric against TestBackend's catalog of two
 * movies and one series. It checks the browse menu, the rows each page builds, the fallbacks when
 * endpoints fail, and which activity a click starts with which extras. Tests start through
 * launch(), which also keeps the browse fragment that the page, row and card helpers read. Rows
 * fill in asynchronously, so every check on them goes through waitFor, and activity starts are
 * read from the application's shadow.
 */
package com.cyrevo.stream;

import static com.cyrevo.stream.TestBackend.onMain;
import static com.cyrevo.stream.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.ui.DetailActivity;
import com.cyrevo.stream.ui.LibraryRowsFragment;
import com.cyrevo.stream.ui.MoviesRowsFragment;
import com.cyrevo.stream.ui.PlaybackActivity;
import com.cyrevo.stream.ui.PlaybackVideoFragment;
import com.cyrevo.stream.ui.SearchActivity;
import com.cyrevo.stream.ui.SeriesRowsFragment;
import com.cyrevo.stream.ui.TvSearchFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestBackend backend = new TestBackend();
    /**
     * Set by launch() and read by tearDown(); it stays null in tests that never launch
     * MainActivity.
     */
    private ActivityController<MainActivity> controller;
    private BrowseSupportFragment browse;

    @After
    public void tearDown() {
        if (controller != null) onMain(() -> controller.pause().stop());
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume to a visible window, all on
        // the main thread.
        onMain(() -> controller = Robolectric.buildActivity(MainActivity.class).setup());
        browse = (BrowseSupportFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_browse_fragment);
        return controller.get();
    }

    /**
     * The shadow records every started activity, which is how the tests see an Intent without
     * running its target.
     */
    private static ShadowApplication app() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Positions follow the menu order Home 0, Movies 1, Series 2, Library 3. The page's fragment
     * replaces the main fragment later, so this waits for an instance of the expected class before
     * returning it.
     */
    private RowsSupportFragment page(int position, Class<?> type) throws Exception {
        onMain(() -> browse.setSelectedPosition(position));
        waitFor(type.getSimpleName(), () -> type.isInstance(browse.getMainFragment()));
        return (RowsSupportFragment) browse.getMainFragment();
    }

    private static List<String> rowTitles(RowsSupportFragment rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().size(); i++) {
            titles.add(((Row) rows.getAdapter().get(i)).getHeaderItem().getName());
        }
        return titles;
    }

    /**
     * The header name must match exactly. A missing row fails with the list of titles present,
     * which shows what loaded instead.
     */
    private static ListRow row(RowsSupportFragment rows, String title) {
        for (int i = 0; i < rows.getAdapter().size(); i++) {
            ListRow row = (ListRow) rows.getAdapter().get(i);
            if (row.getHeaderItem().getName().equals(title)) return row;
        }
        throw new AssertionError("No row " + title + " in " + rowTitles(rows));
    }

    private static List<String> cards(ListRow row) {
        List<String> titles = new ArrayList<>();
        ObjectAdapter adapter = row.getAdapter();
        for (int i = 0; i < adapter.size(); i++) titles.add(((MediaItem) adapter.get(i)).getTitle());
        return titles;
    }

    /**
     * Calls the fragment's click listener directly with null view holders, so the listener must
     * act on the item and the row alone.
     */
    private static void click(RowsSupportFragment rows, ListRow row, int index) {
        onMain(() -> rows.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(index), null, row));
    }

    /**
     * Waits for exactly these titles in this order, so an extra row such as Continue Watching
     * makes the wait time out.
     */
    private RowsSupportFragment homeWithRows(String... titles) throws Exception {
        waitFor("Home rows " + List.of(titles), () -> browse.getMainFragment() instanceof RowsSupportFragment
                && rowTitles((RowsSupportFragment) browse.getMainFragment()).equals(List.of(titles)));
        return (RowsSupportFragment) browse.getMainFragment();
    }

    @Test
    public void homeShowsTheMenuAndTheCatalogRows() throws Exception {
        MainActivity activity = launch();
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < browse.getAdapter().size(); i++) {
            headers.add(((Row) browse.getAdapter().get(i)).getHeaderItem().getName());
        }
        assertEquals(List.of("Home", "Movies", "Series", "Library"), headers);

        // With the default catalog, Popular Movies holds the two subjectType 1 items in catalog
        // order.
        RowsSupportFragment home = homeWithRows("Trending Now", "Popular Movies", "Popular Series");
        assertEquals(List.of("Edge Runner", "Dark Waters", "Laugh Track"), cards(row(home, "Trending Now")));
        assertEquals(List.of("Edge Runner", "Laugh Track"), cards(row(home, "Popular Movies")));
        waitFor("the spinner hidden", () -> activity.findViewById(R.id.startup_loading_spinner).getVisibility() == View.GONE);
        // The activity keeps the home JSON it loaded, and the default answer has one section, so
        // the count is above zero.
        assertTrue(activity.getCachedHomeData().getJSONArray("sections").length() > 0);

        onMain(() -> browse.getTitleViewAdapter().getSearchAffordanceView().performClick());
        assertEquals(SearchActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsTheCachedCatalogWhenTheBackendFails() throws Exception {
        // A cached home holding only a hero list of one item. It is written with commit, which
        // writes synchronously, so it is on disk before the launch reads it.
        JSONObject cached = new JSONObject().put("hero", new JSONArray().put(TestBackend.item("c1", 1, "Cached Film", "Drama")));
        RuntimeEnvironment.getApplication().getSharedPreferences("nexus_tv_home_cache", Context.MODE_PRIVATE)
                .edit().putString("home_json", cached.toString()).commit();
        // The home endpoint fails, so Trending Now can only come from the cache.
        backend.overrides.put("/api/home", new MockResponse().setResponseCode(500));
        launch();
        assertEquals(List.of("Cached Film"), cards(row(homeWithRows("Trending Now"), "Trending Now")));
    }

    @Test
    public void homeOffersARetryCardThatReloads() throws Exception {
        // With home failing, the page shows a single row whose first card is the retry action.
        backend.overrides.put("/api/home", new MockResponse().setResponseCode(503));
        launch();
        RowsSupportFragment home = homeWithRows("Catalog Temporarily Offline - Press to Retry");
        // Overrides are cleared before the click, so the reload reaches the default catalog and
        // the normal three rows replace the retry row.
        backend.overrides.clear();
        click(home, row(home, "Catalog Temporarily Offline - Press to Retry"), 0);
        homeWithRows("Trending Now", "Popular Movies", "Popular Series");
    }

    @Test
    public void moviesAndSeriesShowSectionsOfTheirTypeThenGenreRows() throws Exception {
        launch();
        RowsSupportFragment movies = page(1, MoviesRowsFragment.class);
        // Top Picks holds only the section's movies. Then comes one row per genre, split on
        // commas: Edge Runner gives Action and Sci-Fi, and Laugh Track gives Comedy. That makes
        // four rows, in the alphabetical order the assertion expects.
        waitFor("movie rows", () -> rowTitles(movies).size() == 4);
        assertEquals(List.of("Top Picks", "Action Movies", "Comedy Movies", "Sci-Fi Movies"), rowTitles(movies));
        assertEquals(List.of("Edge Runner", "Laugh Track"), cards(row(movies, "Top Picks")));
        assertEquals(List.of("Laugh Track"), cards(row(movies, "Comedy Movies")));

        RowsSupportFragment series = page(2, SeriesRowsFragment.class);
        // Dark Waters is the only series, so Top Picks holds it alone. Its genres, Drama and
        // Crime, give the other two rows, with Drama first.
        waitFor("series rows", () -> rowTitles(series).size() == 3);
        assertEquals(List.of("Top Picks", "Drama Series", "Crime Series"), rowTitles(series));
        assertEquals(List.of("Dark Waters"), cards(row(series, "Top Picks")));
    }

    @Test
    public void moviesOfferARetryRowWhenNothingLoads() throws Exception {
        // Home and search both fail, so the Movies page has nothing to show and falls back to one
        // retry row.
        backend.overrides.put("/api/home", new MockResponse().setResponseCode(500));
        backend.overrides.put("/api/search", new MockResponse().setResponseCode(500));
        launch();
        RowsSupportFragment movies = page(1, MoviesRowsFragment.class);
        waitFor("the retry row", () -> rowTitles(movies).equals(List.of("Movies Temporarily Unavailable")));
    }

    @Test
    public void libraryShowsRecommendationsThenWatchlistAndHistory() throws Exception {
        launch();
        RowsSupportFragment library = page(3, LibraryRowsFragment.class);
        // With an empty watchlist and no history, only the recommendation row shows.
        waitFor("recommendations", () -> rowTitles(library).equals(List.of("Recommended For Your Watchlist")));
        assertEquals(List.of("Edge Runner", "Dark Waters"), cards(row(library, "Recommended For Your Watchlist")));

        WatchlistManager library2 = WatchlistManager.getInstance(controller.get());
        // The watchlist entry and the history entry are written straight through the manager. The
        // pause and resume below make the page read them again, after which the recommendation row
        // is gone.
        library2.toggleWatchlist(MediaItem.fromJson(TestBackend.item("m2", 1, "Laugh Track", "Comedy")));
        library2.saveToHistory(MediaItem.fromJson(TestBackend.item("s1", 2, "Dark Waters", "Drama")), 5000L);
        onMain(() -> controller.pause().resume());
        waitFor("library rows", () -> rowTitles(library).equals(List.of("My Watchlist", "Continue Watching / History")));
        assertEquals(List.of("Dark Waters"), cards(row(library, "Continue Watching / History")));
    }

    @Test
    public void searchShowsMoviesAndSeriesRowsOrNoResultsAndHandlesBack() throws Exception {
        // An array holds the controller so that the main-thread lambda can assign it.
        ActivityController<SearchActivity>[] search = new ActivityController[1];
        onMain(() -> search[0] = Robolectric.buildActivity(SearchActivity.class).setup());
        SearchActivity activity = search[0].get();
        TvSearchFragment fragment = (TvSearchFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);

        // The query x is submitted and then at once replaced by er. The check on the oldest
        // request below confirms that x never went out first.
        onMain(() -> fragment.setSearchQuery("x", true));
        onMain(() -> fragment.setSearchQuery("er", false));
        // er matches Edge Runner by its title and Dark Waters through waters, and Laugh Track not
        // at all. The result is one movie row and one series row, each header carrying its count.
        waitFor("results", () -> fragment.getResultsAdapter().size() == 2);
        ListRow movies = (ListRow) fragment.getResultsAdapter().get(0);
        assertEquals("Movies (1)", movies.getHeaderItem().getName());
        assertEquals(List.of("Edge Runner"), cards(movies));
        assertEquals("TV Series (1)", ((Row) fragment.getResultsAdapter().get(1)).getHeaderItem().getName());
        // takeRequest returns the oldest recorded request, and it must not be a search for x.
        assertFalse(backend.server.takeRequest().getPath().startsWith("/api/search?q=x"));

        // Clicking a result starts an activity that carries the item under MEDIA_ITEM.
        onMain(() -> fragment.getRowsSupportFragment().getOnItemViewClickedListener()
                .onItemClicked(null, movies.getAdapter().get(0), null, movies));
        assertEquals("Edge Runner", ((MediaItem) app().getNextStartedActivity().getSerializableExtra("MEDIA_ITEM")).getTitle());

        // BACK from the results returns to the search text first.
        onMain(() -> fragment.getRowsSupportFragment().getVerticalGridView().requestFocus());
        onMain(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // With focus in the results, BACK returns focus to the search text instead of finishing.
        assertFalse(activity.isFinishing());

        // No item's title or genre contains zzqq, so the results adapter holds a single no-results
        // row.
        onMain(() -> fragment.setSearchQuery("zzqq", true));
        waitFor("no results", () -> ((Row) fragment.getResultsAdapter().get(0)).getHeaderItem().getName()
                .equals("No results found for \"zzqq\""));
        onMain(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // This time BACK finishes the activity.
        assertTrue(activity.isFinishing());
        onMain(() -> search[0].pause().stop());
    }

    @Test
    public void cardsOpenTheDetailScreenAndContinueWatchingPlays() throws Exception {
        // History saved before the launch makes Home open with a Continue Watching row ahead of
        // the catalog rows.
        WatchlistManager.getInstance(RuntimeEnvironment.getApplication())
                .saveToHistory(MediaItem.fromJson(TestBackend.item("m2", 1, "Laugh Track", "Comedy")), 5000L);
        launch();
        RowsSupportFragment home = homeWithRows("Continue Watching", "Trending Now", "Popular Movies", "Popular Series");
        // Index 1 of Trending Now is Dark Waters, which opens DetailActivity rather than playback.
        click(home, row(home, "Trending Now"), 1);
        Intent detail = app().getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Dark Waters", ((MediaItem) detail.getSerializableExtra("MEDIA_ITEM")).getTitle());

        click(home, row(home, "Continue Watching"), 0);
        // The playback start comes after the play request to the backend, so it has to be waited
        // for.
        waitFor("playback", () -> app().peekNextStartedActivity() != null);
        assertEquals(PlaybackActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playMediaItemStartsPlaybackWithItsExtras() throws Exception {
        MainActivity activity = launch();
        // Saves progress for season 1 episode 2 at 4200 ms of 60000 ms, which playback must
        // receive as its start position.
        WatchlistManager.getInstance(activity).saveProgress("s1", 1, 2, 4200L, 60000L);
        MediaItem series = MediaItem.fromJson(TestBackend.item("s1", 2, "Dark Waters", "Drama"));
        MainActivity.playMediaItem(activity, series, 1, 2);
        waitFor("playback", () -> app().peekNextStartedActivity() != null);
        Intent intent = app().getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        // For stem /media/s1-1-2 the backend lists the 720 stream first, and that is the URL
        // passed on.
        assertEquals(backend.server.url("/media/s1-1-2-720.wav").toString(), intent.getStringExtra("STREAM_URL"));
        assertEquals("Dark Waters - S1E2", intent.getStringExtra("TITLE"));
        assertEquals("s1", intent.getStringExtra("ITEM_ID"));
        assertEquals(1, intent.getIntExtra("SEASON", 0));
        assertEquals(2, intent.getIntExtra("EPISODE", 0));
        // Built from the item id plus the season and episode: s1 with s1e2.
        assertEquals("s1_s1e2", intent.getStringExtra("PROGRESS_KEY"));
        assertEquals(4200L, intent.getLongExtra(PlaybackVideoFragment.EXTRA_START_POSITION_MS, 0L));
        assertEquals(2, new JSONArray(intent.getStringExtra("STREAMS_JSON")).length());
        assertEquals("en", new JSONArray(intent.getStringExtra("CAPTIONS_JSON")).getJSONObject(0).getString("lang"));
        assertEquals("Dark Waters", ((MediaItem) intent.getSerializableExtra("MEDIA_ITEM")).getTitle());

        // A failing play request starts nothing and shows a toast naming the title instead.
        backend.overrides.put("/api/play", new MockResponse().setResponseCode(500));
        MainActivity.playMediaItem(activity, series, 1, 3);
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No stream is available for Dark Waters", ShadowToast.getTextOfLatestToast());
        assertNull(app().getNextStartedActivity());
    }
}
