/*
 * Checks NexusApp's start-up work, its uncaught-exception handler and its memory trimming. Glide's
 * bitmap pool serves as the probe: a bitmap put into the pool is handed back by getDirty until the
 * pool is cleared.
 */
package com.cyrevo.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.Security;

/** NexusApp is the manifest's application, so Robolectric starts it for each test. */
@RunWith(RobolectricTestRunner.class)
public class NexusAppTest {

    @Test
    public void startInstallsConscryptAndTracksTheAppOpen() {
        // Conscrypt must be the first security provider, so it is preferred over the platform's
        // own.
        assertEquals("Conscrypt", Security.getProviders()[0].getName());
        assertTrue(ShadowLog.getLogsForTag("AnalyticsManager").stream().anyMatch(log -> log.msg.equals("event app_open")));
    }

    @Test
    public void backgroundCrashesAreContainedAndMemoryTrimsGlide() {
        // A worker thread's crash returns here instead of ending the process.
        Thread worker = new Thread(() -> { });
        // The default handler is called directly; if it ended the process the test would end too,
        // so reaching the next line shows that it returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, new IllegalStateException("worker failed"));

        BitmapPool pool = Glide.get(RuntimeEnvironment.getApplication()).getBitmapPool();
        Bitmap pooled = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
        pool.put(pooled);
        // A moderate trim must clear the pool, so getDirty has to create a new bitmap instead of
        // returning the pooled one.
        TestBackend.onMain(() -> RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE));
        assertNotSame(pooled, pool.getDirty(8, 8, Bitmap.Config.RGB_565));
    }

    @Test
    public void aWorkersOutOfMemoryErrorTrimsGlideOnTheMainThread() {
        BitmapPool pool = Glide.get(RuntimeEnvironment.getApplication()).getBitmapPool();
        Bitmap pooled = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
        pool.put(pooled);
        // The test thread is not the main thread, so it stands for the worker.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new OutOfMemoryError("worker"));
        // The handler hands the trim to the main thread. Running an empty task there lets that
        // work finish before the check.
        TestBackend.onMain(() -> { });
        assertNotSame(pooled, pool.getDirty(8, 8, Bitmap.Config.RGB_565));
    }
}
