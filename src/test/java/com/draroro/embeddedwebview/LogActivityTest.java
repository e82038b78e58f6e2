/*
 * Tests the two log screens. LogActivity2, opened from the fourth grid cell, shows text in a pane
 * headed 发 and one headed 收; both can be cleared and paused, by buttons and by menu items.
 * LogActivity turns the host's JSON log lines into list rows, newest first. traffic() makes one
 * round trip by asking the host for its time.
 */
package com.draroro.embeddedwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class LogActivityTest extends AppTestBase {

    private static String text(LogActivity2 log, int id) {
        return ((TextView) log.findViewById(id)).getText().toString();
    }

    /** Asks the host for its time, and lets its log come in. */
    private static void traffic(MainActivity main, LogActivity2 log) throws InterruptedException {
        // Keeps the 收 pane's current text. The wait ends when that pane changes or the 发 pane
        // shows the time reply, since either pane may be paused.
        String received = text(log, R.id.textView15);
        main.getHostTime();
        waitFor(() -> !text(log, R.id.textView15).equals(received) || text(log, R.id.textView14).contains("rs_host_time,"));
        // An extra 200 ms lets later lines of the same exchange arrive before the panes are read.
        Thread.sleep(200);
        idle(10);
    }

    @Test
    public void livePanesPauseAndClear() throws InterruptedException {
        MainActivity main = started();
        // Position 3 of the grid opens LogActivity2.
        grid(main).performItemClick(null, 3, 0);
        LogActivity2 log = startNext(main, LogActivity2.class);
        idle(800);
        waitFor(() -> text(log, R.id.textView15).contains("get_live_log"));
        // Each entry is a header of arrows and an HH:mm:ss time, a newline, the message, then a
        // newline.
        assertTrue(text(log, R.id.textView15).matches("收<<<<<<<<- \\d\\d:\\d\\d:\\d\\d\nget_live_log\n"));
        traffic(main, log);
        assertTrue(text(log, R.id.textView14).matches("(?s)发->>>>>>>> \\d\\d:\\d\\d:\\d\\d\n\\{.*rs_host_time,.*"));

        View root = log.getWindow().getDecorView();
        click(root, "清除");
        assertEquals("", text(log, R.id.textView14) + text(log, R.id.textView15));
        click(root, "暂停"); // the send pane's
        traffic(main, log);
        // While the 发 pane is paused it stays empty, but the 收 pane still fills.
        assertEquals("", text(log, R.id.textView14));
        assertTrue(text(log, R.id.textView15).contains("rs_get_host_time"));

        // Menu item 102 clears both panes. After items 100 and 101, the 发 pane fills again and the
        // 收 pane stays empty.
        shadowOf(log).clickMenuItem(102);
        assertEquals("", text(log, R.id.textView14) + text(log, R.id.textView15));
        shadowOf(log).clickMenuItem(100);
        shadowOf(log).clickMenuItem(101);
        traffic(main, log);
        assertEquals("", text(log, R.id.textView15));
        assertTrue(text(log, R.id.textView14).contains("rs_host_time,"));
    }

    private static TextView cell(ListView rows, int position, int id) {
        // Builds a fresh row from the adapter instead of reading a laid-out child, so no layout
        // pass is needed.
        return rows.getAdapter().getView(position, null, rows).findViewById(id);
    }

    @Test
    public void jsonLinesBecomeRowsNewestFirst() throws InterruptedException {
        LogActivity log = start(LogActivity.class, new Intent(context, LogActivity.class).putExtra("ip", HOST_IP));
        ListView rows = log.findViewById(R.id.logList);
        waitFor(() -> rows.getAdapter() != null);
        Thread.sleep(300);
        // A UDP rs_get_host and then a TCP connection each make the host log one rs_host_info
        // line, tagged (UDP) and (TCP).
        Utils.sendUDPMsg("rs_get_host", "", HOST_IP, 9203);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        new TCPClient("127.0.0.5", 9000);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // Newest first: the TCP row arrived second, so it sits at position 0.
        assertEquals("rs_host_info,TestHost(TCP)", cell(rows, 0, R.id.log_msg).getText().toString());
        assertEquals("rs_host_info,TestHost(UDP)", cell(rows, 1, R.id.log_msg).getText().toString());
        assertEquals("TestHost", cell(rows, 1, R.id.log_device).getText().toString());
        assertEquals(Color.GREEN, cell(rows, 1, R.id.log_state).getCurrentTextColor());

        // type 0 shows as (串口) and result 失败 shows in red, while the missing target and port show
        // as null:-1. The cut-off JSON on the next line adds no row, so the count is 3.
        log.decodeJSON("{\"msg\":\"x\",\"type\":0,\"result\":\"失败\"}");
        log.decodeJSON("{\"msg\":");
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("x(串口)", cell(rows, 0, R.id.log_msg).getText().toString());
        assertEquals(Color.RED, cell(rows, 0, R.id.log_state).getCurrentTextColor());
        assertEquals("null:-1", cell(rows, 0, R.id.log_target).getText().toString());

        // 清除 empties the list.
        click(log.getWindow().getDecorView(), "清除");
        assertEquals(0, rows.getAdapter().getCount());
    }
}
