/*
 * Gets the app to a viewable state by first storing a host in preferences when one is given and
 * mapping Wi-Fi to loopback. It then advances the main looper in 100 ms steps while real time also
 * passes, so network threads can reply. Finally it draws the main window, plus any showing dialog
 * dimmed and centred over it, into one bitmap.
 */
package com.draroro.embeddedwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its launcher does, under Robolectric (not a test: surefire's defaults skip it).
 * mvn -q test -Dtest=Launch [-Dhost=IP] [-Dseconds=N]
 * With -Dhost the phone has chosen that host before. The main looper runs for N seconds (10 by
 * default) so that the host's replies land, then the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty default means no host is stored, so the app starts as on a first launch.
        String host = System.getProperty("host", "");
        if (!host.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ip", host).commit();
        }
        AppTestBase.loopbackWifi(context);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        // The loop runs ten 100 ms steps per second, so the default of 10 s is 100 steps.
        long seconds = Long.getLong("seconds", 10);
        for (int i = 0; i < seconds * 10; i++) {
            // Both sleeps and advances the looper: replies come from real sockets and threads,
            // which looper time alone does not move.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog has its own window, which drawing the decor view leaves out, so it is drawn in
        // separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Alpha 128 out of 255 darkens the screen behind the dialog by about half.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Centres the dialog. For a 1080-wide screen and a 900-wide dialog, x shifts by (1080
            // - 900) / 2 = 90.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getAbsolutePath());
        // Takes the activity through its lifecycle to destroyed once the picture is written.
        controller.pause().stop().destroy();
    }
}
