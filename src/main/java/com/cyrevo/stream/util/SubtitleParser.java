/*
 * parse first normalises the text: it drops byte order marks and turns every line ending into
 * "\n". Each block may place its timing line first (WebVTT without an id) or second (after an SRT
 * number or a cue id). The end time keeps only its first token, so WebVTT cue settings are
 * ignored. A cue is kept only when both times parse, the end is not before the start, and at least
 * one text line follows.
 */
package com.cyrevo.stream.util;

import com.cyrevo.stream.model.SubtitleCue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SRT and WebVTT text into cues. Blocks are separated by blank lines; a block without a
 * valid "start --> end" line (the WEBVTT header, NOTE and STYLE blocks, broken cues) is skipped.
 */
public final class SubtitleParser {

    /** HH:MM:SS,mmm (SRT), HH:MM:SS.mmm and MM:SS.mmm (WebVTT). */
    private static final Pattern TIME = Pattern.compile("(?:(\\d+):)?(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    private SubtitleParser() {
    }

    public static List<SubtitleCue> parse(String body) {
        List<SubtitleCue> cues = new ArrayList<>();
        if (body == null || body.trim().isEmpty()) return cues;

        // Normalising line endings first lets one "\n" split handle files from Windows, old Mac
        // and Unix alike.
        String normalized = body.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
        // Blank lines that contain only whitespace also separate blocks.
        for (String block : normalized.split("\n\\s*\n")) {
            String[] lines = block.trim().split("\n");
            int timing = -1;
            for (int i = 0; i < lines.length && i < 2; i++) {
                if (lines[i].contains("-->")) {
                    timing = i;
                    break;
                }
            }
            // A NOTE block is skipped even if its first lines contain "-->".
            if (timing < 0 || lines[0].startsWith("NOTE")) continue;

            String[] range = lines[timing].split("-->");
            long start = toMs(range[0].trim());
            // A timing line with nothing after "-->" leaves a single part, so end is -1 and the
            // block is skipped.
            long end = range.length > 1 ? toMs(range[1].trim().split("\\s+")[0]) : -1;
            if (start < 0 || end < start) continue;

            StringBuilder text = new StringBuilder();
            for (int i = timing + 1; i < lines.length; i++) {
                if (text.length() > 0) text.append('\n');
                text.append(lines[i].trim());
            }
            if (text.length() > 0) cues.add(new SubtitleCue(start, end, text.toString()));
        }
        return cues;
    }

    private static long toMs(String stamp) {
        Matcher m = TIME.matcher(stamp);
        if (!m.matches()) return -1;
        long hours = m.group(1) != null ? Long.parseLong(m.group(1)) : 0;
        // Pads short fractions on the right. For example, "5" becomes "500" and "45" becomes
        // "450", so ",5" means 500 ms, not 5.
        String ms = (m.group(4) + "00").substring(0, 3);
        // For example, "00:01:02,500" gives ((0·60+1)·60+2)·1000+500 = 62500. "01:02.345" has no
        // hour group and gives 62345.
        return ((hours * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                + Long.parseLong(ms);
    }
}
