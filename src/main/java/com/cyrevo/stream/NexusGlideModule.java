package com.cyrevo.stream;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide image loading configuration:
 * - LruResourceCache and bitmap pool sized by screens, smaller on low-RAM devices and API 28 and older.
 * - 60MB internal disk cache.
 * - Default RequestOptions preferring RGB_565 without hardware bitmaps.
 * - Disables manifest parsing.
 */
public final class NexusGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // 1. Treat low-RAM devices and API 28 and older as low-memory
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // API 28 and older count as low-memory whatever RAM the device has.
        boolean isLowRam = (am != null && am.isLowRamDevice()) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;

        // 2. Size memory cache and bitmap pool in screens
        // Low-memory devices reserve fewer screens.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(isLowRam ? 1.0f : 1.5f)
                .setBitmapPoolScreens(isLowRam ? 1.0f : 1.5f)
                .build();

        // Sizes are multiples of one full-screen ARGB_8888 bitmap, subject to the calculator's own
        // cap. On 1080x1920 one screen is 1080*1920*4 = 8,294,400 bytes, so 1.5 screens is about
        // 12.4 MB.
        builder.setMemoryCache(new LruResourceCache(calculator.getMemoryCacheSize()));
        builder.setBitmapPool(new LruBitmapPool(calculator.getBitmapPoolSize()));

        // 3. 60MB internal disk cache
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "glide_cache", 60 * 1024 * 1024));

        // 4. Default request options: prefer RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888)
        RequestOptions defaultOptions = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .disallowHardwareConfig()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        // These defaults apply to every request unless overridden per request. PREFER_RGB_565
        // halves bitmap memory, for example 1920x1080 takes 4.1 MB instead of 8.3 MB, but images
        // with alpha may still decode as ARGB_8888.
        builder.setDefaultRequestOptions(defaultOptions);
    }

    // Skip manifest parsing
    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false makes this module the only Glide configuration. Glide modules declared
        // in library manifests are ignored.
        return false;
    }
}
