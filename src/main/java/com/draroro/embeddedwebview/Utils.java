package com.draroro.embeddedwebview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";
    private static long lastExitTime = 0;
    private static long lastDelayTime = 0;

    /**
     * On the embedded device the app runs under the system uid, where WebView refuses to start.
     * This sets up WebView's provider by reflection first; under any other uid it does nothing.
     * It never throws, since MainActivity calls it before super.onCreate.
     */
    public static void hookWebView() {
        // Any uid other than the system uid returns here untouched.
        if (Process.myUid() != Process.SYSTEM_UID) return;
        try {
            Class<?> factory = Class.forName("android.webkit.WebViewFactory");
            Field provider = factory.getDeclaredField("sProviderInstance");
            provider.setAccessible(true);
            // A provider that is already set means WebView has started or this ran before, so
            // nothing more is done.
            if (provider.get(null) != null) return;
            Method getProviderClass = factory.getDeclaredMethod("getProviderClass");
            getProviderClass.setAccessible(true);
            Class<?> providerClass = (Class<?>) getProviderClass.invoke(null);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegate = delegateClass.getDeclaredConstructor();
            delegate.setAccessible(true);
            Method create = providerClass.getMethod("create", delegateClass);
            // This stores a provider built from a fresh WebViewDelegate in the static field, so
            // later WebViewFactory lookups find it already set.
            provider.set(null, create.invoke(null, delegate.newInstance()));
        } catch (Throwable e) {
            // Errors are only logged. A reflection failure must not stop onCreate from going on.
            Log.e(TAG, "hookWebView", e);
        }
    }

    public static void setStatusBarTransparent(Activity activity) {
        // setStatusBarColor only takes effect when the window draws its system bar backgrounds.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    public static String timeMillisToDate(long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // result uses the default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Sends msg as one datagram to ip:port on a background thread; tip says what it is for.
     */
    public static void sendUDPMsg(final String msg, final String tip, final String ip, final int port) {
        // This runs on a new thread because network calls on the main thread throw
        // NetworkOnMainThreadException.
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Broadcast is enabled so that ip may also be a broadcast address.
                socket.setBroadcast(true);
                byte[] data = msg.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
                Log.d(TAG, tip + ": " + msg + " -> " + ip + ":" + port);
            } catch (Exception e) {
                // Failures are only logged, and the caller never learns whether the datagram went
                // out.
                Log.e(TAG, tip + ": " + msg + " -> " + ip + ":" + port, e);
            }
        }).start();
    }

    /**
     * True when the previous call was less than 2 s ago; every call records its time.
     */
    public static synchronized boolean exitApp() {
        long now = System.currentTimeMillis();
        // Example: calls at 0 ms and 1500 ms make the second one return true. A call at 3600 ms
        // returns false, since it is 2100 ms after 1500.
        boolean quick = now - lastExitTime < 2000;
        lastExitTime = now;
        return quick;
    }

    /**
     * True when the last accepted call was less than ms ago; otherwise records now and returns false.
     */
    public static synchronized boolean delayMS(int ms) {
        long now = System.currentTimeMillis();
        // A rejected call does not move the stamp. With ms=1000, calls at 0, 600 and 1100 return
        // false, true and false.
        if (now - lastDelayTime < ms) return true;
        lastDelayTime = now;
        return false;
    }

    /**
     * The Wi-Fi IPv4 address, "0.0.0.0" when there is none.
     */
    public static String getLocalIP() {
        // This dereferences MainActivity.mainActivity, so it may only be called while that field
        // is set.
        WifiManager wifiManager = (WifiManager) MainActivity.mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Runs command (no shell) and returns the line of its output that holds "TOTAL:", the app
     * summary of dumpsys meminfo; "" when the command fails or prints no such line.
     */
    public static String cmd(String command) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Runtime.getRuntime().exec(command).getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The first matching line is returned, and the reader is closed without reading
                // the rest of the output.
                if (line.contains("TOTAL:")) return line;
            }
        } catch (Exception e) {
            Log.e(TAG, command, e);
        }
        return "";
    }
}
