/*
 * Drives MovieDetailFragment against TestBackend's fake server. setUp starts MainActivity, then
 * host() adds a fresh fragment to a separate FragmentActivity whose intent carries the item. The
 * main test supplies a details response, waits for the rows that load asynchronously, fires the
 * overview's actions and an episode click through the listeners, and reads the started intents
 * from the ShadowApplication. tearDown pauses and stops both the host and MainActivity, so every
 * test must call host() to set the host field.
 */
package com.cyrevo.stream.ui;

import static com.cyrevo.stream.TestBackend.onMain;
import static com.cyrevo.stream.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.TestBackend;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.EpisodeItem;
import com.cyrevo.stream.model.MediaItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.atomic.AtomicReference;

/** Nothing in the app hosts MovieDetailFragment, so a plain activity carrying MEDIA_ITEM hosts it. */
@RunWith(RobolectricTestRunner.class)
public class MovieDetailFragmentTest {
    @Rule
    public final TestBackend backend = new TestBackend();
    private ActivityController<MainActivity> main;
    private ActivityController<FragmentActivity> host;

    @Before
    public void setUp() {
        onMain(() -> main = Robolectric.buildActivity(MainActivity.class).setup());
    }

    @After
    public void tearDown() {
        onMain(() -> {
            host.pause().stop();
            main.pause().stop();
        });
    }

    private MovieDetailFragment host(MediaItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class);
        // A null item leaves the MEDIA_ITEM extra out entirely, which is the case
        // finishesWithoutAMediaItem checks.
        if (item != null) intent.putExtra("MEDIA_ITEM", item);
        AtomicReference<MovieDetailFragment> fragment = new AtomicReference<>();
        onMain(() -> {
            fragment.set(new MovieDetailFragment());
            host = Robolectric.buildActivity(FragmentActivity.class, intent).setup();
            // commitNow attaches the fragment synchronously inside the same main-thread block, so
            // the fragment's adapter exists when host() returns. A plain commit would leave the
            // transaction pending.
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment.get()).commitNow();
        });
        return fragment.get();
    }

    private static ShadowApplication app() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void overviewActionsAndSeasonRows() throws Exception {
        JSONObject json = TestBackend.item("s1", 2, "Dark Waters", "Drama");
        // Season 1 lists two episodes with a JSON null between them, while season 2 gives only
        // maxEp 3 and no episode list.
        backend.details.put("s1", new JSONObject().put("subject", json).put("seasons", new JSONArray()
                .put(new JSONObject().put("season", 1).put("episodes", new JSONArray()
                        .put(new JSONObject().put("episode", 1).put("title", "Pilot"))
                        .put(JSONObject.NULL) // an empty entry is skipped
                        .put(new JSONObject().put("episode", 2).put("title", "Undertow"))))
                .put(new JSONObject().put("season", 2).put("maxEp", 3))));
        MovieDetailFragment fragment = host(MediaItem.fromJson(json));
        ObjectAdapter rows = fragment.getAdapter();
        // The rows are added after the details request completes, so the test polls. Index 0 holds
        // the overview and index 1 the Season 1 row.
        waitFor("season rows", () -> rows.size() == 2);
        ListRow season = (ListRow) rows.get(1);
        assertEquals("Season 1", season.getHeaderItem().getName());
        assertEquals("Pilot", ((EpisodeItem) season.getAdapter().get(0)).getTitle());

        DetailsOverviewRow overview = (DetailsOverviewRow) rows.get(0);
        ObjectAdapter actions = overview.getActionsAdapter();
        assertEquals("Play Now", ((Action) actions.get(0)).getLabel1());
        assertEquals("Add to Watchlist", ((Action) actions.get(1)).getLabel1());
        assertEquals("Mark as Watched", ((Action) actions.get(2)).getLabel1());
        FullWidthDetailsOverviewRowPresenter presenter =
                (FullWidthDetailsOverviewRowPresenter) rows.getPresenter(overview);

        // The actions are triggered through the overview presenter's listener rather than by
        // clicking a view, so no action view has to be laid out. Reading actions.get(1) again
        // afterwards shows the label that the click set.
        onMain(() -> presenter.getOnActionClickedListener().onActionClicked((Action) actions.get(1)));
        assertTrue(WatchlistManager.getInstance(host.get()).isInWatchlist("s1"));
        assertEquals("In Watchlist", ((Action) actions.get(1)).getLabel1());
        onMain(() -> presenter.getOnActionClickedListener().onActionClicked((Action) actions.get(2)));
        assertEquals("s1", WatchlistManager.getInstance(host.get()).getContinueWatching().get(0).getId());

        // Play Now starts PlaybackActivity asynchronously, so the test waits for a started intent
        // before reading its EPISODE extra.
        onMain(() -> presenter.getOnActionClickedListener().onActionClicked((Action) actions.get(0)));
        waitFor("playback", () -> app().peekNextStartedActivity() != null);
        Intent play = app().getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("EPISODE", 0));

        // Index 1 of the season adapter is Undertow, episode 2, because the JSON null was skipped.
        // The view holder and row view holder arguments are passed as null, and the listener must
        // cope with that.
        onMain(() -> fragment.getOnItemViewClickedListener().onItemClicked(null, season.getAdapter().get(1), null, season));
        // The earlier getNextStartedActivity call consumed the Play Now intent, so this peek waits
        // for the episode's own intent.
        waitFor("episode playback", () -> app().peekNextStartedActivity() != null);
        assertEquals(2, app().getNextStartedActivity().getIntExtra("EPISODE", 0));
    }

    @Test
    public void finishesWithoutAMediaItem() {
        host(null);
        assertTrue(host.get().isFinishing());
    }
}
