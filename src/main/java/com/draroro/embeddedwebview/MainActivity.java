/*
 * Shows web pages from a host on the local network in a WebView and drives that host over UDP from
 * a side drawer. The host address is read from the default SharedPreferences key "ip" and turned
 * into a base URL on port 8080, with an optional project folder read from "sub_ip". loadIP builds
 * and loads that URL, and one second later it resets the drawer grid and sends UDP requests for
 * the host time and the project list. The grid shows the fixed actions from DRAWER_STR followed by
 * project names that addGridData appends. A background thread adds one second to millis on each
 * tick and paints it as the host clock.
 */
package com.draroro.embeddedwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.draroro.embeddedwebview.databinding.ActivityMainBinding;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Order matters: onItemClick dispatches by grid position, so indexes 0 to 4 are register,
     * settings, refresh, log and main project, and every position from DRAWER_STR.length upward is
     * a host project.
     */
    public static final String[] DRAWER_STR = new String[]{"注册", "设置", "刷新", "日志", "主工程"};
    public static final int[] ICO_RES = new int[]{R.mipmap.nav_register, R.mipmap.setting03, R.mipmap.nav_refresh, R.mipmap.backup, R.mipmap.home, R.mipmap.subject};
    private static final String CURRENT_CONNECTED_HOST_STR = "当前连接到主机是:";
    private static final String PRIVACY_POLICY = " <<隐私政策>> ";
    private static final String PRIVACY_USER_TERMS = " <<用户协议>> ";
    private static final String APP_CACHE_DIRNAME = "/webcache";
    /**
     * Filled with the bare host address from currentHostIP; a project folder and a page name such
     * as index.html or Activation.html are then appended to the result.
     */
    public final static String URL_FORMAT = "http://%s:8080/";
    public static final String GET_HOST_TIME = "rs_get_host_time";
    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy; this class
     * uses it as the context for preferences and dialogs.
     */
    public static MainActivity mainActivity = null;
    private ActivityMainBinding binding;
    private DrawerLayout drawer;
    private TextView header_tv;
    private TextView host_time_tv;
    private TextView error_tip_tv;
    private WebView webView = null;
    private AlertDialog loadDialog = null;
    /**
     * Created and started once in init, and closed in onDestroy; the null check in init stops a
     * second call from starting another server.
     */
    private UDPServer udpServer = null;
    /**
     * After loadIP or a project click this holds a base URL rather than a bare address: the host
     * URL plus an optional "<project>/". It stays empty when no host is saved. The register pages
     * append Activation.html to it.
     */
    private String ip = "";
    /**
     * 当前连接到的主机
     */
    private String currentHostIP = "";
    private ScreenStatusReceiver mScreenStatusReceiver = null;
    private GridViewAdapter adapter;
    /**
     * Backing list of the grid adapter; once the adapter exists, each change here is made on the
     * UI thread and followed by notifyDataSetChanged.
     */
    private List<String> datas = new ArrayList<>();
    /**
     * The policy dialog, kept in a field so the agree and disagree buttons can dismiss it from
     * onClick.
     */
    private AlertDialog dialog = null;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "WrongViewCast"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout that contains the WebView is inflated.
        Utils.hookWebView();
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");

        // The theme and the no-title feature are applied before setContentView, because Android
        // rejects requestWindowFeature once content has been set.
        setTheme(R.style.Theme_EmbeddedWebView_NoActionBar);
        //隐藏ActionBar(标题栏)
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        drawer = binding.drawerLayout;
        // 禁止手势打开抽屉
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = binding.navView;
        navigationView.setNavigationItemSelectedListener(this);

        webView = findViewById(R.id.webView);
        error_tip_tv = findViewById(R.id.error_tip_tv);
        navigationView.findViewById(R.id.find_host_btn).setOnClickListener(this);
        header_tv = navigationView.findViewById(R.id.header_tv);
        host_time_tv = navigationView.findViewById(R.id.host_time_tv);
        // Must be set before init() and webViewSetting(). Both loadIP and the clock runnable
        // reach the activity through this static field.
        mainActivity = this;
        init();
        // webViewSetting ends by calling loadIP, so the first page load and the delayed UDP
        // requests start here.
        webViewSetting();
        Utils.setStatusBarTransparent(this);
        // 启动线程刷新主机时钟
        new Thread(hostTimeRunnable).start();
        //注册屏幕亮灭的广播
        mScreenStatusReceiver = new ScreenStatusReceiver();
        IntentFilter screenStatusIF = new IntentFilter();
        screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mScreenStatusReceiver, screenStatusIF);

        // Fills datas before the adapter is built, so the grid first shows only the fixed actions.
        addConstData();
        View linearLayout = navigationView.findViewById(R.id.linearLayout);
        // The adapter is created only when the header contains this layout; later code that
        // notifies the adapter relies on this branch having run.
        if (linearLayout != null && linearLayout instanceof LinearLayout) {
            GridView listView = linearLayout.findViewById(R.id.grid_view);
            adapter = new GridViewAdapter(datas);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            listView.setAdapter(adapter);
        }
        // The policy dialog keeps appearing at launch until the user agrees, which stores
        // confirm_policy=true. It is posted to run 700 ms later through host_time_tv's message
        // queue.
        boolean confirmPolic = PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("confirm_policy", false);
        if (!confirmPolic) {
            host_time_tv.postDelayed(this::showPolicyDialog, 700);
        }
    }

    private void addConstData() {
        // Clearing first makes this a reset: project names appended by addGridData are dropped,
        // and only the DRAWER_STR entries remain.
        datas.clear();
        for (int i = 0; i < DRAWER_STR.length; i++) {
            datas.add(DRAWER_STR[i]);
        }
    }

    /**
     * str[0] is skipped, so the array is expected to start with a non-project token. Names already
     * in datas are ignored, so a repeated reply adds no duplicates. The list is changed and the
     * adapter notified on the UI thread.
     */
    public void addGridData(String[] str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: with str {t, "A", "B"} and A already in the grid, only B is appended
                // after the fixed items.
                for (int i = 0; i < str.length; i++) {
                    if (i == 0) continue;
                    if (!datas.contains(str[i])) datas.add(str[i]);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String str = datas.get(position);
        if (position == 1) {//设置
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("ip", currentHostIP);
            // Settings and find-host both use request code 10000, and onActivityResult reloads on
            // RESULT_OK.
            startActivityForResult(intent, 10000);
        } else if (position == 0) {//注册
            Intent intent = new Intent(this, WebViewActivity.class);
            // With project P open this is the base URL plus "P/Activation.html"; with no project
            // it is the host root plus Activation.html.
            intent.putExtra("url_key", ip + "Activation.html");
            startActivity(intent);
        } else if (position == 2) {
            // The grid sits inside the drawer, so the drawer is open here and this toggle closes
            // it before the refresh.
            settingBtn(null);
            webView.clearCache(true);
            webView.reload();
            getHostTime();
        } else if (position == 4) {
            // commit writes synchronously, so loadIP already sees sub_ip removed and loads the
            // host root.
            PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity)
                    .edit().remove("sub_ip").commit();
            loadIP();
        } else if (position == 3) {//日志
            Intent intent = new Intent(this, LogActivity2.class);
            intent.putExtra("ip", currentHostIP);
            startActivity(intent);
        } else {
            // ip is rebuilt from currentHostIP instead of being appended to, so the folder of a
            // previously opened project is not carried over.
            ip = String.format(URL_FORMAT, currentHostIP);
            ip = ip + str + "/";
            setURL(ip + "index.html");
            PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity)
                    .edit().putString("sub_ip", str).commit();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only project entries can be deleted, and the fixed actions ignore long presses.
        // Returning true consumes the press in both cases, so no click follows.
        if (position >= DRAWER_STR.length) {
            deleteItemDialog(position);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_host_btn:
                Intent intent = new Intent(this, FindHostActivity.class);
                startActivityForResult(intent, 10000);
                break;
            case R.id.grid_view:
                Log.d(TAG, "....onClick ListView");
                break;
            case R.id.disagree_btn:
                dialog.dismiss();
                break;
            case R.id.agreed_btn:
                PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity)
                        .edit().putBoolean("confirm_policy", true).commit();
                dialog.dismiss();
                break;
        }
    }

    /**
     * On confirm it sends rs_host_project plus ",name" to the host and then removes the entry
     * locally. The name is read before remove because position indexes datas.
     */
    private void deleteItemDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("提示");
        builder.setMessage("确定删除吗?");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "-------onClick---");
                String name = datas.get(position);
                getHostProject("," + name);
                datas.remove(position);
                adapter.notifyDataSetChanged();
                Log.d(TAG, "--------name=" + name);
            }
        });
        builder.create().show();
    }

    /**
     * Replaces the clock base; the ticker thread keeps adding 1000 to this value once per second.
     */
    public void setHostTime(long millis) {
        this.millis = millis;
    }

    /**
     * 显示时钟时间
     */
    private void showHostTime() {
        String time = Utils.timeMillisToDate(millis);
        host_time_tv.setText(time);
    }

    /**
     * Host clock value, written by setHostTime and advanced by hostTimeRunnable, and read by
     * showHostTime on the UI thread.
     */
    public long millis = 0;
    /**
     * Each tick posts showHostTime to the UI thread, adds one second and sleeps. The loop ends
     * once the activity is finishing or destroyed, which it checks once per second. An interrupt
     * is only printed and the loop continues.
     */
    private Runnable hostTimeRunnable = new Runnable() {
        @Override
        public void run() {
            while (!isFinishing() && !isDestroyed()) {
                try {
                    runOnUiThread(mainActivity::showHostTime);
                    millis += 1000;
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void init() {
        if (udpServer == null) {
            udpServer = new UDPServer();
            udpServer.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Clears the static handle and releases the WebView and the UDP socket; the ticker thread
        // stops on its next isDestroyed check.
        mainActivity = null;
        webView.destroy();
        if (udpServer != null)
            udpServer.close();
        udpServer = null;
        unregisterReceiver(mScreenStatusReceiver);
    }

    @Override
    public void finish() {
        super.finish();
        Log.e(TAG, "finish");
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void webViewSetting() {
        webView.getSettings().setJavaScriptEnabled(true);//设置支持javascript
        // Lets page scripts open windows without a user gesture; shouldOverrideUrlLoading below
        // keeps any navigation inside this WebView.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        /*
         * 设置缓存模式
         * */
        //1.LOAD_CACHE_ONLY不使用网络，只读取本地缓存数据
        //2.LOAD_DEFAULT（默认）根据cache-control决定是否从网络上取数据
        //3.LOAD_NO_CACHE不使用缓存
        //4.LOAD_CACHE_ELSE_NETWORK只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置滚动条样式
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The cache path sits inside the app's private files directory, as <filesDir>/webcache.
        String cachePath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        Log.i("cachePath", cachePath);
        webView.getSettings().setAppCachePath(cachePath);//指定了缓存文件路径。
        webView.getSettings().setAllowFileAccess(true);
        // 启用或禁用 WebView 的缓存 API
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);//开启DOM storage API功能
        //设置WebViewClient，这样WebView内加载的页面就会在内部WebView内打开
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The error tip is hidden again on every new load, so it stays visible only while
                // the failed page is shown.
                error_tip_tv.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                // Every navigation is loaded into this same WebView, and returning true stops the
                // system from also handling the URL.
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                int errorCode = error.getErrorCode();
                Log.e(TAG, "statusCode=" + errorCode);
                // Only host lookup failures show the error tip; other errors are only logged.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {//这种情况是连接不到url,一般是不存在
                    error_tip_tv.setVisibility(View.VISIBLE);
                }
            }
        });
        // Called after the client is set, so the first load already reports to it.
        loadIP();
    }

    /**
     * Rewrites the header as the host address, a run of tabs and ver. It is posted to the UI
     * thread, so it may be called from any thread.
     */
    public void setVer(final String ver) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                header_tv.setText(currentHostIP);
                header_tv.append("\t\t\t\t\t");
                header_tv.append(ver);
            }
        });
    }

    /**
     * 加载ip
     */
    public void loadIP() {
        // With no saved host, the bundled asset page is shown and no UDP request is sent.
        // Otherwise currentHostIP keeps the bare address and ip becomes the base URL. With sub_ip
        // P the page is <base>P/index.html; without it the host root loads. One second later the
        // grid is reset to the fixed actions, the clock text is cleared, and the host time and the
        // project list are requested.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                ip = preferences.getString("ip", "");
                if (TextUtils.isEmpty(ip)) {
                    webView.loadUrl("file:android_asset/index.html");
                    return;
                }
                currentHostIP = ip;
                ip = String.format(URL_FORMAT, ip);
                header_tv.setText(currentHostIP);
                String sub_ip = preferences.getString("sub_ip", "");
                String htmlStr = "";
                if (!TextUtils.isEmpty(sub_ip)) {
                    ip = ip + sub_ip + "/";
                    htmlStr = "index.html";
                }
                setURL(ip + htmlStr);
                header_tv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addConstData();
                        adapter.notifyDataSetChanged();
                        host_time_tv.setText("");
                        getHostTime(); //获取主机时间
                        getHostProject(null);
                    }
                }, 1000);

            }
        });

    }

    private void setURL(String url) {
        Log.d(TAG, "url=" + url);
        // Clearing the cache before each load means the page is fetched from the host and not
        // served from the WebView cache.
        webView.clearCache(true);
        webView.loadUrl(url);
    }

    /**
     * 向当前主机请求主机时间
     */
    public void getHostTime() {
        // Sends the bare GET_HOST_TIME token to the current host on the UDP port that
        // FindHostActivity defines.
        Utils.sendUDPMsg(GET_HOST_TIME, "正在查找主机", currentHostIP, FindHostActivity.UDP_PORT);
    }

    /**
     * 获取项目
     */
    private void getHostProject(String name) {
        // null and "" both send plain rs_host_project, which asks for the project list; a deletion
        // passes ",name", which gives rs_host_project,P for project P.
        if (name == null) name = "";
        Utils.sendUDPMsg("rs_host_project" + name, "正在查找主机", currentHostIP, FindHostActivity.UDP_PORT);
    }

    /**
     * Toggles the drawer; the view argument is not read, and callers in this class pass null.
     */
    public void settingBtn(View view) {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false means the tapped item is not shown as selected in the navigation view.
        int id = item.getItemId();
        if (id == R.id.nav_setting) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 10000);
        } else if (id == R.id.nav_activation) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url_key", "http://203.0.113.10/");
            startActivity(intent);
        } else if (id == R.id.nav_register) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url_key", ip + "Activation.html");
            startActivity(intent);
        } else if (id == R.id.nav_refresh) {
            settingBtn(null);
            webView.clearCache(true);
            webView.reload();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings and find-host return through request code 10000. On RESULT_OK the saved project
        // is cleared, so loadIP opens the root of the host that is now stored.
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK) {
            PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity)
                    .edit().remove("sub_ip").commit();
            loadIP();
        }
    }

    /**
     * 重写返回键,按两次返回键退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "------keyCode=" + keyCode);
        // Back is always consumed. With block_back_key set it does nothing. Otherwise, only the
        // first key-down of a press acts: when Utils.exitApp() returns false a toast asks for
        // another press, and when it returns true the activity finishes.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            boolean block_back_key = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("block_back_key", false);
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0 && !block_back_key) {
                if (!Utils.exitApp()) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 使用条款及隐私政策
     */
    public void policyBtn(View view) {
        showPolicyDialog();
    }

    /**
     * Builds the tip as pri1, the policy link, "和", the terms link and pri2, and makes both link
     * ranges green, underlined and clickable. Example: if pri1 has 10 characters, the 10-character
     * PRIVACY_POLICY covers 10 to 20, "和" sits at 20, and the terms span covers 21 to 31.
     */
    private void showPolicyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        View view = getLayoutInflater().inflate(R.layout.policy_dialog_lay, null);
        view.findViewById(R.id.disagree_btn).setOnClickListener(this);
        view.findViewById(R.id.agreed_btn).setOnClickListener(this);
        TextView tipsTv = view.findViewById(R.id.textView13);
        String pri1 = getString(R.string.policy_dialog_tips1);
        String pri2 = getString(R.string.policy_dialog_tips2);
        //构建一个SpannableString对象
        int start = pri1.length();
        int end = (pri1 + PRIVACY_POLICY).length();
        SpannableString sb = new SpannableString(pri1 + PRIVACY_POLICY + "和" + PRIVACY_USER_TERMS + pri2);
        //设置字体颜色
        sb.setSpan(new ForegroundColorSpan(Color.GREEN), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        //ClickableSpan 为可点击的区域
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Both links open PolicActivity; only the terms link adds the hasUserTerms extra.
                Intent intent = new Intent(mainActivity, PolicActivity.class);
                startActivity(intent);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 用户协议
        start = (pri1 + PRIVACY_POLICY + "和").length();
        end = (pri1 + PRIVACY_POLICY + "和" + PRIVACY_USER_TERMS).length();
        sb.setSpan(new ForegroundColorSpan(Color.GREEN), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mainActivity, PolicActivity.class);
                intent.putExtra("hasUserTerms", true);//用户条款
                startActivity(intent);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置文本
        tipsTv.setText(sb);
        //必须调用，否则不会生效
        tipsTv.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(view);
        // Kept in the field so the buttons can dismiss it through onClick; a touch outside the
        // dialog does not close it.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
