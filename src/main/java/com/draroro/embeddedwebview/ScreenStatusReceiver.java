package com.draroro.embeddedwebview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainActivity for screen on and off; when the screen comes back on, the host's
 * clock is asked for again, since the ticking thread may have drifted while the screen was off.
 */
public class ScreenStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // mainActivity is a static field that can be null. The check drops a screen-on broadcast
        // that arrives while it is unset.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && MainActivity.mainActivity != null) {
            MainActivity.mainActivity.getHostTime();
        }
    }
}
