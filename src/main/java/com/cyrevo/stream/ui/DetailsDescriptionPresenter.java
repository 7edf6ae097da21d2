/*
 * Fills the details screen's title, subtitle and body text from a MediaItem. The subtitle joins
 * only the non-empty fields in a fixed order.
 */
package com.cyrevo.stream.ui;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.cyrevo.stream.model.MediaItem;

/**
 * Description presenter for media details screen.
 * Shows Title > Meta (year/genre/score/duration) > Synopsis.
 */
public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder vh, Object item) {
        if (!(item instanceof MediaItem)) return;
        MediaItem mediaItem = (MediaItem) item;

        vh.getTitle().setText(mediaItem.getTitle());

        // Build meta line: year • genre • ★ score • duration
        StringBuilder sub = new StringBuilder();
        // A full line reads "2020  •  Drama  •  ★ 7.8  •  120 min". The star is added only
        // together with a separator.
        if (!mediaItem.getReleaseDate().isEmpty()) {
            sub.append(mediaItem.getReleaseDate());
        }
        if (!mediaItem.getGenre().isEmpty()) {
            if (sub.length() > 0) sub.append("  •  ");
            sub.append(mediaItem.getGenre());
        }
        if (!mediaItem.getScore().isEmpty()) {
            if (sub.length() > 0) sub.append("  •  ★ ");
            sub.append(mediaItem.getScore());
        }
        if (mediaItem.getDuration() > 0) {
            if (sub.length() > 0) sub.append("  •  ");
            sub.append(mediaItem.getDuration()).append(" min");
        }
        vh.getSubtitle().setText(sub.toString());

        // Synopsis with fallback
        String body = mediaItem.getDescription();
        // A null or empty description shows the fixed fallback text.
        if (body == null || body.isEmpty()) {
            body = "No synopsis available.";
        }
        vh.getBody().setText(body);
    }
}
