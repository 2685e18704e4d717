/*
 * Runs the app's launch sequence headlessly and saves the final screen as an image, so it is a
 * launcher wrapped in a JUnit method with no assertions. The loop follows each screen's hand-off
 * to the next until a screen starts nothing more. It then lays out the last window at a fixed 720
 * by 1280 and writes it as a PNG.
 */
package com.fentalix.applocker.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: launches the app through the manifest's launcher intent under
 * Robolectric, lets its posted steps run, prints which screen shows and saves it as
 * target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent next = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // Each built screen may start another one, such as a splash screen forwarding to a main
        // screen. The loop ends when a screen started nothing, which leaves activity holding that
        // final screen.
        while (next != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // Draining the main looper runs posted work such as delayed navigation, which must
            // happen before the next started activity is read.
            shadowOf(activity.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Showing: " + activity.getClass().getSimpleName());

        View decor = activity.getWindow().getDecorView();
        int width = 720, height = 1280;
        // Nothing attaches the decor view to a real window, so it is measured and laid out by
        // hand; EXACTLY specs force 720 by 1280 whatever the content asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
