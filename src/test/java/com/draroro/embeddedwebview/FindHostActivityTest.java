/*
 * Tests FindHostActivity and SendRegisterCodeActivity against the test host. Covered are the UDP
 * search made on opening, a TCP sweep over loopback standing in as Wi-Fi, choosing and storing a
 * host, the guards on connect and on search, and how the register-code reply is shown. Every test
 * opens the finder through MainActivity's button and waits for exactly one host row before going
 * on.
 */
package com.draroro.embeddedwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;

public class FindHostActivityTest extends AppTestBase {

    private static ListView hosts(FindHostActivity find) {
        return find.findViewById(R.id.host_list);
    }

    /**
     * Idles first so the ListView has laid out its rows. getChildAt sees only rows on screen, so
     * position counts visible rows.
     */
    private static TextView row(FindHostActivity find, int position) {
        idle(10);
        return hosts(find).getChildAt(position).findViewById(R.id.radioButton);
    }

    private FindHostActivity openFindHost(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.find_host_btn).performClick();
        FindHostActivity find = startNext(main, FindHostActivity.class);
        idle(500);
        // Waits up to 5 s for the single reply to the search the screen makes when it opens.
        waitFor(() -> hosts(find).getCount() == 1);
        return find;
    }

    @Test
    public void findOverUdpAndTcpThenConnect() throws Exception {
        loopbackWifi(context);
        MainActivity main = startMain(null);
        FindHostActivity find = openFindHost(main);
        assertEquals("TestHost (IP: 127.0.0.1)", row(find, 0).getText().toString());
        assertEquals("查找主机  共找到:[1] 台", find.getTitle().toString());

        click(find.getWindow().getDecorView(), "TCP");
        // Lets 2 s pass so this search click does not fall in the double-click window of the
        // search made on opening.
        Thread.sleep(2000);
        click(find.getWindow().getDecorView(), "查找");
        // The TCP sweep reaches the host at its second address, so the single row now names that
        // address.
        waitFor(() -> hosts(find).getCount() == 1 && row(find, 0).getText().toString().contains("127.0.0.5"));

        row(find, 0).performClick();
        click(find.getWindow().getDecorView(), "连接");
        assertEquals("127.0.0.5", prefs().getString("ip", ""));
        assertTrue(find.isFinishing());
        // Robolectric does not deliver activity results by itself. This hands MainActivity the
        // finder's result code, after which it loads the chosen host's page.
        shadowOf(main).receiveResult(find.getIntent(), shadowOf(find).getResultCode(), null);
        assertEquals("http://127.0.0.5:8080/", url(main));
    }

    @Test
    public void connectWithNoRowChosenAndSearchWithNoReply() throws Exception {
        FindHostActivity find = openFindHost(startMain(null));
        // With no row chosen, 连接 must neither finish the screen nor store an ip.
        click(find.getWindow().getDecorView(), "连接");
        assertFalse(find.isFinishing());
        assertFalse(prefs().contains("ip"));

        host.close();
        Thread.sleep(2000); // 查找 shares Utils.exitApp's 2 s double-click window
        click(find.getWindow().getDecorView(), "查找");
        // With the host closed no reply comes, so the list is empty right after the search.
        assertEquals(0, hosts(find).getChildCount());
    }

    @Test
    public void registerCodeRefusedByHost() throws InterruptedException {
        FindHostActivity find = openFindHost(startMain(null));
        row(find, 0).performClick();
        click(find.getWindow().getDecorView(), "发送验证码");
        SendRegisterCodeActivity send = startNext(find, SendRegisterCodeActivity.class);
        TextView result = send.findViewById(R.id.textView5);

        // Sending with an empty code field must leave the result text empty even 1 s later.
        click(send.getWindow().getDecorView(), "发送");
        Thread.sleep(1000);
        idle(10);
        assertEquals("", result.getText().toString());

        ((TextInputEditText) send.findViewById(R.id.register_code_et)).setText("123456");
        click(send.getWindow().getDecorView(), "发送");
        // The test host refuses this code, and the screen shows the refusal in red.
        waitFor(() -> result.getText().toString().equals("注册码错误!"));
        assertEquals(Color.RED, result.getCurrentTextColor());
    }

    @Test
    public void registerResultRules() {
        Intent intent = new Intent(context, SendRegisterCodeActivity.class).putExtra("ip", HOST_IP);
        SendRegisterCodeActivity send = start(SendRegisterCodeActivity.class, intent);
        TextView result = send.findViewById(R.id.textView5);
        // Calls registerResult directly. -1 means permanent and shows green; a past millisecond
        // stamp shows 已到期 in red; a future stamp shows its date in green.
        send.registerResult("-1");
        idle(10);
        assertEquals("已注册,有效期到: 永久有效", result.getText().toString());
        assertEquals(Color.GREEN, result.getCurrentTextColor());
        send.registerResult(String.valueOf(System.currentTimeMillis() - 60_000));
        idle(10);
        assertEquals("已到期", result.getText().toString());
        assertEquals(Color.RED, result.getCurrentTextColor());
        // 30 days ahead is 86 400 000 × 30 = 2 592 000 000 ms. That is above Integer.MAX_VALUE, so
        // the L suffix keeps the product in long.
        long future = System.currentTimeMillis() + 86_400_000L * 30;
        send.registerResult(String.valueOf(future));
        idle(10);
        assertEquals("已注册,有效期到: " + SendRegisterCodeActivity.stampToDate(future), result.getText().toString());
        assertEquals(Color.GREEN, result.getCurrentTextColor());
    }
}
