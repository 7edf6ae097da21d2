package com.cyrevo.stream;

import static org.junit.Assert.assertEquals;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestBackend backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend().start();
    }

    @After
    public void tearDown() throws Exception {
        TestBackend.onMain(() -> controller.pause().stop().destroy());
        backend.stop();
    }

    private MainActivity launch() {
        TestBackend.onMain(() -> controller = Robolectric.buildActivity(MainActivity.class).setup());
        return controller.get();
    }

    @Test
    public void browseMenuHasTheFourHeaders() throws Exception {
        MainActivity activity = launch();
        BrowseSupportFragment browse = (BrowseSupportFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        List<String> headers = new ArrayList<>();
        ObjectAdapter menu = browse.getAdapter();
        for (int i = 0; i < menu.size(); i++) headers.add(((Row) menu.get(i)).getHeaderItem().getName());
        assertEquals(List.of("Home", "Movies", "Series", "Library"), headers);
    }
}
