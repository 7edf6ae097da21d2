/*
 * Holds one resolved VAST ad: the chosen media file URL, its playback duration, a click-through
 * link and seven lists of tracking beacon URLs, one for each playback event. The add methods trim
 * each URL and drop null or blank ones. Each event has a matching once-only flag: a caller reports
 * an event by calling its checkAndSet method and firing the list when it returns true. mergeFrom
 * appends a wrapper ad's lists onto this ad, so the inline ad and its wrappers report together.
 */
package com.cyrevo.stream.ads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight VAST ad model: media file, duration, click-through and tracking beacon URLs.
 */
public class VastModel implements Serializable {
    /**
     * Stays null until set; isValid depends only on this field.
     */
    private String mediaFileUrl;
    private long durationMs = 15000; // Default to 15s if not specified in XML
    private String clickThroughUrl;

    /**
     * Getters return these live lists rather than copies, so anything a caller adds or removes
     * shows up here and in later merges.
     */
    private final List<String> impressionUrls = new ArrayList<>();
    private final List<String> startUrls = new ArrayList<>();
    private final List<String> firstQuartileUrls = new ArrayList<>();
    private final List<String> midpointUrls = new ArrayList<>();
    private final List<String> thirdQuartileUrls = new ArrayList<>();
    private final List<String> completeUrls = new ArrayList<>();
    private final List<String> skipUrls = new ArrayList<>();

    // Fired flags so each tracking event is reported only once
    private boolean impressionFired = false;
    /**
     * Each flag starts false and is flipped once by its checkAndSet method; nothing in this class
     * clears it again.
     */
    private boolean startFired = false;
    private boolean firstQuartileFired = false;
    private boolean midpointFired = false;
    private boolean thirdQuartileFired = false;
    private boolean completeFired = false;
    private boolean skipFired = false;

    /**
     * Duration and beacons play no part in validity: a model with a media URL of "   " is invalid
     * even if every beacon list is filled.
     */
    public boolean isValid() {
        return mediaFileUrl != null && !mediaFileUrl.trim().isEmpty();
    }

    public String getMediaFileUrl() {
        return mediaFileUrl;
    }

    public void setMediaFileUrl(String mediaFileUrl) {
        this.mediaFileUrl = mediaFileUrl;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /**
     * Zero or negative values are ignored, so setDurationMs(0) keeps the previous value, for
     * example the 15000 default.
     */
    public void setDurationMs(long durationMs) {
        if (durationMs > 0) {
            this.durationMs = durationMs;
        }
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    // --- Tracking Beacon Sets ---

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    /**
     * Stores the trimmed form, so a blank entry such as "  " is dropped, not stored as an empty
     * string.
     */
    public void addImpressionUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            impressionUrls.add(url.trim());
        }
    }

    public List<String> getStartUrls() {
        return startUrls;
    }

    public void addStartUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            startUrls.add(url.trim());
        }
    }

    public List<String> getFirstQuartileUrls() {
        return firstQuartileUrls;
    }

    public void addFirstQuartileUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            firstQuartileUrls.add(url.trim());
        }
    }

    public List<String> getMidpointUrls() {
        return midpointUrls;
    }

    public void addMidpointUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            midpointUrls.add(url.trim());
        }
    }

    public List<String> getThirdQuartileUrls() {
        return thirdQuartileUrls;
    }

    public void addThirdQuartileUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            thirdQuartileUrls.add(url.trim());
        }
    }

    public List<String> getCompleteUrls() {
        return completeUrls;
    }

    public void addCompleteUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            completeUrls.add(url.trim());
        }
    }

    public List<String> getSkipUrls() {
        return skipUrls;
    }

    public void addSkipUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            skipUrls.add(url.trim());
        }
    }

    // --- Once-only Firing Flags ---

    public boolean checkAndSetImpressionFired() {
        // Returns true on the first call only, then false on every later call, letting the caller
        // fire the impression list exactly once per model.
        if (!impressionFired) {
            impressionFired = true;
            return true;
        }
        return false;
    }

    public boolean checkAndSetStartFired() {
        if (!startFired) {
            startFired = true;
            return true;
        }
        return false;
    }

    public boolean checkAndSetFirstQuartileFired() {
        if (!firstQuartileFired) {
            firstQuartileFired = true;
            return true;
        }
        return false;
    }

    public boolean checkAndSetMidpointFired() {
        if (!midpointFired) {
            midpointFired = true;
            return true;
        }
        return false;
    }

    public boolean checkAndSetThirdQuartileFired() {
        if (!thirdQuartileFired) {
            thirdQuartileFired = true;
            return true;
        }
        return false;
    }

    public boolean checkAndSetCompleteFired() {
        if (!completeFired) {
            completeFired = true;
            return true;
        }
        return false;
    }

    public boolean checkAndSetSkipFired() {
        if (!skipFired) {
            skipFired = true;
            return true;
        }
        return false;
    }

    /**
     * Merges the tracking beacon URLs from a parent (wrapper) ad into this child ad.
     */
    public void mergeFrom(VastModel wrapper) {
        // A null wrapper leaves this ad unchanged; otherwise the wrapper's entries are appended
        // after this ad's own entries in each list.
        if (wrapper == null) return;
        impressionUrls.addAll(wrapper.impressionUrls);
        startUrls.addAll(wrapper.startUrls);
        firstQuartileUrls.addAll(wrapper.firstQuartileUrls);
        midpointUrls.addAll(wrapper.midpointUrls);
        thirdQuartileUrls.addAll(wrapper.thirdQuartileUrls);
        completeUrls.addAll(wrapper.completeUrls);
        skipUrls.addAll(wrapper.skipUrls);

        // Keep child click-through if present, otherwise inherit from wrapper
        if (clickThroughUrl == null || clickThroughUrl.isEmpty()) {
            // An empty string counts as missing here. When several wrappers are merged in turn,
            // the first one with a non-empty click-through sets it and later merges leave it
            // alone.
            clickThroughUrl = wrapper.clickThroughUrl;
        }
    }
}
