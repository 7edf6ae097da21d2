/*
 * Tests each NexusNetwork call against the TestBackend server, checking the path and query it
 * sends and the body it returns. It also checks that an error status or a non-JSON body makes the
 * call throw, and how stream URLs are cleaned up. takeRequest returns requests in the order they
 * arrived, so each path check pairs with the call just before it.
 */
package com.cyrevo.stream.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cyrevo.stream.TestBackend;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class NexusNetworkTest {
    @Rule
    public final TestBackend backend = new TestBackend();

    @Test
    public void eachCallAsksItsPathAndReturnsTheBody() throws Exception {
        // The default home response from TestBackend has "Top Picks" as its first section.
        assertEquals("Top Picks", NexusNetwork.getHomeData().getJSONArray("sections").getJSONObject(0).getString("title"));
        assertEquals("/api/home", backend.server.takeRequest().getPath());

        assertEquals("Edge Runner", NexusNetwork.search("edge runner").getJSONArray("items").getJSONObject(0).getString("title"));
        // The space in the query is sent as %20, not as "+".
        assertEquals("/api/search?q=edge%20runner", backend.server.takeRequest().getPath());

        // The override replaces the backend's detail answer for this one path.
        backend.overrides.put("/api/detail", TestBackend.json(new org.json.JSONObject().put("subject", "s1")));
        assertEquals("s1", NexusNetwork.getDetailData("s1").getString("subject"));
        assertEquals("/api/detail?id=s1", backend.server.takeRequest().getPath());

        assertEquals(2, NexusNetwork.getPlayData("s1", 1, 2, "path s1").getJSONArray("streams").length());
        // Parameters go in the order id, se, ep, detailPath, and the space in detailPath is
        // encoded as %20.
        assertEquals("/api/play?id=s1&se=1&ep=2&detailPath=path%20s1", backend.server.takeRequest().getPath());

        backend.overrides.put("/subs/en.srt", new MockResponse().setBody("1\n00:00:01,000 --> 00:00:02,000\nHi\n"));
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHi\n",
                NexusNetwork.fetchSubtitleText(backend.server.url("/subs/en.srt").toString()));
    }

    @Test
    public void errorStatusOrBadBodyThrows() {
        backend.overrides.put("/api/home", new MockResponse().setResponseCode(500));
        // A 500 status throws IOException, while an HTML body with a 200 status gets through the
        // request and fails in JSON parsing.
        assertThrows(IOException.class, NexusNetwork::getHomeData);
        backend.overrides.put("/api/search", new MockResponse().setBody("<html>"));
        assertThrows(JSONException.class, () -> NexusNetwork.search("x"));
        // Nothing is registered for /subs/none.vtt, and the subtitle fetch reports that as an
        // IOException.
        assertThrows(IOException.class, () -> NexusNetwork.fetchSubtitleText(backend.server.url("/subs/none.vtt").toString()));
    }

    @Test
    public void streamUrlsAreTrimmedAndSpacesEscaped() {
        // Surrounding spaces are trimmed and inner spaces become %20. Null gives "", not an
        // exception.
        assertEquals("http://h/a%20b.mp4", NexusNetwork.sanitizeStreamUrl("  http://h/a b.mp4 "));
        assertEquals("", NexusNetwork.sanitizeStreamUrl(null));
    }
}
