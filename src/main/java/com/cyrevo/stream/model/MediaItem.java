/*
 * Holds one catalog title, built from backend JSON by fromJson and written back by toJson. The two
 * use the same keys, so WatchlistManager can store items and read them back with their playback
 * fields. It is Serializable so it can go into intents. Setters and fromJson turn null strings
 * into "", so string getters never return null. copy gives an independent item, for example before
 * saveToHistory changes position and timestamp in place.
 */
package com.cyrevo.stream.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One catalog title (movie or series). It travels between screens in intents as "MEDIA_ITEM" and
 * is stored with its playback progress by WatchlistManager. String fields are never null.
 */
public class MediaItem implements Serializable, Cloneable {

    /**
     * Fixed, so an item serialized into an intent keeps the same class version while this class
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Filled from the JSON key "subjectId", not "id", in both fromJson and toJson.
     */
    private String id = "";
    private String title = "";
    private String description = "";
    private String genre = "";
    private String releaseDate = "";
    private String score = "";
    private String cover = "";
    private String detailPath = "";
    /** 1 movie, 2 series. */
    private int subjectType;
    /** Minutes. */
    private int duration;
    private int season;
    private int episode;
    /**
     * Playback fields are not sent by the backend; they come back only from items WatchlistManager
     * stored.
     */
    private long playbackPositionMs;
    private long durationMs;
    private long timestamp;

    /**
     * Reads a backend item, or an item stored by WatchlistManager with its progress fields. A null
     * object gives an empty item. A cover sent as an object is kept as its JSON text.
     */
    public static MediaItem fromJson(JSONObject json) {
        MediaItem item = new MediaItem();
        if (json == null) return item;
        item.id = text(json, "subjectId");
        item.title = text(json, "title");
        item.description = text(json, "description");
        item.genre = text(json, "genre");
        item.releaseDate = text(json, "releaseDate");
        item.score = text(json, "score");
        Object cover = json.opt("cover");
        // Once kept as text, the cover goes back out through toJson as a string. Later reads see a
        // string, not an object.
        item.cover = cover instanceof JSONObject ? cover.toString() : text(json, "cover");
        item.detailPath = text(json, "detailPath");
        // A missing key gives 0, which isSeries treats as not a series.
        item.subjectType = json.optInt("subjectType", 0);
        item.duration = json.optInt("duration", 0);
        item.season = json.optInt("season", 0);
        item.episode = json.optInt("episode", 0);
        item.playbackPositionMs = json.optLong("playbackPositionMs", 0L);
        item.durationMs = json.optLong("durationMs", 0L);
        item.timestamp = json.optLong("timestamp", 0L);
        return item;
    }

    private static String text(JSONObject json, String key) {
        // Android's optString turns JSON null into the text "null", so missing and null keys are
        // checked first and become "".
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    /** The form fromJson reads back, progress fields included. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("subjectId", id)
                .put("title", title)
                .put("description", description)
                .put("genre", genre)
                .put("releaseDate", releaseDate)
                .put("score", score)
                .put("cover", cover)
                .put("detailPath", detailPath)
                .put("subjectType", subjectType)
                .put("duration", duration)
                .put("season", season)
                .put("episode", episode)
                .put("playbackPositionMs", playbackPositionMs)
                .put("durationMs", durationMs)
                .put("timestamp", timestamp);
    }

    /** A separate item with the same fields; all of them are values, so nothing is shared. */
    public MediaItem copy() {
        try {
            // A shallow clone is enough, because every field is a primitive or an immutable
            // String.
            return (MediaItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public boolean isSeries() {
        return subjectType == 2;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id != null ? id : ""; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title != null ? title : ""; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description != null ? description : ""; }

    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre != null ? genre : ""; }

    public String getReleaseDate() { return releaseDate; }

    public String getScore() { return score; }
    public void setScore(String score) { this.score = score != null ? score : ""; }

    public String getCover() { return cover; }

    public String getDetailPath() { return detailPath; }
    public void setDetailPath(String detailPath) { this.detailPath = detailPath != null ? detailPath : ""; }

    public int getSubjectType() { return subjectType; }
    public void setSubjectType(int subjectType) { this.subjectType = subjectType; }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public int getSeason() { return season; }
    public void setSeason(int season) { this.season = season; }

    public int getEpisode() { return episode; }
    public void setEpisode(int episode) { this.episode = episode; }

    public long getPlaybackPositionMs() { return playbackPositionMs; }
    public void setPlaybackPositionMs(long playbackPositionMs) { this.playbackPositionMs = playbackPositionMs; }

    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
