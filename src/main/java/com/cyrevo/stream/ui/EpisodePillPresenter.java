/*
 * Builds fixed-size, focusable pill TextViews for a Leanback row of episodes, labels each with its
 * episode number and sends clicks to an optional listener. onCreateViewHolder makes each view with
 * its size, margins, background and focus-scale animation. onBindViewHolder sets the label and a
 * click handler that holds the bound item. onUnbindViewHolder clears both, so a recycled view
 * keeps no old episode.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.cyrevo.stream.R;
import com.cyrevo.stream.model.EpisodeItem;

/**
 * Custom Leanback Presenter for TV episode selector pills.
 * Scales the focused pill up slightly.
 */
public class EpisodePillPresenter extends Presenter {

    /**
     * May be null when built with the no-argument constructor; clicks then do nothing.
     */
    private final OnEpisodeClickListener mListener;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(EpisodeItem episode);
    }

    public EpisodePillPresenter() {
        this(null);
    }

    public EpisodePillPresenter(OnEpisodeClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Pill size in dp, turned into pixels with the display density; for example, 120 dp at density
     * 2.0 becomes 240 px.
     */
    private static final int PILL_WIDTH_DP = 120;
    private static final int PILL_HEIGHT_DP = 46;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int widthPx = (int) (PILL_WIDTH_DP * density);
        int heightPx = (int) (PILL_HEIGHT_DP * density);
        TextView textView = new TextView(context);
        // Both flags are set so the pill can take D-pad focus and also gains focus when touched.
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        
        // Apply custom stateful background selector
        textView.setBackground(ContextCompat.getDrawable(context, R.drawable.episode_pill_selector));
        
        // Setup layout params with fixed widths and margins
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(widthPx, heightPx);
        // The 6 dp margin is applied on every side; at density 2.0 that is 12 px each.
        int marginPx = (int) (6 * density);
        lp.setMargins(marginPx, marginPx, marginPx, marginPx);
        textView.setLayoutParams(lp);
        
        // Animated scale effect on focus change
        textView.setOnFocusChangeListener((v, hasFocus) -> {
            // A focused pill grows by 8% on both axes over 120 ms, and losing focus returns it to
            // 1.0; withLayer runs the animation on a hardware layer.
            float scale = hasFocus ? 1.08f : 1.0f;
            v.animate()
                .scaleX(scale)
                .scaleY(hasFocus ? 1.08f : 1.0f)
                .setDuration(120)
                .withLayer()
                .start();
        });
        
        return new ViewHolder(textView);
    }
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Items of any other type leave the view unchanged.
        if (!(item instanceof EpisodeItem)) return;
        
        EpisodeItem ep = (EpisodeItem) item;
        TextView textView = (TextView) viewHolder.view;
        // The label uses only the episode number; episode 3 shows "Episode 3".
        textView.setText("Episode " + ep.getEpisode());
        
        // Bind click listener
        textView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onEpisodeClick(ep);
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        TextView textView = (TextView) viewHolder.view;
        // Clearing the text and click handler drops the reference to the previously bound episode.
        textView.setText(null);
        textView.setOnClickListener(null);
    }
}
