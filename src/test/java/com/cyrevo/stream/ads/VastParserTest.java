/*
 * Tests VastParser against a MockWebServer whose dispatcher serves one inline ad, a two-step
 * wrapper chain ending at that ad, and a wrapper that points to itself, recording every path
 * requested. resolve() runs fetchAndParse and blocks until either callback stores its result. The
 * tests cover which media file is picked, duration parsing, how wrapper impressions merge into the
 * inline ad, the redirect hop limit, the immediate failure on an empty tag, beacon firing and the
 * once-only flags of VastModel.
 */
package com.cyrevo.stream.ads;

import static com.cyrevo.stream.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled on the server's dispatch thread and read by the test thread, so both sides
     * synchronize on the list.
     */
    private final List<String> paths = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (paths) {
                    paths.add(request.getPath());
                }
                switch (request.getPath()) {
                    case "/inline.xml":
                        // Five media files are offered: a webm, a 4K progressive mp4, a 1080p
                        // progressive mp4 at bitrate 4000, a 720p streaming mp4 and a 720p
                        // progressive mp4 whose URL sits in CDATA with spaces around it. The tests
                        // expect the last one, trimmed. The impression URL also comes wrapped in
                        // CDATA.
                        return xml("<VAST><Ad><InLine><Impression><![CDATA[" + server.url("/imp/inline") + "]]></Impression>"
                                + "<Creatives><Creative><Linear><Duration>00:00:20.500</Duration>"
                                + "<TrackingEvents><Tracking event=\"start\">" + server.url("/start/inline") + "</Tracking></TrackingEvents>"
                                + "<MediaFiles>"
                                + "<MediaFile type=\"video/webm\" width=\"1280\" height=\"720\">http://ads/a.webm</MediaFile>"
                                + "<MediaFile type=\"video/mp4\" delivery=\"progressive\" width=\"3840\" height=\"2160\">http://ads/4k.mp4</MediaFile>"
                                + "<MediaFile type=\"video/mp4\" delivery=\"progressive\" width=\"1920\" height=\"1080\" bitrate=\"4000\">http://ads/1080.mp4</MediaFile>"
                                + "<MediaFile type=\"video/mp4\" delivery=\"streaming\" width=\"1280\" height=\"720\" bitrate=\"2000\">http://ads/720s.mp4</MediaFile>"
                                + "<MediaFile type=\"video/mp4\" delivery=\"progressive\" width=\"1280\" height=\"720\" bitrate=\"2000\">"
                                + "<![CDATA[ http://ads/720p.mp4 ]]></MediaFile>"
                                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
                    case "/wrapper1.xml":
                        return wrapper("wrapper1", "/wrapper2.xml");
                    case "/wrapper2.xml":
                        return wrapper("wrapper2", "/inline.xml");
                    // This wrapper names itself as its next tag, so only the hop limit can end the
                    // chain.
                    case "/loop.xml":
                        return wrapper("loop", "/loop.xml");
                    // Any other path, the beacon URLs included, gets an empty 204.
                    default:
                        return new MockResponse().setResponseCode(204);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse xml(String body) {
        return new MockResponse().setHeader("Content-Type", "application/xml").setBody(body);
    }

    /**
     * Builds a wrapper whose impression URL is /imp/<name> and whose VASTAdTagURI points to the
     * next path.
     */
    private MockResponse wrapper(String name, String next) {
        return xml("<VAST><Ad><Wrapper><Impression>" + server.url("/imp/" + name) + "</Impression>"
                + "<VASTAdTagURI>" + server.url(next) + "</VASTAdTagURI></Wrapper></Ad></VAST>");
    }

    /**
     * The single AtomicReference holds either a VastModel from success or a String reason from
     * failure. Callers cast the result to the outcome they expect, so the wrong outcome fails with
     * a ClassCastException.
     */
    private AtomicReference<Object> resolve(String path) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        VastParser.fetchAndParse(server.url(path).toString(), 5000, new VastParser.VastCallback() {
            @Override
            public void onVastResolved(VastModel model) {
                result.set(model);
            }

            @Override
            public void onVastFailed(String reason) {
                result.set(reason);
            }
        });
        waitFor("the VAST result", () -> result.get() != null);
        return result;
    }

    @Test
    public void inlineAdPicksTheProgressive720pMp4() throws Exception {
        VastModel ad = (VastModel) resolve("/inline.xml").get();
        assertEquals("http://ads/720p.mp4", ad.getMediaFileUrl());
        // "00:00:20.500" is 20 s plus 500 ms, which gives 20,500.
        assertEquals(20_500, ad.getDurationMs());
        assertEquals(List.of(server.url("/start/inline").toString()), ad.getStartUrls());
    }

    @Test
    public void wrapperBeaconsMergeIntoTheInlineAd() throws Exception {
        VastModel ad = (VastModel) resolve("/wrapper1.xml").get();
        assertEquals("http://ads/720p.mp4", ad.getMediaFileUrl());
        // Impressions are listed inline first, then wrapper1, then wrapper2, and all three are
        // kept in the merged ad.
        assertEquals(List.of(server.url("/imp/inline").toString(), server.url("/imp/wrapper1").toString(),
                server.url("/imp/wrapper2").toString()), ad.getImpressionUrls());
    }

    @Test
    public void wrapperChainsStopAfterThreeHopsAndEmptyTagsFailAtOnce() throws Exception {
        assertEquals("Exceeded maximum VAST wrapper redirect hops (3)", resolve("/loop.xml").get());
        // Four requests means the first fetch plus three redirect hops before the parser gave up.
        assertEquals(4, paths.size());

        String[] reason = new String[1];
        // A blank tag fails during the call itself: the reason is read straight after the call
        // without waiting, and the timeout of 0 is never used.
        VastParser.fetchAndParse(" ", 0, new VastParser.VastCallback() {
            @Override
            public void onVastResolved(VastModel model) {
            }

            @Override
            public void onVastFailed(String why) {
                reason[0] = why;
            }
        });
        assertEquals("Empty VAST tag URL", reason[0]);
    }

    @Test
    public void beaconsReachTheServerOncePerUrl() throws Exception {
        VastParser.fireBeacons(List.of(server.url("/b/1").toString(), server.url("/b/2").toString()), "impression");
        // Each URL is requested once, so the server's count reaches exactly 2.
        waitFor("two beacons", () -> server.getRequestCount() == 2);
        synchronized (paths) {
            assertTrue(paths.containsAll(List.of("/b/1", "/b/2")));
        }
    }

    @Test
    public void durationsAndOnceOnlyFlags() {
        // "00:01:30.500" is 60 s + 30 s + 500 ms, giving 90,500. A bare "90" with no hh:mm:ss form
        // and a null both give 0.
        assertEquals(90_500, VastParser.parseDurationStringToMs("00:01:30.500"));
        assertEquals(0, VastParser.parseDurationStringToMs("90"));
        assertEquals(0, VastParser.parseDurationStringToMs(null));
        VastModel model = new VastModel();
        assertFalse(model.isValid());
        // Each checkAndSet flag returns true only on its first call and false after that, which is
        // how a beacon is kept to one firing.
        assertTrue(model.checkAndSetImpressionFired());
        assertFalse(model.checkAndSetImpressionFired());
        assertTrue(model.checkAndSetCompleteFired());
        assertFalse(model.checkAndSetCompleteFired());
    }
}
