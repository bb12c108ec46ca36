/*
 * Tests the update flow that MainActivity.isClientUpdate runs against a MockWebServer, which
 * serves both the update answer and the package file. Each check enqueues an answer, calls
 * isClientUpdate with the server's URL, and waits until toasts show the check has ended. It then
 * returns the new dialog, if one appeared. The download tests first write a partial or stale
 * ddz.apk to external storage, then press the dialog's button. They expect the install to end in
 * System.exit, which TestSupport.exits catches.
 */
package com.telvevel.ddz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.telvevel.ddz.TestSupport;
import com.telvevel.ddz.util.SDKInterfaceManager;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** MainActivity.isClientUpdate: the check, the dialog, the download and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The package body: its length is the size sent in the offer and the end of each Range header.
     */
    private static final byte[] APK = "the apk of version 5.9.0, forty bytes !!".getBytes();
    /**
     * The md5 field sent with each offer. The downloaded APK bytes are expected to match it, while
     * a zero-filled file of the same size does not.
     */
    private static final String MD5 = "6f827e91b795b7cb21f10b8dd0cc7182";

    private final MockWebServer server = new MockWebServer();
    private MainActivity main;

    @Before
    public void startGame() throws Exception {
        server.start();
        SDKInterfaceManager.destory();
        // Mounted external storage gives the download a place for ddz.apk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String offer(int versionCode, int uType, int uInterval) throws Exception {
        // uType 1 shows as a forced update and uType 2 as a plain tip. uInterval 2 stops the same
        // tip from showing again on the same day.
        return new JSONObject().put("resultCode", 1001).put("newVersionCode", versionCode).put("newVersion", "5.9.0")
                .put("updateInfo", "修复问题").put("downUrl", server.url("/ddz.apk").toString()).put("md5", MD5)
                .put("size", APK.length).put("uType", uType).put("uInterval", uInterval).toString();
    }

    /** Asks for an update with this answer; gives the dialog it opened, or null. */
    private AlertDialog check(MockResponse answer) {
        // The latest dialog from before the check; if it is unchanged afterwards, no dialog was
        // opened.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ShadowToast.reset();
        server.enqueue(answer);
        MainActivity.isClientUpdate(server.url("/update").toString());
        // The check is over once its first toast is cancelled or a second toast is shown, such as
        // the failure text.
        TestSupport.await(() -> ShadowToast.shownToastCount() > 1 || shadowOf(ShadowToast.getLatestToast()).isCancelled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == before ? null : dialog;
    }

    private AlertDialog check(String answer) {
        return check(new MockResponse().setBody(answer));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noUpdateShowsNoDialog() throws Exception {
        assertNull(check("{\"resultCode\":1002}"));
        HttpUrl asked = server.takeRequest().getRequestUrl();
        // The check sends the channel, app id and version code as query parameters.
        assertEquals("xiaomihk", asked.queryParameter("chn"));
        assertEquals("1", asked.queryParameter("appId"));
        assertEquals("145", asked.queryParameter("verCode"));
        // An offered version equal to the installed 145 opens no dialog.
        assertNull("not above the current version", check(offer(145, 2, 0)));

        // A URL with no host makes no request, so the count stays at the two earlier checks.
        MainActivity.isClientUpdate("http:");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void updateOfferedShowsItsTextAndATipOncePerDayAndVersion() throws Exception {
        AlertDialog forced = check(offer(146, 1, 0));
        assertEquals("发现新版本", shadowOf(forced).getTitle().toString());
        // A forced offer puts a fixed warning line before the server's update text.
        assertEquals("本次为强制更新，不更新将无法继续游戏。\n修复问题", shadowOf(forced).getMessage().toString());

        AlertDialog tip = check(offer(146, 2, 2));
        assertEquals("修复问题", shadowOf(tip).getMessage().toString());
        // The same version with uInterval 2 is not offered twice in one day, but a higher version
        // is.
        assertNull("once a day", check(offer(146, 2, 2)));
        assertTrue("a newer version", check(offer(147, 2, 2)).isShowing());
    }

    @Test
    public void downloadResumesChecksAndInstalls() throws Exception {
        File partial = new File(Environment.getExternalStorageDirectory(), "ddz.apk");
        try (FileOutputStream out = new FileOutputStream(partial)) {
            // Leaves an interrupted download on disk: the first 10 of the 40 bytes.
            out.write(APK, 0, 10);
        }
        AlertDialog dialog = check(offer(146, 2, 0));
        server.takeRequest();
        // A 206 answer with the remaining 30 bytes, sent 10 bytes every 300 ms so the progress
        // notification has time to appear.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new okio.Buffer().write(APK, 10, APK.length - 10))
                .throttleBody(10, 300, TimeUnit.MILLISECONDS));
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean[] progressShown = new boolean[1];

        assertTrue(TestSupport.exits(() -> {
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            TestSupport.await(() -> progressShown[0] = shadowOf(notices).getNotification(1) != null);
            // Waiting on false just runs the looper for the full wait, until the install's
            // System.exit ends the action.
            TestSupport.await(() -> false);
        }));
        assertTrue(progressShown[0]);
        // The download resumes after the 10 bytes already on disk.
        assertEquals("bytes=10-40", server.takeRequest().getHeader("Range"));
        assertArrayEquals(APK, Files.readAllBytes(partial.toPath()));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(partial.getPath(), install.getData().getPath());
    }

    @Test
    public void fullSizeFileThatFailsItsCheckIsFetchedWhole() throws Exception {
        File stale = new File(Environment.getExternalStorageDirectory(), "ddz.apk");
        // A full-size file of zeros fails the MD5 check, so the download starts again from byte 0.
        Files.write(stale.toPath(), new byte[APK.length]);
        AlertDialog dialog = check(offer(146, 2, 0));
        server.takeRequest();
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(APK)));
        assertTrue(TestSupport.exits(() -> {
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            TestSupport.await(() -> false);
        }));
        assertEquals("bytes=0-40", server.takeRequest().getHeader("Range"));
        assertArrayEquals(APK, Files.readAllBytes(stale.toPath()));
    }

    @Test
    public void failedDownloadOffersToDownloadAgain() throws Exception {
        AlertDialog dialog = check(offer(146, 2, 0));
        // A 500 and then a body that is not the APK each end in an error dialog whose positive
        // button retries. The third answer succeeds.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("not the apk"));
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(APK)));
        for (int i = 0; i < 2; i++) {
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            AlertDialog before = dialog;
            TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("错误", shadowOf(dialog).getTitle().toString());
        }
        AlertDialog retry = dialog;
        assertTrue(TestSupport.exits(() -> {
            click(retry, DialogInterface.BUTTON_POSITIVE);
            TestSupport.await(() -> false);
        }));
    }

    @Test
    public void nextTimeEndsAForcedUpdateOnly() throws Exception {
        AlertDialog tip = check(offer(146, 2, 0));
        // The negative button only closes a tip dialog, but on a forced update it exits the app.
        assertFalse(TestSupport.exits(() -> click(tip, DialogInterface.BUTTON_NEGATIVE)));
        assertFalse(tip.isShowing());

        AlertDialog forced = check(offer(146, 1, 0));
        assertTrue(TestSupport.exits(() -> click(forced, DialogInterface.BUTTON_NEGATIVE)));
    }

    @Test
    public void failedCheckShowsItsToast() {
        // Both a server error and a body that is not JSON end in the failure toast, with no
        // dialog.
        for (MockResponse answer : new MockResponse[]{new MockResponse().setResponseCode(500), new MockResponse().setBody("oops")}) {
            assertNull(check(answer));
            assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
        }
    }
}
