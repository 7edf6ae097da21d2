/*
 * Checks AdManager's ad config against the TestBackend server: what a launch of MainActivity
 * fetches and applies, what a fresh instance reads back from its saved copy, that an unparseable
 * body changes nothing, and how the fallback endpoints are reached once the local one fails. The
 * rule resets the singletons before each test, so AdManager state never carries over from an
 * earlier test.
 */
package com.cyrevo.stream;

import static com.cyrevo.stream.TestBackend.onMain;
import static com.cyrevo.stream.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    @Rule
    public final TestBackend backend = new TestBackend();

    @Test
    public void mainActivityFetchesAppliesAndPersistsTheAdConfig() throws Exception {
        // The URL is padded with spaces and the skip offset is 0. The asserts below expect the URL
        // trimmed and the offset raised to 5, so both are normalised on the way in.
        backend.overrides.put("/api/ad-config", TestBackend.json(new JSONObject().put("ads_enabled", true)
                .put("vast_url", " http://127.0.0.1/vast.xml ").put("skip_offset_seconds", 0)));
        onMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
        waitFor("the ad config", () -> AdManager.getInstance().areAdsEnabled());
        assertEquals("http://127.0.0.1/vast.xml", AdManager.getInstance().getVastTagUrl());
        assertEquals(5, AdManager.getInstance().getSkipOffsetSeconds());
        assertFalse(AdManager.getInstance().isPreRollEligible());

        // A fresh instance loads the saved config back, and keeps it when the endpoints fail.
        TestBackend.resetSingletons();
        backend.overrides.put("/api/ad-config", new MockResponse().setResponseCode(500));
        AdManager.getInstance().init(RuntimeEnvironment.getApplication());
        // Checked right after init, without waiting for the failing fetch, so the enabled flag
        // comes from the config saved by the first launch.
        assertTrue(AdManager.getInstance().areAdsEnabled());
        // The request count includes those of the first launch, so this waits until the server has
        // seen at least two requests before checking that the saved URL is still in force.
        waitFor("the failed fetch", () -> backend.server.getRequestCount() >= 2);
        assertEquals("http://127.0.0.1/vast.xml", AdManager.getInstance().getVastTagUrl());
    }

    @Test
    public void aBadBodyKeepsTheConfigInForce() throws Exception {
        // A 200 answer whose body is HTML, not JSON.
        backend.overrides.put("/api/ad-config", new MockResponse().setBody("<html>busy</html>"));
        AdManager.getInstance().init(RuntimeEnvironment.getApplication());
        waitFor("the fetch", () -> backend.server.getRequestCount() >= 1);
        // After the fetch, ads stay off and the VAST URL keeps its initial value, so a parse
        // failure leaves the config as it was.
        assertFalse(AdManager.getInstance().areAdsEnabled());
        assertEquals("", AdManager.getInstance().getVastTagUrl());
    }

    @Test
    public void theFallbackEndpointsAreAskedOnlyOverTls() throws Exception {
        // The endpoints off this machine go through the JVM's proxy setting: a recording proxy
        // shows how each one is asked.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Every request that goes through the proxy is recorded by its request line and answered
        // 502, so no fallback endpoint succeeds.
        MockWebServer proxy = new MockWebServer();
        proxy.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                asked.add(request.getRequestLine());
                return new MockResponse().setResponseCode(502);
            }
        });
        proxy.start();
        // The previous port is kept so the finally block can put it back.
        String closedPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
        try {
            backend.overrides.put("/api/ad-config", new MockResponse().setResponseCode(500));
            AdManager.getInstance().init(RuntimeEnvironment.getApplication());
            // The wait ends once the endpoint that the test treats as last in the fallback order
            // has been asked.
            waitFor("the last endpoint", () -> asked.stream().anyMatch(line -> line.contains("10.0.2.2")));
            // A proxied HTTPS request opens with a CONNECT tunnel, while plain HTTP would send its
            // GET with the full URL. Every line starting with CONNECT therefore shows that no
            // endpoint was asked without TLS.
            assertTrue(asked.toString(), asked.stream().allMatch(line -> line.startsWith("CONNECT ")));
        } finally {
            System.setProperty("http.proxyPort", closedPort);
            System.setProperty("https.proxyPort", closedPort);
            proxy.shutdown();
        }
    }
}
