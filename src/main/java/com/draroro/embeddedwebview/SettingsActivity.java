/*
 * Provides a settings screen where the user edits a host address and a back-key checkbox, both
 * kept in the default SharedPreferences. It also shows the app's and the device's memory use, and
 * opens the policy and backup screens. onCreate posts getMemoryInfo to memory_tv. Each run of
 * usageRateInfo rewrites the text and reposts itself one second later, but only when the memory
 * command returned output. The checkbox is saved inside finish(), so every path that calls
 * finish() stores it, including the up arrow and ipConfigBtn.
 */
package com.draroro.embeddedwebview;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputEditText;

public class SettingsActivity extends AppCompatActivity {

    private TextInputEditText ip_et;
    /**
     * Public preference key for the checkbox state, read in onCreate and written in finish().
     */
    public static final String SHARED_BLOCK_BACK_KEY = "block_back_key";
    private CheckBox checkBox;

    private ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    private ActivityManager activityManager;
    /**
     * Bytes per megabyte; MemoryInfo byte counts are divided by this with integer division,
     * dropping any fraction.
     */
    private static final int MEGABYTE = 1024 * 1024;
    private TextView memory_tv;
    /**
     * Polled task that redraws the memory text. The guard stops the one-second loop once the
     * activity is finishing or destroyed, so nothing touches a dead screen.
     */
    private Runnable getMemoryInfo = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) return;
            usageRateInfo();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ip_et = findViewById(R.id.ip_et);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String ip = preferences.getString("ip", "");
        ip_et.setText(ip);
        memory_tv = findViewById(R.id.textView);
        checkBox = findViewById(R.id.checkBox);
        boolean block_back = preferences.getBoolean(SHARED_BLOCK_BACK_KEY, false);
        checkBox.setChecked(block_back);

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Posting to the view defers the first refresh to the UI thread's queue instead of running
        // it inside onCreate.
        memory_tv.post(getMemoryInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow closes the screen, but every item is reported as handled by returning
        // true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public void ipConfigBtn(View v) {
        TextInputEditText et = findViewById(R.id.ip_et);
        String host = et.getText().toString();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so the address is stored before RESULT_OK is set and the
        // screen closes.
        preferences.edit().putString("ip", host).commit();
        setResult(RESULT_OK);
        finish();
    }

    private void usageRateInfo() {
        // Runs the dumpsys meminfo command for this package through Utils.cmd. An empty result
        // only logs and does not repost, which ends the polling.
        String results = Utils.cmd("dumpsys meminfo com.draroro.embeddedwebview");
        if (TextUtils.isEmpty(results)) {
            Log.e("SettingActivity", "----------- str == null---------------");
        } else {
            // Keeps the text before the last "TOTAL" minus one character, then strips "TOTAL:" and
            // reads the rest as kilobytes. For example, "TOTAL: 51200 TOTAL SWAP" gives "TOTAL:
            // 51200", then 51200, then 51200 / 1024 = 50, shown as "50M".
            String temp = results.substring(0, results.lastIndexOf("TOTAL") - 1);
            String apkMem = temp.replace("TOTAL:", "");
            int i = Integer.valueOf(apkMem.trim());
            int apkUseMem = i / 1024;
            String tip = apkUseMem + "M";

            results = "APP已用内存: " + tip;
            memory_tv.setText(results);

            // Fills the reused memInfo with system-wide figures, each converted to whole
            // megabytes; for example 3221225472 bytes becomes 3072.
            activityManager.getMemoryInfo(memInfo);
            long availMem = memInfo.availMem / MEGABYTE;
            boolean lowMemory = memInfo.lowMemory;
            long threshold = memInfo.threshold / MEGABYTE;
            long totalMem = memInfo.totalMem / MEGABYTE;
            // This fuller line, with lowMemory and threshold, goes only to the log; the screen
            // gets the shorter tip below.
            results = "设备可用内存:" + availMem + ",是否达到最低内存:" + lowMemory + ",threshold:" + threshold + ",设备总内存:" + (totalMem);

            tip = "设备可用内存:" + availMem + "M,"+"已用内存:"+(totalMem-availMem) +  "M,设备总内存:" + (totalMem) + "M";
            memory_tv.append("\n\n" + tip);
            Log.d("SettingActivity", results);
            // Schedules the next refresh one second later; it sits inside the non-empty branch, so
            // polling continues only while output arrives.
            memory_tv.postDelayed(getMemoryInfo, 1000);
        }
    }

    @Override
    public void finish() {
        // The checkbox is stored after super.finish() and committed synchronously, on every exit
        // that goes through finish().
        super.finish();
        boolean checked = checkBox.isChecked();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SHARED_BLOCK_BACK_KEY, checked).commit();
    }

    public void openPolicyBtn(View v) {
        // Any non-null tag on the clicked view makes the policy screen include user terms; the
        // tag's value itself is never read.
        Object tag = v.getTag();
        Intent intent = new Intent(this, PolicActivity.class);
        if(tag!=null){
            intent.putExtra("hasUserTerms", true);
        }
        startActivity(intent);
    }

    public void backupBtn(View view) {
        Intent intent = getIntent();
        // The host comes from the Intent that opened this screen, not from the saved preference.
        // Without it the button does nothing.
        String ip = intent.getStringExtra("ip");
        if (TextUtils.isEmpty(ip)) return;

        Intent i = new Intent(this, UpDownloadActivity.class);
        i.putExtra("ip", ip);
        startActivity(i);
    }
}
