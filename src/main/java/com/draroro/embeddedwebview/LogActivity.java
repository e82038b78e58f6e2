/*
 * Shows a live log table for the host whose IP arrives in the "ip" intent extra. After the first
 * layout pass it measures the header columns, builds the list adapter with those widths, and
 * starts a LiveLogUDPServer. It then sends the live-log request to the host on UDP 9203. Incoming
 * JSON reaches decodeJSON through the static logActivity reference and is turned into a LogBean by
 * addData. Refreshes are throttled and paused while a finger is on the list. Leaving the screen
 * sends the closed command and stops the server.
 */
package com.draroro.embeddedwebview;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LogActivity extends AppCompatActivity implements View.OnTouchListener {
    private static final String TAG = "LogActivity>>>";
    private List<LogBean> list = new ArrayList<>();
    private LogListAdapter adapter = null;

    private String ip;

    //获取实时日志的命令
    private static final String GET_LIVE_LOG_CMD = "get_live_log";

    //日志客户端关闭的命令
    private final static String LIVE_LOG_CLIENT_CLOSED_CMD = "live_log_closed_cmd";

    private LiveLogUDPServer udpServer = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ip = getIntent().getStringExtra("ip");
        this.setTitle("主机日志:"+ip);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logActivity = this;
    }

    /**
     * LiveLogUDPServer forwards JSON only while this is non-null; it is set in init and onResume
     * and cleared in onDestroy.
     */
    public static LogActivity logActivity = null;

    private void init() {
        logActivity = this;

        ListView listView = findViewById(R.id.logList);
        listView.setOnTouchListener(this);
        LinearLayout linearLayout = findViewById(R.id.linear);
        linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the measuring, adapter creation and server start
                // happen exactly once.
                linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log.e(TAG, "tableLayout 渲染完毕...");
                // Each header child's width is recorded by index so LogListAdapter can size the
                // matching row columns.
                childWidths = new int[linearLayout.getChildCount()];
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    View childAt = linearLayout.getChildAt(i);
                    int width = childAt.getWidth();
                    childWidths[i] = width;
                    Log.e(TAG, String.format("第[%s]个子view宽是:[%s]", i, width));
                }

                adapter = new LogListAdapter(LogActivity.this, childWidths, list);
                listView.setAdapter(adapter);

                // The server is started before the request is sent, so the port is being opened
                // while the host starts streaming.
                udpServer = new LiveLogUDPServer();
                udpServer.start();

                if (!TextUtils.isEmpty(ip)) {
                    Utils.sendUDPMsg(GET_LIVE_LOG_CMD, "正在查找主机", ip, FindHostActivity.UDP_PORT);
                }
            }
        });
    }

    private int[] childWidths;

    /**
     * 清空数据
     */
    public void clearBtn(View view) {
        list.clear();
        adapter.notifyDataSetChanged();
    }

    private void addData(LogBean bean) {
        // The list is capped: when it already holds 100 entries it is emptied, so the next entry
        // leaves it with 1.
        if (list.size() >= 100) list.clear();
        list.add(bean);
        Log.d(TAG, "list.size=" + list.size());

        if (!Utils.delayMS(500)) { //防止事件触发太频繁,最快500ms一次
            if (!hasPressDown) //如果手指没有按住,直接刷新
                runOnUiThread(adapter::notifyDataSetChanged);
        }
    }

    private boolean hasPressDown = false; //手指是否按住ListView

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hasPressDown = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            hasPressDown = false;
        }
        // Returning false leaves the event to the ListView, so scrolling still works while the
        // flag is tracked.
        return false;
    }


    public void decodeJSON(String json) {
        try {
            JSONObject root = new JSONObject(json);
            LogBean bean = new LogBean();
            String date = root.optString("date", "null");
            String ip = root.optString("ip", "null");
            String msg = root.optString("msg", "null");
            String host = root.optString("host", "null");
            int span = root.optInt("span", 0);
            // Missing keys fall back to "null", 0 or -1, so a partial object still yields a row.
            int type = root.optInt("type", -1);
            int port = root.optInt("port", -1);
            String result= root.optString("result", "null");

            String mark = root.optString("mark", "null");
            bean.setTime(date);
            bean.setTarget(ip+":"+port);
            bean.setState(result);
            bean.setMark(mark);
            String str = "串口";
            if(type == 2) str = "UDP";
            else if(type == 1) str = "TCP";
            bean.setMsg(msg+"("+str+")");
            bean.setDevice(host);
            bean.setDelay(span);

            addData(bean);

        } catch (JSONException e) {
            // Text that is not a JSON object is logged and skipped, adding no row.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        
        return true;

    }

    @Override
    public void finish() {
        super.finish();
        // Tells the host to stop streaming; onDestroy sends the same command.
        if (!TextUtils.isEmpty(ip)) {
            Utils.sendUDPMsg(LIVE_LOG_CLIENT_CLOSED_CMD, "正在查找主机", ip, FindHostActivity.UDP_PORT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logActivity = null;
        if (!TextUtils.isEmpty(ip)) {
            Utils.sendUDPMsg(LIVE_LOG_CLIENT_CLOSED_CMD, "正在查找主机", ip, FindHostActivity.UDP_PORT);
        }

        // Stopping the server releases port 9205.
        if(udpServer != null) udpServer.close();
    }
}
