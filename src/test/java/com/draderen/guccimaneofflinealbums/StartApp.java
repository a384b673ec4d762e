/*
 * Asks the package manager for every launcher activity of the app, expects six, and starts each
 * one through Robolectric with the launcher intent. For each activity it binds the cache service,
 * runs pending AndroidSystem work, and waits for the cover image. It then lays the window out at
 * 480x800, draws it into a bitmap and writes it as the activity's simple name plus ".png". Native
 * graphics mode is what makes the drawing produce real pixels.
 */
package com.draderen.guccimaneofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: launches each album from the manifest's launcher entries with Robolectric as
 * the host, saves a PNG of each screen in target/screens and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void startsEachAlbumFromTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(6, entries.size());
        File screens = new File("target/screens");
        screens.mkdirs();
        for (ResolveInfo entry : entries) {
            // The copy keeps the launcher action and category but targets exactly the entry found.
            Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
            // The cache service is bound again before each activity is built.
            AndroidSystem.bindCacheService();
            Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            AndroidSystem.run();
            ImageView cover = activity.findViewById(R.id.cover);
            // Waits until the cover has a drawable, so the screenshot is not taken before the
            // image is set.
            TestSupport.await(() -> cover.getDrawable() != null);
            View root = activity.getWindow().getDecorView();
            // EXACTLY specs force a 480x800 size whatever the default display is, and layout
            // places the root at that size so draw fills the whole bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String name = activity.getClass().getSimpleName();
            try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println(name + " started: " + String.join(" | ", texts));
            // More than three non-empty texts is the minimum accepted as a filled-in screen.
            assertTrue(texts.size() > 3);
        }
    }

    /**
     * Walks the tree depth-first with each parent before its children, so texts are listed in
     * view-tree order, and empty texts are skipped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
