/*
 * Shows the live log of one host, whose IP comes from the "ip" intent extra, in two scrolling text
 * panes: sent lines on one side and received lines on the other. The instance exposes itself
 * through the static logActivity2 field. Its addSendData and addReceiveData post each append to
 * the UI thread, so they can be called from any thread. Shortly after creation it starts a
 * LiveLogUDPServer and sends GET_LIVE_LOG_CMD to the host. On leaving it sends
 * LIVE_LOG_CLIENT_CLOSED_CMD and closes the server. Two pause flags, toggled from either the
 * options menu or the on-screen buttons, decide whether new lines are shown.
 */
package com.draroro.embeddedwebview;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;

public class LogActivity2 extends AppCompatActivity {

    private static final String TAG = "LogActivity2>>>";
    /**
     * Static handle set in onCreate and onResume and reset to null in onDestroy, so it is null
     * whenever no instance is alive and must be checked before use.
     */
    public static LogActivity2 logActivity2 = null;
    private static final String GET_LIVE_LOG_CMD = "get_live_log";
    private static final String LIVE_LOG_CLIENT_CLOSED_CMD = "live_log_closed_cmd";

    /**
     * SimpleDateFormat keeps mutable state; its only uses are inside runnables posted to the UI
     * thread, so calls never overlap.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

    private TextView sendTv, receiveTv;
    private String ip;

    /**
     * While a flag is true, lines for that pane are dropped, not buffered, so nothing is replayed
     * on resume.
     */
    private boolean hasSendPause, hasReceivePause;
    private ScrollView sendScroll, receiveScroll;

    private LiveLogUDPServer udpServer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log2);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        ip = intent.getStringExtra("ip");

        setTitle("主机日志:" + ip);

        logActivity2 = this;
        sendScroll = findViewById(R.id.scroll1);
        receiveScroll = findViewById(R.id.scroll2);
        sendTv = findViewById(R.id.textView14);
        receiveTv = findViewById(R.id.textView15);
        // The 800 ms post means the server starts only if the activity is still alive then, which
        // openUDPServer checks with isFinishing and isDestroyed.
        sendTv.postDelayed(this::openUDPServer, 800);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logActivity2 = this;
    }

    private void openUDPServer() {
        if (isFinishing() || isDestroyed()) return;

        udpServer = new LiveLogUDPServer();
        udpServer.start();
        // With no ip extra the server still starts but no request is sent.
        if (!TextUtils.isEmpty(ip)) {
            Utils.sendUDPMsg(GET_LIVE_LOG_CMD, "正在查找主机", ip, FindHostActivity.UDP_PORT);
        }
    }

    public void addSendData(final String data) {
        // Checked on the caller's thread before posting, so a line arriving while paused never
        // reaches the UI queue.
        if (hasSendPause) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int lineCount = sendTv.getLineCount();
                Log.d(TAG, "getLineCount()=" + lineCount);
                // getLineCount counts displayed, wrapped lines. Once this pane reaches 300 lines,
                // clearBtn empties both panes before the new entry is appended.
                if (lineCount >= 300) {
                    clearBtn(null);
                }
                sendTv.append("发->>>>>>>> ");
                // The header time comes from MainActivity.mainActivity.millis, formatted as
                // HH:mm:ss, rather than from the current clock.
                sendTv.append(SIMPLE_DATE_FORMAT.format(MainActivity.mainActivity.millis));
                sendTv.append("\n");
                sendTv.append(data);
                sendTv.append("\n");
                // Scrolling after each append keeps the newest entry in view.
                sendScroll.fullScroll(View.FOCUS_DOWN);// 滚动到底部
            }
        });
    }

    public void addReceiveData(final String data) {
        if (hasReceivePause) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int lineCount = receiveTv.getLineCount();
                Log.d(TAG, "getLineCount()=" + lineCount);
                if (lineCount >= 300) {
                    clearBtn(null);
                }
                receiveTv.append("收<<<<<<<<- ");
                receiveTv.append(SIMPLE_DATE_FORMAT.format(MainActivity.mainActivity.millis));
                receiveTv.append("\n");
                receiveTv.append(data);
                receiveTv.append("\n");
                receiveScroll.fullScroll(View.FOCUS_DOWN);// 滚动到底部
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Ids 100 to 102 are the items built in onCreateOptionsMenu; true is returned for every
        // id, marking the selection handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case 100: //暂停发送日志
                // Each tap flips the flag and relabels the item with the action the next tap will
                // perform.
                if (!hasSendPause) {
                    hasSendPause = true;
                    item.setTitle("接收发送日志");
                } else {
                    hasSendPause = false;
                    item.setTitle("暂停发送日志");
                }
                break;
            case 101: //暂停接收日志
                if (!hasReceivePause) {
                    hasReceivePause = true;
                    item.setTitle("开始接收日志");
                } else {
                    hasReceivePause = false;
                    item.setTitle("暂停接收日志");
                }
                break;
            case 102: //清除日志
                clearBtn(null);
                break;
        }

        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Tells the host to stop streaming as soon as the screen is closed; onDestroy sends the
        // same command again and then closes the server.
        if (!TextUtils.isEmpty(ip)) {
            Utils.sendUDPMsg(LIVE_LOG_CLIENT_CLOSED_CMD, "正在查找主机", ip, FindHostActivity.UDP_PORT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Later lookups of the static handle see null once this instance is gone.
        logActivity2 = null;
        if (!TextUtils.isEmpty(ip)) {
            Utils.sendUDPMsg(LIVE_LOG_CLIENT_CLOSED_CMD, "正在查找主机", ip, FindHostActivity.UDP_PORT);
        }
        if (udpServer != null) {
            udpServer.close();
        }
    }

    public void sendOnPauseBtn(View view) {
        Button button = (Button) view;
        if (!hasSendPause) {
            hasSendPause = true;
            button.setText("开始");
        } else {
            hasSendPause = false;
            button.setText("暂停");
        }
    }

    public void receiveOnPauseBtn(View view) {
        Button button = (Button) view;
        if (!hasReceivePause) {
            hasReceivePause = true;
            button.setText("开始");
        } else {
            hasReceivePause = false;
            button.setText("暂停");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All three items share group 100 with ids 100, 101 and 102 in order 1 to 3; each
        // placeholder title is replaced at once.
        MenuItem menuItem = menu.add(100, 100, 1, "暂停");
        menuItem.setTitle("暂停发送日志");
        menuItem = menu.add(100, 101, 2, "暂停");
        menuItem.setTitle("暂停接收日志");
        menuItem = menu.add(100, 102, 3, "暂停");
        menuItem.setTitle("清除日志");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Takes a View so it can serve as a layout click handler; internal calls pass null, which is
     * never read.
     */
    public void clearBtn(View view) {
        sendTv.setText("");
        receiveTv.setText("");
    }
}
