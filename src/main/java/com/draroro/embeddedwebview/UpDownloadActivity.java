/*
 * Shows a screen that lists a host's projects, uploads a chosen one and downloads a backup. All
 * requests are UDP messages sent to the host address from the opening Intent. Replies come back on
 * the UDPServer thread through the static activity field and addData, which switches to the UI
 * thread. hasProcessing allows one upload or download at a time: it is set when a request is sent
 * and cleared by a successful or failed reply. selectedPosition and selectedTips decide how the
 * adapter draws each row's upload button.
 */
package com.draroro.embeddedwebview;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpDownloadActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "UpDownloadActivity";
    /**
     * Static handle UDPServer uses to deliver replies. It is set in onCreate and onResume and
     * cleared in onDestroy, so callers check it for null.
     */
    public static UpDownloadActivity activity;
    private String ip;
    private List<String> list = new ArrayList<>();
    private Button downloadBtn;
    private ColorStateList downloadBtnColors;
    /**
     * True while an upload or download waits for its final reply. It blocks onClick, refresh and
     * backup.
     */
    private boolean hasProcessing = false;
    /**
     * Row of the requested upload, or -1 for none. selectedTips holds the text shown on that row's
     * button.
     */
    private int selectedPosition = -1;
    private String selectedTips = "";
    private TextView errorTv;
    private TextView progressTv;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "--------onCreate");
        setContentView(R.layout.activity_up_download);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        activity = this;
        errorTv = findViewById(R.id.textView9);
        downloadBtn = findViewById(R.id.button2);
        downloadBtnColors = downloadBtn.getTextColors();
        progressTv = findViewById(R.id.textView11);
        EditText et = findViewById(R.id.et);
        // Prefills the backup name with a twelve-digit stamp running from year to minute; backup()
        // later appends seconds to it.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        et.setText(simpleDateFormat.format(new Date()));
        ListView listView = findViewById(R.id.listview);
        Intent intent = getIntent();
        ip = intent.getStringExtra("ip");
        Log.d(TAG, "ip=["+ip+"]");
        // Without an ip nothing is requested and the list stays empty. With one, the project list
        // is requested right away.
        if (!TextUtils.isEmpty(ip)) {
            refresh(null);
            setTitle("备份/上传 [" + ip + "]");
        }
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity = null;
        Log.e(TAG, "--------onDestroy");
    }


    /**
     * Runs on the UDPServer thread, so every list and view change is moved to the UI thread.
     */
    public void addData(String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorTv.setVisibility(View.INVISIBLE);
                String[] split = data.split(",");
                // Status replies have exactly two comma fields with a status word in the second;
                // anything else is a project list. For example, "rs_backup,progress_40" shows 40%,
                // while "rs_backup,projA,projB" lists projA and projB.
                if(split.length == 2 && (split[1].contains("failed") || split[1].contains("successful") || split[1].contains("progress"))){
                    String s = split[1];
                    // A failure resets everything: the error is shown, the list and selection are
                    // cleared, the download button is restored and new requests are allowed.
                    if(s.contains("failed")){
                        errorTv.setVisibility(View.VISIBLE);
                        errorTv.setText(s);
                        list.clear();
                        selectedTips="";
                        selectedPosition=-1;
                        adapter.notifyDataSetChanged();
                        downloadBtn.setText("下载备份");
                        downloadBtn.setTextColor(downloadBtnColors);
                        downloadBtn.setClickable(true);
                        hasProcessing = false;
                    }
                    else if(s.contains("successful")){
                        progressTv.setVisibility(View.INVISIBLE);
                        // Only a success whose text contains the upload-success phrase updates the
                        // selected row. Any other success is shown as a finished download.
                        if(s.contains("上传成功")){
                            selectedTips="上传成功";
                            adapter.notifyDataSetChanged();
                        }else{
                            downloadBtn.setText("下载成功!");
                            downloadBtn.setTextColor(Color.GREEN);
                            downloadBtn.setClickable(true);
                        }
                        hasProcessing = false;
                    }else if(s.contains("progress")){
                        progressTv.setVisibility(View.VISIBLE);
                        // Expects "progress_N" and shows N as the percentage.
                        String[] array = s.split("_");
                        progressTv.setText("进度: " + array[1] + "%");
                    }
                }else{
                    // Index 0 is the marker and is skipped. The selection is reset because its
                    // position referred to the old list.
                    list.clear();
                    selectedTips="";
                    selectedPosition=-1;
                    for(int i=0;i<split.length;i++){
                        if(i==0){
                            continue;
                        }
                        String item = split[i];
                        list.add(item);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void addTestData() {
        for (int i = 0; i < 10; i++) {
            list.add("TEST" + i);
        }
    }

    /**
     * Rows are inflated anew on every call without reusing views. Each upload button carries its
     * row index as its tag, which onClick reads back.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            view = LayoutInflater.from(UpDownloadActivity.this).inflate(R.layout.updownload_item, null);
            TextView nameTv = view.findViewById(R.id.textView8);
            Button uploadBtn = view.findViewById(R.id.button3);
            nameTv.setText("工程名称: " + list.get(i));
            uploadBtn.setOnClickListener(activity);
            uploadBtn.setTag(i);
            uploadBtn.setEnabled(true);
            // The selected row shows selectedTips and ignores clicks. While selectedTips holds the
            // uploading text, every other row's button is disabled.
            if (selectedPosition == i) {
                uploadBtn.setText(selectedTips);
                uploadBtn.setClickable(false);
            }else if(selectedPosition != -1 && selectedTips.equals("上传中...")){
                uploadBtn.setEnabled(false);
            }
            return view;
        }
    };

    @Override
    public void onClick(View v) {
        // Only one request may be pending; further taps just show a notice.
        if (hasProcessing) {
            Toast.makeText(this, "还有请求等待处理!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The tag is the Integer row index set in getView.
        uploadDialog((Integer) v.getTag());
    }

    private void uploadDialog(int position){
        final String item =  list.get(position);
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setTitle("提示:");
        builder.setMessage("确定上传吗? " + item);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // State is set before sending, so even a fast reply finds hasProcessing and the
                // selected row already in place; the redraw then shows the uploading label.
                hasProcessing = true;
                selectedPosition = position;
                selectedTips = "上传中...";
                // Sends the backup marker plus the project name to the host on
                // FindHostActivity.UDP_PORT.
                Utils.sendUDPMsg(UDPServer.BACKUP_CMD+","+item, "正在查找主机", activity.ip, FindHostActivity.UDP_PORT);
                adapter.notifyDataSetChanged();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void refresh(View v){
        // The project-list request is sent only when Utils.exitApp() returns false and nothing is
        // pending; otherwise the tap is only logged.
        if(!Utils.exitApp() && !hasProcessing){
            Utils.sendUDPMsg(UDPServer.BACKUP_CMD+",get_projects","正在查找主机",ip,FindHostActivity.UDP_PORT);
            return;
        }

        Log.d(TAG,"点击过快!");
    }

    @SuppressLint("SetTextI18n")
    public void backup(View v){
        // A download needs a non-empty project list and no pending request.
        if(list.size() == 0){
            return;
        }
        if(hasProcessing){
            Toast.makeText(this, "还有请求等待处理!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays red and unclickable until addData reports success or failure.
        downloadBtn.setText("下载中...");
        downloadBtn.setTextColor(Color.RED);
        downloadBtn.setClickable(false);

        EditText et = findViewById(R.id.et);
        hasProcessing = true;
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ss");
        // Appends the current seconds to the typed name and writes it back. A twelve-digit stamp
        // plus "07" becomes fourteen digits, and each further press adds two more.
        String name = et.getText().toString().trim() + simpleDateFormat.format(new Date());
        et.setText(name);
        Utils.sendUDPMsg(UDPServer.BACKUP_CMD+",download,"+name,"正在查找主机",ip,FindHostActivity.UDP_PORT);
    }
}
