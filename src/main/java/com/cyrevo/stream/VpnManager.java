package com.cyrevo.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton Manager for VPN advisory settings.
 * Manages saving/reading config items from SharedPreferences:
 * - Active VPN Toggle
 * - Snooze State (expires daily)
 * - Countdown seconds
 * - Series-Only targeting
 * - Custom VPN URL
 */
public class VpnManager {
    private static final String TAG = "VpnManager";
    private static final String PREF_NAME = "nexus_tv_vpn_config";

    // Storage Keys
    private static final String KEY_VPN_ENABLED = "vpn_enabled";
    private static final String KEY_VPN_URL = "vpn_url";
    private static final String KEY_SNOOZE_DATE = "snooze_date";
    private static final String KEY_COUNTDOWN_SECONDS = "countdown_seconds";
    private static final String KEY_ONLY_SERIES = "only_series";

    // Default Values
    public static final String DEFAULT_VPN_URL = "https://streamapp.example/vpn";
    public static final int DEFAULT_COUNTDOWN_SECONDS = 5;

    // Singleton
    private static volatile VpnManager sInstance;

    // QR Code caching
    private Bitmap mCachedQrBitmap;
    private String mCachedQrUrl;

    private VpnManager() {
    }

    public static VpnManager getInstance() {
        // The field is volatile, so another thread never sees a partly constructed instance once
        // the first check passes.
        if (sInstance == null) {
            synchronized (VpnManager.class) {
                if (sInstance == null) {
                    sInstance = new VpnManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Checks if the VPN advisory is globally enabled in the settings.
     */
    public boolean isVpnEnabled(Context context) {
        if (context == null) return true;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_VPN_ENABLED, true); // Default is enabled
    }

    /**
     * Enable or disable the VPN advisory.
     */
    public void setVpnEnabled(Context context, boolean enabled) {
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_VPN_ENABLED, enabled).apply();
    }

    /**
     * Returns the saved VPN URL or default URL.
     */
    public String getVpnUrl(Context context) {
        if (context == null) return DEFAULT_VPN_URL;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_VPN_URL, DEFAULT_VPN_URL);
    }

    /**
     * Saves the VPN advisory URL.
     */
    public void setVpnUrl(Context context, String url) {
        if (context == null || url == null) return;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_VPN_URL, url).apply();
        // Invalidate QR cache if URL changes
        if (!url.equals(mCachedQrUrl)) {
            mCachedQrBitmap = null;
        }
    }

    /**
     * Returns the configured countdown in seconds.
     */
    public int getCountdownSeconds(Context context) {
        if (context == null) return DEFAULT_COUNTDOWN_SECONDS;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getInt(KEY_COUNTDOWN_SECONDS, DEFAULT_COUNTDOWN_SECONDS);
    }

    /**
     * Check if snoozed for today. If saved date matches today's date, returns true.
     */
    public boolean isSnoozedToday(Context context) {
        if (context == null) return false;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The empty default never equals a formatted date, so a device that never snoozed counts
        // as not snoozed.
        String savedDate = sp.getString(KEY_SNOOZE_DATE, "");
        
        // Dates use the device's default time zone, so a snooze lasts until local midnight.
        // Locale.US keeps the digits ASCII, so stored and computed strings still match after a
        // locale change.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String todayDate = sdf.format(new Date());
        
        return todayDate.equals(savedDate);
    }

    /**
     * Set snooze state for today on this device.
     */
    public void snoozeForToday(Context context) {
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String todayDate = sdf.format(new Date());
        sp.edit().putString(KEY_SNOOZE_DATE, todayDate).apply();
        Log.i(TAG, "VPN advisory snoozed for today: " + todayDate);
    }

    /**
     * Evaluates whether the VPN advisory should be shown before stream playback
     * based on the enabled flag, snooze state, and series-only setting.
     */
    public boolean shouldShowBeforeStream(Context context, boolean isSeries) {
        // With no saved keys, enabled defaults to true and series-only to false, so the advisory
        // shows before every stream until it is snoozed or turned off.
        if (!isVpnEnabled(context)) {
            return false;
        }
        if (isSnoozedToday(context)) {
            return false;
        }
        
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean onlySeries = sp.getBoolean(KEY_ONLY_SERIES, false);
        
        if (onlySeries && !isSeries) {
            return false;
        }
        
        return true;
    }

    /**
     * Generates and caches a QR code bitmap pointing to the current VPN URL.
     */
    public synchronized Bitmap getOrGenerateQrBitmap(Context context, int size) {
        String targetUrl = getVpnUrl(context);
        
        // The size argument is not part of the cache key, so a later call with a different size
        // returns the bitmap built for the first size until the URL changes.
        if (mCachedQrBitmap != null && targetUrl.equals(mCachedQrUrl)) {
            return mCachedQrBitmap;
        }
        
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // A one-module quiet zone is narrower than the writer's default. Level M lets a
            // scanner recover about 15% damaged codewords.
            hints.put(EncodeHintType.MARGIN, 1);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(targetUrl, BarcodeFormat.QR_CODE, size, size, hints);
            
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // The writer returns a matrix at least as large as the code needs, which can exceed
            // the requested size, so the bitmap follows the matrix dimensions.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            
            mCachedQrBitmap = bitmap;
            mCachedQrUrl = targetUrl;
            Log.d(TAG, "Generated QR code bitmap successfully for " + targetUrl);
            return bitmap;
            
        } catch (Throwable t) {
            Log.e(TAG, "Failed to generate QR code: " + t.getMessage(), t);
            return null;
        }
    }
}
