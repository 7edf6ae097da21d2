/*
 * Binds episode entries to focusable cards in a Leanback row, filling the title, badge, season and
 * episode text, the cover image and the watch indicators. Watch state comes from the watchlist
 * store, keyed by the episode's subject id with the series id as fallback, and the duration comes
 * from the parent series item. Unbinding clears the click listener, image request, cover tag and
 * indicators, so a recycled holder starts blank. Clicks go to the listener given at construction,
 * which may be null.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.EpisodeItem;
import com.cyrevo.stream.model.MediaItem;

public class TvEpisodePresenter extends Presenter {
    private final OnEpisodeClickListener mListener;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(EpisodeItem episode);
    }

    public TvEpisodePresenter(OnEpisodeClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Looks up the card's child views once per inflated layout, so binding avoids repeated
     * lookups.
     */
    public static class ViewHolder extends Presenter.ViewHolder {
        public final LinearLayout tvCell;
        public final ImageView tvEpisodeStill;
        public final ProgressBar tvEpisodeProgress;
        public final FrameLayout tvEpisodeSeen;
        public final TextView tvEpisodePillBadge;
        public final TextView tvEpisodeTitle;
        public final TextView tvEpisodeMeta;

        public ViewHolder(View view) {
            super(view);
            tvCell = (LinearLayout) view.findViewById(R.id.tvCell);
            tvEpisodeStill = (ImageView) view.findViewById(R.id.tvEpisodeStill);
            tvEpisodeProgress = (ProgressBar) view.findViewById(R.id.tvEpisodeProgress);
            tvEpisodeSeen = (FrameLayout) view.findViewById(R.id.tvEpisodeSeen);
            tvEpisodePillBadge = (TextView) view.findViewById(R.id.tvEpisodePillBadge);
            tvEpisodeTitle = (TextView) view.findViewById(R.id.tvEpisodeTitle);
            tvEpisodeMeta = (TextView) view.findViewById(R.id.tvEpisodeMeta);
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context ctx = parent.getContext();
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_tv_episode, parent, false);
        ViewHolder vh = new ViewHolder(v);
        
        // Add smooth focus scaling effect for Android TV
        vh.tvCell.setOnFocusChangeListener((view, hasFocus) -> {
            // The animation scales the whole cell, enlarging it by 5% over 150 ms on focus and
            // returning it to normal size when focus leaves.
            view.animate()
                .scaleX(hasFocus ? 1.05f : 1.0f)
                .scaleY(hasFocus ? 1.05f : 1.0f)
                .setDuration(150)
                .start();
        });
        
        return vh;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        if (!(item instanceof EpisodeItem)) return;
        EpisodeItem ep = (EpisodeItem) item;
        ViewHolder vh = (ViewHolder) viewHolder;
        Context ctx = vh.view.getContext();

        // Set Title
        String title = ep.getTitle();
        // A literal "null" string counts as a missing title, so episode 3 with no title shows
        // "Episode 3".
        if (title == null || title.trim().isEmpty() || title.equalsIgnoreCase("null")) {
            title = "Episode " + ep.getEpisode();
        }
        vh.tvEpisodeTitle.setText(title);

        // Set Badge Text
        if (vh.tvEpisodePillBadge != null) {
            vh.tvEpisodePillBadge.setText("EP " + ep.getEpisode());
        }

        // Set Metadata
        String meta = "Season " + ep.getSeason() + " • Episode " + ep.getEpisode();
        vh.tvEpisodeMeta.setText(meta);

        // Load Cover Image
        String coverUrl = ep.getCover();
        // The tag holds the URL last requested for this view, so rebinding the same URL skips a
        // new Glide request. Unbind resets the tag, so a recycled view reloads. A null cover
        // issues no request at all.
        String tag = (String) vh.tvEpisodeStill.getTag();
        if (coverUrl != null && !coverUrl.equals(tag)) {
            vh.tvEpisodeStill.setTag(coverUrl);
            Glide.with(ctx)
                    .load(coverUrl)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(480, 270)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .placeholder(R.drawable.poster_placeholder)
                    .error(R.drawable.poster_placeholder)
                    .into(vh.tvEpisodeStill);
        }

        // Set Watched Progress Indicator
        MediaItem seriesItem = ep.getSeriesItem();
        long posMs = 0;
        long durMs = 0;
        boolean isWatched = false;
        
        if (seriesItem != null) {
            String epSubId = (ep.getSubjectId() != null && !ep.getSubjectId().isEmpty()) ? ep.getSubjectId() : seriesItem.getId();
            posMs = WatchlistManager.getInstance(ctx).getProgress(epSubId, ep.getSeason(), ep.getEpisode());
            durMs = seriesItem.getDurationMs();
            isWatched = WatchlistManager.getInstance(ctx).isWatched(epSubId);
            // Passing 90% of the duration counts as watched. With a duration of 3,600,000 ms, any
            // position from 3,240,000 ms sets the flag, computed by multiplying before dividing.
            if (durMs > 0 && posMs >= durMs * 9 / 10) {
                isWatched = true;
            }
        }

        if (isWatched) {
            vh.tvEpisodeSeen.setVisibility(View.VISIBLE);
        } else {
            vh.tvEpisodeSeen.setVisibility(View.GONE);
        }

        // The bar shows only partial progress; it is hidden for a watched episode, an unknown
        // duration or no saved position.
        if (durMs > 0 && posMs > 0 && !isWatched) {
            // Progress is in thousandths, capped at 1000, so 900,000 ms of 3,600,000 ms gives 250.
            int progress = (int) Math.min(1000, (posMs * 1000) / durMs);
            vh.tvEpisodeProgress.setProgress(progress);
            vh.tvEpisodeProgress.setVisibility(View.VISIBLE);
        } else {
            vh.tvEpisodeProgress.setVisibility(View.GONE);
        }

        // Click handler
        vh.tvCell.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onEpisodeClick(ep);
            }
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ViewHolder vh = (ViewHolder) viewHolder;
        // Removing the listener and clearing the Glide request stop a recycled holder from firing
        // for, or receiving an image meant for, its previous episode.
        vh.tvCell.setOnClickListener(null);
        Glide.with(vh.view.getContext()).clear(vh.tvEpisodeStill);
        vh.tvEpisodeStill.setTag(null);
        vh.tvEpisodeProgress.setVisibility(View.GONE);
        vh.tvEpisodeSeen.setVisibility(View.GONE);
    }
}
