/*
 * Builds the main activity against the stub environment and gives its background work about a
 * second to post results. It then renders the window into a bitmap and prints what shows on
 * screen, walking the visible view tree.
 */
package com.gardalio.webtic2;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import testsupport.TestEnv;

/**
 * The start command (see README): starts the stub servers, runs MainActivity in Robolectric,
 * writes a screenshot of the first screen to target/start-screen.png and prints the texts that
 * show. Not part of the test suite (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestEnv.setUp();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds of idling the main looper and sleeping 20 ms give about one second for work
        // on other threads to post back and be run.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 480 by 800, so it fills the bitmap it is
        // drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Real pixels in the bitmap depend on the class's native graphics mode.
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative, so the file lands under the directory the run starts in.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Action bar showing: " + activity.getSupportActionBar().isShowing());
        System.out.println("Tabs: " + activity.mTabHost.getTabWidget().getTabCount()
                + ", current: " + activity.mTabHost.getCurrentTabTag());
        System.out.println("Texts that show:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that isn't visible is skipped with all its children, so text inside a gone layout
        // isn't printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
