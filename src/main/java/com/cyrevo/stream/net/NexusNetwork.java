/*
 * Every catalog call builds a URL under "api/" on the backend base URL. A single OkHttp client
 * then GETs it with a fixed User-Agent, resolving names through NexusSecureDns, and the body is
 * parsed as a JSON object. Any non-2xx status, a missing body, a network error or a non-object
 * body reaches the caller as an exception. Subtitle downloads share that fetch path, while stream
 * playback uses a separate ExoPlayer data source factory. installConscryptProvider is separate,
 * idempotent setup for the security provider list.
 */
package com.cyrevo.stream.net;

import android.content.Context;
import android.util.Log;

import com.cyrevo.stream.AdManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import org.conscrypt.Conscrypt;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Catalog backend client (JSON over HTTP GET on AdManager.BACKEND_BASE_URL), the TLS provider and
 * the data sources the player reads streams through.
 */
public final class NexusNetwork {
    private static final String TAG = "NexusNetwork";
    private static final String USER_AGENT = "CyreVo-Client/1.2.28";

    /**
     * One shared client for all calls, so its connection pool and DNS resolver are reused. Static
     * initialisation builds it the first time the class is used.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .dns(getResilientDns())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Set only after a successful insert, so a failed attempt is tried again on the next call.
     */
    private static boolean sConscryptInstalled = false;

    private NexusNetwork() {
    }

    /**
     * Resolver handed to every OkHttp client of the app; lookups go to NexusSecureDns.
     */
    public static class ResilientDns implements Dns {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            return NexusSecureDns.getInstance().lookup(hostname);
        }
    }

    public static Dns getResilientDns() {
        return new ResilientDns();
    }

    /** Puts Conscrypt first among the security providers, once. Never throws. */
    public static synchronized void installConscryptProvider() {
        if (sConscryptInstalled) return;
        try {
            // Position 1 is the highest priority, so Conscrypt is chosen ahead of the platform
            // providers for algorithms it offers.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
            sConscryptInstalled = true;
        } catch (Throwable t) {
            Log.w(TAG, "Conscrypt provider not installed: " + t.getMessage());
        }
    }

    public static JSONObject getHomeData() throws IOException, JSONException {
        return getJson(api("home").build());
    }

    public static JSONObject search(String query) throws IOException, JSONException {
        // HttpUrl encodes the query, so spaces and symbols in a search term are sent correctly.
        return getJson(api("search").addQueryParameter("q", query).build());
    }

    public static JSONObject getDetailData(String id) throws IOException, JSONException {
        return getJson(api("detail").addQueryParameter("id", id).build());
    }

    public static JSONObject getPlayData(String id, int season, int episode, String detailPath)
            throws IOException, JSONException {
        // Season and episode are always sent, as "0" for a movie. A null detail path is sent as an
        // empty value rather than left out.
        return getJson(api("play")
                .addQueryParameter("id", id)
                .addQueryParameter("se", String.valueOf(season))
                .addQueryParameter("ep", String.valueOf(episode))
                .addQueryParameter("detailPath", detailPath != null ? detailPath : "")
                .build());
    }

    private static HttpUrl.Builder api(String endpoint) {
        // HttpUrl.get throws IllegalArgumentException if the base URL is not a valid http(s) URL.
        return HttpUrl.get(AdManager.BACKEND_BASE_URL).newBuilder().addPathSegments("api/" + endpoint);
    }

    /** An error status or a body that is not a JSON object throws. */
    private static JSONObject getJson(HttpUrl url) throws IOException, JSONException {
        return new JSONObject(fetch(url.toString()));
    }

    private static String fetch(String url) throws IOException {
        Request request = new Request.Builder().url(url).header("User-Agent", USER_AGENT).build();
        // try-with-resources closes the response even when the status check throws, so the
        // connection goes back to the pool.
        try (Response response = sClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // Reads the whole body into memory.
            return response.body().string();
        }
    }

    /** Trimmed, inner spaces escaped; never null. */
    public static String sanitizeStreamUrl(String url) {
        return url == null ? "" : url.trim().replace(" ", "%20");
    }

    /** Data sources for http(s) stream URLs and local URIs. */
    public static DataSource.Factory createDataSourceFactory(Context context) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(USER_AGENT)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(20_000)
                .setAllowCrossProtocolRedirects(true);
        // DefaultDataSource serves file, asset and content URIs itself and passes http(s) to
        // httpFactory.
        return new DefaultDataSource.Factory(context, httpFactory);
    }

    /** The subtitle file as text; a failure throws. */
    public static String fetchSubtitleText(String url) throws IOException {
        // Same client, User-Agent and error rule as the catalog calls.
        return fetch(url);
    }
}
