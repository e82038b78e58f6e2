/*
 * Sends a registration code to a host over UDP and shows the host's reply as a registration
 * status. The host address comes from the "ip" extra. sendRegisterCodeBtn sends
 * "register_code,<code>" to the port that FindHostActivity defines. registerResult parses the
 * reply text as a long on the UI thread and colours the status line, finding its view through the
 * static sendRegisterCodeActivity handle.
 */
package com.draroro.embeddedwebview;

import android.content.Intent;
import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Date;

public class SendRegisterCodeActivity extends AppCompatActivity {
    private static final String REGISTER_CODE = "register_code";
    /**
     * Set in onCreate and cleared in onDestroy; setRegisterTv looks up its text view through it.
     */
    public static SendRegisterCodeActivity sendRegisterCodeActivity = null;
    private String ip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_register_code);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        sendRegisterCodeActivity = this;
        Intent intent = getIntent();
        if (intent != null) {
            ip = intent.getStringExtra("ip");
            setTitle("发送到: " + ip);
        }
    }

    public void sendRegisterCodeBtn(View view) {
        TextInputEditText register_code_et = findViewById(R.id.register_code_et);
        String registerCode = register_code_et.getText().toString();
        // Nothing is sent when the code or the host is empty, for example when the activity was
        // started without the ip extra.
        if (!TextUtils.isEmpty(registerCode) && !TextUtils.isEmpty(ip)) {
            Utils.sendUDPMsg(REGISTER_CODE + "," + registerCode, "正在发送验证码", ip, FindHostActivity.UDP_PORT);
        }
    }

    public void registerResult(String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reply must be a decimal long, and a non-numeric text throws
                // NumberFormatException here. 0 means a wrong code, -1 means permanent, and any
                // other value is an expiry time in milliseconds.
                long parseLong = Long.valueOf(result);
                setRegisterTv(parseLong);
            }
        });
    }

    private void setRegisterTv(long result) {
        TextView textView5 = sendRegisterCodeActivity.findViewById(R.id.textView5);
        String text = "";
        long currenTimeMillis = System.currentTimeMillis();
        int color = Color.RED;
        if (result == 0) {
            text = "注册码错误!";
        } else if (result == -1) {//永久有效
            text = "已注册,有效期到: " + "永久有效";
            color = Color.GREEN;
        } else if (result < currenTimeMillis) {
            text = "已到期";
        } else {
            text = "已注册,有效期到: " + stampToDate(result);
            color = Color.GREEN;
        }
        textView5.setText(text);
        textView5.setTextColor(color);
    }

    public static String stampToDate(long s) {
        String res;
        // Formats only the date part, using the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(s);
        res = simpleDateFormat.format(date);
        return res;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendRegisterCodeActivity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no item falls through to the default handling.
        return true;
    }
}
