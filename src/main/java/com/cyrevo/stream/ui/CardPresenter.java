/*
 * Builds and fills Leanback ImageCardViews for MediaItem posters. onCreateViewHolder sizes the
 * card from dp, adds a hidden 4dp progress bar and a focus zoom. onBindViewHolder sets the title
 * and a meta line, shows watch progress from the item or from WatchlistManager, and loads the
 * cover with Glide. The view's tag holds the last requested cover URL, so rebinding the same URL
 * skips reloading. onUnbindViewHolder clears the tag and the image so a recycled card starts
 * fresh.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;

import org.json.JSONObject;

/**
 * Presenter for movie poster cards shown in the Leanback grid views.
 * Uses Glide for loading movie cover images with center-crop and no animation.
 * Supports focus scaling animation (1.0f → 1.08f).
 * Displays a subtle progress bar at the bottom of the card.
 */
public class CardPresenter extends Presenter {

    /** Poster card dimensions in dp (movie/series poster aspect ratio 2:3). */
    private static final int CARD_WIDTH_DP = 160;
    private static final int CARD_HEIGHT_DP = 240;

    /**
     * Pixel sizes written by every onCreateViewHolder call and shared by all holders, so the last
     * parent's density wins. Bind reads them as the Glide decode size.
     */
    private int cardWidthPx;
    private int cardHeightPx;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        // At density 2.0 this gives 320×480 px.
        cardWidthPx = (int) (CARD_WIDTH_DP * density);
        cardHeightPx = (int) (CARD_HEIGHT_DP * density);

        ImageCardView cardView = new ImageCardView(context);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidthPx, cardHeightPx);
        cardView.setCardType(ImageCardView.CARD_TYPE_INFO_UNDER);
        cardView.setInfoAreaBackgroundColor(ContextCompat.getColor(context, R.color.card_background));

        // ── Progress bar at bottom of card ──
        ProgressBar progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        // This id is how bind and unbind find the bar again with findViewById.
        progressBar.setId(R.id.card_progress_bar);
        // Progress is stored as a whole percentage from 0 to 100.
        progressBar.setMax(100);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_bar_red));
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams pbLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (4 * density));
        pbLp.gravity = android.view.Gravity.BOTTOM;
        cardView.addView(progressBar, pbLp);

        // ── Focus scaling animation ──
        cardView.setOnFocusChangeListener((v, hasFocus) -> {
            // Zooms the focused card by 8% over 150 ms. withLayer uses a hardware layer while the
            // animation runs.
            v.animate()
                    .scaleX(hasFocus ? 1.08f : 1.0f)
                    .scaleY(hasFocus ? 1.08f : 1.0f)
                    .setDuration(150)
                    .withLayer()
                    .start();
        });

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Items that are not MediaItems are ignored, so a recycled card keeps its earlier content.
        if (!(item instanceof MediaItem)) return;
        MediaItem mediaItem = (MediaItem) item;

        ImageCardView cardView = (ImageCardView) viewHolder.view;
        cardView.setTitleText(mediaItem.getTitle());

        // Build meta text: genre • releaseDate
        String metaText = mediaItem.getGenre();
        // Genre "Action" and date "2020" give "Action • 2020". An empty genre leaves just "2020".
        if (mediaItem.getReleaseDate() != null && !mediaItem.getReleaseDate().isEmpty()) {
            metaText += (metaText.isEmpty() ? "" : " \u2022 ") + mediaItem.getReleaseDate();
        }

        // Season/Episode badge for series
        if (mediaItem.getSubjectType() == 2) {
            // Season 2, episode 5 becomes "S2 E5 • Action • 2020". If either value is zero or
            // less, the badge is "Series".
            String seText = mediaItem.getSeason() > 0 && mediaItem.getEpisode() > 0
                    ? "S" + mediaItem.getSeason() + " E" + mediaItem.getEpisode()
                    : "Series";
            metaText = seText + (metaText.isEmpty() ? "" : " \u2022 " + metaText);
        }
        cardView.setContentText(metaText);

        // ── Progress bar update ──
        ProgressBar progressBar = cardView.findViewById(R.id.card_progress_bar);
        if (progressBar != null) {
            long pos = mediaItem.getPlaybackPositionMs();
            long dur = mediaItem.getDurationMs();
            // When the item carries no position, the progress saved by WatchlistManager for this
            // id, season and episode is used.
            if (pos <= 0) {
                pos = WatchlistManager.getInstance(cardView.getContext())
                        .getProgress(mediaItem.getId(), mediaItem.getSeason(), mediaItem.getEpisode());
            }
            if (dur <= 0 && mediaItem.getDuration() > 0) {
                // getDuration is in minutes, so 90 becomes 5,400,000 ms.
                dur = mediaItem.getDuration() * 60L * 1000L;
            }
            if (dur > 0 && pos > 0) {
                // A position of 2,700,000 ms against 5,400,000 ms gives 50. The result is clamped
                // to 0–100, and pos*100 is computed in long.
                int progress = (int) Math.min(100, Math.max(0, (pos * 100) / dur));
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        // Load cover image using Glide with optimizations
        String currentLoadedUrl = (String) cardView.getTag();
        
        // Robust URL extraction (cover field could be a JSON string from API)
        String coverUrl = mediaItem.getCover();
        // A cover that starts with "{" is parsed as JSON and its "url" field is used. Parse
        // failure gives "", which shows the placeholder.
        if (coverUrl != null && coverUrl.startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(coverUrl);
                coverUrl = obj.optString("url", "");
            } catch (Exception e) {
                coverUrl = "";
            }
        }
        if (coverUrl != null) {
            coverUrl = coverUrl.trim();
            if (coverUrl.startsWith("http://")) {
                coverUrl = "https://" + coverUrl.substring(7);
            }
        }

        if (coverUrl != null && !coverUrl.isEmpty()) {
            // Only reload if URL changed to prevent flickering
            if (!coverUrl.equals(currentLoadedUrl) || cardView.getMainImageView().getDrawable() == null) {
                cardView.setTag(coverUrl);
                
                // Falls back to 160×240 raw pixels if the sizes are still zero.
                int targetWidth = cardWidthPx > 0 ? cardWidthPx : 160;
                int targetHeight = cardHeightPx > 0 ? cardHeightPx : 240;

                // RGB_565 uses half the memory of ARGB_8888. override decodes at card size, and
                // dontAnimate skips the crossfade.
                Glide.with(cardView.getContext())
                        .load(coverUrl)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(targetWidth, targetHeight)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .dontAnimate()
                        .placeholder(R.drawable.poster_placeholder)
                        .error(R.drawable.poster_placeholder)
                        .into(cardView.getMainImageView());
            }
        } else {
            // Null/empty URL - prevent recycled image flicker
            cardView.setTag(null);
            // Clearing cancels any pending load, so an earlier request cannot land on this
            // recycled card.
            Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
            cardView.getMainImageView().setImageResource(R.drawable.poster_placeholder);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Cancels loading and resets the tag, so the next bind always reloads even the same URL.
        Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
        cardView.setTag(null);
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
        // Reset progress bar
        ProgressBar progressBar = cardView.findViewById(R.id.card_progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
