/*
 * Keeps one process-wide ad configuration (enabled flag, VAST tag URL, cooldown, skip offset).
 * `init` first restores it from private SharedPreferences and then refreshes it asynchronously
 * from a list of HTTP endpoints tried in order. Each successful response overwrites the volatile
 * fields and writes them back to preferences, while each failed attempt moves on to the next
 * endpoint. The getters read the fields directly, so callers see persisted or default values until
 * a fetch completes.
 */
package com.cyrevo.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * AdManager singleton for Android TV handling cloud-synced VAST ad configurations.
 * Queries the backend for remote ads-enabled flags and VAST tags.
 */
public class AdManager {

    private static final String TAG = "AdManagerTV";
    private static final String PREF_NAME = "nexus_tv_ad_config";

    /**
     * Volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile AdManager sInstance;

    // Remote config state, written on OkHttp's worker threads and read on the main thread
    private volatile boolean mAdsEnabled = false;
    private volatile String mVastTagUrl = "";
    /**
     * Kept in milliseconds but stored in minutes, so the default 5 minutes is 300000 ms here and 5
     * in preferences.
     */
    private volatile long mCooldownMillis = 5L * 60L * 1000L;
    private volatile int mSkipOffsetSeconds = 5;

    private static final String KEY_ADS_ENABLED = "ads_enabled";
    private static final String KEY_VAST_TAG_URL = "vast_tag_url";
    private static final String KEY_COOLDOWN_MINUTES = "cooldown_minutes";
    private static final String KEY_SKIP_OFFSET = "skip_offset_seconds";

    private static final long DEFAULT_COOLDOWN_MINUTES = 5L;
    private static final int DEFAULT_SKIP_OFFSET_SECONDS = 5;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient mHttpClient;

    private Context mAppContext;
    /**
     * Ensures the persisted load and first remote fetch happen once per process; later init calls
     * only replace the stored context.
     */
    private boolean mInitialized = false;

    // -------- Backend endpoint configurations --------
    public static final String BACKEND_BASE_URL = System.getProperty("nexus.backend", "https://api-host.example");
    /**
     * The order is the fallback priority. The first entry drops one trailing slash from the base
     * URL so "base/" and "base" both yield "base/api/ad-config".
     */
    private static final String[] REMOTE_CONFIG_URLS = {
        BACKEND_BASE_URL.endsWith("/") 
            ? BACKEND_BASE_URL.substring(0, BACKEND_BASE_URL.length() - 1) + "/api/ad-config"
            : BACKEND_BASE_URL + "/api/ad-config",
        "https://api-host.example/api/ad-config",
        "https://192.168.11.186:8000/api/ad-config",
        "https://192.168.11.181:8000/api/ad-config",
        "https://10.0.2.2:8000/api/ad-config"
    };

    // -------- Timestamps --------
    private long mLastPreRollTimestamp = 0L;

    private AdManager() {
        // Short connect and read timeouts bound each attempt, so an unreachable endpoint delays
        // the next one by seconds rather than minutes.
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
    }

    public static AdManager getInstance() {
        if (sInstance == null) {
            synchronized (AdManager.class) {
                if (sInstance == null) {
                    sInstance = new AdManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Synchronized so two concurrent first calls cannot both pass the mInitialized check; a null
     * context is ignored without marking initialization.
     */
    public synchronized void init(Context context) {
        if (context == null) return;
        mAppContext = context.getApplicationContext();
        if (mInitialized) return;
        mInitialized = true;

        loadPersistedConfig();
        Log.i(TAG, "AdManager initialized. Prefetching remote ad config...");
        fetchRemoteConfig(0);
    }

    /**
     * Missing keys fall back to the defaults. Fields are assigned one at a time, so an exception
     * midway leaves the earlier ones updated.
     */
    private void loadPersistedConfig() {
        if (mAppContext == null) return;
        try {
            SharedPreferences sp = mAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            mAdsEnabled = sp.getBoolean(KEY_ADS_ENABLED, false);
            mVastTagUrl = sp.getString(KEY_VAST_TAG_URL, "");
            long minutes = sp.getLong(KEY_COOLDOWN_MINUTES, DEFAULT_COOLDOWN_MINUTES);
            mCooldownMillis = minutes * 60L * 1000L;
            mSkipOffsetSeconds = sp.getInt(KEY_SKIP_OFFSET, DEFAULT_SKIP_OFFSET_SECONDS);
            Log.d(TAG, "Loaded persisted ad config: enabled=" + mAdsEnabled + ", tag=" + mVastTagUrl + ", cooldown=" + minutes + "m");
        } catch (Throwable t) {
            Log.w(TAG, "Notice loading persisted ad config: " + t.getMessage());
        }
    }

    /**
     * Converts milliseconds back to whole minutes by integer division, and apply() commits the
     * edit in the background without blocking the callback thread.
     */
    private void persistConfig() {
        if (mAppContext == null) return;
        try {
            SharedPreferences sp = mAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            sp.edit()
                    .putBoolean(KEY_ADS_ENABLED, mAdsEnabled)
                    .putString(KEY_VAST_TAG_URL, mVastTagUrl)
                    .putLong(KEY_COOLDOWN_MINUTES, mCooldownMillis / (60L * 1000L))
                    .putInt(KEY_SKIP_OFFSET, mSkipOffsetSeconds)
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "Notice saving ad config: " + t.getMessage());
        }
    }

    /**
     * Each failure recurses with the next index, ending once the index reaches the array length,
     * which keeps whatever state is currently loaded.
     */
    private void fetchRemoteConfig(final int urlIndex) {
        if (urlIndex >= REMOTE_CONFIG_URLS.length) {
            Log.d(TAG, "All remote ad-config endpoints exhausted. Using active cached state.");
            return;
        }

        final String targetUrl = REMOTE_CONFIG_URLS[urlIndex];
        Request request = new Request.Builder()
                .url(targetUrl)
                .header("User-Agent", "CyreVo-Client/1.2.28")
                .build();

        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "Ad config fetch failed at " + targetUrl + ": " + e.getMessage() + ". Trying next...");
                fetchRemoteConfig(urlIndex + 1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response on every path, including parse errors and
                // non-success codes.
                try (Response resp = response) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        String bodyStr = resp.body().string();
                        JSONObject json = new JSONObject(bodyStr);
                        // Absent keys reset values rather than keeping old ones: no ads_enabled
                        // gives false, and the tag falls back to vast_url and then to an empty
                        // string.
                        mAdsEnabled = json.optBoolean("ads_enabled", false);
                        mVastTagUrl = json.optString("vast_tag_url", json.optString("vast_url", "")).trim();
                        
                        long minutes = json.optLong("cooldown_minutes", DEFAULT_COOLDOWN_MINUTES);
                        // For example, cooldown_minutes 10 becomes 600000 ms.
                        mCooldownMillis = minutes * 60L * 1000L;
                        mSkipOffsetSeconds = json.optInt("skip_offset_seconds", DEFAULT_SKIP_OFFSET_SECONDS);

                        Log.i(TAG, "Remote ad config loaded: ads_enabled=" + mAdsEnabled + ", vastTag=" + mVastTagUrl + ", cooldown=" + minutes + "m");
                        persistConfig();
                    } else {
                        // A non-success status or missing body counts as failure and moves on to
                        // the next endpoint.
                        fetchRemoteConfig(urlIndex + 1);
                    }
                } catch (Exception e) {
                    // Fields assigned before a parse error keep their new values in memory but are
                    // not persisted before the next endpoint is tried.
                    Log.w(TAG, "Error parsing ad config: " + e.getMessage());
                    fetchRemoteConfig(urlIndex + 1);
                }
            }
        });
    }

    /**
     * Pre-roll ads are currently disabled, so this always returns false.
     */
    public boolean isPreRollEligible() {
        return false;
    }

    /**
     * Marks that a pre-roll impression was just shown.
     */
    public void onPreRollShown() {
        mLastPreRollTimestamp = System.currentTimeMillis();
        Log.d(TAG, "Pre-roll impression recorded at timestamp: " + mLastPreRollTimestamp);
    }

    public String getVastTagUrl() {
        return mVastTagUrl;
    }

    /**
     * Zero or negative offsets, whether from preferences or the backend, are reported as the
     * default of 5 seconds.
     */
    public int getSkipOffsetSeconds() {
        return mSkipOffsetSeconds > 0 ? mSkipOffsetSeconds : DEFAULT_SKIP_OFFSET_SECONDS;
    }

    public boolean areAdsEnabled() {
        return mAdsEnabled;
    }
}
