/*
 * Shows the detail screen for the MediaItem passed in the launching intent. It fills the hero,
 * metadata row and side panel from that item, then refines them from two loads started together.
 * One load resolves a TMDB id and adds a logo, series attributes and episode stills. The other
 * fetches the item's detail JSON on a pooled thread, builds a sorted map from season to episodes
 * and hands it to the UI thread. Season chips are built from that map, and choosing one may first
 * fetch that season's episodes from its own subject. The play button and the episode cards start
 * playback of a copy of the item with the chosen season and episode numbers.
 */
package com.cyrevo.stream.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.EpisodeItem;
import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.net.NexusNetwork;
import com.cyrevo.stream.net.TmdbClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android TV detail screen.
 * - Hero: TMDB Clear Logo when available, otherwise the text title.
 * - Focus management: D-Pad down bindings linking action buttons to
 * season pills.
 */
public class DetailActivity extends FragmentActivity {
    private static final String TAG = "DetailActivity";
    // Background work shares one pool, whose idle threads end after a minute.
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * Deserialized from the "MEDIA_ITEM" extra. The detail load later overwrites its description,
     * score, duration, detail path and subject type in place, and bindData then reads those
     * updated values.
     */
    private MediaItem mMediaItem;

    private ImageView mBackdropView;
    private ImageView mLogoView;
    private TextView mTitleView;
    private TextView mYearView;
    private TextView mGenresView;
    private TextView mRuntimeView;
    private TextView mRatingView;
    private View mDot1;
    private View mDot2;

    private TextView mTvPlayLabel;
    private View mBtnPlay;
    private ImageView mBtnWatchlist;
    private ImageView mBtnFavorite;
    private ImageView mBtnTrailer;
    private TextView mSynopsisView;
    private TextView mBtnReadMore;
    /**
     * Flipped by toggleSynopsisExpansion; false pairs with the three-line limit set when
     * collapsing.
     */
    private boolean mIsSynopsisExpanded = false;

    private TextView mSideAudio;
    private TextView mSideRelease;
    private TextView mSideSeasons;
    private TextView mSideSeasonsLabel;
    private View mSideSeasonsDivider;
    private TextView mSideStatus;
    private TextView mSideNetwork;

    private LinearLayout mLayoutSeasons;
    private LinearLayout mSeasonTabsContainer;
    private LinearLayout mLayoutEpisodes;
    private HorizontalGridView mEpisodesGridView;

    private ArrayObjectAdapter mEpisodesAdapter;
    private ProgressBar mLoadingSpinner;

    /**
     * Maps each season number to its episodes, with each list sorted by episode number. As a
     * TreeMap its keys iterate in ascending order, so chips are laid out Season 1, 2, 3 and the
     * first key is the lowest season. It is filled on a pooled thread by the detail load and read
     * on the UI thread.
     */
    private final Map<Integer, List<EpisodeItem>> mDeduplicatedSeasons = new TreeMap<>();
    /**
     * Maps each season number to the subject id whose detail holds its episodes. The value equals
     * the item's id when the season has none of its own, and selectSeason fetches a season
     * separately only when this id differs.
     */
    private final Map<Integer, String> mSeasonSubjectIds = new HashMap<>();
    /**
     * Season used by the play label and the play button; renderSeasonTabs moves it to the lowest
     * key when the map lacks it.
     */
    private int mSelectedSeason = 1;
    /**
     * Stays -1 until TMDB resolution succeeds. Episode stills and titles are requested when a
     * season's episodes are rendered with it positive, and for the season on screen once it is set.
     */
    private int mTmdbId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        mMediaItem = (MediaItem) getIntent().getSerializableExtra("MEDIA_ITEM");
        // Without an item there is nothing to show, so the screen closes at once.
        if (mMediaItem == null) {
            finish();
            return;
        }

        // Order matters here. Views must be found before bindData writes to them, and bindData
        // runs before the two loads so the item's own data is on screen while they are in flight.
        initViews();
        bindData();
        loadTmdbMetadata();
        loadSeriesSeasonsAndEpisodes();
    }

    private void initViews() {
        mBackdropView = findViewById(R.id.detail_backdrop);
        mLogoView = findViewById(R.id.tvDetailLogo);
        mTitleView = findViewById(R.id.tvDetailTitle);
        mYearView = findViewById(R.id.tvDetailYear);
        mGenresView = findViewById(R.id.tvDetailGenres);
        mRuntimeView = findViewById(R.id.tvDetailRuntime);
        mRatingView = findViewById(R.id.tvDetailRating);
        mDot1 = findViewById(R.id.tvDetailDot1);
        mDot2 = findViewById(R.id.tvDetailDot2);

        mBtnPlay = findViewById(R.id.btn_tv_play);
        mTvPlayLabel = findViewById(R.id.tv_play_label);
        mBtnWatchlist = findViewById(R.id.btn_action_watchlist);
        mBtnFavorite = findViewById(R.id.btn_action_favorite);
        mBtnTrailer = findViewById(R.id.btn_action_trailer);
        mSynopsisView = findViewById(R.id.tvDetailSynopsis);
        mBtnReadMore = findViewById(R.id.btn_read_more);

        mSideAudio = findViewById(R.id.tvSideAudio);
        mSideRelease = findViewById(R.id.tvSideRelease);
        mSideSeasons = findViewById(R.id.tvSideSeasons);
        mSideSeasonsLabel = findViewById(R.id.tvSideSeasonsLabel);
        mSideSeasonsDivider = findViewById(R.id.tvSideSeasonsDivider);
        mSideStatus = findViewById(R.id.tvSideStatus);
        mSideNetwork = findViewById(R.id.tvSideNetwork);

        mLayoutSeasons = findViewById(R.id.layout_seasons);
        mSeasonTabsContainer = findViewById(R.id.season_tabs_container);
        mLayoutEpisodes = findViewById(R.id.layout_episodes);
        mEpisodesGridView = findViewById(R.id.episodes_grid_view);
        mLoadingSpinner = findViewById(R.id.detail_loading_spinner);

        // Episode row setup
        TvEpisodePresenter epPresenter = new TvEpisodePresenter(ep -> {
            // Falls back to the screen's item when the episode has no series item. Non-empty
            // subject id and detail path from the episode replace those of a copy before playback,
            // so the screen's own item keeps the series' id.
            MediaItem playItem = ep.getSeriesItem();
            if (playItem == null) {
                playItem = mMediaItem;
            }
            playItem = playItem.copy();
            if (ep.getSubjectId() != null && !ep.getSubjectId().isEmpty()) {
                playItem.setId(ep.getSubjectId());
            }
            if (ep.getDetailPath() != null && !ep.getDetailPath().isEmpty()) {
                playItem.setDetailPath(ep.getDetailPath());
            }
            MainActivity.playMediaItem(this, playItem, ep.getSeason(), ep.getEpisode());
        });
        // Reports each EpisodeItem's own id, and the position for anything else or for an
        // out-of-range index; stable ids stay switched off just below.
        mEpisodesAdapter = new ArrayObjectAdapter(epPresenter) {
            @Override
            public long getId(int position) {
                if (position >= 0 && position < size()) {
                    Object item = get(position);
                    if (item instanceof EpisodeItem) {
                        return ((EpisodeItem) item).getId();
                    }
                }
                return position;
            }
        };
        mEpisodesAdapter.setHasStableIds(false);
        ItemBridgeAdapter bridgeAdapter = new ItemBridgeAdapter(mEpisodesAdapter);
        mEpisodesGridView.setAdapter(bridgeAdapter);

        // Series and type-2 items play the selected season from its first listed episode; anything
        // else plays with season and episode 0. For example, a season 2 holding episodes 3 and 4
        // gives S2 E3, since lists are kept sorted by episode. A series season with no list yet
        // falls back to episode 1, with the item's own id and path.
        mBtnPlay.setOnClickListener(v -> {
            int s = (mMediaItem.getSubjectType() == 2 || mMediaItem.isSeries()) ? mSelectedSeason : 0;
            int e = 0;
            // A copy, so setId and setDetailPath below leave the screen's own item on the series.
            MediaItem playItem = mMediaItem.copy();
            if (mMediaItem.getSubjectType() == 2 || mMediaItem.isSeries()) {
                List<EpisodeItem> list = mDeduplicatedSeasons.get(mSelectedSeason);
                if (list != null && !list.isEmpty()) {
                    EpisodeItem firstEp = list.get(0);
                    e = firstEp.getEpisode();
                    if (firstEp.getSubjectId() != null && !firstEp.getSubjectId().isEmpty()) {
                        playItem.setId(firstEp.getSubjectId());
                    }
                    if (firstEp.getDetailPath() != null && !firstEp.getDetailPath().isEmpty()) {
                        playItem.setDetailPath(firstEp.getDetailPath());
                    }
                } else {
                    e = 1;
                }
            }
            MainActivity.playMediaItem(this, playItem, s, e);
        });

        // Toggles first and then asks the manager again, so the icon and the toast both reflect
        // the state after the toggle.
        mBtnWatchlist.setOnClickListener(v -> {
            WatchlistManager.getInstance(this).toggleWatchlist(mMediaItem);
            updateWatchlistButton();
            boolean inWatchlist = WatchlistManager.getInstance(this).isInWatchlist(mMediaItem.getId());
            Toast.makeText(this, inWatchlist ? "Added to Watchlist" : "Removed from Watchlist",
                    Toast.LENGTH_SHORT).show();
        });

        // Acts on the same watchlist entry as the watchlist button; only the toast wording
        // differs, and the icon it refreshes is the watchlist one.
        mBtnFavorite.setOnClickListener(v -> {
            WatchlistManager.getInstance(this).toggleWatchlist(mMediaItem);
            updateWatchlistButton();
            boolean inWatchlist = WatchlistManager.getInstance(this).isInWatchlist(mMediaItem.getId());
            Toast.makeText(this, inWatchlist ? "Added to Favorites" : "Removed from Favorites", Toast.LENGTH_SHORT)
                    .show();
        });

        // Only a toast is shown; no trailer is loaded here.
        mBtnTrailer.setOnClickListener(v -> Toast.makeText(this, "Loading trailer...", Toast.LENGTH_SHORT).show());

        mBtnReadMore.setOnClickListener(v -> toggleSynopsisExpansion());

        // Soft scale focus animations
        attachFocusScaleAnimation(mBtnPlay);
        attachFocusScaleAnimation(mBtnWatchlist);
        attachFocusScaleAnimation(mBtnFavorite);
        attachFocusScaleAnimation(mBtnTrailer);
        attachFocusScaleAnimation(mBtnReadMore);

        // Play starts with focus, so the D-pad begins on the main action when the screen opens.
        mBtnPlay.requestFocus();
    }

    /**
     * Focused views grow to 108% over 150 ms and return to full size when focus leaves. Null views
     * are skipped.
     */
    private void attachFocusScaleAnimation(View view) {
        if (view == null)
            return;
        view.setOnFocusChangeListener((v, hasFocus) -> {
            v.animate()
                    .scaleX(hasFocus ? 1.08f : 1.0f)
                    .scaleY(hasFocus ? 1.08f : 1.0f)
                    .setDuration(150)
                    .start();
        });
    }

    /**
     * Turns a raw duration into minutes. Zero or negative gives 0, which hides the runtime. Values
     * above 1000 are divided by 60, so 5400 becomes 90, while 1000 itself stays 1000; integer
     * division drops leftover seconds.
     */
    private int sanitizeDurationMinutes(int rawDuration) {
        if (rawDuration <= 0)
            return 0;
        if (rawDuration > 1000) { // Likely in seconds
            return rawDuration / 60;
        }
        return rawDuration;
    }

    /**
     * Formats minutes for the metadata row: 90 gives "1h 30m", 120 gives "2h" with no zero
     * minutes, 45 gives "45m", and zero or less gives an empty string.
     */
    private String formatDuration(int totalMinutes) {
        if (totalMinutes <= 0)
            return "";
        if (totalMinutes >= 60) {
            int hours = totalMinutes / 60;
            int mins = totalMinutes % 60;
            return mins > 0 ? hours + "h " + mins + "m" : hours + "h";
        }
        return totalMinutes + "m";
    }

    /**
     * Writes the item's fields into the views and sets visibility in both branches, so calling it
     * again after the detail load refreshes the screen rather than stacking state. Each optional
     * field hides its view, and the dot before it, when absent.
     */
    private void bindData() {
        mTitleView.setText(mMediaItem.getTitle());

        // Background image load
        if (mMediaItem.getCover() != null && !mMediaItem.getCover().isEmpty()) {
            Glide.with(this)
                    .load(mMediaItem.getCover())
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(mBackdropView);
        }

        // Metadata year/date
        String releaseDate = mMediaItem.getReleaseDate();
        // The year is the first four characters, so "2019-05-03" shows 2019 in the row and the
        // full string in the side panel; shorter or null dates show "--".
        if (releaseDate != null && releaseDate.length() >= 4) {
            mYearView.setText(releaseDate.substring(0, 4));
            mYearView.setVisibility(View.VISIBLE);
            mSideRelease.setText(releaseDate);
        } else {
            mYearView.setVisibility(View.GONE);
            mSideRelease.setText("--");
        }

        // Genre display parsing
        String genre = mMediaItem.getGenre();
        if (genre != null && !genre.trim().isEmpty()) {
            // Commas become spaced bullets, so "Drama,Crime" shows as "Drama • Crime".
            mGenresView.setText(genre.replace(",", " \u2022 "));
            mGenresView.setVisibility(View.VISIBLE);
            if (mDot1 != null)
                mDot1.setVisibility(View.VISIBLE);
        } else {
            mGenresView.setVisibility(View.GONE);
            if (mDot1 != null)
                mDot1.setVisibility(View.GONE);
        }

        // Runtime display
        int runtimeMinutes = sanitizeDurationMinutes(mMediaItem.getDuration());
        if (runtimeMinutes > 0) {
            mRuntimeView.setText(formatDuration(runtimeMinutes));
            mRuntimeView.setVisibility(View.VISIBLE);
            if (mDot2 != null)
                mDot2.setVisibility(View.VISIBLE);
        } else {
            mRuntimeView.setVisibility(View.GONE);
            if (mDot2 != null)
                mDot2.setVisibility(View.GONE);
        }

        // Rating tag
        String score = mMediaItem.getScore();
        // A score of exactly "0" counts as no rating and hides the tag; any other non-empty value
        // is shown after a star.
        if (score != null && !score.isEmpty() && !score.equalsIgnoreCase("0")) {
            mRatingView.setText("\u2605 " + score);
            mRatingView.setVisibility(View.VISIBLE);
        } else {
            mRatingView.setVisibility(View.GONE);
        }

        // Synopsis text
        String synopsis = mMediaItem.getDescription();
        if (synopsis == null || synopsis.trim().isEmpty()) {
            synopsis = "No synopsis available for this title.";
        }
        mSynopsisView.setText(synopsis);

        // Control Read More visibility based on length threshold (aim for ~3 lines)
        if (synopsis.length() > 160) {
            mBtnReadMore.setVisibility(View.VISIBLE);
        } else {
            mBtnReadMore.setVisibility(View.GONE);
        }

        // Action buttons initial state
        updateWatchlistButton();

        // Check if this is a movie to clean up season/episode spaces
        boolean isMovie = (mMediaItem.getSubjectType() == 1 && !mMediaItem.isSeries());
        if (isMovie) {
            if (mLayoutSeasons != null)
                mLayoutSeasons.setVisibility(View.GONE);
            if (mLayoutEpisodes != null)
                mLayoutEpisodes.setVisibility(View.GONE);
            if (mSideSeasons != null)
                mSideSeasons.setVisibility(View.GONE);
            if (mSideSeasonsLabel != null)
                mSideSeasonsLabel.setVisibility(View.GONE);
            if (mSideSeasonsDivider != null)
                mSideSeasonsDivider.setVisibility(View.GONE);

            if (mTvPlayLabel != null) {
                mTvPlayLabel.setText("Play Movie");
            }
        } else {
            if (mSideSeasons != null)
                mSideSeasons.setVisibility(View.VISIBLE);
            if (mSideSeasonsLabel != null)
                mSideSeasonsLabel.setVisibility(View.VISIBLE);
            if (mSideSeasonsDivider != null)
                mSideSeasonsDivider.setVisibility(View.VISIBLE);

            if (mTvPlayLabel != null) {
                // The label names episode 1 of the selected season; the click handler resolves the
                // actual first episode from the season list.
                mTvPlayLabel.setText("Play S" + mSelectedSeason + " E1");
            }
        }
    }

    /**
     * Flips between an expanded synopsis capped at 60 lines and a collapsed one at 3 lines, and
     * swaps the button text to match.
     */
    private void toggleSynopsisExpansion() {
        mIsSynopsisExpanded = !mIsSynopsisExpanded;
        if (mIsSynopsisExpanded) {
            mSynopsisView.setMaxLines(60); // basically unlimited
            mBtnReadMore.setText("Show Less");
        } else {
            mSynopsisView.setMaxLines(3);
            mBtnReadMore.setText("Read More");
        }
    }

    /**
     * Shows a check when the item's id is in the watchlist and a plus otherwise.
     */
    private void updateWatchlistButton() {
        boolean inWatchlist = WatchlistManager.getInstance(this).isInWatchlist(mMediaItem.getId());
        if (mBtnWatchlist != null) {
            mBtnWatchlist.setImageResource(inWatchlist ? R.drawable.ic_check : R.drawable.ic_plus);
        }
    }

    /**
     * Resolves the TMDB id, then from its callback requests the clear logo and, for series, the TV
     * details. Each success callback first checks that the activity is not finishing or destroyed,
     * so late results leave a closed screen alone.
     */
    private void loadTmdbMetadata() {
        TmdbClient.resolveTmdbId(mMediaItem, new TmdbClient.Callback<Integer>() {
            @Override
            public void onSuccess(Integer tmdbId) {
                if (isFinishing() || isDestroyed())
                    return;
                // Stored before the re-render below, since renderSeasonEpisodes asks TMDB for
                // episodes only when this is positive.
                mTmdbId = tmdbId;
                // A season already on screen is rendered again, so it gets its stills and titles.
                if (mEpisodesAdapter.size() > 0) {
                    renderSeasonEpisodes(mSelectedSeason);
                }

                // Uses the same series test as elsewhere, type 2 or the series flag, and passes it
                // on to both the logo lookup and the TV-details decision.
                boolean isSeries = mMediaItem.getSubjectType() == 2 || mMediaItem.isSeries();

                // Fetch Clear Logo
                TmdbClient.fetchClearLogo(tmdbId, isSeries, new TmdbClient.Callback<String>() {
                    @Override
                    public void onSuccess(String logoUrl) {
                        if (isFinishing() || isDestroyed())
                            return;
                        // A null or empty URL leaves the text title visible; only a real URL swaps
                        // it for the logo.
                        if (logoUrl != null && !logoUrl.isEmpty()) {
                            Glide.with(DetailActivity.this)
                                    .load(logoUrl)
                                    .fitCenter()
                                    .into(mLogoView);
                            mLogoView.setVisibility(View.VISIBLE);
                            mTitleView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        // Text title serves as fallback
                        mLogoView.setVisibility(View.GONE);
                        mTitleView.setVisibility(View.VISIBLE);
                    }
                });

                // Fetch Extended TV Series attributes
                if (isSeries) {
                    TmdbClient.fetchTvDetails(tmdbId, new TmdbClient.Callback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject tvJson) {
                            // Each field updates its side-panel view only when present, so a
                            // missing value leaves the view's earlier text.
                            if (isFinishing() || isDestroyed() || tvJson == null)
                                return;
                            String status = tvJson.optString("status", "");
                            if (!status.isEmpty()) {
                                mSideStatus.setText(status);
                            }
                            JSONArray networks = tvJson.optJSONArray("networks");
                            if (networks != null && networks.length() > 0) {
                                // Only the first network is shown.
                                String networkName = networks.optJSONObject(0).optString("name", "");
                                if (!networkName.isEmpty()) {
                                    mSideNetwork.setText(networkName);
                                    mSideNetwork.setVisibility(View.VISIBLE);
                                }
                            }
                            // A count of 1 gives "1 Season" and a count of 3 gives "3 Seasons";
                            // zero leaves the view unchanged.
                            int seasonsCount = tvJson.optInt("number_of_seasons", 0);
                            if (seasonsCount > 0) {
                                mSideSeasons.setText(seasonsCount + " Season" + (seasonsCount > 1 ? "s" : ""));
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            Log.d(TAG, "TMDB TV details notice: " + error.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onError(Exception error) {
                // Without an id there is no logo, and episode enrichment never runs because
                // mTmdbId stays -1.
                Log.d(TAG, "TMDB ID resolution notice: " + error.getMessage());
                mLogoView.setVisibility(View.GONE);
                mTitleView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads the item's detail JSON off the UI thread, updates the item from its subject block and
     * builds the season map. It then, on the UI thread, re-binds and either hides the season views
     * for a movie or draws the season chips. The spinner shown now is hidden on both the success
     * and the failure path.
     */
    private void loadSeriesSeasonsAndEpisodes() {
        if (mLoadingSpinner != null) {
            mLoadingSpinner.setVisibility(View.VISIBLE);
        }
        // Parsing runs on a pooled thread and fills the season maps off the UI thread.
        // Views are touched only inside runOnUiThread.
        sExecutor.execute(() -> {
            try {
                // Any exception from the fetch or the parsing ends in the catch below, which still
                // hides the spinner.
                JSONObject detailData = NexusNetwork.getDetailData(mMediaItem.getId());

                // Parse subject fields
                JSONObject subject = detailData.optJSONObject("subject");
                if (subject != null) {
                    // Each field falls back to the item's current value when the subject lacks it,
                    // so absent keys leave the item unchanged.
                    mMediaItem.setDescription(subject.optString("description", mMediaItem.getDescription()));
                    mMediaItem.setScore(subject.optString("score", mMediaItem.getScore()));
                    mMediaItem.setDuration(
                            sanitizeDurationMinutes(subject.optInt("duration", mMediaItem.getDuration())));
                    mMediaItem.setDetailPath(subject.optString("detailPath", mMediaItem.getDetailPath()));

                    // The type is only ever raised to 2 here, never lowered, so an item already
                    // treated as a series stays one.
                    int incomingType = subject.optInt("subjectType", mMediaItem.getSubjectType());
                    if (incomingType == 2) {
                        mMediaItem.setSubjectType(2);
                    }
                }

                // Seasons may sit at the top level or under "resource"; the second place is tried
                // only when the first is missing or empty.
                JSONArray seasons = detailData.optJSONArray("seasons");
                if (seasons == null || seasons.length() == 0) {
                    JSONObject res = detailData.optJSONObject("resource");
                    if (res != null) {
                        seasons = res.optJSONArray("seasons");
                    }
                }

                // Any non-empty season list marks the item as type 2, so the movie check on the UI
                // thread then fails and the season views are kept.
                if (seasons != null && seasons.length() > 0) {
                    mMediaItem.setSubjectType(2);
                }

                // Both maps are rebuilt from scratch for this response.
                mDeduplicatedSeasons.clear();
                mSeasonSubjectIds.clear();

                if (seasons != null && seasons.length() > 0) {
                    for (int i = 0; i < seasons.length(); i++) {
                        JSONObject seObj = seasons.optJSONObject(i);
                        if (seObj == null)
                            continue;

                        // The season number comes from "season", then "se", then the entry's
                        // 1-based position. Zero or negative numbers are skipped when there are
                        // several entries and become season 1 when there is only one. For example,
                        // entries numbered 0 and 1 keep only season 1.
                        int seNum = seObj.optInt("season", seObj.optInt("se", i + 1));
                        if (seNum <= 0) {
                            if (seasons.length() > 1)
                                continue;
                            seNum = 1;
                        }

                        // An empty value or the text "null" falls back to the item's id, which
                        // marks a season whose episodes come from the main subject.
                        String seasonSubId = seObj.optString("subjectId", "");
                        if (seasonSubId.isEmpty() || seasonSubId.equalsIgnoreCase("null")) {
                            seasonSubId = mMediaItem.getId();
                        }
                        mSeasonSubjectIds.put(seNum, seasonSubId);

                        String seasonDetailPath = seObj.optString("detailPath", "");
                        if (seasonDetailPath.isEmpty() || seasonDetailPath.equalsIgnoreCase("null")) {
                            seasonDetailPath = mMediaItem.getDetailPath();
                        }

                        // A season listed more than once reuses its list, and seenEpNums is seeded
                        // from it. Repeated entries therefore merge without duplicate episode
                        // numbers.
                        List<EpisodeItem> epList = mDeduplicatedSeasons.get(seNum);
                        if (epList == null) {
                            epList = new ArrayList<>();
                            mDeduplicatedSeasons.put(seNum, epList);
                        }

                        Set<Integer> seenEpNums = new HashSet<>();
                        for (EpisodeItem existing : epList) {
                            seenEpNums.add(existing.getEpisode());
                        }

                        JSONArray episodes = seObj.optJSONArray("episodes");
                        if (episodes != null && episodes.length() > 0) {
                            for (int j = 0; j < episodes.length(); j++) {
                                JSONObject epObj = episodes.optJSONObject(j);
                                if (epObj == null)
                                    continue;
                                // The episode number comes from extractEpNumber with the index as
                                // a hint. A number already seen for this season is dropped, so the
                                // first entry's title and ids are kept.
                                int epNum = MainActivity.extractEpNumber(epObj, j);
                                if (seenEpNums.contains(epNum))
                                    continue;
                                seenEpNums.add(epNum);

                                String epTitle = epObj.optString("title", "Episode " + epNum);
                                // Episodes without their own subject id or path inherit the
                                // season's, which may in turn be the item's.
                                String epSubId = epObj.optString("subjectId", seasonSubId);
                                String epDetailPath = epObj.optString("detailPath", seasonDetailPath);
                                epList.add(new EpisodeItem(mMediaItem, seNum, epNum, epTitle, mMediaItem.getCover(),
                                        epSubId, epDetailPath));
                            }
                        } else {
                            // Check allEp & maxEp properties
                            String allEp = seObj.optString("allEp", "").trim();
                            int maxEp = seObj.optInt("maxEp", 0);
                            TreeSet<Integer> epNums = new TreeSet<>();
                            if (!allEp.isEmpty()) {
                                // The list is split on commas, semicolons and whitespace.
                                // Non-numeric and non-positive tokens are ignored, and the TreeSet
                                // removes repeats and sorts, so "3, 1;1 x 2" yields 1, 2, 3.
                                String[] tokens = allEp.split("[,;\\s]+");
                                for (String token : tokens) {
                                    if (token == null || token.trim().isEmpty())
                                        continue;
                                    try {
                                        int n = Integer.parseInt(token.trim());
                                        if (n > 0)
                                            epNums.add(n);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            // maxEp is used only when allEp gave nothing; maxEp 4 yields episodes
                            // 1 to 4.
                            if (epNums.isEmpty() && maxEp > 0) {
                                for (int ep = 1; ep <= maxEp; ep++) {
                                    epNums.add(ep);
                                }
                            }
                            // A season with its own subject id is left empty here, so that
                            // selectSeason fetches its episodes.
                            if (epNums.isEmpty() && seasonSubId.equals(mMediaItem.getId())) {
                                epNums.add(1);
                            }

                            for (int epNum : epNums) {
                                if (seenEpNums.contains(epNum))
                                    continue;
                                seenEpNums.add(epNum);
                                epList.add(new EpisodeItem(mMediaItem, seNum, epNum, "Episode " + epNum,
                                        mMediaItem.getCover(), seasonSubId, seasonDetailPath));
                            }
                        }
                        // Sorting by episode makes the first element the lowest episode, which the
                        // play button takes as its starting episode.
                        Collections.sort(epList, (a, b) -> Integer.compare(a.getEpisode(), b.getEpisode()));
                    }
                }

                // Everything from here runs on the UI thread, where the views and the finished
                // maps are read.
                runOnUiThread(() -> {
                    if (mLoadingSpinner != null) {
                        mLoadingSpinner.setVisibility(View.GONE);
                    }

                    bindData(); // Re-bind to update play button labels & visibility if series

                    boolean isMovie = (mMediaItem.getSubjectType() == 1 && !mMediaItem.isSeries());
                    if (isMovie) {
                        // For a movie the map is emptied and the season and episode rows are
                        // hidden, even if the JSON listed seasons before the type check.
                        mDeduplicatedSeasons.clear();
                        mLayoutSeasons.setVisibility(View.GONE);
                        mLayoutEpisodes.setVisibility(View.GONE);
                        if (mTvPlayLabel != null) {
                            mTvPlayLabel.setText("Play Movie");
                        }
                        return;
                    }

                    // A series with no usable season data still gets one placeholder, season 1
                    // episode 1 using the item's own id and path, so renderSeasonTabs finds at
                    // least one key.
                    if (mDeduplicatedSeasons.isEmpty()) {
                        List<EpisodeItem> defaultList = new ArrayList<>();
                        defaultList.add(new EpisodeItem(mMediaItem, 1, 1, "Episode 1", mMediaItem.getCover(),
                                mMediaItem.getId(), mMediaItem.getDetailPath()));
                        mDeduplicatedSeasons.put(1, defaultList);
                    }

                    renderSeasonTabs();
                });

            } catch (Exception e) {
                Log.e(TAG, "loadSeriesSeasonsAndEpisodes error: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    if (mLoadingSpinner != null) {
                        mLoadingSpinner.setVisibility(View.GONE);
                    }
                    // On failure, only series-like items get the placeholder and the chips. A
                    // movie keeps what bindData already showed, because bindData is not run again
                    // on this path.
                    if (mMediaItem.isSeries() || mMediaItem.getSubjectType() == 2) {
                        if (mDeduplicatedSeasons.isEmpty()) {
                            List<EpisodeItem> defaultList = new ArrayList<>();
                            defaultList.add(new EpisodeItem(mMediaItem, 1, 1, "Episode 1", mMediaItem.getCover(),
                                    mMediaItem.getId(), mMediaItem.getDetailPath()));
                            mDeduplicatedSeasons.put(1, defaultList);
                        }
                        renderSeasonTabs();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the season chips from the map and wires D-pad focus from the action buttons down to
     * the first chip and from every chip down to the episode row. It then selects the current
     * season. The map must hold at least one season, which both callers ensure before calling.
     */
    private void renderSeasonTabs() {
        mLayoutSeasons.setVisibility(View.VISIBLE);
        mLayoutEpisodes.setVisibility(View.VISIBLE);

        mSeasonTabsContainer.removeAllViews();
        // Sizes are given in dp and converted with the display density. At density 2.0 the margin
        // is 20 px, the padding 36 by 16 px and the chip height 76 px.
        float density = getResources().getDisplayMetrics().density;
        int marginEnd = (int) (10 * density);
        int padH = (int) (18 * density);
        int padV = (int) (8 * density);

        // A selected season missing from the map is replaced by the lowest key; with only seasons
        // 2 and 3, the default of 1 becomes 2.
        if (!mDeduplicatedSeasons.containsKey(mSelectedSeason)) {
            mSelectedSeason = mDeduplicatedSeasons.keySet().iterator().next();
        }

        View firstSeasonChip = null;
        for (int seasonNumber : mDeduplicatedSeasons.keySet()) {
            Button seasonBtn = new Button(this);
            seasonBtn.setText("Season " + seasonNumber);
            seasonBtn.setTextSize(13);
            seasonBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_tv_chip_text));
            seasonBtn.setBackgroundResource(R.drawable.bg_tv_season_chip);
            seasonBtn.setPadding(padH, padV, padH, padV);
            seasonBtn.setFocusable(true);
            seasonBtn.setNextFocusDownId(R.id.episodes_grid_view);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, (int) (38 * density));
            lp.setMarginEnd(marginEnd);
            seasonBtn.setLayoutParams(lp);

            // The loop variable is captured per chip, so each click selects that chip's own
            // season.
            seasonBtn.setOnClickListener(v -> selectSeason(seasonNumber));
            attachFocusScaleAnimation(seasonBtn);

            mSeasonTabsContainer.addView(seasonBtn);
            if (firstSeasonChip == null) {
                firstSeasonChip = seasonBtn;
            }
            if (seasonNumber == mSelectedSeason) {
                seasonBtn.setSelected(true);
            }
        }

        // The chips are created without ids, so the first one gets a generated id for the four
        // action buttons to target with nextFocusDown.
        if (firstSeasonChip != null) {
            int targetId = firstSeasonChip.getId();
            if (targetId == View.NO_ID) {
                targetId = View.generateViewId();
                firstSeasonChip.setId(targetId);
            }
            mBtnPlay.setNextFocusDownId(targetId);
            mBtnWatchlist.setNextFocusDownId(targetId);
            mBtnFavorite.setNextFocusDownId(targetId);
            mBtnTrailer.setNextFocusDownId(targetId);
        }

        if (mTvPlayLabel != null) {
            mTvPlayLabel.setText("Play S" + mSelectedSeason + " E1");
        }

        // Through selectSeason, so that a first season with its own subject id is fetched too.
        selectSeason(mSelectedSeason);
    }

    /**
     * Marks the chosen chip, updates the play label and fills the episode row. A season whose
     * subject id differs from the item's and has no episodes yet is fetched on a pooled thread
     * first. Otherwise the row is rendered straight from the map.
     */
    private void selectSeason(int seasonNumber) {
        mSelectedSeason = seasonNumber;

        for (int i = 0; i < mSeasonTabsContainer.getChildCount(); i++) {
            View child = mSeasonTabsContainer.getChildAt(i);
            if (child instanceof Button) {
                // Chips are matched by their text, which must stay in step with the "Season N"
                // text written in renderSeasonTabs.
                boolean isSelected = ((Button) child).getText().toString().equals("Season " + seasonNumber);
                child.setSelected(isSelected);
            }
        }

        if (mTvPlayLabel != null) {
            mTvPlayLabel.setText("Play S" + seasonNumber + " E1");
        }

        String seasonSubId = mSeasonSubjectIds.get(seasonNumber);
        if (seasonSubId != null && !seasonSubId.isEmpty() && !seasonSubId.equalsIgnoreCase("null")
                && !seasonSubId.equals(mMediaItem.getId())) {
            List<EpisodeItem> existing = mDeduplicatedSeasons.get(seasonNumber);
            if (existing == null || existing.isEmpty()) {
                if (mLoadingSpinner != null) {
                    mLoadingSpinner.setVisibility(View.VISIBLE);
                }
                sExecutor.execute(() -> {
                    try {
                        // Loads the season's own subject. Its detailPath, or an empty string when
                        // there is no subject block, is given to every episode it produces.
                        JSONObject subDetail = NexusNetwork.getDetailData(seasonSubId);
                        String subDetailPath = subDetail.optJSONObject("subject") != null ? subDetail
                                .getJSONObject("subject").optString("detailPath", "") : "";
                        JSONArray seList = subDetail.optJSONArray("seasons");
                        if (seList != null) {
                            for (int i = 0; i < seList.length(); i++) {
                                JSONObject sObj = seList.optJSONObject(i);
                                if (sObj == null)
                                    continue;
                                // Takes the entry whose number matches the requested season, or
                                // any entry when the list holds at most one, and stops at the
                                // first match. Episode numbers are not deduplicated here, unlike
                                // in the main load.
                                int sNum = sObj.optInt("season", sObj.optInt("se", seasonNumber));
                                if (sNum == seasonNumber || seList.length() <= 1) {
                                    JSONArray eps = sObj.optJSONArray("episodes");
                                    List<EpisodeItem> epList = new ArrayList<>();
                                    if (eps != null && eps.length() > 0) {
                                        for (int j = 0; j < eps.length(); j++) {
                                            JSONObject epObj = eps.optJSONObject(j);
                                            if (epObj == null)
                                                continue;
                                            int epNum = MainActivity.extractEpNumber(epObj, j);
                                            String epTitle = epObj.optString("title", "Episode " + epNum);
                                            epList.add(new EpisodeItem(mMediaItem, seasonNumber, epNum, epTitle,
                                                    mMediaItem.getCover(), seasonSubId, subDetailPath));
                                        }
                                    } else {
                                        // Use allEp/maxEp representation
                                        String allEp = sObj.optString("allEp", "").trim();
                                        int maxEp = sObj.optInt("maxEp", 0);
                                        TreeSet<Integer> epNums = new TreeSet<>();
                                        if (!allEp.isEmpty()) {
                                            String[] tokens = allEp.split("[,;\\s]+");
                                            for (String token : tokens) {
                                                if (token == null || token.trim().isEmpty())
                                                    continue;
                                                try {
                                                    int n = Integer.parseInt(token.trim());
                                                    if (n > 0)
                                                        epNums.add(n);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                        if (epNums.isEmpty() && maxEp > 0) {
                                            for (int ep = 1; ep <= maxEp; ep++) {
                                                epNums.add(ep);
                                            }
                                        }
                                        // Unlike in the main load, a season fetched on its own
                                        // always gets at least episode 1.
                                        if (epNums.isEmpty()) {
                                            epNums.add(1);
                                        }
                                        for (int epNum : epNums) {
                                            EpisodeItem item = new EpisodeItem(mMediaItem, seasonNumber, epNum,
                                                    "Episode " + epNum, mMediaItem.getCover(), seasonSubId,
                                                    subDetailPath);
                                            epList.add(item);
                                        }
                                    }
                                    Collections.sort(epList, (a, b) -> Integer.compare(a.getEpisode(), b.getEpisode()));
                                    // Stored on the UI thread, which reads the map.
                                    runOnUiThread(() -> mDeduplicatedSeasons.put(seasonNumber, epList));
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error fetching season " + seasonNumber + ": " + e.getMessage());
                    }
                    // This is posted after the put above, so the UI thread stores the list before
                    // rendering it. If the fetch fails or no entry matches, nothing is stored and
                    // the row renders empty. The season then stays empty, so choosing it again
                    // fetches again.
                    runOnUiThread(() -> {
                        if (mLoadingSpinner != null) {
                            mLoadingSpinner.setVisibility(View.GONE);
                        }
                        renderSeasonEpisodes(seasonNumber);
                    });
                });
                // Returns so that the immediate render below does not show the still-empty season
                // before the fetch ends.
                return;
            }
        }
        renderSeasonEpisodes(seasonNumber);
    }

    /**
     * Replaces the episode row with the season's list sorted by episode. When a TMDB id is known,
     * it asks TMDB for that season and enriches the same EpisodeItem objects in place. A season
     * missing from the map leaves the row empty.
     */
    private void renderSeasonEpisodes(int seasonNumber) {
        mEpisodesAdapter.clear();
        List<EpisodeItem> list = mDeduplicatedSeasons.get(seasonNumber);
        if (list != null) {
            Collections.sort(list, (a, b) -> Integer.compare(a.getEpisode(), b.getEpisode()));
            for (EpisodeItem ep : list) {
                mEpisodesAdapter.add(ep);
            }

            // If TMDB ID is available, fetch episode stills and titles
            if (mTmdbId > 0) {
                // The callback holds this season's list, so changes land on those items even if
                // another season is on screen by then. The items keep the TMDB cover and title on
                // later renders.
                TmdbClient.fetchSeasonEpisodes(mTmdbId, seasonNumber, new TmdbClient.Callback<JSONArray>() {
                    @Override
                    public void onSuccess(JSONArray tmdbEps) {
                        if (isFinishing() || isDestroyed() || tmdbEps == null || tmdbEps.length() == 0)
                            return;
                        boolean updated = false;
                        for (int i = 0; i < tmdbEps.length(); i++) {
                            JSONObject epJson = tmdbEps.optJSONObject(i);
                            if (epJson == null)
                                continue;
                            int epNum = epJson.optInt("episode_number", -1);
                            String stillPath = epJson.optString("still_path", "");
                            String tmdbTitle = epJson.optString("name", "");

                            // TMDB episodes are matched by episode_number; a missing number gives
                            // -1, which matches no item.
                            for (EpisodeItem item : list) {
                                if (item.getEpisode() == epNum) {
                                    if (!stillPath.isEmpty()) {
                                        item.setCover(TmdbClient.getFullImageUrl(stillPath));
                                        updated = true;
                                    }
                                    // Only titles starting with "Episode" or "Épisode" are
                                    // replaced, so a real title from the detail data wins over
                                    // TMDB's.
                                    if (!tmdbTitle.isEmpty()
                                            && (item.getTitle().startsWith("Episode")
                                                    || item.getTitle().startsWith("Épisode"))) {
                                        item.setTitle(tmdbTitle);
                                        updated = true;
                                    }
                                }
                            }
                        }
                        if (updated) {
                            // Items were changed in place rather than replaced, so the whole range
                            // is reported as changed and the cards redraw.
                            mEpisodesAdapter.notifyArrayItemRangeChanged(0, mEpisodesAdapter.size());
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        Log.d(TAG, "TMDB season episodes notice: " + error.getMessage());
                    }
                });
            }
        }
    }
}
