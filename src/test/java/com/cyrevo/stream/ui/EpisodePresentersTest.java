/*
 * Checks the three episode presenters by creating and binding a view holder for each on the main
 * thread, then reading the bound views. The views are created in a FrameLayout inside a fully
 * set-up FragmentActivity. setUp resets the TestBackend singletons first, so WatchlistManager
 * progress saved by an earlier test does not leak into these cards. It also builds one series
 * item, s1 with a 1000 ms duration, that every EpisodeItem here refers to. Click checks pass an
 * AtomicReference's set method as the listener and assert that the very same EpisodeItem instance
 * comes back.
 */
package com.cyrevo.stream.ui;

import static com.cyrevo.stream.TestBackend.onMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.cyrevo.stream.TestBackend;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.EpisodeItem;
import com.cyrevo.stream.model.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EpisodePresentersTest {
    private FrameLayout parent;
    private MediaItem series;

    @Before
    public void setUp() throws Exception {
        TestBackend.resetSingletons();
        onMain(() -> parent = new FrameLayout(Robolectric.buildActivity(FragmentActivity.class).setup().get()));
        series = MediaItem.fromJson(TestBackend.item("s1", 2, "Dark Waters", "Drama"));
        series.setDurationMs(1000L);
    }

    /**
     * Creation and binding run inside one onMain block so both happen on the main looper. The
     * AtomicReference carries the holder out of the lambda, which cannot assign a local variable.
     */
    private Presenter.ViewHolder bind(Presenter presenter, Object item) {
        AtomicReference<Presenter.ViewHolder> holder = new AtomicReference<>();
        onMain(() -> {
            holder.set(presenter.onCreateViewHolder(parent));
            presenter.onBindViewHolder(holder.get(), item);
        });
        return holder.get();
    }

    @Test
    public void tvEpisodeCardShowsTextProgressAndSeenMark() {
        AtomicReference<EpisodeItem> clicked = new AtomicReference<>();
        TvEpisodePresenter presenter = new TvEpisodePresenter(clicked::set);
        // Two saved positions, each out of 1000 ms: s1-b at 500, which shows as a progress value
        // of 500, and s1-c at 900, which the second card shows as seen with no progress bar.
        WatchlistManager.getInstance(parent.getContext()).saveProgress("s1-b", 1, 3, 500L, 1000L);
        WatchlistManager.getInstance(parent.getContext()).saveProgress("s1-c", 1, 4, 900L, 1000L);

        // The title passed is the literal text "null", and the card still falls back to "Episode
        // 3", so that text is treated as no title.
        EpisodeItem partly = new EpisodeItem(series, 1, 3, "null", "", "s1-b", "p");
        TvEpisodePresenter.ViewHolder vh = (TvEpisodePresenter.ViewHolder) bind(presenter, partly);
        assertEquals("Episode 3", vh.tvEpisodeTitle.getText().toString());
        assertEquals("EP 3", vh.tvEpisodePillBadge.getText().toString());
        assertEquals("Season 1 \u2022 Episode 3", vh.tvEpisodeMeta.getText().toString());
        assertEquals(View.VISIBLE, vh.tvEpisodeProgress.getVisibility());
        assertEquals(500, vh.tvEpisodeProgress.getProgress());
        assertEquals(View.GONE, vh.tvEpisodeSeen.getVisibility());
        onMain(vh.tvCell::performClick);
        assertSame(partly, clicked.get());

        vh = (TvEpisodePresenter.ViewHolder) bind(presenter, new EpisodeItem(series, 1, 4, "Finale", "", "s1-c", "p"));
        assertEquals("Finale", vh.tvEpisodeTitle.getText().toString());
        assertEquals(View.VISIBLE, vh.tvEpisodeSeen.getVisibility());
        assertEquals(View.GONE, vh.tvEpisodeProgress.getVisibility());
    }

    @Test
    public void episodeCardAndPillShowTheEpisode() {
        // This shorter constructor is enough for both presenters, which read only season, episode
        // and title.
        EpisodeItem ep = new EpisodeItem(series, 2, 5, "Pilot", "");
        ImageCardView card = (ImageCardView) bind(new EpisodeCardPresenter(), ep).view;
        assertEquals("Ep 5: Pilot", card.getTitleText().toString());
        assertEquals("Season 2", card.getContentText().toString());

        AtomicReference<EpisodeItem> clicked = new AtomicReference<>();
        TextView pill = (TextView) bind(new EpisodePillPresenter(clicked::set), ep).view;
        assertEquals("Episode 5", pill.getText().toString());
        onMain(pill::performClick);
        assertSame(ep, clicked.get());
    }
}
