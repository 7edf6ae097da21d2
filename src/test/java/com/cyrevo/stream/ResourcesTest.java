/*
 * Guards the resource IDs. It scans src/main for every R reference in Java and every @ reference
 * in XML, then uses reflection and the app's Resources to check that each R field resolves to an
 * entry of the same type and name. It runs the same check on several AndroidX libraries' R
 * classes, and verifies that Glide hands out the generated request types with the app module's
 * defaults.
 */
package com.cyrevo.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every com.cyrevo.stream.R field that the sources, layouts and manifest name. */
    private static TreeSet<String> usedResources() throws Exception {
        TreeSet<String> used = new TreeSet<>();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(Paths.get("src/main"))) {
            walk.filter(Files::isRegularFile).forEach(files::add);
        }
        // In Java, matches R.type.name only when it is not preceded by a dot or word character, so
        // android.R and other qualified R classes are not counted.
        Pattern code = Pattern.compile("(?<![.\\w])R\\.(\\w+)\\.(\\w+)");
        // In XML, matches @type/name and @+id/name. Dots in names become underscores, as a style
        // AppTheme.Leanback is named AppTheme_Leanback in R.
        Pattern xml = Pattern.compile("@\\+?(\\w+)/([\\w.]+)");
        for (Path file : files) {
            String name = file.toString();
            // R.java and the values files are where resources are defined, not where they are
            // used.
            if (name.endsWith("R.java") || name.contains("/values")) continue;
            // ISO-8859-1 maps every byte to a character, so no file fails to decode, binary ones
            // included.
            String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            // TvSearchFragment's R is leanback's.
            if (text.contains("import androidx.leanback.R;")) continue;
            Matcher m = (name.endsWith(".java") ? code : xml).matcher(text);
            while (m.find()) {
                used.add(m.group(1) + "." + m.group(2).replace('.', '_'));
            }
        }
        return used;
    }

    @Test
    public void everyUsedResourceResolvesToItsPinnedNumber() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        TreeSet<String> used = usedResources();
        // These two must be found, so a scan that matched nothing fails instead of passing with an
        // empty set.
        assertTrue(used.contains("layout.activity_main") && used.contains("style.AppTheme_Leanback"));
        for (String resource : used) {
            String[] parts = resource.split("\\.");
            // The field's value is the ID. A name with no R field fails here with
            // NoSuchFieldException.
            int id = Class.forName("com.cyrevo.stream.R$" + parts[0]).getField(parts[1]).getInt(null);
            assertEquals(resource, parts[1], res.getResourceEntryName(id).replace('.', '_'));
            assertEquals(resource, parts[0], res.getResourceTypeName(id));
        }
    }

    @Test
    public void libraryRClassesMatchTheTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String owner : new String[]{"androidx.recyclerview.R", "androidx.coordinatorlayout.R",
                "androidx.lifecycle.runtime.R"}) {
            for (Class<?> type : Class.forName(owner).getClasses()) {
                // styleable fields hold attribute arrays and indexes, not resource IDs, so they
                // are skipped.
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field field : type.getFields()) {
                    assertEquals(owner + "." + field.getName(), field.getName(),
                            res.getResourceEntryName(field.getInt(null)).replace('.', '_'));
                }
            }
        }
        // The styleable array must list its attributes' IDs in this order.
        assertArrayEquals(new int[]{androidx.coordinatorlayout.R.attr.keylines,
                        androidx.coordinatorlayout.R.attr.statusBarBackground},
                androidx.coordinatorlayout.R.styleable.CoordinatorLayout);
    }

    @Test
    public void glideHandsOutGlideRequestsWithTheModuleDefaults() {
        FragmentActivity[] activity = new FragmentActivity[1];
        TestBackend.onMain(() -> activity[0] = Robolectric.buildActivity(FragmentActivity.class).setup().get());
        RequestManager manager = Glide.with(activity[0]);
        // Glide.with hands out the generated GlideRequests type. Its load returns a GlideRequest
        // that carries the module's default options, here RGB_565 decoding.
        assertTrue(manager instanceof GlideRequests);
        GlideRequest<Drawable> request = ((GlideRequests) manager).load("http://127.0.0.1/poster.png");
        assertEquals(DecodeFormat.PREFER_RGB_565, request.getOptions().get(Downsampler.DECODE_FORMAT));
    }
}
