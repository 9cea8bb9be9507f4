/*
 * Robolectric test that follows the app's own launch path. Starting from the launcher intent, it
 * builds each activity, takes the next activity that one started, and repeats until a screen
 * starts nothing. The last screen is then drawn into a bitmap and written as PNG, to the path in
 * the screenshot system property when that is set.
 */
package com.norviro.freefly881.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the app from its manifest's launcher intent, as Android
 * would, against the REST stand-in on 127.0.0.1, follows the screens it opens by itself and saves
 * the one it lands on to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        // Calling server() here starts the server and sets the API URL property before the
        // application is created.
        System.out.println("REST stand-in at " + TestSupport.server().baseUrl());
    }

    @Test
    public void start() throws Exception {
        FreeFlyApplication app = FreeFlyApplication.getInstance();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // Explicit intents name their class; implicit ones, such as the action MainActivity is
            // started with, are resolved through the manifest.
            Class<? extends Activity> screen = Class.forName(intent.getComponent() != null
                    ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name).asSubclass(Activity.class);
            // setup runs create, start and resume, and visible attaches the window so the decor
            // view gets a size.
            activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
            // Takes and removes the next started intent; null ends the loop and leaves activity at
            // the last screen.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        // The qualifiers make the screen 360 x 640 dp at density 2, so the bitmap is about 720 x
        // 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot", "target/start-screen.png"));
        FileOutputStream stream = new FileOutputStream(out);
        // PNG is lossless, so the quality argument of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println(activity.getClass().getSimpleName() + " shown, saved to " + out.getAbsolutePath());
    }
}
