/*
 * Describes one episode of a series by its season and episode numbers, with a changeable title and
 * cover. The short constructor takes the subject id and detail path from the series item, using ""
 * when that item is null. The long constructor lets an episode carry its own values. getId packs
 * the two numbers into one long, so it can serve as a stable id for each season and episode.
 */
package com.cyrevo.stream.model;

/**
 * One episode of a series: its season and episode numbers, title and still, and the subject id
 * and detail path that its play data is fetched with.
 */
public class EpisodeItem {

    private final MediaItem seriesItem;
    private final int season;
    private final int episode;
    private final String subjectId;
    private final String detailPath;
    private String title;
    private String cover;

    public EpisodeItem(MediaItem seriesItem, int season, int episode, String title, String cover) {
        this(seriesItem, season, episode, title, cover,
                seriesItem != null ? seriesItem.getId() : "",
                seriesItem != null ? seriesItem.getDetailPath() : "");
    }

    public EpisodeItem(MediaItem seriesItem, int season, int episode, String title, String cover,
                       String subjectId, String detailPath) {
        this.seriesItem = seriesItem;
        this.season = season;
        this.episode = episode;
        this.title = title;
        this.cover = cover;
        this.subjectId = subjectId;
        this.detailPath = detailPath;
    }

    /** Unique per season and episode. */
    public long getId() {
        // The season fills the high 32 bits and the episode the low 32. The mask stops a negative
        // episode from spreading its sign into the season bits. For example, season 2 episode 5
        // gives 8589934597.
        return ((long) season << 32) | (episode & 0xffffffffL);
    }

    public MediaItem getSeriesItem() { return seriesItem; }
    public int getSeason() { return season; }
    public int getEpisode() { return episode; }
    public String getSubjectId() { return subjectId; }
    public String getDetailPath() { return detailPath; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
}
