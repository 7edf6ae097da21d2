/*
 * Plays one title on a TV device with ExoPlayer behind a Leanback transport glue, taking the
 * stream URL, titles, season and episode, resume position, candidate streams and captions from the
 * host activity's intent. A stream reaches the screen in one of three ways: after a VPN advisory
 * countdown that prebuffers it paused, after a VAST pre-roll queued ahead of it as item 0, or
 * directly. One main-looper Handler runs every timer, and flags such as mIsAdPlaying and
 * mIsSwitchingQuality gate seeking, pickers, saving and completion. Errors walk the candidate
 * list, then one background re-fetch, then a retry dialog; a finished episode loads the next.
 */
package com.cyrevo.stream.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.cyrevo.stream.AdManager;
import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.R;
import com.cyrevo.stream.VpnManager;
import com.cyrevo.stream.ads.VastModel;
import com.cyrevo.stream.ads.VastParser;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.model.SubtitleCue;
import com.cyrevo.stream.net.NexusNetwork;
import com.cyrevo.stream.util.SubtitleParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate builds the player and may start playback before onViewCreated looks up the overlay
 * views, so early player callbacks can run while the view fields are still null; every view access
 * below is null-checked for that reason.
 */
public class PlaybackVideoFragment extends VideoSupportFragment {

    private static final String TAG = "PlaybackVideoFragment";

    /**
     * Intent key for the resume position in milliseconds; onCreate falls back to the
     * "START_POSITION" extra and then to 0 when neither is present.
     */
    public static final String EXTRA_START_POSITION_MS = "EXTRA_START_POSITION_MS";

    /**
     * Period of mProgressSaveRunnable. The first periodic save happens one interval after setup,
     * so a session shorter than 10 s is saved only by onPause, onDestroy or releasePlayerCleanly.
     */
    private static final long PROGRESS_SAVE_INTERVAL_MS = 10_000L;
    private ExoPlayer mExoPlayer;
    private LeanbackPlayerAdapter mPlayerAdapter;
    /**
     * Owns the Leanback controls row and routes its button clicks back into this fragment through
     * the fragment reference it holds.
     */
    private CustomPlayerGlue mTransportControlGlue;

    /**
     * Shared by two renderers: syncSubtitles shows parsed custom cues, and onCues shows
     * ExoPlayer's own cues but only while mActiveSubtitleCues is empty.
     */
    private TextView mSubtitleOverlay;
    private TextView mSeekIndicatorOverlay;

    // Pre-roll ad overlay views
    private View mAdOverlayContainer;
    private TextView mTvAdCountdown;
    private TextView mTvAdSkipCountdown;
    private Button mBtnAdSkip;

    private MediaItem mMediaItem;
    private String mStreamUrl;
    private String mTitle;
    private String mSubtitle;
    private String mItemId;
    /**
     * Set from the intent or built in onCreate, e.g. item "42" at season 2 episode 3 gives
     * "42_s2e3" and a movie gives just "42"; playNextEpisode replaces it with the next episode's
     * key.
     */
    private String mProgressKey;
    private int mCurrentSeason = 1;
    private int mCurrentEpisode = 1;
    /**
     * Resume position consumed once: either passed as the start position to setMediaSource or
     * applied by seekTo on the first READY or at the end of an ad, then zeroed so later READY
     * states do not seek again.
     */
    private long mPendingSeekPositionMs = 0L;

    /**
     * Wall-clock playing time. mLastPlayingTimestamp is non-zero only while an interval is open; a
     * pause or onPause adds the open interval to mTotalPlayedTimeMs and zeroes the timestamp, so
     * getPlayedTimeMs does not count one interval twice.
     */
    private long mTotalPlayedTimeMs = 0L;
    private long mLastPlayingTimestamp = 0L;

    /**
     * Candidate streams in fallback order; entries are read for stream_url, raw_url or url and for
     * resolutions, resolution and format. mCurrentStreamIndex indexes into this array.
     */
    private JSONArray mStreamsJson;
    private JSONArray mCaptionsJson;
    private int mCurrentStreamIndex = 0;
    /**
     * Guards the error dialog with compareAndSet so overlapping failures produce a single dialog;
     * cleared on READY, on Try Again and when a next episode loads.
     */
    private final AtomicBoolean mHasShownErrorDialog = new AtomicBoolean(false);
    /**
     * Limits the background stream re-fetch to one attempt per failure run; only the Try Again
     * button clears it.
     */
    private boolean mHasRefreshedTokenOnFailure = false;
    // The glue and the player listener both report an end; only the first report acts.
    private boolean mCompletionHandled = false;

    // Safe Quality Switching State
    private boolean mIsSwitchingQuality = false;
    /**
     * Position captured when a quality switch starts, used by revertQualitySafely to reload the
     * last working stream at the same spot.
     */
    private long mLastQualitySwitchPosition = 0L;

    // Current active subtitle state
    private String mSelectedCaptionUrl = null;
    private String mSelectedCaptionLang = null;
    /**
     * Parsed custom cues, replaced only on the main thread (the loader posts its result through
     * runOnUiThread) and scanned by syncSubtitles every 150 ms.
     */
    private final List<SubtitleCue> mActiveSubtitleCues = new ArrayList<>();

    // Scrubbing control state
    private long mCumulativeSeekDeltaMs = 0L;
    private boolean mIsScrubbing = false;
    /**
     * Scrubbing moves only this target; the player seeks once, in commitScrubPosition, instead of
     * on every key repeat.
     */
    private long mScrubTargetPositionMs = 0L;
    /**
     * Number of scrub events since the scrub began; together with the key repeat count it picks
     * the step size in handleDpadScrub.
     */
    private int mScrubHoldCount = 0;

    // Pre-roll ad state
    private boolean mIsAdPlaying = false;
    /**
     * Holds the tracking URL lists of the ad now playing; the per-ad flags below make each beacon
     * group fire at most once and are reset by startPlaybackWithAd.
     */
    private VastModel mCurrentAdModel = null;
    private boolean mAdImpressionFired = false;
    private boolean mAdFirstQuartileFired = false;
    private boolean mAdMidpointFired = false;
    private boolean mAdThirdQuartileFired = false;
    private boolean mAdCompleteFired = false;
    private boolean mAdSkipped = false;
    /**
     * Seconds of ad that must play before the Skip button appears; replaced from AdManager for
     * each ad.
     */
    private int mAdSkipOffsetSeconds = 5;

    // VPN advisory overlay views
    private View mVpnAdvisoryContainer;
    private TextView mTvVpnHeadline;
    private Button mBtnVpnWatchNow;
    private Button mBtnVpnSnooze;
    private ImageView mImgVpnQr;

    private boolean mIsVpnAdvisoryShowing = false;
    /**
     * Seconds left on the advisory countdown, decremented by mVpnCountdownRunnable and shown on
     * the Watch Now button.
     */
    private int mVpnCountdownRemaining = VpnManager.DEFAULT_COUNTDOWN_SECONDS;
    /**
     * Non-null only between showVpnAdvisory and dismissVpnAdvisoryAndPlay; it tells the dismiss
     * path that a stream is waiting to start.
     */
    private String mPendingPlaybackStreamUrl = null;

    /**
     * Bound to the main looper, so every runnable posted here may touch views and the player
     * directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Background work shares one pool, whose idle threads end after a minute.
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * Ticks once a second; with 5 seconds configured the button reads 4s, 3s, 2s, 1s and the fifth
     * tick dismisses the advisory. The early return ends the loop once the advisory was dismissed
     * by a button.
     */
    private final Runnable mVpnCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsVpnAdvisoryShowing) return;
            mVpnCountdownRemaining--;
            if (mVpnCountdownRemaining > 0) {
                if (mBtnVpnWatchNow != null) {
                    mBtnVpnWatchNow.setText("Watch Episode Now (" + mVpnCountdownRemaining + "s) ▶");
                }
                mHandler.postDelayed(this, 1000L);
            } else {
                dismissVpnAdvisoryAndPlay();
            }
        }
    };

    /**
     * Refreshes the ad countdown, skip state and quartile beacons every 500 ms and stops
     * rescheduling itself once the ad ends or the player is released.
     */
    private final Runnable mAdTickerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsAdPlaying || mExoPlayer == null) return;
            updateAdUiAndQuartiles();
            mHandler.postDelayed(this, 500L);
        }
    };

    /**
     * Reschedules itself unconditionally, so it runs until a lifecycle method or
     * releasePlayerCleanly removes it from the handler.
     */
    private final Runnable mProgressSaveRunnable = new Runnable() {
        @Override
        public void run() {
            saveCurrentProgress();
            mHandler.postDelayed(this, PROGRESS_SAVE_INTERVAL_MS);
        }
    };

    private final Runnable mHideSeekIndicatorRunnable = new Runnable() {
        @Override
        public void run() {
            hideSeekIndicator();
        }
    };

    /**
     * Posted 1200 ms after each scrub key event and removed by the next one, so the seek happens
     * only once the key has been released for that long.
     */
    private final Runnable mScrubAutoCommitRunnable = new Runnable() {
        @Override
        public void run() {
            commitScrubPosition();
        }
    };

    /**
     * Runs every 150 ms while posted, even with no cues (syncSubtitles then keeps the overlay
     * hidden); choosing Off in the picker or a lifecycle callback stops it.
     */
    private final Runnable mSubtitleSyncRunnable = new Runnable() {
        @Override
        public void run() {
            syncSubtitles();
            mHandler.postDelayed(this, 150L);
        }
    };

    // Controls auto-hide state
    private static final long CONTROLS_AUTO_HIDE_DELAY_MS = 4000L;
    /**
     * The fragment may be detached by the time this fires, hence the state checks; controls hide
     * only while playing and not scrubbing, so a paused viewer keeps them.
     */
    private final Runnable mAutoHideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                if (mExoPlayer != null && mExoPlayer.isPlaying() && !mIsScrubbing) {
                    hideControlsOverlay(true);
                }
            }
        }
    };

    /**
     * Schedules/delays the auto-hide timer.
     */
    public void scheduleControlsAutoHide(long delayMs) {
        // Removing first means repeated calls restart the countdown instead of stacking several
        // pending hides.
        mHandler.removeCallbacks(mAutoHideControlsRunnable);
        mHandler.postDelayed(mAutoHideControlsRunnable, delayMs);
    }

    /**
     * Resets the auto-hide timer.
     */
    public void resetControlsAutoHideTimer() {
        // Uses the 4000 ms default, whereas the player callbacks below schedule the hide with 3500
        // ms.
        scheduleControlsAutoHide(CONTROLS_AUTO_HIDE_DELAY_MS);
    }

    /**
     * Cancels the pending auto-hide timer.
     */
    public void cancelControlsAutoHideTimer() {
        mHandler.removeCallbacks(mAutoHideControlsRunnable);
    }

    /**
     * Hides the controls overlay immediately and safely cancels the pending timer.
     */
    public void hideControlsSafely() {
        // Cancelling first keeps a still-pending timer from firing again after the controls were
        // hidden here.
        cancelControlsAutoHideTimer();
        hideControlsOverlay(true);
    }

    /**
     * Posted for 20 s by switchQuality and removed by any success signal or a player error; if the
     * switch is still unconfirmed when it fires, the previous stream is restored.
     */
    private final Runnable mQualitySwitchWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsSwitchingQuality) {
                Log.w("NexusQuality", "Quality switch watchdog timed out after 20s without rendered frame. Safely reverting...");
                revertQualitySafely();
            }
        }
    };

    /**
     * SharedPreferences file holding the subtitle enabled flag, the preferred track label and the
     * text size in sp (default 24).
     */
    private static final String PREF_SETTINGS = "nexus_tv_settings";
    private static final String KEY_PREFERRED_SUB_LANG = "preferred_sub_lang";
    private static final String KEY_SUBTITLE_ENABLED = "subtitles_enabled";
    private static final String KEY_SUBTITLE_SIZE = "subtitle_size_sp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = getActivity();
        // Without a host activity there is no intent to read, so no player is built at all.
        if (activity == null) return;

        mStreamUrl = activity.getIntent().getStringExtra("STREAM_URL");
        // Seeds both fallback targets with the launch URL so revertQualitySafely and the Try Again
        // button have a stream to return to before the first READY.
        mOriginalWorkingUrl = mStreamUrl;
        mLastWorkingStreamUrl = mStreamUrl;
        mLastWorkingStreamIndex = 0;
        mTitle = activity.getIntent().getStringExtra("TITLE");
        mSubtitle = activity.getIntent().getStringExtra("SUBTITLE");
        mItemId = activity.getIntent().getStringExtra("ITEM_ID");
        // Both default to 0 when the extras are missing, which makes the progress key below the
        // bare item id.
        mCurrentSeason = activity.getIntent().getIntExtra("SEASON", 0);
        mCurrentEpisode = activity.getIntent().getIntExtra("EPISODE", 0);
        mMediaItem = (MediaItem) activity.getIntent().getSerializableExtra("MEDIA_ITEM");
        // Strict Season 0 and Episode 0 for movies or non-series items
        if (mMediaItem != null && (mMediaItem.getSubjectType() == 1 || !mMediaItem.isSeries())) {
            mCurrentSeason = 0;
            mCurrentEpisode = 0;
        }
        // The newer key wins; if only START_POSITION=90000 is supplied, the inner call returns
        // 90000 and that becomes the default of the outer call.
        mPendingSeekPositionMs = activity.getIntent().getLongExtra(EXTRA_START_POSITION_MS, 
                activity.getIntent().getLongExtra("START_POSITION", 0L));
        mProgressKey = activity.getIntent().getStringExtra("PROGRESS_KEY");

        // Ensure progressKey is initialized if null or empty
        if (mProgressKey == null || mProgressKey.isEmpty()) {
            mProgressKey = (mCurrentSeason > 0 && mCurrentEpisode > 0) 
                    ? mItemId + "_s" + mCurrentSeason + "e" + mCurrentEpisode 
                    : mItemId;
        }

        // Malformed JSON becomes an empty array rather than aborting; with no candidates there is
        // no silent fallback and the quality picker only reports the default quality.
        try {
            String streamsStr = activity.getIntent().getStringExtra("STREAMS_JSON");
            mStreamsJson = streamsStr != null ? new JSONArray(streamsStr) : new JSONArray();
        } catch (Exception e) {
            mStreamsJson = new JSONArray();
        }

        try {
            String captionsStr = activity.getIntent().getStringExtra("CAPTIONS_JSON");
            mCaptionsJson = captionsStr != null ? new JSONArray(captionsStr) : new JSONArray();
        } catch (Exception e) {
            mCaptionsJson = new JSONArray();
        }

        setBackgroundType(BG_NONE);
        setControlsOverlayAutoHideEnabled(true);
        setFadingEnabled(true);

        Log.i(TAG, "Initializing ExoPlayer for Nexus TV: " + mTitle + " | Resume at: " + mPendingSeekPositionMs + "ms -> " + mStreamUrl);

        // Playback can start here, before onViewCreated, which is why the advisory views are
        // re-applied there.
        setupExoPlayer(activity, mStreamUrl);
    }

    /**
     * Each play path builds its source through here, with a freshly created data source factory;
     * DefaultMediaSourceFactory infers the container or streaming format from the sanitized URI.
     */
    private MediaSource buildMediaSource(String url) {
        String cleanUrl = NexusNetwork.sanitizeStreamUrl(url);

        DataSource.Factory dataSourceFactory = NexusNetwork.createDataSourceFactory(getContext());

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        // Fully qualified because the project's own MediaItem model is imported under the same
        // simple name.
        com.google.android.exoplayer2.MediaItem exoMediaItem = new com.google.android.exoplayer2.MediaItem.Builder()
                .setUri(Uri.parse(cleanUrl))
                .build();
        return mediaSourceFactory.createMediaSource(exoMediaItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            mSubtitleOverlay = getActivity().findViewById(R.id.subtitle_overlay);
            mSeekIndicatorOverlay = getActivity().findViewById(R.id.seek_indicator_overlay);

            // Wire up the pre-roll ad overlay containers
            mAdOverlayContainer = getActivity().findViewById(R.id.ad_overlay_container);
            mTvAdCountdown = getActivity().findViewById(R.id.tv_ad_countdown);
            mTvAdSkipCountdown = getActivity().findViewById(R.id.tv_ad_skip_countdown);
            mBtnAdSkip = getActivity().findViewById(R.id.btn_ad_skip);

            if (mBtnAdSkip != null) {
                mBtnAdSkip.setOnClickListener(v -> skipAd());
            }

            // Applied only now because applySavedSubtitleSize returns early while mSubtitleOverlay
            // is still null.
            applySavedSubtitleSize();

            // Wire up the VPN pre-playback advisory containers
            mVpnAdvisoryContainer = getActivity().findViewById(R.id.vpn_advisory_container);
            mTvVpnHeadline = getActivity().findViewById(R.id.tv_vpn_headline);
            mBtnVpnWatchNow = getActivity().findViewById(R.id.btn_vpn_watch_now);
            mBtnVpnSnooze = getActivity().findViewById(R.id.btn_vpn_snooze);
            mImgVpnQr = getActivity().findViewById(R.id.img_vpn_qr);

            if (mBtnVpnWatchNow != null) {
                mBtnVpnWatchNow.setOnClickListener(v -> dismissVpnAdvisoryAndPlay());
            }
            if (mBtnVpnSnooze != null) {
                // Snoozing records the choice through VpnManager and then starts playback exactly
                // as Watch Now does.
                mBtnVpnSnooze.setOnClickListener(v -> {
                    VpnManager.getInstance().snoozeForToday(getContext());
                    dismissVpnAdvisoryAndPlay();
                });
            }
            // showVpnAdvisory may have run in onCreate while these views were still null, so the
            // visible state is applied again now that they exist.
            if (mIsVpnAdvisoryShowing) {
                showVpnAdvisoryViews();
            }
        }

        // Keeps Leanback's own buffering spinner off; repeated here because the call in
        // setupExoPlayer ran before the view existed.
        if (getProgressBarManager() != null) {
            getProgressBarManager().disableProgressBar();
            getProgressBarManager().hide();
        }
    }

    /**
     * Only subject type 2 counts as a series here; this decides the Next Episode action, episode
     * chaining on completion and the episode-specific advisory headline.
     */
    public boolean isSeries() {
        return mMediaItem != null && mMediaItem.getSubjectType() == 2;
    }

    /**
     * Builds the player, adapter, glue and listener, then applies the saved subtitle choice,
     * starts the first stream if a URL is present and starts periodic progress saving.
     */
    private void setupExoPlayer(Activity activity, String streamUrl) {
        // 1. Renderer factory preferring extension renderers, with decoder fallback
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true);

        // 2. Track selector limited to stereo audio tracks
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(activity);
        // Caps audio at two channels and lets the selector choose a track the renderer reports as
        // unsupported rather than selecting none.
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setMaxAudioChannelCount(2)
                        .setExceedRendererCapabilitiesIfNecessary(true));

        DataSource.Factory dataSourceFactory = NexusNetwork.createDataSourceFactory(activity);

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

        mExoPlayer = new ExoPlayer.Builder(activity, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .build();

        // The last argument is the adapter's update period in milliseconds, so the glue's progress
        // is refreshed about 60 times per second.
        mPlayerAdapter = new LeanbackPlayerAdapter(activity, mExoPlayer, 16);

        mTransportControlGlue = new CustomPlayerGlue(activity, mPlayerAdapter, this);

        VideoSupportFragmentGlueHost glueHost = new VideoSupportFragmentGlueHost(this);
        glueHost.setControlsOverlayAutoHideEnabled(true);
        // The host must be attached before the controls row is filled and before
        // hideControlsOverlay can be called through getHost.
        mTransportControlGlue.setHost(glueHost);

        if (getProgressBarManager() != null) {
            getProgressBarManager().disableProgressBar();
            getProgressBarManager().hide();
        }

        mTransportControlGlue.setTitle(mTitle != null ? mTitle : "Nexus TV");
        mTransportControlGlue.setSubtitle(mSubtitle != null ? mSubtitle : "");

        // Next Episode is added only when isSeries is true at setup; later episode changes do not
        // rebuild the row.
        mTransportControlGlue.setupCustomActions(isSeries());

        mExoPlayer.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(com.google.android.exoplayer2.MediaItem mediaItem, int reason) {
                // With a [ad, content] queue, moving from item 0 to item 1 is the moment the ad is
                // over; with a single content item the index stays 0.
                int itemIndex = mExoPlayer != null ? mExoPlayer.getCurrentMediaItemIndex() : 0;
                Log.i(TAG, "onMediaItemTransition: itemIndex=" + itemIndex + ", reason=" + reason);

                if (getProgressBarManager() != null) {
                    getProgressBarManager().hide();
                }

                // If ExoPlayer transitioned to index 1 (the main stream), ad has finished.
                if (itemIndex == 1 || (mIsAdPlaying && itemIndex != 0)) {
                    onAdFinished();
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Any state other than ENDED re-arms completion handling, so the end of a
                // following episode is handled again.
                if (playbackState != Player.STATE_ENDED) {
                    mCompletionHandled = false;
                }
                if (playbackState == Player.STATE_READY) {
                    mHasShownErrorDialog.set(false);

                    if (getProgressBarManager() != null) {
                        getProgressBarManager().hide();
                    }

                    // READY during a switch confirms the new quality; otherwise the stream now
                    // playing is recorded as the last working one for later reverts.
                    if (mIsSwitchingQuality) {
                        onQualitySwitchSuccess();
                    } else {
                        if (mOriginalWorkingUrl == null || mOriginalWorkingUrl.isEmpty()) {
                            mOriginalWorkingUrl = mStreamUrl;
                        }
                        mLastWorkingStreamUrl = mStreamUrl;
                        mLastWorkingStreamIndex = mCurrentStreamIndex;
                    }

                    hideSeekIndicator();

                    if (mIsAdPlaying) {
                        // Starting pre-roll ad. Hide Leanback controls so ad overlay is visible and no buttons show.
                        if (mTransportControlGlue != null && mTransportControlGlue.getHost() != null) {
                            mTransportControlGlue.getHost().hideControlsOverlay(false);
                        }
                        
                        // Fire impression tracking beacons exactly once at playback start
                        if (!mAdImpressionFired && mCurrentAdModel != null) {
                            mAdImpressionFired = true;
                            Log.d(TAG, "Pre-roll ad ready. Firing impression & start beacons...");
                            VastParser.fireTrackingBeacons(mCurrentAdModel.getImpressionUrls());
                            VastParser.fireTrackingBeacons(mCurrentAdModel.getStartUrls());
                        }
                    } else {
                        // Example: a pending 7,200,000 ms with a 3,600,000 ms duration seeks to
                        // 3,599,000 ms, so an out-of-range resume lands just before the end
                        // instead of past it.
                        if (mPendingSeekPositionMs > 0) {
                            long seekPos = mPendingSeekPositionMs;
                            mPendingSeekPositionMs = 0;
                            long duration = mExoPlayer != null ? mExoPlayer.getDuration() : 0;
                            if (duration > 0 && seekPos > duration) {
                                seekPos = Math.max(0, duration - 1000);
                            }
                            if (mExoPlayer != null) {
                                mExoPlayer.seekTo(seekPos);
                                Log.i(TAG, "ExoPlayer onPrepared: seekTo " + seekPos + "ms");
                            }
                        }

                        // Instant autoplay, except behind the VPN advisory, whose end starts
                        // the prebuffered source
                        if (mExoPlayer != null && !mExoPlayer.isPlaying() && !mIsVpnAdvisoryShowing) {
                            mExoPlayer.play();
                        }
                        
                        // Start timer to auto-hide the on-screen controls overlay strips
                        if (mExoPlayer != null && mExoPlayer.isPlaying()) {
                            // Only scheduled when play() actually started playback; a player held
                            // back by the advisory keeps its controls visible.
                            scheduleControlsAutoHide(3500L);
                        }
                    }

                } else if (playbackState == Player.STATE_BUFFERING) {
                    hideSeekIndicator();

                } else if (playbackState == Player.STATE_ENDED) {
                    // Moving to the next media item selects the content item, whose transition
                    // then runs onAdFinished.
                    if (mIsAdPlaying) {
                        // The ad item ended without an automatic transition; advance to the content item.
                        Log.i(TAG, "Ad MediaItem ended. Transitioning to main content...");
                        if (mExoPlayer != null) {
                            mExoPlayer.seekToNextMediaItem();
                        }
                    } else {
                        // A quality switch can report ENDED while the old source is replaced;
                        // returning here keeps that from finishing the episode or the activity.
                        if (mIsSwitchingQuality) {
                            Log.w(TAG, "STATE_ENDED ignored during quality switch transition.");
                            return;
                        }
                        hideSeekIndicator();
                        onPlaybackCompleted();
                    }
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (getProgressBarManager() != null) {
                    getProgressBarManager().hide();
                }

                if (mIsSwitchingQuality) {
                    onQualitySwitchSuccess();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    if (getProgressBarManager() != null) {
                        getProgressBarManager().hide();
                    }

                    if (mIsSwitchingQuality) {
                        onQualitySwitchSuccess();
                    }

                    // Opens a played-time interval that the else branch, onPause or
                    // getPlayedTimeMs closes or reads.
                    mLastPlayingTimestamp = System.currentTimeMillis();
                    
                    // Auto-hide the controls after playback begins: Ensure it never covers the full screen
                    if (mIsAdPlaying) {
                        if (mTransportControlGlue != null && mTransportControlGlue.getHost() != null) {
                            mTransportControlGlue.getHost().hideControlsOverlay(false);
                        }
                    } else {
                        // Ad playback instead hides the controls at once so the ad overlay stays
                        // uncovered.
                        scheduleControlsAutoHide(3500L);
                    }
                } else {
                    if (mLastPlayingTimestamp > 0) {
                        mTotalPlayedTimeMs += (System.currentTimeMillis() - mLastPlayingTimestamp);
                        mLastPlayingTimestamp = 0;
                    }
                    
                    // Clear timer on pause
                    cancelControlsAutoHideTimer();
                }
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                // If custom subtitles are disabled/empty, render native ExoPlayer cues as fallback
                if (mSubtitleOverlay != null && mActiveSubtitleCues.isEmpty()) {
                    if (cueGroup != null && !cueGroup.cues.isEmpty()) {
                        StringBuilder builder = new StringBuilder();
                        for (Cue cue : cueGroup.cues) {
                            if (cue.text != null && cue.text.length() > 0) {
                                if (builder.length() > 0) {
                                    builder.append("\n");
                                }
                                builder.append(cue.text);
                            }
                        }
                        if (builder.length() > 0) {
                            mSubtitleOverlay.setText(builder.toString());
                            mSubtitleOverlay.setVisibility(View.VISIBLE);
                        } else {
                            mSubtitleOverlay.setVisibility(View.GONE);
                        }
                    } else {
                        mSubtitleOverlay.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors are sorted in a fixed order: ad failure first, then subtitle failure,
                // then a failed quality switch, and only then the candidate stream fallback.
                Log.e(TAG, "ExoPlayer error occurred: " + error.getMessage() + " (code " + error.errorCode + ")", error);
                
                // Fallback if ad player encounters error to ensure movie content loads anyway
                if (mIsAdPlaying) {
                    Log.w(TAG, "Ad playback encountered error: " + error.getMessage() + ". Skipping directly to main content.");
                    onAdFinished();
                    // More than one item means the [ad, content] queue is loaded, so playback
                    // skips to the content; onAdFinished has already cleared mIsAdPlaying, so
                    // later errors take the content paths.
                    if (mExoPlayer != null && mExoPlayer.getMediaItemCount() > 1) {
                        mExoPlayer.seekToNextMediaItem();
                        mExoPlayer.prepare();
                        mExoPlayer.play();
                    } else {
                        startDirectPlayback(mStreamUrl);
                    }
                    return;
                }
                
                // A message that mentions "subtitle" is handled as a subtitle failure. Custom cues
                // are dropped and the overlay is hidden. No stream fallback or dialog follows.
                if (error.getMessage() != null && error.getMessage().toLowerCase(Locale.US).contains("subtitle")) {
                    Log.w(TAG, "Subtitle track parsing/loading error bypassed. Video playback preserved.");
                    mActiveSubtitleCues.clear();
                    if (mSubtitleOverlay != null) {
                        mSubtitleOverlay.setVisibility(View.GONE);
                    }
                    return;
                }

                // The watchdog is removed before reverting so it cannot trigger a second revert 20
                // s later.
                if (mIsSwitchingQuality) {
                    Log.e("NexusQuality", "Quality switch failed: " + error.getMessage(), error);
                    mHandler.removeCallbacks(mQualitySwitchWatchdogRunnable);
                    revertQualitySafely();
                    return;
                }

                handleStreamErrorWithCandidateFallback(error);
            }
        });

        checkAndApplySavedSubtitlePreference();

        if (streamUrl != null && !streamUrl.isEmpty()) {
            playStreamUrl(streamUrl);
        }

        mHandler.postDelayed(mProgressSaveRunnable, PROGRESS_SAVE_INTERVAL_MS);
    }

    /**
     * Records the URL before the advisory check so READY and the revert paths refer to the stream
     * being started; every new stream passes through the advisory and then the ad decision.
     */
    private void playStreamUrl(String streamUrl) {
        if (mExoPlayer == null || streamUrl == null || streamUrl.isEmpty()) return;
        
        mStreamUrl = streamUrl;

        // Check if we should show the VPN Pre-Playback Advisory
        if (VpnManager.getInstance().shouldShowBeforeStream(getActivity(), isSeries())) {
            showVpnAdvisory(streamUrl);
            return;
        }

        proceedWithAdOrDirectPlayback(streamUrl);
    }

    /**
     * Prepares the stream paused behind the advisory, fetches the QR image on the shared pool and
     * starts the once-a-second countdown.
     */
    private void showVpnAdvisory(String streamUrl) {
        mPendingPlaybackStreamUrl = streamUrl;
        mIsVpnAdvisoryShowing = true;

        // Configure countdown
        Context ctx = getContext();
        // The countdown length comes from VpnManager for this context and is counted down by
        // mVpnCountdownRunnable.
        mVpnCountdownRemaining = VpnManager.getInstance().getCountdownSeconds(ctx);
        showVpnAdvisoryViews();

        sExecutor.execute(() -> {
            // The QR bitmap is produced off the main thread at 450 px and posted back only if the
            // activity is still alive and the view exists.
            Bitmap qrBitmap = VpnManager.getInstance().getOrGenerateQrBitmap(getContext(), 450);
            if (qrBitmap != null) {
                Activity act = getActivity();
                if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                    act.runOnUiThread(() -> {
                        if (mImgVpnQr != null) mImgVpnQr.setImageBitmap(qrBitmap);
                    });
                }
            }
        });

        // Prebuffer ExoPlayer during the advisory display so playback feels instantaneous when countdown ends
        if (mExoPlayer != null) {
            // The pending resume position goes into setMediaSource and is then zeroed, so the
            // READY that follows finds nothing left to seek to.
            MediaSource mainSource = buildMediaSource(streamUrl);
            if (mPendingSeekPositionMs > 0) {
                mExoPlayer.setMediaSource(mainSource, mPendingSeekPositionMs);
                mPendingSeekPositionMs = 0;
            } else {
                mExoPlayer.setMediaSource(mainSource);
            }
            mExoPlayer.prepare();
            // Pausing after prepare keeps the prepared source buffering but still; the READY
            // callback also refrains from calling play() while the advisory is showing.
            mExoPlayer.pause();
        }

        // Start countdown loop
        mHandler.removeCallbacks(mVpnCountdownRunnable);
        mHandler.postDelayed(mVpnCountdownRunnable, 1000L);
    }

    /**
     * Playback starts in onCreate, before onViewCreated looks these views up, so onViewCreated
     * calls this again while the advisory is showing.
     */
    private void showVpnAdvisoryViews() {
        if (mVpnAdvisoryContainer != null) {
            mVpnAdvisoryContainer.setVisibility(View.VISIBLE);
        }

        // Configure headline dynamically
        if (mTvVpnHeadline != null) {
            // Example: a series at season 2 episode 5 shows "Protect S2E5 & Stop Video Buffering";
            // movies and season/episode 0 get the generic line.
            if (isSeries() && mCurrentSeason > 0 && mCurrentEpisode > 0) {
                mTvVpnHeadline.setText("Protect S" + mCurrentSeason + "E" + mCurrentEpisode + " & Stop Video Buffering");
            } else {
                mTvVpnHeadline.setText("Stop ISP Throttling & Stream Anonymously");
            }
        }

        if (mBtnVpnWatchNow != null) {
            mBtnVpnWatchNow.setText("Watch Episode Now (" + mVpnCountdownRemaining + "s) ▶");
            mBtnVpnWatchNow.requestFocus();
        }
    }

    /**
     * The flag makes this run once however it is triggered (Watch Now, Snooze or the countdown
     * reaching zero).
     */
    public void dismissVpnAdvisoryAndPlay() {
        if (!mIsVpnAdvisoryShowing) return;
        mIsVpnAdvisoryShowing = false;

        mHandler.removeCallbacks(mVpnCountdownRunnable);

        if (mVpnAdvisoryContainer != null) {
            mVpnAdvisoryContainer.setVisibility(View.GONE);
        }
        if (mBtnVpnWatchNow != null) {
            mBtnVpnWatchNow.clearFocus();
        }

        // Begin playback of pending stream url or resume active prebuffered session
        if (mPendingPlaybackStreamUrl != null) {
            // With a live player the prebuffered source simply starts;
            // proceedWithAdOrDirectPlayback runs only when mExoPlayer is null at this point.
            final String urlToPlay = mPendingPlaybackStreamUrl;
            mPendingPlaybackStreamUrl = null;
            if (mExoPlayer != null) {
                mExoPlayer.play();
                // Schedule auto-hide of the controls strip so it does not cover the player viewport
                scheduleControlsAutoHide(3500L);
            } else {
                proceedWithAdOrDirectPlayback(urlToPlay);
            }
        }
    }

    public boolean isVpnAdvisoryShowing() {
        return mIsVpnAdvisoryShowing;
    }

    /**
     * Falls back to direct playback when no pre-roll is eligible, when there is no tag URL, or
     * when the VAST request fails or resolves without a media file.
     */
    private void proceedWithAdOrDirectPlayback(String streamUrl) {
        // If no pre-roll ad is eligible, play main stream directly
        if (!AdManager.getInstance().isPreRollEligible()) {
            startDirectPlayback(streamUrl);
            return;
        }

        String vastTagUrl = AdManager.getInstance().getVastTagUrl();
        if (vastTagUrl == null || vastTagUrl.isEmpty()) {
            startDirectPlayback(streamUrl);
            return;
        }

        Log.i(TAG, "Pre-roll ad eligible. Requesting VAST tag with 2500ms timeout...");
        // The VAST callbacks may arrive off the main thread, so each hops to the UI thread; if the
        // activity is finishing or gone, nothing is played.
        VastParser.fetchAndParse(vastTagUrl, 2500L, new VastParser.VastCallback() {
            @Override
            public void onVastResolved(VastModel adModel) {
                Activity act = getActivity();
                if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                    act.runOnUiThread(() -> {
                        // The fragment may have been detached or released while the tag was
                        // loading, hence the second check before starting any playback.
                        if (isAdded() && mExoPlayer != null && adModel != null
                                && adModel.getMediaFileUrl() != null && !adModel.getMediaFileUrl().isEmpty()) {
                            Log.i(TAG, "Starting pre-roll ad: " + adModel.getMediaFileUrl());
                            startPlaybackWithAd(adModel, streamUrl);
                        } else {
                            Log.i(TAG, "VAST resolved empty/invalid, starting direct playback.");
                            startDirectPlayback(streamUrl);
                        }
                    });
                }
            }

            @Override
            public void onVastFailed(String reason) {
                Log.w(TAG, "VAST fetch failed: " + reason + ", falling back to direct playback.");
                Activity act = getActivity();
                if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                    act.runOnUiThread(() -> {
                        if (!isAdded() || mExoPlayer == null) return;
                        startDirectPlayback(streamUrl);
                    });
                }
            }
        });
    }

    /**
     * Clears the ad flag before anything else so READY, errors and saving treat the new source as
     * content; the ad overlay is hidden even when the player is gone.
     */
    private void startDirectPlayback(String streamUrl) {
        mIsAdPlaying = false;
        hideAdOverlay();
        if (mExoPlayer == null) return;

        MediaSource mainSource = buildMediaSource(streamUrl);
        if (mPendingSeekPositionMs > 0) {
            mExoPlayer.setMediaSource(mainSource, mPendingSeekPositionMs);
            mPendingSeekPositionMs = 0;
        } else {
            mExoPlayer.setMediaSource(mainSource);
        }
        mExoPlayer.prepare();
        mExoPlayer.play();
    }

    /**
     * Resets the per-ad beacon flags, reports the shown pre-roll to AdManager, queues [ad,
     * content] and starts the 500 ms ad ticker.
     */
    private void startPlaybackWithAd(VastModel ad, String contentUrl) {
        if (mExoPlayer == null) return;

        mIsAdPlaying = true;
        mCurrentAdModel = ad;
        mAdImpressionFired = false;
        mAdFirstQuartileFired = false;
        mAdMidpointFired = false;
        mAdThirdQuartileFired = false;
        mAdCompleteFired = false;
        mAdSkipped = false;
        mAdSkipOffsetSeconds = AdManager.getInstance().getSkipOffsetSeconds();
        AdManager.getInstance().onPreRollShown();

        // Configure ExoPlayer with concatenated MediaSources [Ad, Content]
        MediaSource adSource = buildMediaSource(ad.getMediaFileUrl());
        MediaSource mainSource = buildMediaSource(contentUrl);

        // Queuing both sources lets content follow the ad without another prepare; the pending
        // resume position is not given here but applied by onAdFinished once the content item
        // starts.
        mExoPlayer.setMediaSources(Arrays.asList(adSource, mainSource));
        mExoPlayer.prepare();
        mExoPlayer.play();

        showAdOverlay();
        
        // Hide seek/transport controls during ad playback
        if (mTransportControlGlue != null && mTransportControlGlue.getHost() != null) {
            mTransportControlGlue.getHost().hideControlsOverlay(false);
        }

        mHandler.removeCallbacks(mAdTickerRunnable);
        mHandler.post(mAdTickerRunnable);
    }

    /**
     * Starts the overlay with the full skip delay, e.g. "Skip in 5s", and the Skip button hidden
     * until updateAdUiAndQuartiles reveals it.
     */
    private void showAdOverlay() {
        Activity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            if (mAdOverlayContainer != null) {
                mAdOverlayContainer.setVisibility(View.VISIBLE);
            }
            if (mTvAdSkipCountdown != null) {
                mTvAdSkipCountdown.setText("Skip in " + mAdSkipOffsetSeconds + "s");
                mTvAdSkipCountdown.setVisibility(View.VISIBLE);
            }
            if (mBtnAdSkip != null) {
                mBtnAdSkip.setVisibility(View.GONE);
            }
        });
    }

    private void hideAdOverlay() {
        Activity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            if (mAdOverlayContainer != null) {
                mAdOverlayContainer.setVisibility(View.GONE);
            }
            if (mBtnAdSkip != null) {
                mBtnAdSkip.setVisibility(View.GONE);
                mBtnAdSkip.clearFocus();
            }
        });
    }

    /**
     * Example: duration 30,000 ms at 12,400 ms shows "0:17" remaining; 12 s played against a 5 s
     * skip offset leaves -7, so the Skip button is shown and the countdown text hidden.
     */
    private void updateAdUiAndQuartiles() {
        if (!mIsAdPlaying || mExoPlayer == null) return;

        long posMs = Math.max(0, mExoPlayer.getCurrentPosition());
        // getDuration reports a negative unset value until the duration is known, which the <= 0
        // checks below catch.
        long durMs = mExoPlayer.getDuration();
        
        // Fallback to VAST model duration if ExoPlayer hasn't parsed duration metadata yet
        if (durMs <= 0 && mCurrentAdModel != null && mCurrentAdModel.getDurationMs() > 0) {
            durMs = mCurrentAdModel.getDurationMs();
        }
        if (durMs <= 0) {
            // With neither a player nor a VAST duration, 15 s is assumed so the countdown and
            // quartiles still advance.
            durMs = 15000L; // fallback
        }

        long remainingSec = Math.max(0, (durMs - posMs) / 1000L);
        if (mTvAdCountdown != null) {
            mTvAdCountdown.setText("Advertisement • " + formatAdDuration(remainingSec));
        }

        long playedSec = posMs / 1000L;
        long skipRemaining = mAdSkipOffsetSeconds - playedSec;
        
        if (skipRemaining > 0) {
            if (mTvAdSkipCountdown != null) {
                mTvAdSkipCountdown.setText("Skip in " + skipRemaining + "s");
                mTvAdSkipCountdown.setVisibility(View.VISIBLE);
            }
            if (mBtnAdSkip != null) {
                mBtnAdSkip.setVisibility(View.GONE);
            }
        } else {
            if (mTvAdSkipCountdown != null) {
                mTvAdSkipCountdown.setVisibility(View.GONE);
            }
            // Focus is requested only when the button first becomes visible, so the ticks that
            // follow do not keep pulling D-pad focus back to it.
            if (mBtnAdSkip != null && mBtnAdSkip.getVisibility() != View.VISIBLE) {
                mBtnAdSkip.setVisibility(View.VISIBLE);
                mBtnAdSkip.requestFocus();
            }
        }

        // VAST Quartile beacon firing logic
        if (durMs > 0 && mCurrentAdModel != null) {
            // Example: for a 20,000 ms ad the first quartile fires at 5,000 ms, the midpoint at
            // 10,000 ms and the third quartile at 15,000 ms; a tick past several thresholds fires
            // each pending group once.
            if (!mAdFirstQuartileFired && posMs >= durMs * 0.25) {
                mAdFirstQuartileFired = true;
                Log.d(TAG, "Ad reached First Quartile (25%). Firing beacons...");
                VastParser.fireTrackingBeacons(mCurrentAdModel.getFirstQuartileUrls());
            }
            if (!mAdMidpointFired && posMs >= durMs * 0.50) {
                mAdMidpointFired = true;
                Log.d(TAG, "Ad reached Midpoint (50%). Firing beacons...");
                VastParser.fireTrackingBeacons(mCurrentAdModel.getMidpointUrls());
            }
            if (!mAdThirdQuartileFired && posMs >= durMs * 0.75) {
                mAdThirdQuartileFired = true;
                Log.d(TAG, "Ad reached Third Quartile (75%). Firing beacons...");
                VastParser.fireTrackingBeacons(mCurrentAdModel.getThirdQuartileUrls());
            }
        }
    }

    /**
     * Example: 75 seconds gives "1:15" and 5 seconds gives "0:05".
     */
    private static String formatAdDuration(long seconds) {
        long min = seconds / 60;
        long sec = seconds % 60;
        return String.format(Locale.US, "%d:%02d", min, sec);
    }

    /**
     * Marks the ad as skipped so onAdFinished sends no complete beacon; the move to the next item
     * triggers onMediaItemTransition, which finishes the ad.
     */
    public void skipAd() {
        if (!mIsAdPlaying) return;
        Log.i(TAG, "User clicked Skip Ad. Firing skip beacon and advancing to main content.");
        mAdSkipped = true;
        
        if (mCurrentAdModel != null) {
            VastParser.fireTrackingBeacons(mCurrentAdModel.getSkipUrls());
        }
        
        if (mExoPlayer != null) {
            mExoPlayer.seekToNextMediaItem();
        }
    }

    /**
     * Reached from the item transition, from the ad-ended path and from an ad error; the
     * mIsAdPlaying guard makes only the first of these act for a given ad.
     */
    private void onAdFinished() {
        if (!mIsAdPlaying) return;
        
        Log.i(TAG, "Ad playback ended/transitioned to main content.");
        
        // If ad naturally completed (not skipped manually), fire complete beacons
        if (!mAdCompleteFired && !mAdSkipped && mCurrentAdModel != null) {
            mAdCompleteFired = true;
            Log.d(TAG, "Ad completed (100%). Firing complete beacons...");
            VastParser.fireTrackingBeacons(mCurrentAdModel.getCompleteUrls());
        }
        
        mIsAdPlaying = false;
        mHandler.removeCallbacks(mAdTickerRunnable);
        hideAdOverlay();

        // Safely hide buffering spinner
        if (getProgressBarManager() != null) {
            getProgressBarManager().hide();
        }

        // Restore the pending resume position
        if (mPendingSeekPositionMs > 0 && mExoPlayer != null) {
            long seekPos = mPendingSeekPositionMs;
            mPendingSeekPositionMs = 0;
            long duration = mExoPlayer.getDuration();
            if (duration > 0 && seekPos > duration) {
                seekPos = Math.max(0, duration - 1000);
            }
            mExoPlayer.seekTo(seekPos);
            Log.i(TAG, "Main content started. Restored seek to: " + seekPos + "ms");
        }

        // Auto-hide the controls after ad playback ends
        scheduleControlsAutoHide(3500L);
    }

    public boolean isAdPlaying() {
        return mIsAdPlaying;
    }

    public void releasePlayerCleanly() {
        // Saved first, as leaving with HOME does; saveCurrentProgress skips ads and needs the player.
        saveCurrentProgress();
        mIsAdPlaying = false;
        mIsVpnAdvisoryShowing = false;
        mHandler.removeCallbacks(mAdTickerRunnable);
        mHandler.removeCallbacks(mVpnCountdownRunnable);
        // Drops every pending runnable on this handler, including progress saves.
        mHandler.removeCallbacksAndMessages(null);
        hideAdOverlay();
        if (mVpnAdvisoryContainer != null) {
            mVpnAdvisoryContainer.setVisibility(View.GONE);
        }
        
        if (mExoPlayer != null) {
            // Exceptions from stop or release are logged and the player is nulled anyway, so later
            // calls see null and return early.
            try {
                mExoPlayer.stop();
                mExoPlayer.release();
            } catch (Throwable t) {
                Log.w(TAG, "releasePlayerCleanly notice: " + t.getMessage());
            }
            mExoPlayer = null;
        }
    }

    /**
     * Clearing the flag first makes the other success signals (READY, first frame, playing) return
     * at once; the new stream also becomes the Try Again and revert target.
     */
    private void onQualitySwitchSuccess() {
        if (!mIsSwitchingQuality) return;
        mIsSwitchingQuality = false;
        mHandler.removeCallbacks(mQualitySwitchWatchdogRunnable);

        // Promote successful quality choice as active working base for future refresh/recovery
        mOriginalWorkingUrl = mStreamUrl;
        mLastWorkingStreamUrl = mStreamUrl;
        mLastWorkingStreamIndex = mCurrentStreamIndex;

        Log.i("NexusQuality", "Quality switch verified & active: " + mStreamUrl + " (index " + mCurrentStreamIndex + ")");

        Activity act = getActivity();
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            act.runOnUiThread(() -> {
                Context ctx = getContext() != null ? getContext() : act;
                String resLabel = "Selected quality";
                if (mStreamsJson != null && mCurrentStreamIndex >= 0 && mCurrentStreamIndex < mStreamsJson.length()) {
                    JSONObject s = mStreamsJson.optJSONObject(mCurrentStreamIndex);
                    if (s != null) {
                        // "resolutions" is read before "resolution"; a purely numeric value such
                        // as "1080" becomes "1080p", while "720p" or "4K" are left as they are.
                        String rawRes = s.optString("resolutions", s.optString("resolution", "Quality"));
                        if (rawRes.matches("^\\d+$")) {
                            rawRes += "p";
                        }
                        resLabel = rawRes;
                    }
                }
                Toast.makeText(ctx, "Playing in " + resLabel, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Restores the last working index and URL, falling back to the original URL when no working
     * URL was recorded, and reloads it at the position captured when the switch began.
     */
    private void revertQualitySafely() {
        if (!mIsSwitchingQuality) return;
        mIsSwitchingQuality = false;
        mHandler.removeCallbacks(mQualitySwitchWatchdogRunnable);

        mCurrentStreamIndex = mLastWorkingStreamIndex;
        mStreamUrl = (mLastWorkingStreamUrl != null && !mLastWorkingStreamUrl.isEmpty()) 
                ? mLastWorkingStreamUrl 
                : mOriginalWorkingUrl;

        Activity act = getActivity();
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            act.runOnUiThread(() -> {
                Context ctx = getContext() != null ? getContext() : act;
                Toast.makeText(ctx, "Selected quality unavailable, resuming playback...", Toast.LENGTH_SHORT).show();

                if (mStreamUrl != null && !mStreamUrl.isEmpty()) {
                    try {
                        if (mExoPlayer != null) {
                            MediaSource fallbackSource = buildMediaSource(mStreamUrl);
                            // Example: a switch started at 600,000 ms that fails reloads the
                            // previous stream at 600,000 ms, so the viewer stays at the same
                            // point.
                            mExoPlayer.setMediaSource(fallbackSource, Math.max(0, mLastQualitySwitchPosition));
                            mExoPlayer.prepare();
                            mExoPlayer.play();
                        }
                    } catch (Exception fallbackEx) {
                        Log.e("NexusQuality", "Fallback error: " + fallbackEx.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Accepts only http or https URLs that URLUtil also accepts; the switching flag is set before
     * the source changes so the transition's own errors and ENDED state are treated as part of the
     * switch.
     */
    private void switchQuality(String newUrl, long resumePositionMs) {
        if (mExoPlayer == null || newUrl == null || newUrl.trim().isEmpty()) return;
        try {
            Uri parsedUri = Uri.parse(newUrl.trim());
            String scheme = parsedUri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) || !URLUtil.isValidUrl(newUrl.trim())) {
                // The picker may already have set the flag, so rejecting the URL has to clear it
                // again.
                mIsSwitchingQuality = false;
                Activity act = getActivity();
                if (act != null) {
                    Toast.makeText(act, "Selected quality has invalid stream URL", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            long currentPos = Math.max(0, resumePositionMs);
            mLastQualitySwitchPosition = currentPos;
            mIsSwitchingQuality = true;
            mStreamUrl = newUrl.trim();

            MediaSource mediaSource = buildMediaSource(mStreamUrl);
            mExoPlayer.setMediaSource(mediaSource, currentPos);
            mExoPlayer.prepare();
            mExoPlayer.play();

            mHandler.removeCallbacks(mQualitySwitchWatchdogRunnable);
            // The watchdog gives the new source 20 s to report READY, a rendered frame or playback
            // before it is reverted.
            mHandler.postDelayed(mQualitySwitchWatchdogRunnable, 20000L);
        } catch (Exception e) {
            Log.e("NexusQuality", "switchQuality execution error: " + e.getMessage(), e);
            revertQualitySafely();
        }
    }

    /**
     * Example with three candidates: index 0 fails and index 1 is tried, index 1 fails and index 2
     * is tried, index 2 fails and the background re-fetch runs; if that also fails, the error
     * dialog appears.
     */
    private void handleStreamErrorWithCandidateFallback(PlaybackException error) {
        // The next candidate, the re-fetched stream and Try Again resume where this one stopped.
        if (mExoPlayer != null && mExoPlayer.getCurrentPosition() > 0) {
            mPendingSeekPositionMs = mExoPlayer.getCurrentPosition();
        }
        // 1. If current candidate fails, immediately and silently loop through fallback candidates
        if (mStreamsJson != null && mCurrentStreamIndex + 1 < mStreamsJson.length()) {
            mCurrentStreamIndex++;
            JSONObject nextStream = mStreamsJson.optJSONObject(mCurrentStreamIndex);
            if (nextStream != null) {
                // stream_url is preferred over raw_url; an entry with neither leaves the index
                // advanced and falls through to the re-fetch step below.
                String nextUrl = nextStream.optString("stream_url", nextStream.optString("raw_url"));
                String nextRes = nextStream.optString("resolution", "Auto");
                
                if (nextUrl != null && !nextUrl.isEmpty()) {
                    Log.w(TAG, "Stream candidate " + mCurrentStreamIndex + " failed. Silently trying candidate " + (mCurrentStreamIndex + 1) + " (" + nextRes + ")...");
                    
                    Activity act = getActivity();
                    if (act != null) {
                        // Going through playStreamUrl means a fallback candidate can again meet
                        // the VPN advisory and the pre-roll decision.
                        act.runOnUiThread(() -> playStreamUrl(nextUrl));
                    }
                    return;
                }
            }
        }

        // 2. All candidates failed -> Attempt one silent token/stream re-fetch in background
        if (!mHasRefreshedTokenOnFailure && mMediaItem != null && mMediaItem.getId() != null) {
            mHasRefreshedTokenOnFailure = true;
            Log.w(TAG, "All cached stream candidates exhausted. Attempting silent token and stream re-fetch...");
            
            // Runs on its own thread rather than the shared pool. Season and episode are sent only
            // for subject type 2 and are 0 otherwise.
            new Thread(() -> {
                try {
                    int requestSeason = (mMediaItem.getSubjectType() == 2) ? mCurrentSeason : 0;
                    int requestEpisode = (mMediaItem.getSubjectType() == 2) ? mCurrentEpisode : 0;
                    
                    JSONObject freshData = NexusNetwork.getPlayData(
                            mMediaItem.getId(), requestSeason, requestEpisode, mMediaItem.getDetailPath());
                    
                    if (freshData != null) {
                        JSONArray freshStreams = freshData.optJSONArray("streams");
                        if (freshStreams != null && freshStreams.length() > 0) {
                            // The fresh list replaces the candidate list on the UI thread and the
                            // index restarts at 0. Only the first entry's stream_url is played.
                            String freshUrl = freshStreams.getJSONObject(0).optString("stream_url");
                            
                            Activity refreshAct = getActivity();
                            if (refreshAct != null && !refreshAct.isFinishing() && !refreshAct.isDestroyed()) {
                                refreshAct.runOnUiThread(() -> {
                                    // The fresh list replaces the old one and the index restarts,
                                    // so a further failure walks the new candidates from index 1.
                                    mStreamsJson = freshStreams;
                                    mCurrentStreamIndex = 0;
                                    Log.i(TAG, "Successfully refreshed fresh stream URL. Resuming playback silently...");
                                    playStreamUrl(freshUrl);
                                });
                                return;
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Silent stream re-fetch failed: " + t.getMessage());
                }
                
                // All loops and refresh attempts failed -> Show smart error dialog
                Activity act = getActivity();
                if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                    act.runOnUiThread(() -> showErrorDialog(error));
                }
            }).start();
        } else {
            // All candidates exhausted and refresh already performed or not available
            showErrorDialog(error);
        }
    }

    /**
     * compareAndSet lets only the first caller build a dialog until READY, Try Again or a next
     * episode clears the flag.
     */
    private void showErrorDialog(PlaybackException error) {
        if (!mHasShownErrorDialog.compareAndSet(false, true)) return;

        // Extract the HTTP response code from the error's cause chain
        int httpCode = 0;
        Throwable cause = error != null ? error.getCause() : null;
        while (cause != null) {
            // Only the first invalid HTTP response found along the cause chain is used; without
            // one the code stays 0 and the message is chosen by the error code instead.
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                httpCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                break;
            }
            cause = cause.getCause();
        }

        String dialogMessage;
        // Example: a 403 or 401 response gives the expired-authorization message, a 502 gives "The
        // stream node returned HTTP 502...", and a connection timeout with no HTTP response gives
        // the network message.
        if (httpCode == 429) {
            dialogMessage = "The stream is temporarily rate-limited by the CDN edge node. Please wait a moment and tap Try Again, or select another resolution.";
        } else if (httpCode == 403 || httpCode == 401) {
            dialogMessage = "Stream authorization has expired. Please select this title again to refresh the playback token.";
        } else if (httpCode > 0) {
            dialogMessage = "The stream node returned HTTP " + httpCode + ". Please try another resolution or title.";
        } else if (error != null && (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT || 
                                     error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)) {
            dialogMessage = "Network connection timed out while connecting to the stream. Please verify your connection.";
        } else {
            dialogMessage = "Unable to play this stream. Please try another quality or title.";
        }

        Activity act = getActivity();
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            act.runOnUiThread(() -> {
                new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Stream Unavailable")
                        .setMessage(dialogMessage)
                        .setPositiveButton("Try Again", (dialog, which) -> {
                            dialog.dismiss();
                            // Try Again clears both guards and restarts from candidate 0, playing
                            // the original working URL, which a confirmed quality switch may have
                            // replaced.
                            mHasShownErrorDialog.set(false);
                            mHasRefreshedTokenOnFailure = false;
                            mCurrentStreamIndex = 0;
                            String retryUrl = (mOriginalWorkingUrl != null && !mOriginalWorkingUrl.isEmpty()) ? mOriginalWorkingUrl : mStreamUrl;
                            playStreamUrl(retryUrl);
                        })
                        .setNegativeButton("Exit", (dialog, which) -> {
                            dialog.dismiss();
                            // A PlaybackActivity host leaves through exitPlayback; any other host
                            // activity is simply finished.
                            if (act instanceof PlaybackActivity) {
                                ((PlaybackActivity) act).exitPlayback();
                            } else {
                                act.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            });
        }
    }

    private void applySavedSubtitleSize() {
        if (getActivity() == null || mSubtitleOverlay == null) return;
        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to 24 sp, the same value the size picker offers as Medium.
        float sizeSp = prefs.getFloat(KEY_SUBTITLE_SIZE, 24.0f);
        mSubtitleOverlay.setTextSize(sizeSp);
    }

    /**
     * Runs only when subtitles were enabled in the picker and the item has captions; the track is
     * loaded quietly, without the progress toasts.
     */
    private void checkAndApplySavedSubtitlePreference() {
        if (getActivity() == null || mCaptionsJson == null || mCaptionsJson.length() == 0) return;
        
        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean(KEY_SUBTITLE_ENABLED, false);
        if (!enabled) return;

        // The stored value is the picked track's label, lowercased. A track matches if its label
        // or lang contains it, or if it contains the track's non-empty lang.
        String preferredLang = prefs.getString(KEY_PREFERRED_SUB_LANG, "English").toLowerCase();
        JSONObject matchedCaption = null;
        
        for (int i = 0; i < mCaptionsJson.length(); i++) {
            JSONObject c = mCaptionsJson.optJSONObject(i);
            if (c == null) continue;
            String label = c.optString("label", "").toLowerCase();
            String lang = c.optString("lang", "").toLowerCase();
            
            if (label.contains(preferredLang) || lang.contains(preferredLang) ||
                    (!lang.isEmpty() && preferredLang.contains(lang))) {
                matchedCaption = c;
                break;
            }
        }
        
        // English fallback: a lang equal to "en" or a label containing "eng" is taken when the
        // stored preference mentions "eng" or "en".
        if (matchedCaption == null && (preferredLang.contains("eng") || preferredLang.contains("en"))) {
            for (int i = 0; i < mCaptionsJson.length(); i++) {
                JSONObject c = mCaptionsJson.optJSONObject(i);
                if (c == null) continue;
                if (c.optString("lang", "").equalsIgnoreCase("en") || 
                        c.optString("label", "").toLowerCase().contains("eng")) {
                    matchedCaption = c;
                    break;
                }
            }
        }
        
        // As a last resort the first caption track is used, so enabling subtitles always yields
        // some track when captions exist.
        if (matchedCaption == null && mCaptionsJson.length() > 0) {
            matchedCaption = mCaptionsJson.optJSONObject(0);
        }
        
        if (matchedCaption != null) {
            String langLabel = matchedCaption.optString("label", matchedCaption.optString("lang", "Subtitles"));
            // The URL is read from "url" first and "raw_url" second; an empty result makes
            // loadSubtitlesFromUrl return without loading.
            String subUrl = matchedCaption.optString("url", matchedCaption.optString("raw_url", ""));
            loadSubtitlesFromUrl(subUrl, langLabel, false);
        }
    }

    /**
     * Used by the on-screen ±10 s buttons. Example: at 5,000 ms a -10,000 ms step lands on 0; with
     * an unknown duration only the lower bound applies.
     */
    public void seekRelative(long offsetMs) {
        if (mIsAdPlaying) return;
        if (mExoPlayer == null) return;
        long current = mExoPlayer.getCurrentPosition();
        long duration = mExoPlayer.getDuration();
        long target = Math.max(0, Math.min(duration > 0 ? duration : Long.MAX_VALUE, current + offsetMs));
        mExoPlayer.seekTo(target);
        showSeekIndicator(offsetMs, target);
    }

    public void showSeekIndicator(long offsetMs, long targetPosMs) {
        Activity act = getActivity();
        if (act == null) return;

        // The view is looked up lazily in case this runs before onViewCreated found it.
        if (mSeekIndicatorOverlay == null) {
            mSeekIndicatorOverlay = act.findViewById(R.id.seek_indicator_overlay);
        }
        if (mSeekIndicatorOverlay == null) return;

        mHandler.removeCallbacks(mHideSeekIndicatorRunnable);

        // Presses in the same direction accumulate: three +10,000 ms presses within a second read
        // ">> +30s", and a following -10,000 ms press restarts at "<< -10s".
        if ((mCumulativeSeekDeltaMs > 0 && offsetMs > 0) ||
                (mCumulativeSeekDeltaMs < 0 && offsetMs < 0)) {
            mCumulativeSeekDeltaMs += offsetMs;
        } else {
            mCumulativeSeekDeltaMs = offsetMs;
        }

        String directionSymbol = (mCumulativeSeekDeltaMs > 0) ? ">> +" : "<< -";
        long absSec = Math.abs(mCumulativeSeekDeltaMs) / 1000;
        String deltaText = directionSymbol + absSec + "s";

        // Example: an accumulated 90 s reads ">> +1m 30s", while exactly 120 s reads ">> +2m".
        if (absSec >= 60) {
            long m = absSec / 60;
            long s = absSec % 60;
            deltaText = directionSymbol + m + "m" + (s > 0 ? " " + s + "s" : "");
        }

        if (targetPosMs >= 0) {
            String timeStr = formatTime(targetPosMs);
            deltaText += "  [" + timeStr + "]";
        }

        mSeekIndicatorOverlay.setText(deltaText);
        mSeekIndicatorOverlay.setVisibility(View.VISIBLE);

        // The hide one second later also zeroes the accumulator, so a pause of more than a second
        // starts a new total.
        mHandler.postDelayed(mHideSeekIndicatorRunnable, 1000L);
    }

    public void hideSeekIndicator() {
        mCumulativeSeekDeltaMs = 0L;
        mHandler.removeCallbacks(mHideSeekIndicatorRunnable);
        if (mSeekIndicatorOverlay != null) {
            mSeekIndicatorOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Any exception from the superclass query is reported as controls not visible.
     */
    @Override
    public boolean isControlsOverlayVisible() {
        try {
            return super.isControlsOverlayVisible();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isScrubbing() {
        return mIsScrubbing;
    }

    /**
     * Returning false during an ad leaves the key event to other handlers instead of consuming it.
     */
    public boolean handleDpadLeft(KeyEvent event) {
        if (mIsAdPlaying) return false; // No seeking during ads
        return handleDpadScrub(false, event);
    }

    public boolean handleDpadRight(KeyEvent event) {
        if (mIsAdPlaying) return false; // No seeking during ads
        return handleDpadScrub(true, event);
    }

    /**
     * Center commits an active scrub at once instead of waiting for the 1200 ms auto-commit;
     * otherwise the press is left to the caller.
     */
    public boolean handleDpadCenter(KeyEvent event) {
        if (mIsAdPlaying) return false; // No scrub commit during ads
        if (mIsScrubbing) {
            commitScrubPosition();
            return true; // handled!
        }
        return false;
    }

    /**
     * Example holding right from 0: the repeat-0 event moves 10 s, repeats 1 to 4 move 30 s each,
     * repeats 5 to 11 move 60 s each and repeat 12 moves 120 s, a target of 670 s. A fresh tap
     * during an active scrub continues the count, so two quick taps give 10 s then 30 s.
     */
    private boolean handleDpadScrub(boolean isForward, KeyEvent event) {
        if (mExoPlayer == null) return false;

        mHandler.removeCallbacks(mScrubAutoCommitRunnable);

        int repeat = event.getRepeatCount();
        // Only the first event of a new scrub captures the player position; later events keep
        // adding to the stored target.
        if (repeat == 0 && !mIsScrubbing) {
            mIsScrubbing = true;
            mScrubHoldCount = 0;
            mScrubTargetPositionMs = mExoPlayer.getCurrentPosition();
        }

        mScrubHoldCount++;

        // Step size grows the longer the key is held
        long baseSkipSec;
        if (repeat == 0 && mScrubHoldCount == 1) {
            baseSkipSec = 10L; // Initial fine scrub (10s)
        } else if (repeat >= 5 && mScrubHoldCount >= 5) {
            if (repeat >= 12 && mScrubHoldCount >= 12) {
                baseSkipSec = 120L; // Super-scrub (2min per event)
            } else {
                baseSkipSec = 60L; // Fast-scrub (1min per event)
            }
        } else {
            baseSkipSec = 30L; // Acceleration-scrub (30s per event)
        }

        long offsetMs = baseSkipSec * 1000L;
        if (!isForward) {
            offsetMs = -offsetMs;
        }

        long duration = mExoPlayer.getDuration();
        long maxDur = duration > 0 ? duration : Long.MAX_VALUE;
        // The target stays within [0, duration], and with an unknown duration only the lower bound
        // holds.
        mScrubTargetPositionMs = Math.max(0, Math.min(maxDur, mScrubTargetPositionMs + offsetMs));

        showSeekIndicator(offsetMs, mScrubTargetPositionMs);

        mHandler.postDelayed(mScrubAutoCommitRunnable, 1200L);
        return true; // consume event
    }

    /**
     * Removes the pending auto-commit even during an ad, so a commit skipped there cannot fire
     * later.
     */
    public void commitScrubPosition() {
        mHandler.removeCallbacks(mScrubAutoCommitRunnable);
        if (mIsAdPlaying) return; // Ignore commit during ads
        if (mIsScrubbing && mExoPlayer != null) {
            mIsScrubbing = false;
            mScrubHoldCount = 0;
            mExoPlayer.seekTo(mScrubTargetPositionMs);
            hideSeekIndicator();
        }
    }

    /**
     * Example: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05"; negative input is shown
     * as "00:00".
     */
    private static String formatTime(long ms) {
        long totalSeconds = Math.max(0, ms / 1000);
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Removing before posting keeps one sync loop running even if this is called again while cues
     * are already loaded.
     */
    private void startSubtitleSync() {
        mHandler.removeCallbacks(mSubtitleSyncRunnable);
        mHandler.post(mSubtitleSyncRunnable);
    }

    private void syncSubtitles() {
        // With no cues or no player the overlay is hidden, which also lets onCues take over
        // rendering the player's own cues.
        if (mSubtitleOverlay == null || mActiveSubtitleCues.isEmpty() || mExoPlayer == null) {
            if (mSubtitleOverlay != null && mSubtitleOverlay.getVisibility() != View.GONE) {
                mSubtitleOverlay.setVisibility(View.GONE);
            }
            return;
        }

        long pos = mExoPlayer.getCurrentPosition();
        String currentText = null;

        for (int i = 0; i < mActiveSubtitleCues.size(); i++) {
            SubtitleCue cue = mActiveSubtitleCues.get(i);
            // The first cue that matches the position wins, so overlapping cues show only the
            // earliest in list order.
            if (cue.matches(pos)) {
                currentText = cue.text;
                break;
            }
        }

        if (currentText != null && !currentText.isEmpty()) {
            // setText and setVisibility run only when the text or visibility actually changes, not
            // on every 150 ms tick.
            if (!currentText.equals(mSubtitleOverlay.getText().toString()) || mSubtitleOverlay.getVisibility() != View.VISIBLE) {
                mSubtitleOverlay.setText(currentText);
                mSubtitleOverlay.setVisibility(View.VISIBLE);
            }
        } else {
            if (mSubtitleOverlay.getVisibility() != View.GONE) {
                mSubtitleOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Skipped during ads, without an item id or when detached; the position and duration are read
     * on the main thread and written on the shared pool.
     */
    private void saveCurrentProgress() {
        if (mIsAdPlaying) {
            Log.d(TAG, "saveCurrentProgress suppressed: ad is currently playing.");
            return;
        }
        if (mExoPlayer == null || mItemId == null || mItemId.isEmpty()) return;
        if (getContext() == null) return;

        long pos = mExoPlayer.getCurrentPosition();
        long dur = mExoPlayer.getDuration();

        // Positions of one second or less are not saved, so opening a title and leaving at once
        // leaves its earlier progress untouched.
        if (pos > 1000) {
            Context ctx = getContext().getApplicationContext();
            // Item, season and episode are copied before the hand-off so a next-episode switch
            // during the write cannot change which episode is saved.
            final String itemId = mItemId;
            final int season = mCurrentSeason;
            final int episode = mCurrentEpisode;

            sExecutor.execute(() -> {
                WatchlistManager.getInstance(ctx).saveProgress(itemId, season, episode, pos, dur);

                if (mMediaItem != null) {
                    mMediaItem.setSeason(season);
                    mMediaItem.setEpisode(episode);
                    mMediaItem.setPlaybackPositionMs(pos);
                    mMediaItem.setDurationMs(dur);
                    mMediaItem.setTimestamp(System.currentTimeMillis());
                    WatchlistManager.getInstance(ctx).saveToHistory(mMediaItem, pos);
                }
            });
        }
    }

    /**
     * Fallback targets: mOriginalWorkingUrl is what Try Again replays, while the last working URL
     * and index are what a failed quality switch returns to.
     */
    private String mOriginalWorkingUrl = null;
    private String mLastWorkingStreamUrl = null;
    private int mLastWorkingStreamIndex = 0;

    /**
     * Includes the interval still open while playing, without closing it.
     */
    public long getPlayedTimeMs() {
        long total = mTotalPlayedTimeMs;
        if (mLastPlayingTimestamp > 0) {
            total += (System.currentTimeMillis() - mLastPlayingTimestamp);
        }
        return total;
    }

    public long getCurrentPositionMs() {
        return mExoPlayer != null ? mExoPlayer.getCurrentPosition() : 0L;
    }

    /**
     * Items are "Off", one entry per non-null caption, then the size entry last; with two
     * captions, choice 2 selects captionList index 1.
     */
    public void showSubtitlePicker() {
        if (mIsAdPlaying) return; // Cannot change subtitles during ad
        if (getActivity() == null) return;

        List<JSONObject> captionList = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        labels.add("Off");

        if (mCaptionsJson != null) {
            for (int i = 0; i < mCaptionsJson.length(); i++) {
                JSONObject c = mCaptionsJson.optJSONObject(i);
                if (c != null) {
                    captionList.add(c);
                    // The label falls back to the lang and then to "Track n" using the 1-based
                    // JSON position.
                    labels.add(c.optString("label", c.optString("lang", "Track " + (i + 1))));
                }
            }
        }

        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        float currentSize = prefs.getFloat(KEY_SUBTITLE_SIZE, 24.0f);
        labels.add("⚙ Subtitle Size (" + (int) currentSize + "sp)");

        CharSequence[] items = labels.toArray(new CharSequence[0]);
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Subtitles")
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        // Turning subtitles off stops the sync loop and clears the cues, after
                        // which onCues may show the player's own cues again.
                        mSelectedCaptionUrl = null;
                        mSelectedCaptionLang = null;
                        mActiveSubtitleCues.clear();
                        mHandler.removeCallbacks(mSubtitleSyncRunnable);
                        if (mSubtitleOverlay != null) {
                            mSubtitleOverlay.setVisibility(View.GONE);
                        }
                        prefs.edit().putBoolean(KEY_SUBTITLE_ENABLED, false).apply();
                        Toast.makeText(getActivity(), "Subtitles: Off", Toast.LENGTH_SHORT).show();
                    } else if (which == items.length - 1) {
                        showSubtitleSizePicker();
                    } else {
                        JSONObject cap = captionList.get(which - 1);
                        String lang = cap.optString("label", cap.optString("lang", "Subtitles"));
                        String subUrl = cap.optString("url", cap.optString("raw_url", ""));
                        
                        // The chosen label is stored as typed;
                        // checkAndApplySavedSubtitlePreference lowercases it when matching on a
                        // later start.
                        prefs.edit()
                                .putBoolean(KEY_SUBTITLE_ENABLED, true)
                                .putString(KEY_PREFERRED_SUB_LANG, lang)
                                .apply();
                        
                        loadSubtitlesFromUrl(subUrl, lang, true);
                    }
                })
                .show();
    }

    private void showSubtitleSizePicker() {
        if (getActivity() == null) return;
        String[] sizeOptions = {"Small (18sp)", "Medium (24sp) - Default", "Large (30sp)", "Extra Large (38sp)"};
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Subtitle Text Size")
                .setItems(sizeOptions, (dialog, which) -> {
                    float newSize;
                    // Choices map to 18, 24, 30 and 38 sp; any other index falls to 24 sp.
                    switch (which) {
                        case 0: newSize = 18.0f; break;
                        case 2: newSize = 30.0f; break;
                        case 3: newSize = 38.0f; break;
                        case 1:
                        default: newSize = 24.0f; break;
                    }
                    SharedPreferences prefs = getActivity().getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
                    prefs.edit().putFloat(KEY_SUBTITLE_SIZE, newSize).apply();
                    
                    if (mSubtitleOverlay != null) {
                        mSubtitleOverlay.setTextSize(newSize);
                    }
                    Toast.makeText(getActivity(), "Subtitle size: " + sizeOptions[which], Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Records the selection, fetches and parses the file on the shared pool, then swaps the cue
     * list on the UI thread and restarts the sync loop; failure toasts appear only for
     * user-initiated loads.
     */
    private void loadSubtitlesFromUrl(String subUrl, String lang, boolean showToast) {
        if (subUrl == null || subUrl.isEmpty() || getActivity() == null) return;
        mSelectedCaptionUrl = subUrl;
        mSelectedCaptionLang = lang;
        if (showToast) {
            Toast.makeText(getActivity(), "Loading " + lang + " subtitles...", Toast.LENGTH_SHORT).show();
        }

        sExecutor.execute(() -> {
            try {
                String body = NexusNetwork.fetchSubtitleText(subUrl);
                List<SubtitleCue> parsed = SubtitleParser.parse(body);
                
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        mActiveSubtitleCues.clear();
                        mActiveSubtitleCues.addAll(parsed);
                        // An empty parse result leaves the cue list empty, so the sync loop keeps
                        // the overlay hidden and the player's own cues can show.
                        startSubtitleSync();
                        
                        if (showToast) {
                            Toast.makeText(getActivity(), "Subtitles: " + lang + " (" + parsed.size() + " cues)", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to load subtitles asynchronously: " + e.getMessage());
                if (getActivity() != null && showToast) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getActivity(), "Subtitle track unavailable.", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Each entry reads like "720p (MP4)" from a numeric resolution and a missing format; the entry
     * at mCurrentStreamIndex is marked as current.
     */
    public void showQualityPicker() {
        if (mIsAdPlaying) return; // Cannot change quality during ad
        if (getActivity() == null) return;
        if (mStreamsJson == null || mStreamsJson.length() == 0) {
            Toast.makeText(getActivity(), "Default quality active", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> labels = new ArrayList<>();
        List<JSONObject> streamList = new ArrayList<>();

        for (int i = 0; i < mStreamsJson.length(); i++) {
            JSONObject s = mStreamsJson.optJSONObject(i);
            if (s != null) {
                streamList.add(s);
                String res = s.optString("resolutions", s.optString("resolution", "Auto"));
                if (res.matches("^\\d+$")) res += "p";
                String fmt = s.optString("format", "MP4");
                
                String label = res + " (" + fmt + ")";
                if (i == mCurrentStreamIndex) {
                    label += "  ✓ (Current)";
                }
                labels.add(label);
            }
        }

        CharSequence[] items = labels.toArray(new CharSequence[0]);
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Select Video Quality")
                .setItems(items, (dialog, which) -> {
                    JSONObject chosen = streamList.get(which);
                    // The switch URL prefers raw_url, then url, then stream_url, whereas the error
                    // fallback prefers stream_url.
                    String rawUrl = chosen.optString("raw_url");
                    if (rawUrl == null || rawUrl.isEmpty()) {
                        rawUrl = chosen.optString("url");
                    }
                    String rawOrStreamUrl = chosen.optString("stream_url", rawUrl);
                    String resolutionLabel = chosen.optString("resolutions", chosen.optString("resolution", "Auto"));
                    if (resolutionLabel.matches("^\\d+$")) resolutionLabel += "p";

                    if (mExoPlayer == null) return;
                    String newUrl = NexusNetwork.sanitizeStreamUrl(rawUrl != null && !rawUrl.isEmpty() ? rawUrl : rawOrStreamUrl);

                    // A choice counts as new only when both its URL and its index differ from what
                    // is playing; otherwise the viewer is told the quality is already active.
                    if (!newUrl.trim().equals(mStreamUrl) && which != mCurrentStreamIndex) {
                        try {
                            if (newUrl == null || newUrl.trim().isEmpty()) {
                                Toast.makeText(getActivity(), "Selected quality unavailable", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Uri parsedUri = Uri.parse(newUrl.trim());
                            String scheme = parsedUri.getScheme();
                            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) || !URLUtil.isValidUrl(newUrl.trim())) {
                                Toast.makeText(getActivity(), "Selected quality has invalid URL", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            long currentPos = mExoPlayer.getCurrentPosition();
                            mLastQualitySwitchPosition = currentPos;
                            // The flag and index are set before switchQuality so the player
                            // callbacks that follow treat the transition as a switch and report
                            // the chosen entry.
                            mIsSwitchingQuality = true;
                            mCurrentStreamIndex = which;
                            Toast.makeText(getActivity(), "Switching to " + resolutionLabel + "...", Toast.LENGTH_SHORT).show();
                            switchQuality(newUrl.trim(), currentPos);
                        } catch (Exception e) {
                            mIsSwitchingQuality = false;
                            Log.e("NexusQuality", "Quality switch failed: " + e.getMessage(), e);
                            Toast.makeText(getActivity(), "Selected quality unavailable, resuming playback...", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Already playing " + resolutionLabel, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Both the glue's onPlayCompleted and STATE_ENDED call this; mCompletionHandled lets only the
     * first act until the player leaves ENDED again.
     */
    public void onPlaybackCompleted() {
        if (mIsSwitchingQuality) {
            Log.w(TAG, "onPlaybackCompleted ignored during quality switch transition.");
            return;
        }
        if (mCompletionHandled) return;
        mCompletionHandled = true;
        // A series chains into the next episode; anything else leaves playback through
        // PlaybackActivity.exitPlayback or by finishing the activity.
        if (isSeries()) {
            playNextEpisode();
        } else {
            Activity act = getActivity();
            if (act instanceof PlaybackActivity) {
                ((PlaybackActivity) act).exitPlayback();
            } else if (act != null) {
                act.finish();
            }
        }
    }

    /**
     * Fetches play data on the shared pool through MainActivity when an instance exists, otherwise
     * directly through NexusNetwork, then switches all episode state on the UI thread.
     */
    public void playNextEpisode() {
        if (mMediaItem == null || getActivity() == null) return;

        Toast.makeText(getActivity(), "Loading next episode...", Toast.LENGTH_SHORT).show();

        sExecutor.execute(() -> {
            try {
                int nextSeason = mCurrentSeason;
                int nextEpisode = mCurrentEpisode + 1;

                JSONObject playData = null;
                if (MainActivity.getInstance() != null) {
                    playData = MainActivity.getInstance().getPlayData(
                            mMediaItem.getId(), nextSeason, nextEpisode, mMediaItem.getDetailPath());
                } else {
                    playData = NexusNetwork.getPlayData(
                            mMediaItem.getId(), nextSeason, nextEpisode, mMediaItem.getDetailPath());
                }

                JSONArray streams = playData != null ? playData.optJSONArray("streams") : null;

                // No next episode in this season: try the first episode of the next season
                if (streams == null || streams.length() == 0) {
                    nextSeason = mCurrentSeason + 1;
                    nextEpisode = 1;
                    if (MainActivity.getInstance() != null) {
                        playData = MainActivity.getInstance().getPlayData(
                                mMediaItem.getId(), nextSeason, nextEpisode, mMediaItem.getDetailPath());
                    } else {
                        playData = NexusNetwork.getPlayData(
                                mMediaItem.getId(), nextSeason, nextEpisode, mMediaItem.getDetailPath());
                    }
                    streams = playData != null ? playData.optJSONArray("streams") : null;
                }

                if (streams != null && streams.length() > 0) {
                    String streamUrl = streams.getJSONObject(0).optString("stream_url");
                    JSONArray captions = playData.optJSONArray("captions");
                    
                    final int finalSeason = nextSeason;
                    final int finalEpisode = nextEpisode;
                    final JSONArray finalStreams = streams;
                    final String nextProgressKey = mMediaItem.getId() + "_s" + finalSeason + "e" + finalEpisode;
                    // The saved position for the next episode's key becomes the resume point, so a
                    // partly watched episode continues where it stopped.
                    final long nextSavedPos = WatchlistManager.getInstance(getActivity()).getProgress(nextProgressKey);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            mCurrentSeason = finalSeason;
                            mCurrentEpisode = finalEpisode;
                            mProgressKey = nextProgressKey;
                            mStreamsJson = finalStreams;
                            mCaptionsJson = captions;
                            mCurrentStreamIndex = 0;
                            mHasShownErrorDialog.set(false);

                            mActiveSubtitleCues.clear();
                            if (mSubtitleOverlay != null) {
                                mSubtitleOverlay.setVisibility(View.GONE);
                            }

                            String baseTitle = mMediaItem.getTitle();
                            if (baseTitle != null) {
                                // Strips a trailing season marker and everything after it, e.g.
                                // "Show S1E3" becomes "Show", giving "Show - S2E1" below.
                                baseTitle = baseTitle.replaceAll("(?i)\\s+S\\d+.*$", "").trim();
                            } else {
                                baseTitle = "Nexus TV";
                            }

                            mTitle = baseTitle + " - S" + finalSeason + "E" + finalEpisode;
                            mTransportControlGlue.setTitle(mTitle);

                            mPendingSeekPositionMs = nextSavedPos;
                            // Goes through playStreamUrl, so the next episode can again meet the
                            // VPN advisory and a pre-roll.
                            playStreamUrl(streamUrl);
                            Toast.makeText(getActivity(), "Playing " + mTitle, Toast.LENGTH_SHORT).show();

                            // Reapplied because the caption list changed and the cues were cleared
                            // above.
                            checkAndApplySavedSubtitlePreference();
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getActivity(), "No more episodes available.", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "playNextEpisode failed: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts what onPause and onStop stopped.
        mHandler.removeCallbacks(mProgressSaveRunnable);
        mHandler.postDelayed(mProgressSaveRunnable, PROGRESS_SAVE_INTERVAL_MS);
        if (!mActiveSubtitleCues.isEmpty()) {
            startSubtitleSync();
        }
        if (mIsVpnAdvisoryShowing) {
            mHandler.removeCallbacks(mVpnCountdownRunnable);
            mHandler.postDelayed(mVpnCountdownRunnable, 1000L);
        }
    }

    @Override
    public void onPause() {
        // The open played-time interval is closed before saving, and every loop is stopped before
        // the player is paused.
        super.onPause();
        if (mLastPlayingTimestamp > 0) {
            mTotalPlayedTimeMs += (System.currentTimeMillis() - mLastPlayingTimestamp);
            mLastPlayingTimestamp = 0;
        }
        if (!mIsAdPlaying) {
            saveCurrentProgress();
        }
        mHandler.removeCallbacks(mProgressSaveRunnable);
        mHandler.removeCallbacks(mSubtitleSyncRunnable);
        mHandler.removeCallbacks(mScrubAutoCommitRunnable);
        mHandler.removeCallbacks(mAdTickerRunnable);
        mHandler.removeCallbacks(mVpnCountdownRunnable);
        hideSeekIndicator();
        if (mExoPlayer != null) {
            mExoPlayer.pause();
        }
    }

    @Override
    public void onStop() {
        // Clears every pending runnable, including the quality watchdog and the controls hide;
        // onResume restarts progress saving, subtitle sync and the VPN countdown.
        super.onStop();
        mHandler.removeCallbacksAndMessages(null);
        hideSeekIndicator();
        hideAdOverlay();
        if (mSubtitleOverlay != null) {
            mSubtitleOverlay.setVisibility(View.GONE);
        }
        if (mExoPlayer != null) {
            mExoPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Progress is saved while the player still exists, and the player is then released and
        // nulled so late callbacks and runnables find no player.
        super.onDestroy();
        if (!mIsAdPlaying) {
            saveCurrentProgress();
        }
        mHandler.removeCallbacksAndMessages(null);
        hideSeekIndicator();
        hideAdOverlay();

        mActiveSubtitleCues.clear();
        if (mSubtitleOverlay != null) {
            mSubtitleOverlay.setVisibility(View.GONE);
        }

        if (mExoPlayer != null) {
            mExoPlayer.stop();
            mExoPlayer.release();
            mExoPlayer = null;
        }
    }

    /**
     * Id 2001 names the action, but onActionClicked matches it by reference to the instance the
     * glue created.
     */
    public static class NextEpisodeAction extends Action {
        public NextEpisodeAction(Context context) {
            super(2001L);
            setLabel1("Next Episode");
            setIcon(ContextCompat.getDrawable(context, R.drawable.ic_next_episode));
        }
    }

    /**
     * Adds seek, next-episode, caption and quality buttons to the Leanback controls row, blocks
     * them during ads, and pauses progress updates during ads and quality switches.
     */
    private static class CustomPlayerGlue extends PlaybackTransportControlGlue<LeanbackPlayerAdapter> {
        private final PlaybackVideoFragment fragment;

        private PlaybackControlsRow.RewindAction mRewindAction;
        private PlaybackControlsRow.FastForwardAction mFastForwardAction;
        private NextEpisodeAction mNextEpisodeAction;
        private PlaybackControlsRow.ClosedCaptioningAction mCcAction;
        private PlaybackControlsRow.HighQualityAction mQualityAction;

        public CustomPlayerGlue(Activity activity, LeanbackPlayerAdapter adapter, PlaybackVideoFragment fragment) {
            super(activity, adapter);
            this.fragment = fragment;
        }

        /**
         * Rewind is inserted at the front and fast-forward at index 2, so with a single existing
         * entry the row reads rewind, that entry, fast-forward; the other actions are appended
         * after them.
         */
        public void setupCustomActions(boolean isSeries) {
            ArrayObjectAdapter adapter = (ArrayObjectAdapter) getControlsRow().getPrimaryActionsAdapter();

            mRewindAction = new PlaybackControlsRow.RewindAction(getContext());
            // The labels match the ±10,000 ms steps passed to seekRelative in onActionClicked.
            mRewindAction.setLabel1("-10s");
            adapter.add(0, mRewindAction);

            mFastForwardAction = new PlaybackControlsRow.FastForwardAction(getContext());
            mFastForwardAction.setLabel1("+10s");
            adapter.add(2, mFastForwardAction);

            if (isSeries) {
                mNextEpisodeAction = new NextEpisodeAction(getContext());
                adapter.add(mNextEpisodeAction);
            }

            mCcAction = new PlaybackControlsRow.ClosedCaptioningAction(getContext());
            adapter.add(mCcAction);

            mQualityAction = new PlaybackControlsRow.HighQualityAction(getContext());
            adapter.add(mQualityAction);
        }

        @Override
        public void onActionClicked(Action action) {
            // Globally suppress manual actions during ad playback
            if (fragment != null && fragment.isAdPlaying()) {
                return;
            }

            if (action == mRewindAction) {
                if (fragment != null) {
                    fragment.seekRelative(-10000L);
                }
            } else if (action == mFastForwardAction) {
                if (fragment != null) {
                    fragment.seekRelative(10000L);
                }
            } else if (action == mCcAction) {
                if (fragment != null) {
                    fragment.showSubtitlePicker();
                }
            } else if (action == mQualityAction) {
                if (fragment != null) {
                    fragment.showQualityPicker();
                }
            } else if (action == mNextEpisodeAction) {
                if (fragment != null) {
                    fragment.playNextEpisode();
                }
            } else {
                super.onActionClicked(action);
            }
        }

        @Override
        protected void onUpdateProgress() {
            if (fragment != null && (fragment.mIsSwitchingQuality || fragment.isAdPlaying())) {
                return; // No position updates during ads or quality switches
            }
            try {
                super.onUpdateProgress();
            } catch (Throwable t) {
                Log.w("CustomPlayerGlue", "Suppressed progress update exception: " + t.getMessage());
            }
        }

        @Override
        protected void onPlayCompleted() {
            super.onPlayCompleted();
            if (fragment != null && !fragment.mIsSwitchingQuality) {
                fragment.onPlaybackCompleted();
            }
        }
    }
}
