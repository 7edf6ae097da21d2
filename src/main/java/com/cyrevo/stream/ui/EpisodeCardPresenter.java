/*
 * Builds and fills Leanback ImageCardViews for EpisodeItem entries. The view's tag records the
 * last requested cover URL, so a rebind with the same URL skips Glide. Unbind clears the image and
 * tag so the card can be reused.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyrevo.stream.R;
import com.cyrevo.stream.model.EpisodeItem;

/**
 * Presenter for episode cards – displays the episode cover image
 * with episode number, title and season below it.
 * Uses 200dp wide × 120dp tall for an appropriately sized episode card.
 */
public class EpisodeCardPresenter extends Presenter {

    private static final int CARD_WIDTH_DP = 200;
    private static final int CARD_HEIGHT_DP = 120;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        // At density 2.0 the card image is 400×240 px.
        int cardWidthPx = (int) (CARD_WIDTH_DP * density);
        int cardHeightPx = (int) (CARD_HEIGHT_DP * density);

        ImageCardView cardView = new ImageCardView(context);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidthPx, cardHeightPx);
        cardView.setCardType(ImageCardView.CARD_TYPE_INFO_UNDER);
        cardView.setInfoAreaBackgroundColor(
                ContextCompat.getColor(context, R.color.card_background));

        // Focus scaling animation
        cardView.setOnFocusChangeListener((v, hasFocus) -> {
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
        if (!(item instanceof EpisodeItem)) return;
        EpisodeItem ep = (EpisodeItem) item;

        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Episode 3 titled "Pilot" in season 1 shows "Ep 3: Pilot" over "Season 1".
        cardView.setTitleText("Ep " + ep.getEpisode() + ": " + ep.getTitle());
        cardView.setContentText("Season " + ep.getSeason());

        // Load episode cover image only when the URL changed
        String currentLoadedUrl = (String) cardView.getTag();
        // Loads only when the cover is non-null and differs from the URL stored in the tag.
        if (ep.getCover() != null && !ep.getCover().equals(currentLoadedUrl)) {
            cardView.setTag(ep.getCover());

            // Decodes at a fixed 400×240 px whatever the screen density, using RGB_565 to halve
            // bitmap memory.
            Glide.with(cardView.getContext())
                    .load(ep.getCover())
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(400, 240)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .placeholder(R.drawable.poster_placeholder)
                    .error(R.drawable.poster_placeholder)
                    .into(cardView.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Resetting the tag means the next bind of this view loads its cover again.
        Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
        cardView.setTag(null);
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
