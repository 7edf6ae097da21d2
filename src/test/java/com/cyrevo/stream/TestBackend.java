/*
 * Serves a fixed catalog from a MockWebServer on the port of the nexus.backend system property, as
 * a JUnit rule: before() drops the app's singletons and starts the server, and after() shuts it
 * down. Every request is recorded in paths, then answered from overrides if its path is there,
 * otherwise from the built-in routes for home, search, play, detail, captions, ad config and
 * media. onMain and waitFor are the static helpers the tests use to touch the UI on the main
 * thread and to wait for asynchronous work while the Robolectric clock moves on.
 */
package com.cyrevo.stream;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowSystemClock;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The catalog backend of the tests: a MockWebServer at the nexus.backend address (set by the build)
 * serving a small catalog of two movies and one series. A path can be given another answer.
 */
public final class TestBackend extends ExternalResource {
    public final MockWebServer server = new MockWebServer();
    /**
     * Checked first for every path, so a test can replace any route, media included. The same
     * MockResponse object answers every request to that path.
     */
    public final Map<String, MockResponse> overrides = new ConcurrentHashMap<>();
    /**
     * Holds the three items in the order m1, m2, s1, which the home and search answers rely on by
     * index and order.
     */
    public final JSONArray items = new JSONArray();
    /** Detail answers by id; an id not here gets 404. */
    public final Map<String, JSONObject> details = new ConcurrentHashMap<>();
    /** Which season/episode pairs have streams. */
    public volatile java.util.function.BiPredicate<Integer, Integer> hasEpisode = (season, episode) -> true;
    /** One second of media, sent whole, so that it ends at once. */
    public volatile boolean shortMedia = false;

    /**
     * Silence, 8 kHz mono 16-bit PCM, sent at the rate it plays: Robolectric's AudioTrack takes
     * samples at once, so a stream sent whole would end at once, even paused.
     */
    public static MockResponse media(int seconds) {
        // 16,000 bytes per second is 8000 samples of 2 bytes, so the body arrives at playback
        // speed. Sixty seconds is 960,000 bytes of data after the header.
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new okio.Buffer().write(wav(seconds)))
                .throttleBody(16_000, 1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static byte[] wav(int seconds) {
        // The byte count of the samples is 8000 per second at 2 bytes each. The buffer is
        // zero-filled on allocation, so the samples are silence.
        int data = 8000 * 2 * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Writes the standard 44-byte WAV header: RIFF size 36 plus data, a 16-byte fmt chunk for
        // PCM, one channel, 8000 Hz, 16000 bytes per second, block align 2 and 16 bits, then the
        // data chunk's size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    public TestBackend() {
        // subjectType is 1 for the two movies and 2 for the series. Genres are comma-separated,
        // and the pages split them into genre rows.
        items.put(item("m1", 1, "Edge Runner", "Action,Sci-Fi"));
        items.put(item("m2", 1, "Laugh Track", "Comedy"));
        items.put(item("s1", 2, "Dark Waters", "Drama,Crime"));
    }

    public static JSONObject item(String id, int type, String title, String genre) {
        try {
            return new JSONObject().put("subjectId", id).put("subjectType", type).put("title", title)
                .put("genre", genre).put("releaseDate", "2021-04-01").put("score", "7.5")
                    .put("duration", 90).put("description", title + " overview").put("detailPath", "path-" + id);
        } catch (org.json.JSONException e) {
            // Rethrown unchecked so that item can be called from field initializers and lambdas.
            throw new AssertionError(e);
        }
    }

    /** Each test starts with the app's singletons dropped and the backend listening. */
    @Override
    protected void before() throws Exception {
        // The singletons are reset first, so an instance left by the previous test is not reused
        // by this one.
        resetSingletons();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        // The server is bound to the port in nexus.backend rather than a random one, so the app's
        // configured backend reaches it. The property must be set.
        server.start(URI.create(System.getProperty("nexus.backend")).getPort());
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Filled from the server's dispatch threads, hence the copy-on-write list.
     */
    private final java.util.List<String> paths = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The paths asked so far, in order. */
    public java.util.List<String> paths() {
        return paths;
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        // Recorded before the override lookup, so overridden paths show up too.
        paths.add(url.encodedPath());
        MockResponse override = overrides.get(url.encodedPath());
        if (override != null) return override;
        try {
            switch (url.encodedPath()) {
                case "/api/home":
                    // The hero list is m1 then s1, and the single Top Picks section holds all
                    // three items.
                    return json(new JSONObject()
                            .put("hero", new JSONArray().put(items.get(0)).put(items.get(2)))
                            .put("sections", new JSONArray().put(new JSONObject()
                                    .put("title", "Top Picks").put("items", items))));
                case "/api/search":
                    JSONArray found = new JSONArray();
                    // Matched case-insensitively against title and genre joined by a comma. For
                    // example, q=er matches "edge runner,action,sci-fi" and "dark
                    // waters,drama,crime" but not "laugh track,comedy". A request without q throws
                    // here and gets a 500.
                    String q = url.queryParameter("q").toLowerCase();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.getJSONObject(i);
                        if ((it.getString("title") + "," + it.getString("genre")).toLowerCase().contains(q)) {
                            found.put(it);
                        }
                    }
                    return json(new JSONObject().put("items", found));
                case "/api/play":
                    int se = Integer.parseInt(url.queryParameter("se"));
                    int ep = Integer.parseInt(url.queryParameter("ep"));
                    // A season above 0 appends season and episode: id s1, se 1, ep 2 gives
                    // /media/s1-1-2, while a movie with se 0 gives /media/m1.
                    String stem = "/media/" + url.queryParameter("id") + (se > 0 ? "-" + se + "-" + ep : "");
                    // An episode that hasEpisode rejects gets a 200 with an empty streams list,
                    // not an error.
                    if (!hasEpisode.test(se, ep)) return json(new JSONObject().put("streams", new JSONArray()));
                    // Lists two streams, 720 before 360, and one English caption track served by
                    // this same server.
                    return json(new JSONObject()
                            .put("streams", new JSONArray()
                                    .put(new JSONObject().put("resolution", "720").put("format", "MP4")
                                            .put("stream_url", server.url(stem + "-720.wav")))
                                    .put(new JSONObject().put("resolution", "360").put("format", "MP4")
                                            .put("stream_url", server.url(stem + "-360.wav"))))
                            .put("captions", new JSONArray().put(new JSONObject().put("lang", "en")
                                    .put("label", "English").put("url", server.url("/subs/en.srt")))));
                case "/api/detail":
                    JSONObject detail = details.get(url.queryParameter("id"));
                    return detail != null ? json(detail) : new MockResponse().setResponseCode(404);
                case "/subs/en.srt":
                    return new MockResponse().setBody("1\n00:00:00,000 --> 00:00:30,000\nHello from the captions\n");
                case "/api/ad-config":
                    // Ads are off unless a test overrides this path.
                    return json(new JSONObject().put("ads_enabled", false));
                default:
                    if (!url.encodedPath().startsWith("/media/")) return new MockResponse().setResponseCode(404);
                    // With shortMedia set, one second is sent unthrottled so it ends at once;
                    // otherwise sixty seconds arrive at playback speed.
                    return shortMedia ? new MockResponse().setBody(new okio.Buffer().write(wav(1))) : media(60);
            }
        } catch (Exception e) {
            // Any failure while building an answer, such as a missing or non-numeric query
            // parameter, becomes a 500.
            return new MockResponse().setResponseCode(500);
        }
    }

    public static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /**
     * Drops the app-wide instances an earlier test left behind, and the main thread's animation
     * handler, which would still wait for a frame of the earlier test's looper.
     */
    public static void resetSingletons() throws Exception {
        // sAnimatorHandler is a ThreadLocal, so remove must run on the main thread to drop that
        // thread's instance.
        onMain(android.animation.AnimationHandler.sAnimatorHandler::remove);
        for (Class<?> type : new Class<?>[]{com.cyrevo.stream.data.WatchlistManager.class, AdManager.class}) {
            // Clears each class's static sInstance by reflection, so the next getInstance builds a
            // new one. Both classes must keep that field name.
            java.lang.reflect.Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs on the main thread. */
    public static void onMain(Runnable runnable) {
        // Blocks until the runnable has run on the main thread.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(runnable);
    }

    /**
     * Waits, at most 20 s, until the condition holds on the main thread. The looper's clock moves on
     * with the real one, so delayed main-thread work runs.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, independent of the shadow clock advanced below.
        long deadline = System.currentTimeMillis() + 20_000;
        AtomicBoolean met = new AtomicBoolean();
        while (System.currentTimeMillis() < deadline) {
            // Lets queued main-thread work run before the condition is read.
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            // The condition is evaluated on the main thread, the one that changes views and
            // adapters.
            onMain(() -> met.set(condition.getAsBoolean()));
            if (met.get()) return;
            Thread.sleep(50);
            // The looper's clock moves 50 ms with each 50 ms sleep, so delayed posts become due
            // about as they would in real time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        throw new AssertionError("Timed out waiting for " + what);
    }
}
