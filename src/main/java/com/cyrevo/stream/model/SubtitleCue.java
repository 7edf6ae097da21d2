/*
 * Represents one cue with inclusive start and end times in milliseconds, as built by
 * SubtitleParser.
 */
package com.cyrevo.stream.model;

/**
 * One timed subtitle cue; text lines are joined with newlines.
 */
public class SubtitleCue {
    public final long startMs;
    public final long endMs;
    public final String text;

    public SubtitleCue(long startMs, long endMs, String text) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }

    public boolean matches(long positionMs) {
        // Both ends count. A cue from 1000 to 2000 matches at 1000 and at 2000.
        return positionMs >= startMs && positionMs <= endMs;
    }
}
