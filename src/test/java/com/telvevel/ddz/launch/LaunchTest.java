/*
 * Tests LoginActivity's launch flow under Robolectric: the agreement dialog on first run and its
 * exit confirmation. It also covers the permission request on later runs once two days have passed
 * since the stored time, and the splash ad shown before MainActivity starts. ShadowAdSdk decides
 * whether ad SDK initialisation succeeds. ShadowSplash captures the splash listener, so a test can
 * fire dismiss, skip or error, or make load throw on cue. Earlier agreement lives in the shared
 * preferences that agreedBefore writes before building the activity. The static flags these tests
 * rely on are reset before each one.
 */
package com.telvevel.ddz.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvevel.R;
import com.telvevel.ddz.TestSupport;
import com.telvevel.ddz.activity.MainActivity;
import com.telvevel.ddz.util.SDKInterfaceManager;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;

/** LoginActivity: agreement dialogs, the permission window and the splash ad. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LaunchTest.ShadowSplash.class, LaunchTest.ShadowAdSdk.class})
public class LaunchTest {
    // Equals 172,800,000 ms. Tests place the stored time 60,000 ms on either side of it.
    private static final long TWO_DAYS = 2L * 24 * 60 * 60 * 1000;
    // The two permissions the activity requests when they are missing.
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The splash ad answers only when the test says so. */
    @Implements(MMAdSplash.class)
    public static class ShadowSplash {
        /**
         * Volatile because load runs on a thread other than the test's. In
         * splashSetupErrorHidesTheContainerAndGoesOn, load blocks on the latch until the test
         * counts it down after setup has returned, so it cannot share the test's thread.
         */
        static volatile MMAdSplash.SplashAdInteractionListener listener;
        /** When set, load throws once the test counts it down. */
        static CountDownLatch failure;

        @Implementation
        protected void load(MMAdConfig config, MMAdSplash.SplashAdInteractionListener l) throws InterruptedException {
            // The listener is stored before blocking, so splash() can find it while load still
            // waits on the latch.
            listener = l;
            if (failure != null) {
                failure.await();
                throw new IllegalStateException("ad view failed");
            }
        }
    }

    @Implements(MiMoNewSdk.class)
    public static class ShadowAdSdk {
        /**
         * When true, init reports success; otherwise it reports failure with -1.
         */
        static boolean up;

        @Implementation
        protected static void init(Context c, String id, String name, MIMOAdSdkConfig config, IMediationConfigInitListener l) {
            if (up) {
                l.onSuccess();
            } else {
                l.onFailed(-1);
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LoginActivity> login;

    @Before
    public void reset() {
        // INIT_AD_SDK_OK and the shadow fields are static and would carry over from the previous
        // test.
        SDKInterfaceManager.destory();
        LoginActivity.INIT_AD_SDK_OK = false;
        ShadowSplash.listener = null;
        ShadowSplash.failure = null;
        ShadowAdSdk.up = true;
    }

    // The same preferences file and keys the activity reads.
    private SharedPreferences prefs() {
        return app.getSharedPreferences("mailinUserSharedPreferences", Context.MODE_PRIVATE);
    }

    // Stores agreement plus a time millisAgo in the past, optionally grants both permissions, then
    // runs the activity through setup. commit writes synchronously, so the activity sees these
    // values when it makes its launch decisions.
    private void agreedBefore(long millisAgo, boolean granted) {
        prefs().edit().putBoolean("userAgreementResult", true)
                .putLong("userAgreementPermissionTime", System.currentTimeMillis() - millisAgo).commit();
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        login = Robolectric.buildActivity(LoginActivity.class).setup();
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next one
        // or null.
        return shadowOf(login.get()).getNextStartedActivity();
    }

    private void assertGame(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** Waits for the splash to load, then hands the test the listener. */
    private MMAdSplash.SplashAdInteractionListener splash() throws InterruptedException {
        assertTrue("no splash ad was loaded", TestSupport.await(() -> ShadowSplash.listener != null));
        return ShadowSplash.listener;
    }

    private static View button(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void firstLaunchShowsRedLinksThatOpenTheirPage() {
        // Granting both permissions first shows that the first-run dialog does not depend on them.
        // The empty MiCommplatform log shows nothing was reported before agreeing.
        shadowOf(app).grantPermissions(PERMISSIONS);
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue("shown even with both permissions granted", privacy.isShowing());
        assertTrue(ShadowLog.getLogsForTag("MiCommplatform").isEmpty());

        TextView text = privacy.findViewById(R.id.text_name1);
        Spanned agreement = (Spanned) text.getText();
        ClickableSpan[] links = agreement.getSpans(0, agreement.length(), ClickableSpan.class);
        String plain = agreement.toString();
        // A split with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences. For example, "a用户协议b用户协议" splits into "a", "b" and "", which gives 2.
        int expected = plain.split("用户协议", -1).length - 1 + plain.split("隐私政策", -1).length - 1;
        assertEquals(expected, links.length);
        assertTrue(expected >= 2);
        int red = app.getResources().getColor(R.color.colorRed);
        // Each link must cover exactly one of the two phrases, and its first character must carry
        // the red colour span.
        for (ClickableSpan link : links) {
            int start = agreement.getSpanStart(link);
            String phrase = plain.substring(start, agreement.getSpanEnd(link));
            assertTrue(phrase, phrase.equals("用户协议") || phrase.equals("隐私政策"));
            ForegroundColorSpan[] colour = agreement.getSpans(start, start + 1, ForegroundColorSpan.class);
            assertEquals(red, colour[0].getForegroundColor());
        }

        TextView sdkText = privacy.findViewById(R.id.text_name3);
        Spanned sdk = (Spanned) sdkText.getText();
        ClickableSpan[] sdkLinks = sdk.getSpans(0, sdk.length(), ClickableSpan.class);
        assertEquals(1, sdkLinks.length);
        assertEquals("小米游戏服务隐私政策", sdk.subSequence(sdk.getSpanStart(sdkLinks[0]), sdk.getSpanEnd(sdkLinks[0])).toString());

        // Clicking the SDK link opens a dialog whose WebView loads the policy page. Its close
        // button dismisses that dialog.
        sdkLinks[0].onClick(sdkText);
        Dialog page = ShadowDialog.getLatestDialog();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://privacy.mi.com/xiaomigame-sdk/zh_CN", shadowOf(web).getLastLoadedUrl());
        button(page, R.id.img_close).performClick();
        assertFalse(page.isShowing());
    }

    @Test
    public void agreeStoresItAndGoesOnToTheGameWithoutAsking() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        long before = System.currentTimeMillis();
        // The time is taken before the click so the stored time can be checked as not older than
        // the click.
        button(ShadowDialog.getLatestDialog(), R.id.img_agree).performClick();

        assertTrue(prefs().getBoolean("userAgreementResult", false));
        assertTrue(prefs().getLong("userAgreementPermissionTime", 0) >= before);
        assertEquals("onUserAgreed", ShadowLog.getLogsForTag("MiCommplatform").get(0).msg);
        splash().onAdDismissed();
        assertGame(started());
        // After agreeing on first run, no permission request is made before the game starts.
        assertNull(shadowOf(login.get()).getLastRequestedPermission());
    }

    @Test
    public void exitAsksAgainAndItsExitFinishes() {
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The confirmation dialog shares the button ids but has no agreement text, which is how it
        // is told apart from the privacy dialog.
        button(ShadowDialog.getLatestDialog(), R.id.img_exit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNull(confirm.findViewById(R.id.text_name1));

        // Agreeing in the confirmation returns to the privacy dialog; exiting twice, once in each
        // dialog, finishes the activity.
        button(confirm, R.id.img_agree).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(privacy.findViewById(R.id.text_name1) != null);

        button(privacy, R.id.img_exit).performClick();
        button(ShadowDialog.getLatestDialog(), R.id.img_exit).performClick();
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void laterLaunchAsksOnceForMissingPermissionsAfterTwoDays() throws Exception {
        // More than two days after the stored time with nothing granted: no dialog is shown, and
        // both permissions are requested in one call.
        agreedBefore(TWO_DAYS + 60_000, false);
        assertNull(ShadowDialog.getLatestDialog());
        String[] asked = shadowOf(login.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(PERMISSIONS.length, asked.length);
        // Asking refreshes the stored time to now, so the next launch waits another two days.
        assertTrue(System.currentTimeMillis() - prefs().getLong("userAgreementPermissionTime", 0) < 60_000);

        // Even when both permissions are denied, the flow still goes on to the splash and then the
        // game.
        login.get().onRequestPermissionsResult(15, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        splash().onAdDismissed();
        assertGame(started());
    }

    @Test
    public void withinTwoDaysItDoesNotAsk() throws Exception {
        // One minute short of two days, the splash loads without any permission request.
        agreedBefore(TWO_DAYS - 60_000, false);
        splash();
        assertNull(shadowOf(login.get()).getLastRequestedPermission());
    }

    @Test
    public void agreedAndGrantedShowsNothingAndAsksNothing() throws Exception {
        agreedBefore(TWO_DAYS + 60_000, true);
        splash();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login.get()).getLastRequestedPermission());
    }

    @Test
    public void splashSwallowsBackAndLeavesOnceResumed() throws Exception {
        agreedBefore(0, true);
        MMAdSplash.SplashAdInteractionListener ad = splash();
        View container = login.get().findViewById(R.id.splash_ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // dispatchKeyEvent returning true means the back key is swallowed while the splash shows.
        assertTrue(login.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // A skip while paused starts nothing; the game starts only once the activity resumes.
        login.pause();
        ad.onAdSkip();
        assertNull(started());
        login.resume();
        assertGame(started());
    }

    @Test
    public void splashErrorLeavesAtOnce() throws Exception {
        agreedBefore(0, true);
        // Unlike a skip, an error while paused starts the game at once.
        login.pause();
        splash().onError(new MMAdError("no fill"));
        assertGame(started());
    }

    @Test
    public void splashSetupErrorHidesTheContainerAndGoesOn() throws Exception {
        // The latch holds load open, so the container can be seen visible before load throws.
        ShadowSplash.failure = new CountDownLatch(1);
        agreedBefore(0, true);
        splash();
        View container = login.get().findViewById(R.id.splash_ad_container);
        assertTrue(TestSupport.await(() -> container.getVisibility() == View.VISIBLE));
        ShadowSplash.failure.countDown();
        // peek leaves the intent queued, so the visibility check can follow the wait.
        assertTrue(TestSupport.await(() -> shadowOf(login.get()).peekNextStartedActivity() != null));
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void adServiceDownGoesStraightToTheGame() throws Exception {
        // When init fails, load is never called, which leaves listener null, and the game starts
        // directly.
        ShadowAdSdk.up = false;
        agreedBefore(0, true);
        assertTrue(TestSupport.await(() -> shadowOf(login.get()).peekNextStartedActivity() != null));
        assertGame(started());
        assertNull(ShadowSplash.listener);
    }
}
