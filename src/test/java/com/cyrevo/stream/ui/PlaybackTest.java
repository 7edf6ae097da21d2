/*
 * Exercises PlaybackActivity and PlaybackVideoFragment against TestBackend's mock server. Every
 * playback starts through MainActivity.playMediaItem, and the activity is then built from the
 * intent that call fires, as the app would do it. Each PlaybackActivity controller is kept in
 * players so that tearDown can pause and stop them all along with MainActivity. Helpers run view
 * reads and key dispatch on the main thread, read the player by reflection, and pick items in the
 * newest AlertDialog. The tests cover the advisory overlay before playback, progress and history
 * saving, subtitles, quality switching and its watchdog, stream fallback and refetch, key handling
 * and moving on to the next episode.
 */
package com.cyrevo.stream.ui;

import static com.cyrevo.stream.TestBackend.onMain;
import static com.cyrevo.stream.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.R;
import com.cyrevo.stream.TestBackend;
import com.cyrevo.stream.VpnManager;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public final TestBackend backend = new TestBackend();
    private ActivityController<MainActivity> main;
    /**
     * Holds every controller built by play(), in start order. Tests index into it, as in
     * players.get(0), to drive the lifecycle of the first activity they started.
     */
    private final List<ActivityController<PlaybackActivity>> players = new ArrayList<>();

    @Before
    public void setUp() {
        onMain(() -> main = Robolectric.buildActivity(MainActivity.class).setup());
    }

    @After
    public void tearDown() {
        onMain(() -> {
            for (ActivityController<PlaybackActivity> player : players) player.pause().stop();
            main.pause().stop();
        });
    }

    private static final MediaItem MOVIE = item("m1", 1, "Edge Runner");
    private static final MediaItem SERIES = item("s1", 2, "Dark Waters");

    private static MediaItem item(String id, int type, String title) {
        return MediaItem.fromJson(TestBackend.item(id, type, title, "Drama"));
    }

    /** Starts playback the way the app does: MainActivity.playMediaItem's intent opens PlaybackActivity. */
    private PlaybackActivity play(MediaItem item, int season, int episode) throws Exception {
        // The playback intent may be started some time after this call returns, so the helper
        // polls for it. getNextStartedActivity then consumes the intent, so the next play() call
        // waits for a fresh one rather than reusing this one.
        MainActivity.playMediaItem(main.get(), item, season, episode);
        waitFor("the playback intent", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        onMain(() -> players.add(Robolectric.buildActivity(PlaybackActivity.class, intent).setup()));
        return players.get(players.size() - 1).get();
    }

    private PlaybackActivity playWithoutAdvisory(MediaItem item, int season, int episode) throws Exception {
        // Turning the VPN flag off before starting keeps the advisory overlay from appearing, so
        // playback begins straight away.
        VpnManager.getInstance().setVpnEnabled(main.get(), false);
        return play(item, season, episode);
    }

    private static PlaybackVideoFragment fragment(PlaybackActivity activity) {
        return (PlaybackVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playback_fragment_container);
    }

    /**
     * mExoPlayer has no accessor, so reflection reads it. Renaming that field breaks these tests
     * at run time, not at compile time.
     */
    private static ExoPlayer player(PlaybackActivity activity) throws Exception {
        Field field = PlaybackVideoFragment.class.getDeclaredField("mExoPlayer");
        field.setAccessible(true);
        return (ExoPlayer) field.get(fragment(activity));
    }

    /**
     * Runs the supplier on the main thread and hands its result back, because the player and the
     * views are read there.
     */
    private static <T> T onMainGet(Supplier<T> supplier) {
        AtomicReference<T> value = new AtomicReference<>();
        onMain(() -> value.set(supplier.get()));
        return value.get();
    }

    private static void key(PlaybackActivity activity, int keyCode) {
        onMain(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private static String text(PlaybackActivity activity, int id) {
        return onMainGet(() -> ((TextView) activity.findViewById(id)).getText().toString());
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    /**
     * clickOnItem picks a list item of the most recently shown AlertDialog by position, so each
     * index follows the order in which a picker lists its choices.
     */
    private static void chooseInLatestDialog(int index) {
        onMain(() -> Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index));
    }

    @Test
    public void advisoryCountsDownThenThePlayerResumesAtTheSavedPosition() throws Exception {
        // Saves 1500 ms out of 4000 for m1. The final wait needs a position past 1500, which shows
        // that playback resumed from the saved point rather than from zero.
        WatchlistManager.getInstance(main.get()).saveProgress("m1", 0, 0, 1500L, 4000L);
        PlaybackActivity activity = play(MOVIE, 0, 0);
        PlaybackVideoFragment fragment = fragment(activity);
        assertTrue(fragment.isVpnAdvisoryShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vpn_advisory_container).getVisibility());
        assertEquals("Stop ISP Throttling & Stream Anonymously", text(activity, R.id.tv_vpn_headline));
        waitFor("the QR code", () -> ((ImageView) activity.findViewById(R.id.img_vpn_qr)).getDrawable() != null);
        // The button label shows the seconds left, so seeing (3s) proves the countdown is ticking.
        // The advisory then closes by itself with no click.
        waitFor("the countdown", () -> ((Button) activity.findViewById(R.id.btn_vpn_watch_now)).getText().toString().contains("(3s)"));
        waitFor("the advisory's end", () -> !fragment.isVpnAdvisoryShowing()
                && activity.findViewById(R.id.vpn_advisory_container).getVisibility() == View.GONE);
        waitFor("playback", () -> fragment.getCurrentPositionMs() > 1500L);
        // With no quality chosen, the movie's 720 file is the one requested first.
        assertTrue(backend.paths().contains("/media/m1-720.wav"));
    }

    @Test
    public void watchNowSnoozeAndBackEndTheAdvisoryWhichItsSettingsCanSkip() throws Exception {
        // A 60-second countdown keeps the advisory up while the test presses its buttons, so it
        // cannot close on its own partway through. commit writes the setting synchronously, before
        // play() reads it.
        main.get().getSharedPreferences("nexus_tv_vpn_config", Context.MODE_PRIVATE).edit().putInt("countdown_seconds", 60).commit();
        PlaybackActivity first = play(SERIES, 1, 2);
        // For a series, the headline names the season and episode, here S1E2.
        assertEquals("Protect S1E2 & Stop Video Buffering", text(first, R.id.tv_vpn_headline));
        // The stream buffers behind the advisory, and waits for it.
        ExoPlayer prebuffered = player(first);
        waitFor("the prebuffered stream", () -> prebuffered.getPlaybackState() == Player.STATE_READY);
        assertFalse(onMainGet(prebuffered::isPlaying));
        onMain(() -> first.findViewById(R.id.btn_vpn_watch_now).performClick());
        assertFalse(fragment(first).isVpnAdvisoryShowing());
        waitFor("playback", () -> fragment(first).getCurrentPositionMs() > 0);

        PlaybackActivity second = play(MOVIE, 0, 0);
        // Back while the advisory is showing closes only the advisory, and the activity stays
        // open.
        key(second, KeyEvent.KEYCODE_BACK);
        assertFalse(fragment(second).isVpnAdvisoryShowing());
        assertFalse(second.isFinishing());

        // With only_series set, a movie gets no advisory at all.
        main.get().getSharedPreferences("nexus_tv_vpn_config", Context.MODE_PRIVATE).edit().putBoolean("only_series", true).commit();
        assertFalse(fragment(play(MOVIE, 0, 0)).isVpnAdvisoryShowing());

        // Snoozing ends this advisory and also suppresses it for the next playback of the same
        // episode.
        PlaybackActivity snoozed = play(SERIES, 1, 1);
        onMain(() -> snoozed.findViewById(R.id.btn_vpn_snooze).performClick());
        assertFalse(fragment(snoozed).isVpnAdvisoryShowing());
        assertFalse(fragment(play(SERIES, 1, 1)).isVpnAdvisoryShowing());
    }

    @Test
    public void progressAndHistoryAreSavedWhenPlaybackPauses() throws Exception {
        PlaybackActivity activity = playWithoutAdvisory(MOVIE, 0, 0);
        waitFor("a second of playback", () -> fragment(activity).getCurrentPositionMs() > 1200L);
        // Pausing the controller runs onPause, which saves the position and history. The history
        // appears asynchronously, hence the wait.
        onMain(() -> players.get(0).pause());
        WatchlistManager watchlist = WatchlistManager.getInstance(main.get());
        waitFor("the history", () -> !watchlist.getContinueWatching().isEmpty());
        assertTrue(watchlist.getProgress("m1") > 1000L);
        assertEquals("m1", watchlist.getContinueWatching().get(0).getId());

        // Pausing and then resuming MainActivity makes Home rebuild its rows. The wait then checks
        // that the first row is Continue Watching and that it starts with m1.
        onMain(() -> main.pause().resume());
        BrowseSupportFragment browse = (BrowseSupportFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_browse_fragment);
        waitFor("Home's Continue Watching row", () -> {
            ObjectAdapter rows = ((RowsSupportFragment) browse.getMainFragment()).getAdapter();
            return rows.size() > 0 && ((ListRow) rows.get(0)).getHeaderItem().getName().equals("Continue Watching")
                    && ((MediaItem) ((ListRow) rows.get(0)).getAdapter().get(0)).getId().equals("m1");
        });
    }

    @Test
    public void subtitlesFollowThePreferenceAndThePicker() throws Exception {
        // Subtitles are switched on with english as the preferred language. The caption text
        // expected below comes from the subtitle file that TestBackend serves.
        main.get().getSharedPreferences("nexus_tv_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("subtitles_enabled", true).putString("preferred_sub_lang", "english").commit();
        PlaybackActivity activity = playWithoutAdvisory(MOVIE, 0, 0);
        waitFor("the caption", () -> activity.findViewById(R.id.subtitle_overlay).getVisibility() == View.VISIBLE
                && ((TextView) activity.findViewById(R.id.subtitle_overlay)).getText().toString().equals("Hello from the captions"));
        // Leaving the app hides the caption, and coming back shows it again.
        onMain(() -> players.get(0).pause().stop());
        assertEquals(View.GONE, activity.findViewById(R.id.subtitle_overlay).getVisibility());
        onMain(() -> players.get(0).restart().start().resume());
        waitFor("the caption after the return", () -> activity.findViewById(R.id.subtitle_overlay).getVisibility() == View.VISIBLE);

        onMain(() -> fragment(activity).showSubtitlePicker());
        // Item 0 of the subtitle picker turns subtitles off and saves subtitles_enabled as false.
        chooseInLatestDialog(0);
        assertEquals(View.GONE, activity.findViewById(R.id.subtitle_overlay).getVisibility());
        assertFalse(activity.getSharedPreferences("nexus_tv_settings", Context.MODE_PRIVATE).getBoolean("subtitles_enabled", true));

        onMain(() -> fragment(activity).showSubtitlePicker());
        // Item 2 opens a further dialog, and its item 2 sets the caption size to 30 sp. The second
        // click reaches that newer dialog because getLatestAlertDialog returns the last dialog
        // shown.
        chooseInLatestDialog(2);
        chooseInLatestDialog(2);
        assertEquals(30f, activity.getSharedPreferences("nexus_tv_settings", Context.MODE_PRIVATE).getFloat("subtitle_size_sp", 0f), 0f);
    }

    @Test
    public void qualityPickerSwitchesAndTheWatchdogRevertsASilentStream() throws Exception {
        PlaybackActivity activity = playWithoutAdvisory(MOVIE, 0, 0);
        PlaybackVideoFragment fragment = fragment(activity);
        waitFor("playback", () -> fragment.getCurrentPositionMs() > 0);
        onMain(fragment::showQualityPicker);
        // Item 1 of the quality picker is 360p, which the toast and a request for m1-360.wav both
        // confirm.
        chooseInLatestDialog(1);
        waitForToast("Playing in 360p");
        assertTrue(backend.paths().contains("/media/m1-360.wav"));

        // NO_RESPONSE makes the server accept the 720p request but never answer it. The switch
        // therefore stalls silently instead of failing with an error.
        backend.overrides.put("/media/m1-720.wav", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        onMain(fragment::showQualityPicker);
        chooseInLatestDialog(0);
        // Two requests for the 720 file: the one at the start of playback and this switch.
        waitFor("the switch request", () -> backend.paths().stream().filter("/media/m1-720.wav"::equals).count() == 2);
        // Counting the 360p requests now lets the last wait detect a new one made after the
        // revert.
        long requestsOf360 = backend.paths().stream().filter("/media/m1-360.wav"::equals).count();
        // Advancing the shadow clock by 21 s lets the watchdog's delay expire without real
        // waiting. The test passes only while that delay is 21 s or less.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        waitForToast("Selected quality unavailable, resuming playback...");
        waitFor("the 360p stream again", () -> backend.paths().stream().filter("/media/m1-360.wav"::equals).count() > requestsOf360);
    }

    @Test
    public void failingStreamsTryTheNextCandidateThenRefetchThenShowTheErrorDialog() throws Exception {
        // Both quality files answer 403, so every candidate stream fails.
        backend.overrides.put("/media/m1-720.wav", new MockResponse().setResponseCode(403));
        backend.overrides.put("/media/m1-360.wav", new MockResponse().setResponseCode(403));
        playWithoutAdvisory(MOVIE, 0, 0);
        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stream authorization has expired. Please select this title again to refresh the playback token.",
                Shadows.shadowOf(dialog).getMessage().toString());
        // Starting from the first /api/play, consecutive repeats of the same path are collapsed,
        // since a failing stream may be requested several times in a row. The expected order is a
        // play request, both candidates, one refetch of /api/play, both candidates again, and then
        // the error dialog.
        List<String> order = new ArrayList<>();
        for (String path : backend.paths().subList(backend.paths().indexOf("/api/play"), backend.paths().size())) {
            if (order.isEmpty() || !order.get(order.size() - 1).equals(path)) order.add(path);
        }
        assertEquals(List.of("/api/play", "/media/m1-720.wav", "/media/m1-360.wav", "/api/play",
                "/media/m1-720.wav", "/media/m1-360.wav"), order);
    }

    @Test
    public void anUnreadableStreamTriesTheNextCandidate() throws Exception {
        // A 200 response with a text body lets the 720 file load but makes it unreadable as media.
        // That failure must also move playback on to the 360 file.
        backend.overrides.put("/media/m1-720.wav", new MockResponse().setBody("not a media file"));
        playWithoutAdvisory(MOVIE, 0, 0);
        waitFor("the next candidate", () -> backend.paths().contains("/media/m1-360.wav"));
    }

    @Test
    public void aStreamFailingLateGoesOnFromItsPositionOnTheNextCandidate() throws Exception {
        PlaybackActivity activity = playWithoutAdvisory(MOVIE, 0, 0);
        PlaybackVideoFragment fragment = fragment(activity);
        waitFor("playback", () -> fragment.getCurrentPositionMs() > 1200L);
        // From here on, the 720 file answers 503, so the load that the fast-forward seek triggers
        // fails.
        backend.overrides.put("/media/m1-720.wav", new MockResponse().setResponseCode(503));
        key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        waitFor("the next candidate", () -> backend.paths().contains("/media/m1-360.wav"));
        // A position past 10 s shows that the 360 candidate carried on from the sought position,
        // just over 1.2 s plus the 10 s jump, and not from zero.
        assertTrue(onMainGet(fragment::getCurrentPositionMs) > 10_000L);
    }

    @Test
    public void keysSeekScrubAndGoBackInOrder() throws Exception {
        PlaybackActivity activity = playWithoutAdvisory(MOVIE, 0, 0);
        PlaybackVideoFragment fragment = fragment(activity);
        assertFalse(fragment.isVpnAdvisoryShowing());
        waitFor("playback", () -> fragment.getCurrentPositionMs() > 0);

        key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Fast-forward jumps 10 s, and the overlay shows the offset and then the new time. That
        // time begins 00:1 because playback had only just passed 0 s.
        assertTrue(text(activity, R.id.seek_indicator_overlay).startsWith(">> +10s  [00:1"));
        key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertTrue(text(activity, R.id.seek_indicator_overlay).startsWith("<< -10s"));

        // With the controls hidden, D-pad right scrubs instead of moving focus in the overlay.
        onMain(fragment::hideControlsSafely);
        long start = onMainGet(fragment::getCurrentPositionMs);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two presses add up to a pending +40s. The scrub stays pending until something commits
        // it.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(fragment.isScrubbing());
        assertTrue(text(activity, R.id.seek_indicator_overlay).startsWith(">> +40s"));
        // Back commits the pending scrub instead of leaving: scrubbing ends and the position has
        // moved at least 40 s.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(fragment.isScrubbing());
        assertTrue(onMainGet(fragment::getCurrentPositionMs) >= start + 40_000L);

        // Back works in order: it first hides a visible controls overlay, and only the next press
        // finishes the activity.
        onMain(() -> fragment.showControlsOverlay(false));
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(onMainGet(fragment::isControlsOverlayVisible));
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressAndHistoryAreSavedWhenBackEndsPlayback() throws Exception {
        PlaybackActivity activity = playWithoutAdvisory(MOVIE, 0, 0);
        waitFor("a second of playback", () -> fragment(activity).getCurrentPositionMs() > 1200L);
        onMain(fragment(activity)::hideControlsSafely);
        // With the controls hidden, one Back finishes the activity, and the position is still
        // saved on the way out.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        WatchlistManager watchlist = WatchlistManager.getInstance(main.get());
        waitFor("the history", () -> !watchlist.getContinueWatching().isEmpty());
        assertTrue(watchlist.getProgress("m1") > 1000L);
    }

    @Test
    public void aFinishedEpisodePlaysTheNextOneOrTheNextSeasonThenSaysNoMore() throws Exception {
        // shortMedia makes each episode end quickly. hasEpisode allows only episode 1 of seasons 1
        // and 2, so after S1E1 ends, S1E2 is missing, S2E1 plays, and then S2E2 and S3E1 are both
        // missing.
        backend.shortMedia = true;
        backend.hasEpisode = (season, episode) -> episode == 1 && season <= 2;
        playWithoutAdvisory(SERIES, 1, 1);
        waitForToast("Playing Dark Waters - S2E1");
        assertTrue(backend.paths().contains("/media/s1-2-1-720.wav"));
        waitForToast("No more episodes available.");
        // Each end is handled once: the first episode, then S1E2 and S2E1, then S2E2 and S3E1.
        assertEquals(5, backend.paths().stream().filter("/api/play"::equals).count());
    }
}
