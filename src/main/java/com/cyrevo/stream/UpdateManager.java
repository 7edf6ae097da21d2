/*
 * Checks a list of remote version files in turn, compares the first usable entry with the
 * installed build, and, when the remote one is newer, blocks the screen with an update overlay, or
 * an alert dialog if the layout has none. From there the user downloads the APK into a cache
 * directory; the file is checked for this app's package name and signing certificates before the
 * system installer is started. Network callbacks run on OkHttp threads and hand every UI change or
 * retry back to the main thread through mainHandler. evaluateAndEnforce records the pending update
 * in static fields, so an activity can later call checkAndResumeInstallation to start the
 * installer once install permission has been granted.
 */
package com.cyrevo.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyrevo.stream.analytics.AnalyticsManager;
import com.cyrevo.stream.net.NexusNetwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = "UpdateManagerTV";
    /**
     * Endpoints are tried in array order, and each later one is requested only after the previous
     * one failed at the network, HTTP status or JSON parsing step.
     */
    private static final String[] VERSION_URLS = {
            "https://raw.githubusercontent.com/example-owner/example-repo/main/version.json",
            "https://updates.example/version.json",
            "https://backend.example/version.json"
    };
    /**
     * Name of the member inside the version JSON's root object that holds this app's entry; a root
     * without it counts as a failed endpoint.
     */
    private static final String APP_KEY = "nexus_tv";

    /**
     * One client serves both the small version requests and the APK download; the 60 second read
     * timeout limits each socket read, not the whole download.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .dns(NexusNetwork.getResilientDns())
            .connectTimeout(30L, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60L, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * Bound to the main looper, so callbacks from OkHttp threads can touch views and restart the
     * endpoint chain safely on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by evaluateAndEnforce on the main thread and read by checkAndResumeInstallation;
     * volatile so a read on any thread sees the latest write.
     */
    private static volatile boolean sMandatoryUpdateActive = false;
    private static volatile UpdateInfo sActiveUpdateInfo = null;
    private static volatile boolean sWaitingForUnknownSourcesPermission = false;

    public static boolean isMandatoryUpdateActive() {
        return sMandatoryUpdateActive;
    }

    public static UpdateInfo getActiveUpdateInfo() {
        return sActiveUpdateInfo;
    }

    /**
     * Filled from the app's JSON entry, with a fixed default for each field the entry lacks.
     */
    public static class UpdateInfo {
        public int versionCode;
        public String versionName;
        public String apkUrl;
        public String changelog;
        public boolean force;
    }

    /**
     * Prefers the external cache when it exists and is writable, then the internal cache, then the
     * files directory; a null context yields the relative directory ".". The APK path is rebuilt
     * from this in several places, so a downloaded file is found again only while this keeps
     * returning the same directory.
     */
    public static File getSafeCacheDir(Context context) {
        if (context == null) return new File(".");
        try {
            File ext = context.getExternalCacheDir();
            if (ext != null && ext.canWrite()) {
                return ext;
            }
        } catch (Throwable ignored) {}

        try {
            File intCache = context.getCacheDir();
            if (intCache != null) {
                return intCache;
            }
        } catch (Throwable ignored) {}

        return context.getFilesDir();
    }

    /**
     * Acts only when a newer version has been recorded and a verified APK for it already sits in
     * the cache. Below API 26 it does nothing; on 26 and above it starts the installer as soon as
     * the install-from-unknown-sources permission is granted.
     */
    public static void checkAndResumeInstallation(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (!sMandatoryUpdateActive || sActiveUpdateInfo == null) return;

        try {
            File cacheDir = getSafeCacheDir(activity);
            // The file name carries the version name, so each target version gets its own file,
            // built the same way as in the overlay and the fallback dialog.
            File destinationApk = new File(cacheDir, "CyreVo_v" + sActiveUpdateInfo.versionName + ".apk");
            if (isApkValid(activity, destinationApk)) {
                if (Build.VERSION.SDK_INT >= 26) {
                    boolean canInstall = false;
                    try {
                        // Any failure of this query is treated as permission not granted.
                        canInstall = activity.getPackageManager().canRequestPackageInstalls();
                    } catch (Throwable ignored) {}
                    
                    if (canInstall) {
                        sWaitingForUnknownSourcesPermission = false;
                        Log.i(TAG, "Unknown sources permission confirmed. Automatically launching package installer.");
                        launchPackageInstaller(activity, destinationApk);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Notice in checkAndResumeInstallation: " + t.getMessage());
        }
    }

    /**
     * Set on the calling thread and cleared either on an OkHttp thread after a successful parse or
     * on the main thread once every endpoint has failed.
     */
    private static boolean isChecking = false;

    public static void checkForUpdates(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // A second call while a check is still running returns at once; the flag clears only when
        // a response parses or the endpoint list runs out.
        if (isChecking) return;
        isChecking = true;

        queryVersionEndpoints(activity, 0);
    }

    /**
     * The chain advances through mainHandler: each failure posts the next index. With three URLs,
     * a failure at index 2 posts index 3, which clears isChecking and stops.
     */
    private static void queryVersionEndpoints(Activity activity, int urlIndex) {
        if (urlIndex >= VERSION_URLS.length) {
            isChecking = false;
            Log.w(TAG, "All version check endpoints failed.");
            return;
        }

        // The timestamp makes every request URL unique, and together with the no-cache headers
        // this keeps caches from returning an old version file.
        String targetUrl = VERSION_URLS[urlIndex] + "?t=" + System.currentTimeMillis();
        Request request = new Request.Builder()
                .url(targetUrl)
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .header("User-Agent", "CyreVo-Updater/1.2")
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Endpoint " + VERSION_URLS[urlIndex] + " failed: " + e.getMessage() + ". Trying next...");
                mainHandler.post(() -> queryVersionEndpoints(activity, urlIndex + 1));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Wrapping the response in try-with-resources closes it on the success path and on
                // every exception path.
                try (Response res = response) {
                    if (!res.isSuccessful() || res.body() == null) {
                        throw new Exception("HTTP " + res.code());
                    }
                    String body = res.body().string();
                    JSONObject root = new JSONObject(body);
                    // Treated like a network failure, so the next endpoint is tried.
                    if (!root.has(APP_KEY)) {
                        throw new Exception("Missing app key " + APP_KEY);
                    }

                    JSONObject appObj = root.getJSONObject(APP_KEY);
                    UpdateInfo info = new UpdateInfo();
                    // Defaults for a sparse entry: version_code 1 and version_name "1.0.0", which
                    // in practice rarely count as newer than an installed build.
                    info.versionCode = appObj.optInt("version_code", 1);
                    info.versionName = appObj.optString("version_name", "1.0.0");
                    info.apkUrl = appObj.optString("apk_url", "https://updates.example/CyreVo.apk");
                    info.changelog = appObj.optString("changelog", "Critical platform update with playback and system fixes.");
                    info.force = appObj.optBoolean("force", true);

                    // Cleared before evaluation is posted, so a later checkForUpdates call can
                    // start a fresh check.
                    isChecking = false;
                    mainHandler.post(() -> evaluateAndEnforce(activity, info));
                } catch (Exception e) {
                    Log.w(TAG, "Error parsing version response from " + VERSION_URLS[urlIndex] + ": " + e.getMessage());
                    mainHandler.post(() -> queryVersionEndpoints(activity, urlIndex + 1));
                }
            }
        });
    }

    /**
     * An update counts as newer if either the remote version code is higher or the remote name
     * compares higher; one of them is enough. For example, installed 1.4.0 with code 14 against
     * remote 1.5.0 with code 14 triggers the overlay through the name alone.
     */
    private static void evaluateAndEnforce(Activity activity, UpdateInfo info) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // On API 28 and above the long version code is cast to int, keeping only its low 32
            // bits.
            int currentCode = Build.VERSION.SDK_INT >= 28 ? (int) pInfo.getLongVersionCode() : pInfo.versionCode;
            // A missing installed version name is compared as "1.0.0".
            String currentName = pInfo.versionName != null ? pInfo.versionName : "1.0.0";

            boolean hasNewerVersion = info.versionCode > currentCode || isNewerVersion(info.versionName, currentName);
            
            if (hasNewerVersion) {
                Log.w(TAG, "Mandatory update detected: current v" + currentName + " (" + currentCode + ") -> target v" + info.versionName + " (" + info.versionCode + ")");
                sMandatoryUpdateActive = true;
                sActiveUpdateInfo = info;
                enforceUpdateOverlay(activity, info, currentName);
            } else {
                Log.i(TAG, "Nexus TV is up to date: v" + currentName + " (" + currentCode + ")");
                sMandatoryUpdateActive = false;
                sActiveUpdateInfo = null;
            }

        } catch (Exception e) {
            // Any failure here, such as the package lookup throwing, is only logged and leaves the
            // static update state as it was.
            Log.e(TAG, "Error evaluating version info", e);
        }
    }

    /**
     * Splits both strings on dots, strips non-digits from each part, and counts a missing or
     * unparsable part as 0; the first part that differs decides. "1.10.0" against "1.9" gives true
     * because 10 > 9, "2.0-beta" against "2.0" gives false because "0-beta" becomes 0, and "1.2"
     * against "1.2.0" gives false. Null on either side gives false.
     */
    public static boolean isNewerVersion(String remote, String current) {
        if (remote == null || current == null) return false;
        String[] r = remote.trim().split("\\.");
        String[] c = current.trim().split("\\.");
        int len = Math.max(r.length, c.length);
        for (int i = 0; i < len; i++) {
            int rVal = 0;
            int cVal = 0;
            if (i < r.length) {
                // A part with no digits becomes an empty string, and a part too large for an int
                // also fails to parse; both land in the catch and stay 0.
                try { rVal = Integer.parseInt(r[i].replaceAll("[^0-9]", "")); } catch (Exception ignore) {}
            }
            if (i < c.length) {
                try { cVal = Integer.parseInt(c[i].replaceAll("[^0-9]", "")); } catch (Exception ignore) {}
            }
            if (rVal > cVal) return true;
            if (rVal < cVal) return false;
        }
        return false;
    }

    public static void enforceUpdateOverlay(Activity activity, UpdateInfo info, String currentVersionName) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            View overlay = activity.findViewById(R.id.mandatory_update_overlay);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
                // bringToFront raises the overlay above its siblings in the same parent, and
                // making it focusable and clickable lets it take input that would otherwise reach
                // the views beneath.
                overlay.bringToFront();
                overlay.setFocusable(true);
                overlay.setClickable(true);

                TextView tvTitle = activity.findViewById(R.id.tv_update_title);
                if (tvTitle != null) {
                    tvTitle.setText("Nexus TV Update v" + info.versionName);
                }

                TextView tvSubtitle = activity.findViewById(R.id.tv_update_subtitle);
                if (tvSubtitle != null) {
                    tvSubtitle.setText("Version " + info.versionName + " is required to continue streaming (installed: v" + currentVersionName + "). Older versions are retired.");
                }

                TextView tvChangelog = activity.findViewById(R.id.tv_update_changelog);
                // A null or empty changelog leaves whatever text the layout already holds.
                if (tvChangelog != null && info.changelog != null && !info.changelog.isEmpty()) {
                    tvChangelog.setText(info.changelog);
                }

                Button btnUpdate = activity.findViewById(R.id.btn_update_now);
                View progressLayout = activity.findViewById(R.id.ll_update_progress);
                ProgressBar progressBar = activity.findViewById(R.id.pb_update_progress);
                TextView tvProgress = activity.findViewById(R.id.tv_update_progress_status);

                File cacheDir = getSafeCacheDir(activity);
                File destinationApk = new File(cacheDir, "CyreVo_v" + info.versionName + ".apk");
                // Valid here means at least 1 MiB, this app's package name and the same signing
                // certificates; a cached file that fails these is downloaded again.
                boolean apkExists = isApkValid(activity, destinationApk);

                if (apkExists) {
                    if (tvSubtitle != null) {
                        tvSubtitle.setText("Update is downloaded and ready to install. If prompted by system settings, toggle 'Allow from this source / Install unknown apps' for Nexus TV to complete installation.");
                    }
                    if (btnUpdate != null) {
                        btnUpdate.setText("INSTALL UPDATE");
                        btnUpdate.setEnabled(true);
                        btnUpdate.requestFocus();
                        // launchPackageInstaller checks the file again, so a file changed since
                        // this check is still refused.
                        btnUpdate.setOnClickListener(v -> {
                            launchPackageInstaller(activity, destinationApk);
                        });
                    }
                } else {
                    if (btnUpdate != null) {
                        btnUpdate.setText("UPDATE NOW");
                        btnUpdate.setEnabled(true);
                        btnUpdate.requestFocus();
                        btnUpdate.setOnClickListener(v -> {
                            // Disabled while downloading so repeated presses cannot start parallel
                            // writes to the same file; the download callbacks turn it back on.
                            btnUpdate.setEnabled(false);
                            btnUpdate.setText("DOWNLOADING...");
                            if (progressLayout != null) progressLayout.setVisibility(View.VISIBLE);
                            if (progressBar != null) progressBar.setProgress(0);
                            if (tvProgress != null) tvProgress.setText("Connecting to update server...");

                            AnalyticsManager.trackUpdateDownloadStarted(info.versionName, info.apkUrl);
                            startDirectHttpDownload(activity, info.apkUrl, destinationApk, progressBar, tvProgress, btnUpdate);
                        });
                    }
                }
            } else {
                // Overlay view not present in this layout, fall back to native dialog
                showFallbackNativeDialog(activity, info);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Notice displaying update overlay: " + t.getMessage(), t);
        }
    }

    /**
     * Streams the response into destination in 16 KiB chunks and posts throttled progress updates.
     * It then verifies the file, switches the button to install mode and starts the installer at
     * once. Any view argument may be null; the fallback dialog passes only its button. Every
     * failure turns the button into a retry.
     */
    private static void startDirectHttpDownload(Activity activity, String apkUrl, File destination, ProgressBar progressBar, TextView tvProgress, Button btnUpdate) {
        Request request = new Request.Builder()
                .url(apkUrl)
                .header("User-Agent", "CyreVo-Updater/1.2")
                .build();

        Call downloadCall = httpClient.newCall(request);
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    if (tvProgress != null) tvProgress.setText("Download failed: " + e.getMessage());
                    if (btnUpdate != null) {
                        btnUpdate.setEnabled(true);
                        btnUpdate.setText("RETRY UPDATE");
                        btnUpdate.requestFocus();
                    }
                    Toast.makeText(activity, "Update download failed. Check network.", Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response res = response) {
                    if (!res.isSuccessful() || res.body() == null) {
                        throw new Exception("HTTP " + res.code());
                    }
                    ResponseBody body = res.body();
                    long totalBytes = body.contentLength();

                    // An earlier partial or rejected file is removed before the new body is
                    // written.
                    if (destination.exists()) {
                        destination.delete();
                    }

                    try (InputStream in = body.byteStream();
                         FileOutputStream out = new FileOutputStream(destination)) {
                        byte[] buffer = new byte[16384];
                        long downloaded = 0L;
                        int read;
                        long lastUpdateMs = 0;

                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            downloaded += read;

                            long now = System.currentTimeMillis();
                            // lastUpdateMs starts at 0, so the first chunk always posts; after
                            // that, updates come at most every 150 ms, plus one when downloaded
                            // equals totalBytes. When the length is unknown (contentLength returns
                            // -1) that equality never holds, so only the time check applies.
                            if (now - lastUpdateMs > 150 || downloaded == totalBytes) {
                                lastUpdateMs = now;

                                int pct = 0;
                                if (totalBytes > 0) {
                                    // The multiplication is done in long to avoid overflow. For
                                    // totalBytes 50,000,000 and downloaded 25,000,000 this gives
                                    // 50, shown as "50% (23.8 MB / 47.7 MB)".
                                    pct = (int) ((downloaded * 100L) / totalBytes);
                                }
                                // Copied into a variable that is never reassigned, because the
                                // lambda below may only capture effectively final locals.
                                int finalPct = pct;
                                double mbRead = downloaded / (1024.0 * 1024.0);
                                double mbTotal = totalBytes / (1024.0 * 1024.0);

                                mainHandler.post(() -> {
                                    if (progressBar != null) {
                                        // With no known length the bar switches to indeterminate
                                        // and the text shows only megabytes read.
                                        progressBar.setIndeterminate(totalBytes <= 0);
                                        if (totalBytes > 0) {
                                            progressBar.setProgress(finalPct);
                                        }
                                    }
                                    if (tvProgress != null) {
                                        if (totalBytes > 0) {
                                            tvProgress.setText(String.format(Locale.US, "Downloading: %d%% (%.1f MB / %.1f MB)", finalPct, mbRead, mbTotal));
                                        } else {
                                            tvProgress.setText(String.format(Locale.US, "Downloading: %.1f MB...", mbRead));
                                        }
                                    }
                                });
                            }
                        }
                        out.flush();
                    }

                    // Verify download integrity
                    if (!isApkValid(activity, destination)) {
                        destination.delete();
                        throw new Exception("Downloaded file is incomplete or corrupted.");
                    }

                    // The button gets a listener for a manual retry and the installer is also
                    // launched right away; if that launch only opened the permission settings, the
                    // button lets the user try again on return.
                    mainHandler.post(() -> {
                        if (tvProgress != null) tvProgress.setText("Download complete! Launching package installer...");
                        if (btnUpdate != null) {
                            btnUpdate.setText("INSTALL UPDATE");
                            btnUpdate.setEnabled(true);
                            btnUpdate.requestFocus();
                            btnUpdate.setOnClickListener(v -> {
                                launchPackageInstaller(activity, destination);
                            });
                        }
                        // Auto-launch installer
                        launchPackageInstaller(activity, destination);
                    });

                } catch (Exception e) {
                    // Handles HTTP errors, stream failures and failed verification alike,
                    // reporting each on the main thread with the exception message.
                    mainHandler.post(() -> {
                        if (tvProgress != null) tvProgress.setText("Error: " + e.getMessage());
                        if (btnUpdate != null) {
                            btnUpdate.setEnabled(true);
                            btnUpdate.setText("RETRY UPDATE");
                            btnUpdate.requestFocus();
                        }
                        Toast.makeText(activity, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            }
        });
    }

    /**
     * Rejects files under 1,048,576 bytes before parsing them, then requires the archive to parse,
     * to carry this app's package name and to pass hasMatchingSignatures; any exception, including
     * NameNotFoundException, yields false.
     */
    private static boolean isApkValid(Context context, File apkFile) {
        if (apkFile == null || !apkFile.exists() || apkFile.length() < 1024 * 1024) return false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            return info != null && info.packageName != null
                    && info.packageName.equals(context.getPackageName())
                    && hasMatchingSignatures(context, pm, apkFile.getAbsolutePath());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On API 28 and above the APK contents signers from signingInfo are compared; below that, the
     * deprecated signatures array is used. A null or empty list on either side fails the check.
     */
    @SuppressWarnings("deprecation")
    private static boolean hasMatchingSignatures(Context context, PackageManager pm, String archivePath) throws PackageManager.NameNotFoundException {
        Signature[] archived;
        Signature[] installed;
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (archiveInfo == null || archiveInfo.signingInfo == null || installedInfo.signingInfo == null) return false;
            archived = archiveInfo.signingInfo.getApkContentsSigners();
            installed = installedInfo.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null) return false;
            archived = archiveInfo.signatures;
            installed = installedInfo.signatures;
        }
        if (archived == null || installed == null || archived.length == 0 || installed.length == 0) return false;
        // Compared as sets, so order and repeated entries do not matter, but both sides must hold
        // exactly the same certificates; Signature compares by its encoded bytes.
        return new HashSet<>(Arrays.asList(archived)).equals(new HashSet<>(Arrays.asList(installed)));
    }

    /**
     * Requires an existing, non-empty file. On API 26 and above without install permission it
     * opens settings, trying three screens in turn, and returns without installing. Otherwise it
     * checks the APK again and hands it to the system installer through a content URI.
     */
    public static void launchPackageInstaller(Activity activity, File apkFile) {
        if (activity == null || activity.isFinishing()) return;
        try {
            if (!apkFile.exists() || apkFile.length() == 0) {
                Toast.makeText(activity, "Installer file not found.", Toast.LENGTH_LONG).show();
                return;
            }

            if (Build.VERSION.SDK_INT >= 26) {
                boolean canInstall = false;
                try {
                    canInstall = activity.getPackageManager().canRequestPackageInstalls();
                } catch (Throwable ignored) {}
                
                if (!canInstall) {
                    Toast.makeText(activity, "Please allow 'Install unknown apps / Trust this source' for Nexus TV in Settings.", Toast.LENGTH_LONG).show();
                    sWaitingForUnknownSourcesPermission = true;

                    boolean launched = false;
                    // 1. Try app-specific unknown sources settings page
                    try {
                        // The package URI asks settings to open directly on this app's
                        // unknown-sources toggle.
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        permIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(permIntent);
                        launched = true;
                    } catch (Throwable t) {
                        Log.w(TAG, "Failed to launch package-specific unknown sources settings: " + t.getMessage());
                    }

                    // 2. Try general unknown sources settings page
                    if (!launched) {
                        try {
                            // The same settings action without data, which opens the general list
                            // of apps.
                            Intent generalIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            activity.startActivity(generalIntent);
                            launched = true;
                        } catch (Throwable t) {
                            Log.w(TAG, "Failed to launch general unknown sources settings: " + t.getMessage());
                        }
                    }

                    // 3. Fall back to general security settings
                    if (!launched) {
                        try {
                            // Last resort; a failure here is only logged, and the user keeps the
                            // toast's instructions.
                            Intent secIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            activity.startActivity(secIntent);
                        } catch (Throwable t) {
                            Log.e(TAG, "Failed to launch security settings: " + t.getMessage());
                        }
                    }
                    // Installation does not continue here; it resumes through
                    // checkAndResumeInstallation or another button press once permission is
                    // granted.
                    return;
                }
            }

            // Checked again at launch time because the file may have been replaced or altered
            // since it was first checked.
            if (!isApkValid(activity, apkFile)) {
                apkFile.delete();
                Toast.makeText(activity, "Installer file could not be verified.", Toast.LENGTH_LONG).show();
                return;
            }

            // FileProvider builds a content URI for the cache file; the authority must match a
            // provider the app declares for that directory, or this call throws and the catch
            // below reports it.
            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Grants the installer read access to the content URI for this intent.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to launch package installer", t);
            Toast.makeText(activity, "Installation failed: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a blocking dialog that cannot be cancelled; the back key closes the app's activities
     * through finishAffinity instead of dismissing the dialog.
     */
    private static void showFallbackNativeDialog(Activity activity, UpdateInfo info) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
            builder.setTitle("Mandatory Update Required");
            builder.setMessage("A critical update to Nexus TV (v" + info.versionName + ") is required to continue streaming.\n\n" + 
                               (info.changelog != null ? info.changelog : "") + "\n\nPlease update now.");
            builder.setCancelable(false);
            // The listener is left null here and attached to the button after show(), because a
            // builder listener dismisses the dialog on click.
            builder.setPositiveButton("Update Now", null);
            builder.setOnKeyListener((dialogInterface, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.finishAffinity();
                    return true;
                }
                return false;
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // getButton returns the button only after show() has created the dialog's views.
            Button btnUpdate = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnUpdate.setOnClickListener(v -> {
                // The dialog stays up: its button shows the download's end, and offers a retry
                // after a failure or the installer after success.
                btnUpdate.setEnabled(false);
                btnUpdate.setText("DOWNLOADING...");
                File cacheDir = getSafeCacheDir(activity);
                File destinationApk = new File(cacheDir, "CyreVo_v" + info.versionName + ".apk");
                AnalyticsManager.trackUpdateDownloadStarted(info.versionName, info.apkUrl);
                // The progress views are passed as null, so only the button's text and the toasts
                // report download progress and errors.
                startDirectHttpDownload(activity, info.apkUrl, destinationApk, null, null, btnUpdate);
            });
        } catch (Throwable t) {
            Log.e(TAG, "Notice showing fallback dialog: " + t.getMessage(), t);
        }
    }
}
