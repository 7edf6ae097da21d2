/*
 * Calls the TMDB v3 REST API on a shared pool of four threads and delivers each outcome on the
 * main thread through Callback. Each public async method first checks its id or item, then on the
 * executor builds a URL carrying the api_key query parameter. It runs a blocking OkHttp call there
 * and parses the JSON body. A non-2xx status, a null body or any thrown exception becomes onError.
 * resolveTmdbId turns a MediaItem into the id that fetchClearLogo, fetchTvDetails and
 * fetchSeasonEpisodes take, so callers chain them inside callbacks. All delivery goes through
 * postSuccess and postError, which post to the main looper.
 */
package com.cyrevo.stream.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrevo.stream.model.MediaItem;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lightweight TMDB API client with its own OkHttpClient.
 *
 * Features:
 *  - Searches TMDB by title and optional year, returns tmdb_id
 *  - Fetches ClearLogo image URL from TMDB images endpoint
 *  - All network calls run off the main thread via ExecutorService
 *  - Callbacks delivered on the main thread
 */
public final class TmdbClient {

    private static final String TAG = "TmdbClient";

    /** TMDB v3 API key. */
    private static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";
    private static final String BASE_URL = "https://api.themoviedb.org/3";
    /**
     * Prefix for every image URL built here. TMDB file paths start with "/", so they are appended
     * directly.
     */
    private static final String IMAGE_BASE_W500 = "https://image.tmdb.org/t/p/w500";

    /** Dedicated executor – max 4 concurrent calls. */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper. postSuccess and postError post through it, so callbacks run on the
     * UI thread even though the work runs on sExecutor.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** Shared OkHttpClient using resilient DNS. */
    private static final OkHttpClient sHttpClient = new OkHttpClient.Builder()
            .dns(new NexusNetwork.ResilientDns())
            .build();

    private TmdbClient() { /* static-only */ }

    /**
     * Callback interface for async TMDB calls.
     */
    public interface Callback<T> {
        /**
         * Runs on the main thread with the parsed result.
         */
        void onSuccess(T result);
        /**
         * Runs on the main thread. The argument is either the exception thrown during the call or
         * an IOException/IllegalArgumentException built here.
         */
        void onError(Exception e);
    }

    /**
     * Search TMDB for the given MediaItem and return the tmdb_id.
     * Uses /search/movie or /search/tv based on subjectType.
     */
    public static void resolveTmdbId(MediaItem item, Callback<Integer> callback) {
        // Rejected on the caller's thread, but the error is still posted through the main handler,
        // so onError never runs synchronously inside this call.
        if (item == null) {
            postError(callback, new IllegalArgumentException("MediaItem is null"));
            return;
        }
        sExecutor.execute(() -> {
            try {
                // subjectType 2 or isSeries() selects the TV search. The same flag later picks
                // which year parameter is added.
                boolean isSeries = (item.getSubjectType() == 2) || item.isSeries();
                String mediaType = isSeries ? "/search/tv" : "/search/movie";

                String title = item.getTitle();
                // The title is checked on the worker thread, so a blank title also reaches the
                // caller only through onError.
                if (title == null || title.trim().isEmpty()) {
                    postError(callback, new IllegalArgumentException("Item title is empty"));
                    return;
                }

                // Uri.Builder percent-encodes the query values, so titles containing spaces or "&"
                // are sent intact.
                Uri.Builder uriBuilder = Uri.parse(BASE_URL + mediaType).buildUpon()
                        .appendQueryParameter("api_key", TMDB_API_KEY)
                        .appendQueryParameter("query", title.trim());

                // If releaseDate has a year prefix, include it in search
                if (item.getReleaseDate() != null && item.getReleaseDate().length() >= 4) {
                    // Takes the first four characters as the year, so a releaseDate of
                    // "2019-05-31" sends "2019". The characters are not checked to be digits.
                    // Series use first_air_date_year and movies use year.
                    String yearPart = item.getReleaseDate().substring(0, 4);
                    if (isSeries) {
                        uriBuilder.appendQueryParameter("first_air_date_year", yearPart);
                    } else {
                        uriBuilder.appendQueryParameter("year", yearPart);
                    }
                }

                Request request = new Request.Builder()
                        .url(uriBuilder.build().toString())
                        .header("User-Agent",
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                        .build();

                // try-with-resources closes the response on every return path, including the early
                // error returns.
                try (Response response = sHttpClient.newCall(request).execute()) {
                    // A status such as 401 or 404 becomes an IOException that carries the code.
                    if (!response.isSuccessful()) {
                        postError(callback, new IOException("TMDB search failed with code: " + response.code()));
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        postError(callback, new IOException("Empty TMDB search response"));
                        return;
                    }
                    // body.string() reads the whole body. Malformed JSON throws JSONException,
                    // which the outer catch turns into onError.
                    JSONObject json = new JSONObject(body.string());
                    JSONArray results = json.optJSONArray("results");
                    // Only the first entry in results is used. An empty or absent array, or an id
                    // that is missing or not positive (optInt defaults to -1), falls through to
                    // the "No TMDB result" error.
                    if (results != null && results.length() > 0) {
                        JSONObject first = results.getJSONObject(0);
                        int tmdbId = first.optInt("id", -1);
                        if (tmdbId > 0) {
                            postSuccess(callback, tmdbId);
                            return;
                        }
                    }
                    postError(callback, new IOException("No TMDB result for title: " + title));
                }
            } catch (Exception e) {
                // Only the message is logged. The same exception object is handed on to the
                // callback.
                Log.w(TAG, "Error resolving TMDB ID: " + e.getMessage());
                postError(callback, e);
            }
        });
    }

    /**
     * Fetch the ClearLogo image URL from TMDB for the given tmdb_id.
     * Prefers PNG logos, otherwise falls back to the first logo.
     */
    public static void fetchClearLogo(int tmdbId, boolean isSeries, Callback<String> callback) {
        // Zero and negative ids are rejected before any request is made.
        if (tmdbId <= 0) {
            postError(callback, new IllegalArgumentException("Invalid tmdbId: " + tmdbId));
            return;
        }
        sExecutor.execute(() -> {
            try {
                String mediaType = isSeries ? "/tv/" : "/movie/";
                // For example, tmdbId 550 with isSeries false gives BASE_URL +
                // "/movie/550/images".
                String endpoint = BASE_URL + mediaType + tmdbId + "/images";
                // include_image_language asks for English images and images with no language tag.
                String url = Uri.parse(endpoint).buildUpon()
                        .appendQueryParameter("api_key", TMDB_API_KEY)
                        .appendQueryParameter("include_image_language", "en,null")
                        .build()
                        .toString();

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent",
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                        .build();

                try (Response response = sHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        postError(callback, new IOException("TMDB images failed: " + response.code()));
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        postError(callback, new IOException("Empty TMDB images response"));
                        return;
                    }
                    JSONObject json = new JSONObject(body.string());
                    JSONArray logos = json.optJSONArray("logos");
                    if (logos != null && logos.length() > 0) {
                        // The first pass returns the first logo, in response order, whose
                        // file_path ends in ".png".
                        for (int i = 0; i < logos.length(); i++) {
                            JSONObject logo = logos.optJSONObject(i);
                            if (logo == null) continue;
                            String filePath = logo.optString("file_path", "");
                            if (filePath.endsWith(".png")) {
                                // A file_path of "/abc.png" becomes IMAGE_BASE_W500 + "/abc.png".
                                String fullUrl = IMAGE_BASE_W500 + filePath;
                                postSuccess(callback, fullUrl);
                                return;
                            }
                        }
                        // Fall back to first logo (any format)
                        String filePath = logos.getJSONObject(0).optString("file_path", "");
                        if (!filePath.isEmpty()) {
                            String fullUrl = IMAGE_BASE_W500 + filePath;
                            postSuccess(callback, fullUrl);
                            return;
                        }
                    }
                    // Reached when logos is absent or empty, or when the fallback logo has an
                    // empty file_path.
                    postError(callback, new IOException("No ClearLogo found for TMDB ID: " + tmdbId));
                }
            } catch (Exception e) {
                Log.w(TAG, "Error fetching ClearLogo: " + e.getMessage());
                postError(callback, e);
            }
        });
    }

    /** Fetch TV series details from TMDB (for season/episode list). */
    public static void fetchTvDetails(int tmdbId, Callback<JSONObject> callback) {
        if (tmdbId <= 0) {
            postError(callback, new IllegalArgumentException("Invalid tmdbId: " + tmdbId));
            return;
        }
        sExecutor.execute(() -> {
            try {
                String endpoint = BASE_URL + "/tv/" + tmdbId;
                String url = Uri.parse(endpoint).buildUpon()
                        .appendQueryParameter("api_key", TMDB_API_KEY)
                        .build()
                        .toString();

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent",
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                        .build();

                try (Response response = sHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        postError(callback, new IOException("TMDB TV detail failed: " + response.code()));
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        postError(callback, new IOException("Empty TV detail response"));
                        return;
                    }
                    JSONObject json = new JSONObject(body.string());
                    // The whole details object is passed through unfiltered. Callers read seasons
                    // and other fields from it themselves.
                    postSuccess(callback, json);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error fetching TV details: " + e.getMessage());
                postError(callback, e);
            }
        });
    }

    /** Fetch season episodes from TMDB season/X endpoint. */
    public static void fetchSeasonEpisodes(int tmdbId, int seasonNumber, Callback<JSONArray> callback) {
        if (tmdbId <= 0) {
            postError(callback, new IllegalArgumentException("Invalid tmdbId: " + tmdbId));
            return;
        }
        sExecutor.execute(() -> {
            try {
                // seasonNumber is not checked, so any int, including 0 or a negative value, goes
                // into the path.
                String endpoint = BASE_URL + "/tv/" + tmdbId + "/season/" + seasonNumber;
                String url = Uri.parse(endpoint).buildUpon()
                        .appendQueryParameter("api_key", TMDB_API_KEY)
                        .build()
                        .toString();

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent",
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                        .build();

                try (Response response = sHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        postError(callback, new IOException("TMDB Season episodes failed: " + response.code()));
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        postError(callback, new IOException("Empty season episodes response"));
                        return;
                    }
                    JSONObject json = new JSONObject(body.string());
                    JSONArray episodes = json.optJSONArray("episodes");
                    // A response without an "episodes" key yields an empty array rather than an
                    // error.
                    if (episodes != null) {
                        postSuccess(callback, episodes);
                    } else {
                        postSuccess(callback, new JSONArray());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Error fetching season episodes: " + e.getMessage());
                postError(callback, e);
            }
        });
    }

    /**
     * Build the full w500 image URL from a TMDB relative path (e.g. poster_path or still_path).
     * Absolute http(s) URLs are returned unchanged.
     */
    public static String getFullImageUrl(String path) {
        // Null or empty input returns "", never null.
        if (path == null || path.isEmpty()) return "";
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        // "poster.jpg" becomes IMAGE_BASE_W500 + "/poster.jpg". "/x.jpg" is appended unchanged, so
        // there is never a double slash.
        return IMAGE_BASE_W500 + (path.startsWith("/") ? path : "/" + path);
    }

    // ---- Helpers ------------------------------------------------------------

    private static <T> void postSuccess(Callback<T> callback, T result) {
        // With a null callback the result is dropped without notice. postError does the same.
        if (callback != null) {
            sMainHandler.post(() -> callback.onSuccess(result));
        }
    }

    private static <T> void postError(Callback<T> callback, Exception e) {
        if (callback != null) {
            sMainHandler.post(() -> callback.onError(e));
        }
    }
}
