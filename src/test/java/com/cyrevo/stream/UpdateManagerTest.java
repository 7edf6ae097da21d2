/*
 * Tests the app-update flow against the mock server of the TestBackend rule: how version names
 * compare, the mandatory-update overlay in MainActivity with its download and verification, the
 * dialog used when an activity has no overlay, the installer's permission redirect, and a version
 * check whose hosts cannot be reached. UI calls run on the main looper through onMain, and
 * background results are polled with waitFor. Each test gets its own server and override map from
 * the rule.
 */
package com.cyrevo.stream;

import static com.cyrevo.stream.TestBackend.onMain;
import static com.cyrevo.stream.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @Rule
    public final TestBackend backend = new TestBackend();

    /**
     * Points apkUrl at the mock server's /CyreVo.apk, so a test controls the download by putting
     * an override for that path.
     */
    private UpdateManager.UpdateInfo info() {
        UpdateManager.UpdateInfo info = new UpdateManager.UpdateInfo();
        info.versionCode = 99;
        info.versionName = "9.0.0";
        info.apkUrl = backend.server.url("/CyreVo.apk").toString();
        info.changelog = "Faster playback.";
        return info;
    }

    @Test
    public void versionNamesCompareByNumericParts() {
        // The first argument is the candidate and the second the installed version. "1.10" beats
        // "1.9" because parts compare as numbers (10 > 9), not as text.
        assertTrue(UpdateManager.isNewerVersion("1.10", "1.9"));
        assertTrue(UpdateManager.isNewerVersion("1.2.29", "1.2.28"));
        // A suffixed name, an equal name with an extra ".0", an older name and a null candidate
        // all give false.
        assertFalse(UpdateManager.isNewerVersion("2.0-beta", "2.0"));
        assertFalse(UpdateManager.isNewerVersion("1.0", "1.0.0"));
        assertFalse(UpdateManager.isNewerVersion("1.2.27", "1.2.28"));
        assertFalse(UpdateManager.isNewerVersion(null, "1.0"));
    }

    @Test
    public void overlayDownloadsTheApkAndOffersARetryForAnInvalidFile() throws Exception {
        // The APK body is 1,200,000 zero bytes, which the verification step rejects, as the status
        // text asserted below shows.
        backend.overrides.put("/CyreVo.apk", new MockResponse().setBody(new Buffer().write(new byte[1_200_000])));
        // One-element array so the lambda run by onMain can hand the activity back to the test.
        MainActivity[] activity = new MainActivity[1];
        onMain(() -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        // The installed version passed here, "1.2.28", is the one the subtitle must show.
        onMain(() -> UpdateManager.enforceUpdateOverlay(activity[0], info(), "1.2.28"));
        assertEquals(View.VISIBLE, activity[0].findViewById(R.id.mandatory_update_overlay).getVisibility());
        assertEquals("Nexus TV Update v9.0.0", ((TextView) activity[0].findViewById(R.id.tv_update_title)).getText().toString());
        assertTrue(((TextView) activity[0].findViewById(R.id.tv_update_subtitle)).getText().toString().contains("installed: v1.2.28"));
        assertEquals("Faster playback.", ((TextView) activity[0].findViewById(R.id.tv_update_changelog)).getText().toString());

        Button update = activity[0].findViewById(R.id.btn_update_now);
        assertEquals("UPDATE NOW", update.getText().toString());
        onMain(update::performClick);
        // The progress row is already visible right after the click, before the download has
        // finished.
        assertEquals(View.VISIBLE, activity[0].findViewById(R.id.ll_update_progress).getVisibility());
        TextView status = activity[0].findViewById(R.id.tv_update_progress_status);
        // The button text changing to "RETRY UPDATE" marks the end of verification, so the test
        // polls for it instead of sleeping.
        waitFor("the verification", () -> update.getText().toString().equals("RETRY UPDATE"));
        assertEquals("Error: Downloaded file is incomplete or corrupted.", status.getText().toString());
        // Progress at 100 shows the whole file arrived before the check failed, and the re-enabled
        // button lets the user retry.
        assertEquals(100, ((ProgressBar) activity[0].findViewById(R.id.pb_update_progress)).getProgress());
        assertTrue(update.isEnabled());
    }

    @Test
    public void withoutTheOverlayTheFallbackDialogShows() {
        // A bare FragmentActivity has no overlay view in its layout, so enforceUpdateOverlay shows
        // a dialog in its place.
        onMain(() -> UpdateManager.enforceUpdateOverlay(
                Robolectric.buildActivity(FragmentActivity.class).setup().get(), info(), "1.2.28"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mandatory Update Required", Shadows.shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void installerWithoutPermissionOpensTheUnknownSourcesScreen() throws Exception {
        FragmentActivity[] activity = new FragmentActivity[1];
        onMain(() -> activity[0] = Robolectric.buildActivity(FragmentActivity.class).setup().get());
        // Puts a 16-byte file in the directory that getSafeCacheDir returns, which gives
        // launchPackageInstaller an existing file to hand over.
        File apk = new File(UpdateManager.getSafeCacheDir(activity[0]), "CyreVo_v9.0.0.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[16]);
        }
        // The test app has no permission to install unknown apps, so the installer opens the
        // unknown-sources settings screen for this package and does not start an install.
        onMain(() -> UpdateManager.launchPackageInstaller(activity[0], apk));
        Intent settings = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.cyrevo.stream", settings.getDataString());
    }

    @Test
    public void unreachableVersionHostsEndTheCheckQuietly() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        onMain(() -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        // isChecking is private and static, so reflection reads it with a null target. Once it
        // turns false, the checks started during activity setup have ended.
        Field checking = UpdateManager.class.getDeclaredField("isChecking");
        checking.setAccessible(true);
        waitFor("the version checks", () -> {
            try {
                return !checking.getBoolean(null);
            } catch (IllegalAccessException e) {
                // Turns a reflection failure into a failed test, because the waitFor condition
                // cannot throw a checked exception.
                throw new AssertionError(e);
            }
        });
        // Checks that ended without reaching a host leave no mandatory update active and keep the
        // overlay hidden.
        assertFalse(UpdateManager.isMandatoryUpdateActive());
        assertEquals(View.GONE, activity[0].findViewById(R.id.mandatory_update_overlay).getVisibility());
    }
}
