/*
 * Renders the main screen offscreen. After setup it waits for the loading view to disappear. It
 * then lays out the content parent at the window width with unbounded height, so the whole
 * scrolling content is drawn and not only the visible part.
 */
package com.eltevel.gameboosterpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: boots the app as the launcher does (App, then MainActivity through
 * resume), lets the first app scan finish and writes the whole main screen to target/main-screen.png.
 * Not part of the default test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchRun {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progress = activity.findViewById(R.id.ly_progress);
        // At most 100 rounds of 100 ms, about 10 seconds. If loading never ends, the screenshot is
        // still taken.
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The parent of app_list_container is the layout that holds all three cards.
        View content = ((android.view.ViewGroup) activity.findViewById(R.id.app_list_container).getParent());
        int width = activity.getWindow().getDecorView().getWidth();
        // EXACTLY fixes the width, and UNSPECIFIED lets the height grow to fit every child.
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first, because a new ARGB_8888 bitmap starts transparent.
        canvas.drawColor(Color.WHITE);
        content.draw(canvas);
        // Resolved against the test run's working directory.
        File file = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + file);
    }
}
