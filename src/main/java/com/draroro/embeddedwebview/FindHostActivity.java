/*
 * Lets the user search the network for hosts and pick one. A search either passes a find command
 * to Utils.sendUDPMsg for the broadcast address, or creates a TCPClient for every address of the
 * local /24 subnet. Found hosts arrive through foundHost, which appends them on the UI thread and
 * updates the count in the title. Each row is a radio button whose click makes its host the only
 * checked one and stores its IP. That IP can then be saved to default preferences (connect) or
 * passed on to the register-code screen.
 */
package com.draroro.embeddedwebview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one host can be selected at a time; the selection lives in each row's isChecked flag plus
 * the ip field.
 */
public class FindHostActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "FindHostActivity";

    //UDP 查找主机命令
    public static final String FIND_HOST_CMD = "rs_get_host";
    public static final int UDP_PORT = 9203;
    // The system property broadcast.address points the search elsewhere (runs and tests: this machine).
    public static final String BROADCAST_IP = System.getProperty("broadcast.address", "255.255.255.255");


    /**
     * Rows are appended by foundHost and emptied by findHostBtn before each new search.
     */
    private List<HostInfo> hostList = new ArrayList<>();

    /**
     * Set only by a row click; stays null until the user picks a host, which gates both the
     * connect and register-code buttons.
     */
    private String ip = null;

    private static class HostInfo {
        public String ip;
        public String hostName;
        public boolean isChecked;
    }

    private static class ViewHolder {
        public RadioButton radio;
    }

    /**
     * True while the first radio option is checked; it decides whether findHostBtn broadcasts over
     * UDP or scans over TCP.
     */
    private boolean hasUDP = true;
    private RadioGroup radioGroup;

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return hostList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // A new row view gets a ViewHolder and the shared click listener once; recycled
                // views reuse both through the view tag.
                convertView = LayoutInflater.from(FindHostActivity.this).inflate(R.layout.host_list_item, null);
                holder = new ViewHolder();
                holder.radio = convertView.findViewById(R.id.radioButton);
                holder.radio.setOnClickListener(clickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HostInfo info = hostList.get(position);
            holder.radio.setChecked(info.isChecked);
            holder.radio.setText(info.hostName);
            // The row position is stored on the button so clickListener can find the matching
            // HostInfo.
            holder.radio.setTag(position);
            return convertView;
        }
    };


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Walks the whole list so the clicked row becomes checked and every other row is
            // unchecked, then redraws.
            int position = (int) v.getTag();
            for (int i = 0; i < hostList.size(); i++) {
                HostInfo hostInfo = hostList.get(i);
                if (i == position) {
                    ip = hostInfo.ip;
                    String hostName = hostInfo.hostName;
                    hostInfo.isChecked = true;
                    // Uses the static activity reference as the Toast context, which is non-null
                    // from onCreate until onDestroy.
                    Toast.makeText(activity, "选择了: " + hostName, Toast.LENGTH_SHORT).show();
                } else {
                    hostInfo.isChecked = false;
                }
            }
            adapter.notifyDataSetChanged();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_host);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.setTitle("查找主机");

        // Published statically so other classes can reach the live screen, for example to call
        // foundHost.
        activity = this;

        initView();

    }

    private void initView() {
        ListView listView = findViewById(R.id.host_list);
        listView.setAdapter(adapter);
        // A first UDP search starts automatically half a second after the list is set up.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.sendUDPMsg(FIND_HOST_CMD, "正在查找主机", BROADCAST_IP, UDP_PORT);
            }
        }, 500);

        radioGroup = findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);
    }


    //TCP复选框
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d(TAG, "checkedId=" + checkedId);
        // Any checked id other than radioButton1 switches the search to the TCP subnet scan.
        if (checkedId == R.id.radioButton1) {
            hasUDP = true;
        } else {
            hasUDP = false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity = null;
    }

    public static FindHostActivity activity = null;

    /**
     * Any thread may call this; the list and adapter are only touched inside the posted UI-thread
     * runnable.
     */
    public synchronized  void foundHost(final String hostName, final String hostIP) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                HostInfo info = new HostInfo();
                info.ip = hostIP;
                info.hostName = hostName + String.format(" (IP: %s)", hostIP);
                hostList.add(info);
                adapter.notifyDataSetChanged();

                FindHostActivity.this.setTitle(String.format("查找主机  共找到:[%d] 台", hostList.size()));
            }
        });
    }


    public void findHostBtn(View view) {

        // When Utils.exitApp() returns true the search is not started.
        if (Utils.exitApp()) return;

        // The list is emptied before a new search.
        hostList.clear();
        adapter.notifyDataSetChanged();
        if (hasUDP) {
            Utils.sendUDPMsg(FIND_HOST_CMD, "正在查找主机", BROADCAST_IP, UDP_PORT);
        } else {
            findTCPHost();
        }
    }

    private void findTCPHost() {
        String netIP = Utils.getLocalIP();

        Log.d(TAG, "ip=" + netIP);
        if (netIP.equals("0.0.0.0")) {
            return;
        }
        netIP = netIP.substring(0, netIP.lastIndexOf(".") + 1);
        Log.d(TAG, "ip=" + netIP);
        for (int i = 2; i < 255; i++) {
            new TCPClient(netIP + i, 9000);
        }
    }

    //发送验证码
    public void sendRegisterCodeBtn(View view) {
        // Requires a selected host; its IP travels to the next screen as the "ip" extra.
        if (TextUtils.isEmpty(ip)) return;
        Intent intent = new Intent(this, SendRegisterCodeActivity.class);
        intent.putExtra("ip", ip);
        startActivity(intent);
    }

    //连接主机
    public void connectBtn(View view) {
        if (ip == null) return;
        // Saves the chosen IP under "ip" in MainActivity's default preferences; commit writes
        // synchronously before RESULT_OK is returned.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);
        sp.edit().putString("ip", ip).commit();
        setResult(RESULT_OK);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled; only Home closes the screen.
        return true;

    }


}
