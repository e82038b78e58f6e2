/*
 * Robolectric tests that open the settings screen from the main grid and check its memory text,
 * its policy links and the saving of the back-key flag and host IP. They then open the backup
 * screen and check its download and upload buttons, progress, error text and project list against
 * the host's replies.
 */
package com.draroro.embeddedwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Grid position 1 is the settings entry; the activity that main starts next is returned, so
     * callers get the live SettingsActivity.
     */
    private SettingsActivity openSettings(MainActivity main) {
        grid(main).performItemClick(null, 1, 0);
        return startNext(main, SettingsActivity.class);
    }

    @Test
    public void memoryLinesHostIpAndBackKeyBox() throws InterruptedException {
        MainActivity main = startMain(HOST_IP);
        SettingsActivity settings = openSettings(main);
        TextView memory = settings.findViewById(R.id.textView);
        // The text must have a non-zero whole number of megabytes for the app, a blank line, then
        // the device line; (?s) lets .* match across the line breaks that follow.
        waitFor(() -> memory.getText().toString().matches("(?s)APP已用内存: [1-9]\\d*M\n\n设备可用内存:.*"));

        View root = settings.getWindow().getDecorView();
        click(root, "隐私政策");
        // Both links open the next activity; only the user agreement adds hasUserTerms=true.
        assertFalse(shadowOf(settings).getNextStartedActivity().hasExtra("hasUserTerms"));
        click(root, "用户协议");
        assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra("hasUserTerms", false));

        ((CheckBox) settings.findViewById(R.id.checkBox)).setChecked(true);
        ((TextInputEditText) settings.findViewById(R.id.ip_et)).setText("127.0.0.5");
        // Saving writes the checkbox state to prefs and finishes the screen.
        click(root, "保存");
        assertTrue(prefs().getBoolean(SettingsActivity.SHARED_BLOCK_BACK_KEY, false));
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        assertEquals("http://127.0.0.5:8080/", url(main));
    }

    /**
     * The row is looked up fresh after idling, because the list may rebuild its rows after each
     * refresh. Callers polling in waitFor call this again rather than keeping an old Button.
     */
    private static Button uploadButton(ListView projects, int position) {
        idle(10);
        return projects.getChildAt(position).findViewById(R.id.button3);
    }

    /**
     * Presses the positive button of the newest AlertDialog, which is the upload confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    @Test
    public void backupDownloadUploadAndFailure() throws Exception {
        Thread.sleep(2000); // the screen's refresh shares Utils.exitApp's 2 s double-click window
        MainActivity main = startMain(HOST_IP);
        SettingsActivity settings = openSettings(main);
        click(settings.getWindow().getDecorView(), "备份/上传");
        UpDownloadActivity backup = startNext(settings, UpDownloadActivity.class);
        ListView projects = backup.findViewById(R.id.listview);
        // The host lists two projects, so rows 0 and 1 exist.
        waitFor(() -> projects.getCount() == 2);

        Button download = backup.findViewById(R.id.button2);
        Button upload = uploadButton(projects, 0);
        download.performClick();
        assertEquals("下载中...", download.getText().toString());
        upload.performClick();
        // While a download is pending, an upload is refused with this toast.
        assertEquals("还有请求等待处理!", ShadowToast.getTextOfLatestToast());
        waitFor(() -> download.getText().toString().equals("下载成功!"));

        uploadButton(projects, 0).performClick();
        confirm();
        waitFor(() -> uploadButton(projects, 0).getText().toString().equals("上传成功"));
        assertEquals("进度: 100%", ((TextView) backup.findViewById(R.id.textView11)).getText().toString());

        // Per HostStub.answer, this removes B from the host's project list. Uploading row 1, which
        // is B, then draws the reply "no project B failed".
        host.answer("rs_host_project,B");
        uploadButton(projects, 1).performClick();
        confirm();
        TextView error = backup.findViewById(R.id.textView9);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("no project B failed", error.getText().toString());
        assertEquals(0, projects.getCount());

        host.close();
        hostSays("rs_backup,A");
        waitFor(() -> projects.getCount() == 1);
        download.performClick();
        // A reply containing "failed" makes the button clickable again and restores its label.
        hostSays("rs_backup,download failed");
        waitFor(() -> download.isClickable());
        assertEquals("下载备份", download.getText().toString());
    }
}
