/*
 * Tests SubtitleParser.parse on SRT and WebVTT text. The cases cover CRLF line endings, multi-line
 * cue text, timestamps past an hour, the optional VTT hour field and cue settings, and headers and
 * NOTE blocks. They also check that malformed or backwards cues are dropped.
 */
package com.cyrevo.stream.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrevo.stream.model.SubtitleCue;

import org.junit.Test;

import java.util.List;

public class SubtitleParserTest {

    @Test
    public void parsesSrtCuesWithMultiLineText() {
        List<SubtitleCue> cues = SubtitleParser.parse("1\r\n00:00:01,500 --> 00:00:03,000\r\nHello\r\nthere\r\n\r\n"
                + "2\r\n01:02:03,004 --> 01:02:04,000\r\nBye\r\n");
        assertEquals(2, cues.size());
        assertEquals(1500, cues.get(0).startMs);
        assertEquals(3000, cues.get(0).endMs);
        assertEquals("Hello\nthere", cues.get(0).text);
        // 01:02:03,004 is 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004 ms.
        assertEquals(3_723_004, cues.get(1).startMs);
        assertTrue(cues.get(0).matches(2000));
        // 2000 lies inside the 1500 to 3000 ms cue, while 3001 lies just past its end.
        assertFalse(cues.get(0).matches(3001));
    }

    @Test
    public void parsesWebVttInBothTimestampStylesAndSkipsHeaderAndNotes() {
        // 00:01.250 has no hour field and is read as 1250 ms. The cue settings after the timing
        // and the identifier line intro before it are left out of the text.
        List<SubtitleCue> cues = SubtitleParser.parse("WEBVTT\n\nNOTE made by hand\n\nintro\n00:01.250 --> 00:02.000 align:start\nOne\n\n"
                + "00:00:05.000 --> 00:00:06.500\nTwo\n");
        assertEquals(2, cues.size());
        assertEquals(1250, cues.get(0).startMs);
        assertEquals("One", cues.get(0).text);
        assertEquals(6500, cues.get(1).endMs);
    }

    @Test
    public void skipsBrokenBlocksAndGivesNothingForBlankText() {
        List<SubtitleCue> cues = SubtitleParser.parse("1\n00:00:xx,000 --> 00:00:02,000\nBroken\n\n"
                + "2\n00:00:05,000 --> 00:00:04,000\nBackwards\n\n3\n00:00:07,000 --> 00:00:08,000\nGood\n");
        assertEquals(1, cues.size());
        assertEquals("Good", cues.get(0).text);
        // Null input and whitespace-only input both give an empty list, not null.
        assertTrue(SubtitleParser.parse(null).isEmpty());
        assertTrue(SubtitleParser.parse("  \n").isEmpty());
    }
}
