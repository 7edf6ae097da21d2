/*
 * Shows a details screen for one media item, taken from the host activity's intent extra
 * "MEDIA_ITEM"; with no item the activity is finished and nothing is built. onCreate runs its
 * setup in a fixed order: background cover, row presenters and rows adapter, the overview row with
 * its three action buttons, then a background fetch. The fetch fills in description, score and
 * duration and, on the UI thread, appends one row of episode cards per season. The action buttons
 * start playback, toggle watchlist membership or record the item in history. Clicking an episode
 * card plays that season and episode.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.EpisodeItem;
import com.cyrevo.stream.model.MediaItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieDetailFragment extends DetailsSupportFragment {

    /**
     * These ids are also the keys in mActionAdapter, so setting a key again replaces that button
     * in place.
     */
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_WATCHLIST = 2;
    private static final int ACTION_WATCHED = 3;
    // Background work shares one pool, whose idle threads end after a minute.
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * Read on the UI thread but mutated by the executor thread in loadFullDetailsAndEpisodes.
     */
    private MediaItem mMediaItem;
    private DetailsSupportFragmentBackgroundController mDetailsBackground;
    private ArrayObjectAdapter mRowsAdapter;
    private SparseArrayObjectAdapter mActionAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = null;
        if (getActivity() != null) {
            intent = getActivity().getIntent();
        }
        if (intent != null) {
            mMediaItem = (MediaItem) intent.getSerializableExtra("MEDIA_ITEM");
        }

        if (mMediaItem == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        // Order matters: setupPresenter creates mRowsAdapter, and setupDetailsRow and the season
        // rows both append to it, so running either earlier would hit a null adapter.
        setupBackground();
        setupPresenter();
        setupDetailsRow();
        loadFullDetailsAndEpisodes();
    }

    private void setupBackground() {
        mDetailsBackground = new DetailsSupportFragmentBackgroundController(this);

        // The background is skipped when there is no cover URL, while setupDetailsRow still
        // requests the poster regardless.
        if (getContext() != null && mMediaItem.getCover() != null && !mMediaItem.getCover().isEmpty()) {
            Glide.with(this)
                    .asBitmap()
                    .load(mMediaItem.getCover())
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            mDetailsBackground.setCoverBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
    }

    private void setupPresenter() {
        FullWidthDetailsOverviewRowPresenter rowPresenter = new FullWidthDetailsOverviewRowPresenter(
                new DetailsDescriptionPresenter()
        );
        // requireContext throws if the fragment is detached; here it runs from onCreate, when it
        // is attached.
        rowPresenter.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_background));
        rowPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_FULL);

        rowPresenter.setOnActionClickedListener(action -> {
            if (action.getId() == ACTION_PLAY) {
                // Subject type 2 starts playback at season 1, episode 1; every other type passes 0
                // and 0.
                int season = 0;
                int episode = 0;
                if (mMediaItem.getSubjectType() == 2) {
                    season = 1;
                    episode = 1;
                }
                MainActivity.playMediaItem(getActivity(), mMediaItem, season, episode);
            } else if (action.getId() == ACTION_WATCHLIST) {
                // The label is taken from a fresh isInWatchlist query after the toggle, not from
                // assuming a flip, so the button and toast match what the manager actually holds.
                WatchlistManager.getInstance(requireContext()).toggleWatchlist(mMediaItem);
                boolean inList = WatchlistManager.getInstance(requireContext()).isInWatchlist(mMediaItem.getId());
                mActionAdapter.set(ACTION_WATCHLIST, new Action(ACTION_WATCHLIST, inList ? "In Watchlist" : "Add to Watchlist"));
                Toast.makeText(requireContext(), inList ? "Added to Watchlist" : "Removed from Watchlist", Toast.LENGTH_SHORT).show();
            } else if (action.getId() == ACTION_WATCHED) {
                WatchlistManager.getInstance(requireContext()).saveToHistory(mMediaItem, 100L);
                Toast.makeText(requireContext(), "Marked as watched", Toast.LENGTH_SHORT).show();
            }
        });

        // The presenter is picked by row class: the overview row gets the full-width details
        // presenter and each season ListRow gets a plain list presenter.
        ClassPresenterSelector ps = new ClassPresenterSelector();
        ps.addClassPresenter(DetailsOverviewRow.class, rowPresenter);
        ps.addClassPresenter(ListRow.class, new ListRowPresenter());

        mRowsAdapter = new ArrayObjectAdapter(ps);
        setAdapter(mRowsAdapter);

        // Only episode cards react to clicks; they play the series item stored on the card with
        // its own season and episode numbers.
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof EpisodeItem) {
                if (getActivity() != null) {
                    EpisodeItem ep = (EpisodeItem) item;
                    MainActivity.playMediaItem(getActivity(), ep.getSeriesItem(), ep.getSeason(), ep.getEpisode());
                }
            }
        });
    }

    private void setupDetailsRow() {
        final Context context = requireContext();
        final DetailsOverviewRow row = new DetailsOverviewRow(mMediaItem);

        mActionAdapter = new SparseArrayObjectAdapter();
        mActionAdapter.set(ACTION_PLAY, new Action(ACTION_PLAY, "Play Now"));

        boolean inList = WatchlistManager.getInstance(context).isInWatchlist(mMediaItem.getId());
        mActionAdapter.set(ACTION_WATCHLIST, new Action(ACTION_WATCHLIST, inList ? "In Watchlist" : "Add to Watchlist"));
        mActionAdapter.set(ACTION_WATCHED, new Action(ACTION_WATCHED, "Mark as Watched"));

        row.setActionsAdapter(mActionAdapter);

        // The poster is requested at 300x450 and centre-cropped for the overview row's image slot.
        Glide.with(this)
                .asBitmap()
                .load(mMediaItem.getCover())
                .override(300, 450)
                .centerCrop()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The bitmap is applied only if the fragment is still attached; the
                        // context used is the one captured when the row was built.
                        if (getContext() != null) {
                            row.setImageBitmap(context, resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

        // The overview row is always the first row; season rows are appended after it.
        mRowsAdapter.add(row);
    }

    private void loadFullDetailsAndEpisodes() {
        sExecutor.execute(() -> {
            try {
                // Runs on the executor thread; a null instance or null result throws here and is
                // caught below, leaving only the overview row.
                org.json.JSONObject detailData = MainActivity.getInstance().getDetailData(mMediaItem.getId());

                org.json.JSONObject subject = detailData.optJSONObject("subject");
                if (subject != null) {
                    // Each fallback is the item's current value, so a key missing from "subject"
                    // leaves that field unchanged.
                    mMediaItem.setDescription(subject.optString("description", mMediaItem.getDescription()));
                    mMediaItem.setScore(subject.optString("score", mMediaItem.getScore()));
                    mMediaItem.setDuration(subject.optInt("duration", mMediaItem.getDuration()));
                }

                org.json.JSONArray seasons = detailData.optJSONArray("seasons");
                // Season rows are built only when the list is non-empty and the fragment still has
                // an activity to post to.
                if (seasons != null && seasons.length() > 0) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            EpisodeCardPresenter epPresenter = new EpisodeCardPresenter();
                            for (int i = 0; i < seasons.length(); i++) {
                                org.json.JSONObject seObj = seasons.optJSONObject(i);
                                if (seObj == null) continue;
                                // Missing numbers fall back to the 1-based position, so the third
                                // season object without "season" becomes Season 3; episodes work
                                // the same way, and an untitled episode 4 is titled "Episode 4".
                                int seNum = seObj.optInt("season", i + 1);
                                org.json.JSONArray episodes = seObj.optJSONArray("episodes");
                                // A season with no episodes gets no row at all.
                                if (episodes == null || episodes.length() == 0) continue;

                                ArrayObjectAdapter epAdapter = new ArrayObjectAdapter(epPresenter);
                                for (int j = 0; j < episodes.length(); j++) {
                                    org.json.JSONObject epObj = episodes.optJSONObject(j);
                                    if (epObj == null) continue;
                                    int epNum = epObj.optInt("episode", j + 1);
                                    String epTitle = epObj.optString("title", "Episode " + epNum);

                                    // Each card carries the parent item and reuses the parent's
                                    // cover as its image.
                                    EpisodeItem item = new EpisodeItem(mMediaItem, seNum, epNum, epTitle, mMediaItem.getCover());
                                    epAdapter.add(item);
                                }
                                mRowsAdapter.add(new ListRow(new HeaderItem("Season " + seNum), epAdapter));
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any failure is only logged; the screen keeps whatever rows were already added.
                e.printStackTrace();
            }
        });
    }
}
