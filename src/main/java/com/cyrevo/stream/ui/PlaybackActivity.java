/*
 * Hosts PlaybackVideoFragment and routes remote-control keys to it. The BACK key is handled in
 * priority order: a showing VPN advisory is dismissed and playback starts, an ad releases the
 * player and finishes, a scrub is committed, visible controls are hidden, and otherwise playback
 * exits. Fast-forward and rewind keys seek by a fixed step, and D-pad left and right go to the
 * fragment's handlers unless the controls are shown with focus on something other than the seek
 * bar. Stopping or destroying the activity hides the subtitle and seek-indicator overlays.
 */
package com.cyrevo.stream.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrevo.stream.R;
import com.cyrevo.stream.net.NexusNetwork;

import java.util.Locale;

public class PlaybackActivity extends FragmentActivity {

    private static final String TAG = "PlaybackActivity";
    private PlaybackVideoFragment mPlaybackFragment;
    /**
     * Guards exitPlayback, so the player is released and finish called at most once however many
     * times it is invoked.
     */
    private boolean isExiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the provider is installed before super restores any saved
        // fragment.
        NexusNetwork.installConscryptProvider();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        // After recreation the fragment manager restores the fragment itself, so it is only looked
        // up; adding a new one would stack a second player.
        if (savedInstanceState == null) {
            mPlaybackFragment = new PlaybackVideoFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.playback_fragment_container, mPlaybackFragment)
                    .commit();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.playback_fragment_container);
            if (f instanceof PlaybackVideoFragment) {
                mPlaybackFragment = (PlaybackVideoFragment) f;
            }
        }
    }

    public synchronized void exitPlayback() {
        if (isExiting) return;
        isExiting = true;
        if (mPlaybackFragment != null) {
            mPlaybackFragment.releasePlayerCleanly();
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events get custom handling; key-up events all go straight to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            if (mPlaybackFragment != null) {
                // Any D-pad or Enter press restarts the controls' auto-hide timer, then keeps
                // flowing through the checks below without being consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                    mPlaybackFragment.resetControlsAutoHideTimer();
                }
            }

            // Every BACK key-down is consumed here; the branches only differ in what they do
            // before returning.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mPlaybackFragment != null) {
                    if (mPlaybackFragment.isVpnAdvisoryShowing()) {
                        Log.i(TAG, "Remote BACK pressed during VPN advisory. Dismissing advisory and starting playback.");
                        mPlaybackFragment.dismissVpnAdvisoryAndPlay();
                        return true;
                    }
                    // During an ad, BACK releases the player and finishes directly instead of
                    // going through exitPlayback.
                    if (mPlaybackFragment.isAdPlaying()) {
                        Log.i(TAG, "Remote BACK pressed during ad playback. Cleanly releasing ExoPlayer and exiting PlaybackActivity.");
                        mPlaybackFragment.releasePlayerCleanly();
                        finish();
                        return true;
                    }
                    if (mPlaybackFragment.isScrubbing()) {
                        mPlaybackFragment.commitScrubPosition();
                        return true;
                    }
                    if (mPlaybackFragment.isControlsOverlayVisible()) {
                        mPlaybackFragment.hideControlsSafely();
                        return true;
                    }
                }
                exitPlayback();
                return true;
            }

            // With the controls shown, DOWN hides them instead of moving focus.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mPlaybackFragment != null && mPlaybackFragment.isControlsOverlayVisible()) {
                mPlaybackFragment.hideControlsSafely();
                return true;
            }

            // Handle remote forward/rewind media keys direct shortcuts
            if (mPlaybackFragment != null) {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {
                    mPlaybackFragment.seekRelative(10000L); // 10s fast forward
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
                    mPlaybackFragment.seekRelative(-10000L); // 10s rewind
                    return true;
                }
            }

            if (mPlaybackFragment != null) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Center and Enter are consumed only while scrubbing; otherwise they fall
                    // through to super so a focused button receives the click.
                    if (mPlaybackFragment.isScrubbing()) {
                        mPlaybackFragment.commitScrubPosition();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View focusedView = getCurrentFocus();
                    boolean controlsVisible = mPlaybackFragment.isControlsOverlayVisible();
                    
                    // The seek bar counts as focused when the view or its parent has the id
                    // playback_progress, or when its lower-cased class name contains "seek" or
                    // "progressbar".
                    boolean isSeekBarFocused = false;
                    if (focusedView != null) {
                        int viewId = focusedView.getId();
                        if (viewId == androidx.leanback.R.id.playback_progress) {
                            isSeekBarFocused = true;
                        } else if (focusedView.getParent() instanceof View
                                && ((View) focusedView.getParent()).getId() == androidx.leanback.R.id.playback_progress) {
                            isSeekBarFocused = true;
                        } else {
                            String className = focusedView.getClass().getName().toLowerCase(Locale.US);
                            if (className.contains("seek") || className.contains("progressbar")) {
                                isSeekBarFocused = true;
                            }
                        }
                    }

                    // With the controls shown and focus on another control, left and right move
                    // focus normally; in every other case the fragment's handler decides the
                    // result.
                    if (controlsVisible && !isSeekBarFocused && !mPlaybackFragment.isScrubbing()) {
                        return super.dispatchKeyEvent(event);
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        return mPlaybackFragment.handleDpadLeft(event);
                    } else {
                        return mPlaybackFragment.handleDpadRight(event);
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The overlays are looked up by id and hidden only if present in the layout.
        View sub = findViewById(R.id.subtitle_overlay);
        if (sub != null) {
            sub.setVisibility(View.GONE);
        }
        View seek = findViewById(R.id.seek_indicator_overlay);
        if (seek != null) {
            seek.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        View sub = findViewById(R.id.subtitle_overlay);
        if (sub != null) {
            sub.setVisibility(View.GONE);
        }
        View seek = findViewById(R.id.seek_indicator_overlay);
        if (seek != null) {
            seek.setVisibility(View.GONE);
        }
    }

    /**
     * Covers the first two BACK cases of dispatchKeyEvent, then exits through exitPlayback; scrub
     * commit and hiding the controls are not handled on this path.
     */
    @Override
    public void onBackPressed() {
        if (mPlaybackFragment != null && mPlaybackFragment.isVpnAdvisoryShowing()) {
            Log.i(TAG, "onBackPressed during VPN advisory. Dismissing advisory and starting playback.");
            mPlaybackFragment.dismissVpnAdvisoryAndPlay();
            return;
        }
        if (mPlaybackFragment != null && mPlaybackFragment.isAdPlaying()) {
            Log.i(TAG, "onBackPressed during ad playback. Cleanly releasing ExoPlayer and exiting PlaybackActivity.");
            mPlaybackFragment.releasePlayerCleanly();
            finish();
            return;
        }
        exitPlayback();
    }
}
