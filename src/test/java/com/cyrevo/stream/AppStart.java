/*
 * Launches MainActivity under Robolectric with native graphics and waits until Home has rows and
 * the startup spinner is gone. Then, on the main thread, it prints the menu headers and each Home
 * row with its card titles, and draws the window's decor view into a bitmap saved as a PNG.
 */
package com.cyrevo.stream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import com.cyrevo.stream.model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's start on this machine (start.sh runs it by name; the normal test run leaves it out):
 * MainActivity under Robolectric, against the backend at nexus.backend. It prints the browse menu
 * and Home's rows with their card titles, and saves a screenshot to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The activity is held in an AtomicReference because a lambda can only capture an
        // effectively final variable, so it has to assign through this handle.
        AtomicReference<MainActivity> activity = new AtomicReference<>();
        TestBackend.onMain(() -> activity.set(Robolectric.buildActivity(MainActivity.class).setup().get()));
        BrowseSupportFragment browse = (BrowseSupportFragment)
                activity.get().getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // All three conditions must hold at once: the main fragment is already the rows fragment,
        // it has at least one row, and the spinner is hidden. This way the printout and the
        // screenshot show the settled screen.
        TestBackend.waitFor("Home's rows", () -> browse.getMainFragment() instanceof RowsSupportFragment
                && ((RowsSupportFragment) browse.getMainFragment()).getAdapter().size() > 0
                && activity.get().findViewById(R.id.startup_loading_spinner).getVisibility() == View.GONE);

        TestBackend.onMain(() -> {
            StringBuilder out = new StringBuilder("Menu:");
            ObjectAdapter menu = browse.getAdapter();
            for (int i = 0; i < menu.size(); i++) out.append(' ').append(((Row) menu.get(i)).getHeaderItem().getName());
            ObjectAdapter rows = ((RowsSupportFragment) browse.getMainFragment()).getAdapter();
            // Each row is cast to ListRow and each card to MediaItem, so a row or card of any
            // other type ends the run with a ClassCastException.
            for (int i = 0; i < rows.size(); i++) {
                ListRow row = (ListRow) rows.get(i);
                out.append("\n").append(row.getHeaderItem().getName()).append(":");
                for (int j = 0; j < row.getAdapter().size(); j++) {
                    out.append(j == 0 ? " " : " | ").append(((MediaItem) row.getAdapter().get(j)).getTitle());
                }
            }
            System.out.println(out);

            View screen = activity.get().getWindow().getDecorView();
            // The bitmap is ARGB_8888 at the decor view's laid-out size. The NATIVE graphics mode
            // is what makes draw fill in real pixels.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The path is relative to the working directory, so the target directory must already
            // exist. A write failure is rethrown unchecked because a Runnable cannot throw checked
            // exceptions.
            try (FileOutputStream png = new FileOutputStream("target/app-start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, png);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            System.out.println("Screenshot: target/app-start.png");
        });
    }
}
