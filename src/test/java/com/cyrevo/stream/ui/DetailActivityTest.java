/*
 * Drives DetailActivity through Robolectric with a MediaItem extra, while the TestBackend rule
 * answers detail requests from its details map. For a movie it checks the metadata, synopsis
 * expansion, the watchlist, favorite and trailer buttons and the playback intent. For a series it
 * checks season tabs, episode lists built from several season shapes, seasons fetched by their own
 * subject id, and a placeholder season when the detail has no seasons. Helpers read the views, and
 * nextPlayback waits for the next started activity and consumes it.
 */
package com.cyrevo.stream.ui;

import static com.cyrevo.stream.TestBackend.onMain;
import static com.cyrevo.stream.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;

import com.cyrevo.stream.R;
import com.cyrevo.stream.TestBackend;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;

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

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    @Rule
    public final TestBackend backend = new TestBackend();
    /**
     * Kept so tearDown can pause and stop the activity that the test opened.
     */
    private ActivityController<DetailActivity> controller;

    @After
    public void tearDown() {
        // Stops the activity on the main looper after each test. A test that never opened one
        // leaves this null.
        if (controller != null) onMain(() -> controller.pause().stop());
    }

    private DetailActivity open(MediaItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("MEDIA_ITEM", item);
        // setup() takes the activity through create, start and resume, which is when it starts
        // loading details.
        onMain(() -> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup());
        return controller.get();
    }

    private static ShadowApplication app() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    private static String text(DetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int imageOf(DetailActivity activity, int id) {
        // Reads which drawable resource the image was made from, so ic_plus and ic_check can be
        // told apart.
        return Shadows.shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Intent nextPlayback() throws Exception {
        // Peeking leaves the intent queued until getNextStartedActivity takes it, so each call
        // consumes exactly one started activity.
        waitFor("playback", () -> app().peekNextStartedActivity() != null);
        Intent intent = app().getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void movieShowsItsMetadataTogglesAndPlays() throws Exception {
        // The year "2021" and the "7.5" rating asserted below come from TestBackend.item. A
        // duration of 5400 s gives "1h 30m", and the description is repeated 12 times so it runs
        // long enough to show "read more".
        JSONObject json = TestBackend.item("m1", 1, "Edge Runner", "Action,Sci-Fi").put("duration", 5400)
                .put("description", "A long overview. ".repeat(12));
        backend.details.put("m1", new JSONObject().put("subject", json));
        DetailActivity activity = open(MediaItem.fromJson(json));
        // The spinner is hidden once the detail response has been applied, so the asserts that
        // follow see loaded data.
        waitFor("detail data", () -> activity.findViewById(R.id.detail_loading_spinner).getVisibility() == View.GONE);

        assertEquals("Edge Runner", text(activity, R.id.tvDetailTitle));
        assertEquals("2021", text(activity, R.id.tvDetailYear));
        // Genres split on commas are joined with a bullet.
        assertEquals("Action \u2022 Sci-Fi", text(activity, R.id.tvDetailGenres));
        assertEquals("1h 30m", text(activity, R.id.tvDetailRuntime));
        assertEquals("\u2605 7.5", text(activity, R.id.tvDetailRating));
        assertEquals("Play Movie", text(activity, R.id.tv_play_label));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_seasons).getVisibility());

        TextView readMore = activity.findViewById(R.id.btn_read_more);
        assertEquals(View.VISIBLE, readMore.getVisibility());
        onMain(readMore::performClick);
        assertEquals("Show Less", readMore.getText().toString());
        // Expanding raises the synopsis limit to 60 lines and relabels the button "Show Less".
        assertEquals(60, ((TextView) activity.findViewById(R.id.tvDetailSynopsis)).getMaxLines());

        assertEquals(R.drawable.ic_plus, imageOf(activity, R.id.btn_action_watchlist));
        onMain(() -> activity.findViewById(R.id.btn_action_watchlist).performClick());
        assertTrue(WatchlistManager.getInstance(activity).isInWatchlist("m1"));
        assertEquals(R.drawable.ic_check, imageOf(activity, R.id.btn_action_watchlist));
        // The favorite button toggles the same watchlist entry. Because "m1" was just added, this
        // click removes it, and the watchlist icon goes back to plus.
        onMain(() -> activity.findViewById(R.id.btn_action_favorite).performClick());
        assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_plus, imageOf(activity, R.id.btn_action_watchlist));
        onMain(() -> activity.findViewById(R.id.btn_action_trailer).performClick());
        assertEquals("Loading trailer...", ShadowToast.getTextOfLatestToast());

        onMain(() -> activity.findViewById(R.id.btn_tv_play).performClick());
        Intent play = nextPlayback();
        // A movie is sent to playback with season 0.
        assertEquals(0, play.getIntExtra("SEASON", -1));
        assertEquals("m1", play.getStringExtra("ITEM_ID"));
    }

    @Test
    public void scoreZeroAndShortSynopsisAreHidden() throws Exception {
        // A score of "0" hides the rating. With no long description the read-more button stays
        // hidden, and 45 gives "45m" with no hours part.
        JSONObject json = TestBackend.item("m2", 1, "Laugh Track", "Comedy").put("score", "0").put("duration", 45);
        DetailActivity activity = open(MediaItem.fromJson(json));
        waitFor("detail data", () -> activity.findViewById(R.id.detail_loading_spinner).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.tvDetailRating).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_read_more).getVisibility());
        assertEquals("45m", text(activity, R.id.tvDetailRuntime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvDetailTitle).getVisibility());
    }

    /**
     * Lists the tab labels in order and marks the selected tab with "*".
     */
    private static List<String> seasonTabs(DetailActivity activity) {
        LinearLayout tabs = activity.findViewById(R.id.season_tabs_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            Button tab = (Button) tabs.getChildAt(i);
            names.add(tab.getText() + (tab.isSelected() ? "*" : ""));
        }
        return names;
    }

    /**
     * Reads titles only from cards the grid has laid out as children, so the result depends on
     * layout having run.
     */
    private static List<String> episodes(DetailActivity activity) {
        HorizontalGridView grid = activity.findViewById(R.id.episodes_grid_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvEpisodeTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void seriesShowsSeasonTabsAndEpisodesAndPlaysThem() throws Exception {
        JSONObject json = TestBackend.item("s1", 2, "Dark Waters", "Drama");
        // Episodes arrive out of order with episode 2 twice. The expected list is "First",
        // "Second", so they are sorted by number and the first of the duplicates is kept.
        JSONArray seasonOne = new JSONArray()
                .put(new JSONObject().put("episode", 2).put("title", "Second"))
                .put(new JSONObject().put("episode", 1).put("title", "First"))
                .put(new JSONObject().put("episode", 2).put("title", "Second again"));
        // The four seasons use four shapes: an explicit episode list, maxEp 3 (Episodes 1 to 3),
        // an allEp string "1, 4,2" (Episodes 1, 2, 4 after trimming and sorting), and a subjectId
        // whose episodes need a fetch of their own.
        backend.details.put("s1", new JSONObject().put("subject", json).put("seasons", new JSONArray()
                .put(new JSONObject().put("season", 1).put("episodes", seasonOne))
                .put(new JSONObject().put("season", 2).put("maxEp", 3))
                .put(new JSONObject().put("season", 3).put("allEp", "1, 4,2"))
                .put(new JSONObject().put("season", 4).put("subjectId", "s1-s4"))));
        backend.details.put("s1-s4", new JSONObject().put("subject", json.put("detailPath", "path-s4"))
                .put("seasons", new JSONArray().put(new JSONObject().put("season", 4)
                        .put("episodes", new JSONArray().put(new JSONObject().put("episode", 1).put("title", "Fourth start"))))));
        // Opened with a fresh item, so the intent carries only the base fields and the activity
        // has to fetch the seasons.
        DetailActivity activity = open(MediaItem.fromJson(TestBackend.item("s1", 2, "Dark Waters", "Drama")));

        waitFor("season tabs", () -> seasonTabs(activity).size() == 4 && episodes(activity).size() == 2);
        assertEquals(List.of("Season 1*", "Season 2", "Season 3", "Season 4"), seasonTabs(activity));
        assertEquals(List.of("First", "Second"), episodes(activity));
        // The play label follows the selected season and its first episode.
        assertEquals("Play S1 E1", text(activity, R.id.tv_play_label));

        LinearLayout tabs = activity.findViewById(R.id.season_tabs_container);
        // Tab index 2 is Season 3, whose episodes come from allEp with the gaps kept.
        onMain(() -> tabs.getChildAt(2).performClick());
        waitFor("season 3", () -> episodes(activity).equals(List.of("Episode 1", "Episode 2", "Episode 4")));
        onMain(() -> tabs.getChildAt(1).performClick());
        waitFor("season 2", () -> episodes(activity).equals(List.of("Episode 1", "Episode 2", "Episode 3")));

        onMain(() -> tabs.getChildAt(3).performClick());
        // Selecting season 4 fetches the "s1-s4" detail, and the play label moves to that season's
        // first episode.
        waitFor("season 4 fetched by its own id", () -> episodes(activity).equals(List.of("Fourth start")));
        assertEquals("Play S4 E1", text(activity, R.id.tv_play_label));

        onMain(() -> activity.findViewById(R.id.btn_tv_play).performClick());
        Intent play = nextPlayback();
        assertEquals(4, play.getIntExtra("SEASON", 0));
        assertEquals(1, play.getIntExtra("EPISODE", 0));
        // Playback gets the season's own subject id, not the series id "s1".
        assertEquals("s1-s4", play.getStringExtra("ITEM_ID"));

        onMain(() -> tabs.getChildAt(1).performClick());
        waitFor("season 2", () -> episodes(activity).size() == 3);
        HorizontalGridView grid = activity.findViewById(R.id.episodes_grid_view);
        // The third card in season 2 is episode 3.
        onMain(() -> grid.getChildAt(2).performClick());
        play = nextPlayback();
        assertEquals(2, play.getIntExtra("SEASON", 0));
        assertEquals(3, play.getIntExtra("EPISODE", 0));
    }

    @Test
    public void aFirstSeasonWithItsOwnSubjectIdIsFetchedAtOncePlayedAndLeavesTheScreenOnTheSeries() throws Exception {
        JSONObject json = TestBackend.item("s2", 2, "Harbor Tales", "Drama");
        // The only season has its own subjectId, so it is fetched at once, and its maxEp of 2
        // gives Episodes 1 and 2.
        backend.details.put("s2", new JSONObject().put("subject", json).put("seasons", new JSONArray()
                .put(new JSONObject().put("season", 1).put("subjectId", "s2-s1"))));
        backend.details.put("s2-s1", new JSONObject().put("subject", json).put("seasons", new JSONArray()
                .put(new JSONObject().put("season", 1).put("maxEp", 2))));
        DetailActivity activity = open(MediaItem.fromJson(json));
        waitFor("season 1 fetched by its own id", () -> episodes(activity).equals(List.of("Episode 1", "Episode 2")));

        onMain(() -> activity.findViewById(R.id.btn_tv_play).performClick());
        assertEquals("s2-s1", nextPlayback().getStringExtra("ITEM_ID"));
        onMain(() -> ((HorizontalGridView) activity.findViewById(R.id.episodes_grid_view)).getChildAt(1).performClick());
        assertEquals("s2-s1", nextPlayback().getStringExtra("ITEM_ID"));
        onMain(() -> activity.findViewById(R.id.btn_action_watchlist).performClick());
        // The play button and the episode cards use the season id "s2-s1", but the watchlist entry
        // stays on the series id "s2".
        assertTrue(WatchlistManager.getInstance(activity).isInWatchlist("s2"));
    }

    @Test
    public void seriesWhoseDetailFailsStillOffersSeasonOneEpisodeOne() throws Exception {
        // The details map has no "s9", so no seasons arrive, yet a Season 1 tab with Episode 1 is
        // still offered.
        DetailActivity activity = open(MediaItem.fromJson(TestBackend.item("s9", 2, "Unknown Show", "Drama")));
        waitFor("the placeholder season", () -> seasonTabs(activity).equals(List.of("Season 1*"))
                && episodes(activity).equals(List.of("Episode 1")));
    }
}
