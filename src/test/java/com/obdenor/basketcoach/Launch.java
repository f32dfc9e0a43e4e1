/*
 * Starts the app through the activity that the package's launch intent names and lets its
 * background work run for about three seconds. It then prints every shown text in the window,
 * depth-first, and finally lays the window out at 480 by 800 and draws it into a PNG.
 */
package com.obdenor.basketcoach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, as a phone's launcher does it (start.sh runs it; its name keeps it out of
 * `mvn test`): prints the texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName gives a Class<?>, so the cast to an Activity class is unchecked; setup
        // takes the activity through create, start and resume with the launcher intent.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>)
                Class.forName(launcher.getComponent().getClassName()), launcher).setup().get();
        // Sixty rounds of running what is due on the main looper, each followed by a 50 ms sleep,
        // give real worker threads about 3 seconds to post their results.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // EXACTLY fixes the size at 480 by 800 whatever the views ask for, so the drawing below
        // fills the bitmap of that size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * A parent is visited before its children; isShown is true only for an attached view whose
     * ancestors are all visible, so hidden texts are left out.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
