package com.cyrevo.stream;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.cyrevo.stream.analytics.AnalyticsManager;
import com.cyrevo.stream.net.NexusNetwork;

public class NexusApp extends Application {

    private static final String TAG = "NexusApp";

    @Override
    public void onCreate() {
        super.onCreate();

        // --- IMMORTAL UI THREAD GUARD ---
        // Re-enters the main looper after any exception thrown on the UI thread,
        // so such exceptions are logged instead of ending the process.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Each time Looper.loop() throws, the loop calls it again. This runnable runs inside
            // the first loop() call and never returns.
            while (true) {
                try {
                    Looper.loop();
                } catch (Throwable t) {
                    Log.e(TAG, "IMMORTAL UI GUARD: Intercepted main thread uncaught exception: " + t.getMessage(), t);
                    // After an OutOfMemoryError, the Glide memory cache is emptied before message
                    // handling resumes.
                    if (t instanceof OutOfMemoryError) {
                        try {
                            Glide.get(this).clearMemory();
                        } catch (Throwable ignored) {}
                        System.gc();
                    }
                }
            }
        });

        // --- APP-WIDE CRASH GUARD ---
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured before replacement so main-thread errors can still
        // reach it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(TAG, "GLOBAL CRASH GUARD: Intercepted uncaught exception on thread [" + thread.getName() + "]: " + throwable.getMessage(), throwable);

            // TRIM GLIDE CACHE ON OOM
            if (throwable instanceof OutOfMemoryError) {
                // Glide clears its memory only on the main thread, so a worker's error posts it there.
                Runnable trim = () -> {
                    try {
                        Glide.get(this).clearMemory();
                    } catch (Throwable ignored) {}
                };
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    trim.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(trim);
                }
                System.gc();
            }

            // A non-main thread still ends when this handler returns. Only the process is kept
            // running.
            if (Looper.getMainLooper().getThread() != thread) {
                // Background thread crash: swallow it and keep the application alive
                Log.w(TAG, "Preserved app process: Background worker thread failure successfully isolated on [" + thread.getName() + "].");
                return;
            }
            // Main thread crashes are passed on to the previous handler
            if (defaultHandler != null) {
                // With no previous handler, a main-thread error is only logged.
                defaultHandler.uncaughtException(thread, throwable);
            }
        });

        // --- EARLY SECURITY PROVIDER & ANALYTICS ---
        // Install the Conscrypt TLS provider at process startup
        try {
            // Each startup step has its own try, so a failing provider install does not skip
            // analytics.
            NexusNetwork.installConscryptProvider();
            Log.i(TAG, "Conscrypt provider initialized at process startup.");
        } catch (Throwable t) {
            Log.w(TAG, "Conscrypt process startup notice: " + t.getMessage());
        }

        // Initialize Analytics Manager and track the app open event
        try {
            AnalyticsManager.init(this);
            AnalyticsManager.trackAppOpen(this);
            Log.i(TAG, "AnalyticsManager initialized and app_open tracked.");
        } catch (Throwable t) {
            Log.w(TAG, "Analytics process startup notice: " + t.getMessage());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "System broadcast: onLowMemory! Releasing all cached Glide bitmaps.");
        try {
            Glide.get(this).clearMemory();
        } catch (Throwable ignored) {}
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "System broadcast: onTrimMemory level=" + level);
        try {
            // Trim the memory cache down, releasing bitmaps from memory
            Glide.get(this).trimMemory(level);
            // At TRIM_MEMORY_MODERATE and above, the whole memory cache is dropped instead of only
            // trimmed.
            if (level >= TRIM_MEMORY_MODERATE) {
                Glide.get(this).clearMemory();
            }
        } catch (Throwable ignored) {}
    }
}
