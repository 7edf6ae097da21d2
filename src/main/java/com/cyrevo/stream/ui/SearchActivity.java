/*
 * Hosts TvSearchFragment in the content view and keeps the soft keyboard out of the way. The
 * window opens with the keyboard hidden and no resize, and the keyboard is hidden again on BACK
 * and on pause. BACK first goes to the fragment's handleBackPress, and the activity finishes only
 * when the fragment declines.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class SearchActivity extends FragmentActivity {

    private TvSearchFragment mSearchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        );

        if (savedInstanceState == null) {
            mSearchFragment = new TvSearchFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, mSearchFragment)
                    .commit();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (f instanceof TvSearchFragment) {
                mSearchFragment = (TvSearchFragment) f;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every BACK event is consumed here, so super never sees either the key-down or the
        // key-up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The keyboard is hidden before the fragment sees BACK; exceptions are swallowed
                // so BACK still works if hiding fails.
                try {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = getCurrentFocus();
                    if (imm != null && focus != null && focus.getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                } catch (Exception ignored) {
                }

                if (mSearchFragment != null && mSearchFragment.handleBackPress()) {
                    return true;
                }
                finish();
                return true;
            }
            // Swallowing the key-up keeps super from acting on a press whose key-down was already
            // handled.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Same decision as the key path for back requests that reach onBackPressed: the fragment
        // gets first chance, else default handling.
        if (mSearchFragment != null && mSearchFragment.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard when the activity loses the foreground, using the focused view's
        // window token when one exists.
        try {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = getCurrentFocus();
            if (imm != null && focus != null && focus.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }
}
