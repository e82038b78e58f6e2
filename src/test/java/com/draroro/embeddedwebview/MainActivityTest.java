/*
 * Tests MainActivity. Covered are the bundled page and policy dialog on first launch, and the
 * stored host's page, header, clock and version. Also covered are the project grid with its fixed
 * and deletable cells, opening and closing the drawer, back-key handling, and where each drawer
 * menu item leads. Most tests begin with started(), which waits for seven grid cells: five fixed
 * ones at positions 0 to 4, then the host's projects A and B at 5 and 6.
 */
package com.draroro.embeddedwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MainActivityTest extends AppTestBase {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bundledPageAndPolicyDialog() {
        MainActivity main = startMain(null);
        // With no stored host the app loads its bundled asset page.
        assertEquals("file:android_asset/index.html", url(main));
        // The dialog is looked up only after 700 ms of looper time have run.
        idle(700);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Disagreeing closes the dialog without setting confirm_policy. The drawer's 隐私政策 item
        // then reopens it, and agreeing sets the flag.
        dialog.findViewById(R.id.disagree_btn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(prefs().getBoolean("confirm_policy", false));

        click(main.findViewById(R.id.nav_view), "隐私政策");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.agreed_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("confirm_policy", false));
    }

    @Test
    public void policyLinksOpenPolicyAndUserTerms() {
        MainActivity main = startMain(null);
        idle(700);
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.textView13);
        // The tips text holds clickable spans. The first opens PolicActivity with the privacy
        // policy, the second with the user terms.
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);
        links[0].onClick(tips);
        PolicActivity policy = startNext(main, PolicActivity.class);
        assertEquals("隐私政策", policy.getTitle().toString());
        links[1].onClick(tips);
        PolicActivity terms = startNext(main, PolicActivity.class);
        assertEquals("用户协议", terms.getTitle().toString());
    }

    @Test
    public void storedHostPageHeaderAndRequests() throws InterruptedException {
        MainActivity main = started();
        assertEquals("http://127.0.0.1:8080/", url(main));
        assertTrue(text(main, R.id.header_tv).startsWith(HOST_IP));
        // millis is the host time the app keeps, and a value above 1 000 000 shows that a host
        // reply has set it.
        waitFor(() -> main.millis > 1_000_000);
    }

    @Test
    public void hostClockTicksAndScreenOnAsksAgain() throws Exception {
        MainActivity main = started();
        // A date beginning with 20 shows the clock holds the host's time; the text must then
        // change on its own as it ticks.
        waitFor(() -> text(main, R.id.host_time_tv).startsWith("20"));
        String shown = text(main, R.id.host_time_tv);
        waitFor(() -> !text(main, R.id.host_time_tv).equals(shown));
        // Time 0 is the epoch, shown as a 1970 (or, west of UTC, 1969) date, so the text begins
        // with 19.
        main.setHostTime(0);
        waitFor(() -> text(main, R.id.host_time_tv).startsWith("19"));
        // A malformed time reply arrives first. The screen-on broadcast then makes the app ask the
        // host again, and the real reply restores a 20… date.
        hostSays("rs_host_time,x");
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> text(main, R.id.host_time_tv).startsWith("20"));
    }

    @Test
    public void hostVersionInHeader() throws InterruptedException {
        MainActivity main = started();
        // The header begins with the host's address and ends with the host's version.
        waitFor(() -> text(main, R.id.header_tv).endsWith(stubs.HostStub.VERSION));
        assertTrue(text(main, R.id.header_tv).startsWith(HOST_IP));
    }

    @Test
    public void projectGrid() throws InterruptedException {
        MainActivity main = started();
        GridView grid = grid(main);
        assertEquals("A", grid.getAdapter().getItem(5));
        assertEquals("B", grid.getAdapter().getItem(6));

        // Clicking project A loads its page under the host and stores A in sub_ip. Cell 4 returns
        // to the host's root page and removes sub_ip.
        grid.performItemClick(null, 5, 0);
        assertEquals("http://127.0.0.1:8080/A/index.html", url(main));
        assertEquals("A", prefs().getString("sub_ip", ""));
        grid.performItemClick(null, 4, 0);
        idle(10);
        assertEquals("http://127.0.0.1:8080/", url(main));
        assertFalse(prefs().contains("sub_ip"));

        // A long press on a project cell asks for confirmation. Confirming drops A, moves B to
        // position 5, and tells the host, whose rs_host_project answer then lists only B.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 5, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(6, grid.getCount());
        assertEquals("B", grid.getAdapter().getItem(5));
        waitFor(() -> host.answer("rs_host_project").equals(List.of("rs_host_project,B")));
    }

    @Test
    public void longPressOnFixedCellDeletesNothing() throws InterruptedException {
        MainActivity main = started();
        Dialog before = ShadowDialog.getLatestDialog();
        // Position 4 is a fixed cell, so a long press shows no dialog and the latest dialog is
        // unchanged.
        grid(main).getOnItemLongClickListener().onItemLongClick(grid(main), null, 4, 0);
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(7, grid(main).getCount());
    }

    @Test
    public void drawerButtonAndBackKey() throws InterruptedException {
        MainActivity main = started();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        click(drawer, "菜单");
        frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // settingBtn toggles the drawer: called while it is open, it closes it.
        main.settingBtn(null);
        frames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // With block_back_key set, two back presses in a row neither show a toast nor finish the
        // screen.
        prefs().edit().putBoolean("block_back_key", true).commit();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        prefs().edit().putBoolean("block_back_key", false).commit();
        // Waits past Utils.exitApp's 2 s window, so the next press counts as a first press
        // whatever earlier presses recorded.
        Thread.sleep(2000);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first press only warns, and a second press within 2 s finishes the activity.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerMenu() throws InterruptedException {
        MainActivity main = started();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each menu item is checked through the intent it starts, without starting that screen.
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_activation, 0);
        // Activation opens a fixed web address, while register opens Activation.html on the stored
        // host.
        assertEquals("http://203.0.113.10/", shadowOf(main).getNextStartedActivity().getStringExtra("url_key"));
        nav.getMenu().performIdentifierAction(R.id.nav_register, 0);
        assertEquals("http://127.0.0.1:8080/Activation.html", shadowOf(main).getNextStartedActivity().getStringExtra("url_key"));
        // Opens the drawer so refresh can be seen both to reload the page once and to close the
        // drawer.
        main.settingBtn(null);
        frames(main);
        nav.getMenu().performIdentifierAction(R.id.nav_refresh, 0);
        frames(main);
        assertEquals(1, shadowOf((WebView) main.findViewById(R.id.webView)).getReloadInvocations());
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void registerPage() throws InterruptedException {
        MainActivity main = started();
        // Cell 0 opens the stored host's Activation.html in WebViewActivity, the same page as the
        // register menu item.
        grid(main).performItemClick(null, 0, 0);
        WebViewActivity page = startNext(main, WebViewActivity.class);
        // WebViewActivity sets its WebView as the content view, so it is child 0 of the content
        // frame.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8080/Activation.html", webView.getUrl());
    }
}
