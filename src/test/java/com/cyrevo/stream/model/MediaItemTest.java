/*
 * Checks that MediaItem.fromJson reads a backend-shaped object and turns null into an empty item.
 */
package com.cyrevo.stream.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class MediaItemTest {

    @Test
    public void readsBackendItemKeepingAnObjectCoverAsJson() throws Exception {
        // A numeric subjectId reads as the string "42", subjectType 2 marks a series, a JSON null
        // genre becomes "", and an object cover is kept as JSON text that parses back.
        MediaItem item = MediaItem.fromJson(new JSONObject()
                .put("subjectId", 42).put("subjectType", 2).put("title", "Show").put("genre", JSONObject.NULL)
                .put("duration", 45).put("cover", new JSONObject().put("url", "https://img/c.jpg")));
        assertEquals("42", item.getId());
        assertTrue(item.isSeries());
        assertEquals("", item.getGenre());
        assertEquals(45, item.getDuration());
        assertEquals("https://img/c.jpg", new JSONObject(item.getCover()).getString("url"));
    }

    @Test
    public void nullGivesAnEmptyItem() {
        // Null input throws nothing: the string fields are "" and the subject type is 0.
        MediaItem item = MediaItem.fromJson(null);
        assertEquals("", item.getId());
        assertEquals("", item.getReleaseDate());
        assertEquals("", item.getScore());
        assertEquals(0, item.getSubjectType());
    }
}
