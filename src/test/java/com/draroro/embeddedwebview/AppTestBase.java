package com.draroro.embeddedwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.HostStub;

/**
 * Starts the host stand-in (stubs/) for each test, and the app's screens the way the app opens
 * them; every screen a test starts is destroyed after it, since they hold UDP ports.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The host stub answers on loopback, and the app is pointed at this address.
     */
    protected static final String HOST_IP = "127.0.0.1";
    protected HostStub host;
    protected Context context;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // These are the host's name, a second address and its projects. A and B become grid cells
        // 5 and 6, after the fixed cells.
        host = new HostStub("TestHost", "127.0.0.5", List.of("A", "B"));
    }

    @After
    public void stopAll() throws Exception {
        // Screens are destroyed in reverse start order so their UDP ports are free before the host
        // closes and before the next test.
        for (int i = controllers.size() - 1; i >= 0; i--) controllers.get(i).destroy();
        host.close();
    }

    /** MainActivity from the launcher, with the host stored before when ip is not null. */
    protected MainActivity startMain(String ip) {
        // commit rather than apply makes the values stored before the activity reads them. The
        // policy is marked accepted at the same time.
        if (ip != null) prefs().edit().putString("ip", ip).putBoolean("confirm_policy", true).commit();
        return start(MainActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** MainActivity with the stand-in stored as its host, once the host's projects are in its grid. */
    protected MainActivity started() throws InterruptedException {
        MainActivity main = startMain(HOST_IP);
        // The grid needs 7 cells: the fixed ones plus the host's two projects.
        idle(1000);
        waitFor(() -> grid(main).getCount() == 7);
        return main;
    }

    protected static GridView grid(MainActivity main) {
        return main.findViewById(R.id.grid_view);
    }

    protected static String url(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** This machine's loopback stands for the Wi-Fi network, so a TCP sweep stays on it. */
    static void loopbackWifi(Context context) throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
    }

    /** Sends msg to the app's UDP port 9204 from this machine, as the host's replies come. */
    protected static void hostSays(String msg) throws IOException {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(HOST_IP), 9204));
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the screen that from has just asked for, with the intent it gave. */
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // This fails at once if the screen asked for a different activity than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected static void idle(long ms) {
        // Advancing the paused main looper's clock runs every task posted to fall due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws the screen for 600 ms, as a display would: the drawer's slide runs in its frames. */
    protected static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which setup() has already laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 12; i++) {
            idle(50);
            root.draw(canvas);
        }
    }

    /** Lets the main looper and the network run until condition holds, 5 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round gives 50 ms of looper time and 50 ms of real time, so network threads can
        // deliver. 100 rounds cover 5 s on both clocks.
        for (int i = 0; i < 100; i++) {
            idle(50);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("condition not met in 5 s");
    }

    /** Clicks the view that shows text, as a user taps it (layout onClick included). */
    protected static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) fail("no view shows " + text);
        view.performClick();
        // A short idle lets the work posted by the click run before the test checks anything.
        idle(10);
    }

    private static View find(View view, String text) {
        // Only the full text matches. The first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
