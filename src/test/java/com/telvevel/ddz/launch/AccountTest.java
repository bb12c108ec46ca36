/*
 * Drives PlatformPay's login, account switch, payment and account deletion against a MockWebServer
 * that plays the game server, with MainActivity running under Robolectric. ShadowJNIHelper records
 * what reaches the native game as call strings and as a userInfo array. Each test queues server
 * answers in the order they will be used and calls a PlatformPay entry point. It then waits
 * through TestSupport.await for the expected native call and checks the recorded HTTP request and
 * the shadow's records. Setup must reset the shadows and the SDK singleton and point
 * Common.SERVER_ADDR at the server before either activity is built.
 */
package com.telvevel.ddz.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.telvevel.R;
import com.telvevel.ddz.ShadowJNIHelper;
import com.telvevel.ddz.TestSupport;
import com.telvevel.ddz.activity.MainActivity;
import com.telvevel.ddz.util.SDKInterfaceManager;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** PlatformPay's entry points, against a game server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJNIHelper.class)
public class AccountTest {
    /**
     * A user object left without its closing brace, so callers can append fields before closing
     * it. Login answers end in "}}", which closes both this object and the outer answer;
     * userInfoRules closes it with a single "}".
     */
    private static final String USER = "{\"id\":42,\"n\":\"玩家\",\"b\":1000,\"wn\":5,\"ln\":3,\"p\":2,\"i\":\"head.png\","
            + "\"s\":\"m\",\"vl\":1,\"vd\":30,\"ic\":true,\"ac\":7";

    /** A sign-in that answers with the code the test sets. */
    @Implements(MiCommplatform.class)
    public static class ShadowSignIn {
        /**
         * Statics outlive a test, so every test using this shadow sets both fields first. tries
         * counts miLogin calls, which is how a relogin shows up.
         */
        static int code;
        static int tries;

        @Implementation
        protected void miLogin(Activity activity, OnLoginProcessListener listener) {
            tries++;
            // Only code 0 hands account info, with uid "10000"; every other code hands null info.
            listener.finishLoginProcess(code, code == 0 ? new MiAccountInfo("10000", "session") : null);
        }
    }

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startGame() throws Exception {
        // Both the recorded native calls and the SDK singleton are static, so without these resets
        // one test's calls and sign-in state would show up in the next.
        ShadowJNIHelper.reset();
        SDKInterfaceManager.destory();
        server.start();
        // Trims the trailing slash from the server's root URL, so host:port/ becomes host:port.
        Common.SERVER_ADDR = server.url("/").toString().replaceAll("/$", "");
        // LoginActivity is built only to serve as the Context for the Intent that MainActivity is
        // set up with.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        Robolectric.buildActivity(MainActivity.class, new Intent(login, MainActivity.class)).setup();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * MockWebServer serves queued responses first in, first out, one per request.
     */
    private void answer(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    /**
     * Waits for onLoginCallBack with any argument, so it serves both the accepted and the default
     * path. takeRequest gives null if no request arrives within one second.
     */
    private RecordedRequest loginAndWait() throws Exception {
        PlatformPay.login();
        assertTrue(TestSupport.await(() -> ShadowJNIHelper.calls.stream().anyMatch(c -> c.startsWith("onLoginCallBack"))));
        return server.takeRequest(1, TimeUnit.SECONDS);
    }

    /**
     * These are the values handed on when an answer is not accepted: slot 13 is -1, slot 0 is 0,
     * and both the verify and login callbacks get false.
     */
    private void assertDefaultsHandedOn() {
        assertEquals(-1, ShadowJNIHelper.userInfo[13]);
        assertEquals(0L, ShadowJNIHelper.userInfo[0]);
        assertTrue(ShadowJNIHelper.calls.contains("seIstVerifyLogin(false)"));
        assertTrue(ShadowJNIHelper.calls.contains("onLoginCallBack(false)"));
    }

    @Test
    public void loginHandsTheUserToTheGame() throws Exception {
        // Result code 1001 is the code these tests use for an accepted login. The extra fields are
        // appended inside the user object, not the outer answer.
        answer("{\"resultCode\":1001,\"resultMsg\":" + USER + ",\"had\":500,\"vadr\":0,\"dp\":1,\"ft\":2,\"bc\":true,\"tt\":4,\"is\":5,\"rd\":6}}");
        HttpUrl asked = loginAndWait().getRequestUrl();

        assertEquals("/login", asked.encodedPath());
        // tn must be present and non-empty, but its value is not pinned; if it is absent,
        // queryParameter gives null and the test fails.
        assertFalse(asked.queryParameter("tn").isEmpty());
        assertEquals("10000", asked.queryParameter("sd"));
        assertEquals("145", asked.queryParameter("ver"));
        assertEquals("xiaomihk", asked.queryParameter("ch"));
        assertEquals("3", asked.queryParameter("ac"));
        assertEquals("1", asked.queryParameter("aid"));
        assertTrue(ShadowLog.getLogsForTag("PlatformUtil").stream().anyMatch(l -> l.msg.contains("ac=3") && l.msg.contains("ch=xiaomihk")));

        assertTrue(ShadowJNIHelper.calls.contains("setEntries(2, head.png, head.png, head.png, false, )"));
        // Worked mapping from this answer: id 42 goes to slot 0, b 1000 to slot 3, had 500 to slot
        // 10, ac 7 to slot 13, dp 1 to slot 15, tt 4 to slot 16, ft 2 to slot 19 and bc true to
        // slot 21.
        assertEquals("[42, 玩家, 1, 1000, 5, 3, 1, 30, true, 0, 500, 0, 0, 7, 0, 1, 4, 5, 6, 2, 0, true]",
                Arrays.toString(Arrays.copyOf(ShadowJNIHelper.userInfo, 22)));
        assertTrue(ShadowJNIHelper.calls.contains("seIstVerifyLogin(true)"));
        assertTrue(ShadowJNIHelper.calls.contains("onLoginCallBack(true)"));
        assertEquals(500, Common.HALL_BEAN);
        assertEquals(42, PlatformUtil.xmUid);
    }

    @Test
    public void anyOtherAnswerHandsTheDefaults() throws Exception {
        // Three rejected answers in turn: another result code, an HTTP 500 and a body that is not
        // JSON. Each must hand on the defaults.
        answer("{\"resultCode\":1002}");
        loginAndWait();
        assertDefaultsHandedOn();

        // Clears the recorded calls so the next contains checks see only the next attempt.
        ShadowJNIHelper.reset();
        server.enqueue(new MockResponse().setResponseCode(500));
        loginAndWait();
        assertDefaultsHandedOn();

        ShadowJNIHelper.reset();
        answer("not json");
        loginAndWait();
        assertDefaultsHandedOn();
    }

    @Test
    @Config(shadows = {ShadowJNIHelper.class, ShadowSignIn.class})
    public void signInFailureOffersReloginOrExit() throws Exception {
        // The latest dialog is compared by identity, so any new dialog counts as shown.
        Dialog before = ShadowDialog.getLatestDialog();
        ShadowSignIn.tries = 0;
        ShadowSignIn.code = -18006;
        PlatformPay.login();
        TestSupport.await(() -> ShadowSignIn.tries == 1);
        assertTrue("a cancelled sign-in shows nothing", ShadowDialog.getLatestDialog() == before);

        // This second code, through switchAccount, leads to the relogin dialog.
        ShadowSignIn.code = -102;
        PlatformPay.switchAccount();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != before);
        Dialog relogin = ShadowDialog.getLatestDialog();
        relogin.findViewById(R.id.img_relogin).performClick();
        // Three tries are counted: the first login, the switch, and the sign-in started by the
        // relogin click. Because the code is still -102, that last try fails again and a new
        // dialog follows.
        assertEquals(3, ShadowSignIn.tries);
        assertFalse(relogin.isShowing());

        TestSupport.await(() -> ShadowDialog.getLatestDialog() != relogin);
        // The exit button of the dialog raised by the repeated failure ends the game.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_exitlogin).performClick();
        assertTrue(ShadowJNIHelper.calls.contains("ExitGame()"));
    }

    @Test
    public void switchAccountSignsInAgainAndCountsAdsOfThatLoginOnly() throws Exception {
        String answer = "{\"resultCode\":1001,\"resultMsg\":" + USER + ",\"ad\":1011}}";
        answer(answer);
        loginAndWait();
        // With ad 1011 in the answer, the first login leaves AD_CNT at 3.
        assertEquals(3, Common.AD_CNT);

        ShadowJNIHelper.reset();
        answer(answer);
        PlatformPay.switchAccount();
        assertTrue(TestSupport.await(() -> ShadowJNIHelper.calls.contains("onLoginCallBack(true)")));
        // There are two requests, one per sign-in. AD_CNT still being 3 shows the second login did
        // not add to the first count.
        assertEquals(2, server.getRequestCount());
        assertEquals(3, Common.AD_CNT);
    }

    @Test
    public void payAsksTheGameServiceInWholeYuan() throws Exception {
        // The amount 699 is logged as 6, so it is cut down to whole units rather than rounded to
        // 7.
        PlatformPay.payPlatform("order-1", "60豆", "beans", 699, 1);
        TestSupport.await(() -> !ShadowLog.getLogsForTag("MiCommplatform").isEmpty());
        assertEquals("miUniPay order=order-1, user=hkddz, amount=6", ShadowLog.getLogsForTag("MiCommplatform").get(0).msg);
        assertTrue("unpaid: nothing reaches the game", ShadowJNIHelper.calls.isEmpty());
    }

    @Test
    public void deleteAccountExitsOnlyWhenTheServerAgrees() throws Exception {
        // Logging in first makes uid 42 known to the delete request.
        answer("{\"resultCode\":1001,\"resultMsg\":" + USER + "}}");
        loginAndWait();
        answer("{\"resultCode\":1002}");
        server.enqueue(new MockResponse().setResponseCode(500));
        answer("{\"resultCode\":1001}");
        // The three queued answers are used in order: a rejection, an HTTP 500, then acceptance.
        // On the first two the await simply times out, giving the request time to finish.
        for (int i = 0; i < 3; i++) { // the last answer agrees
            PlatformPay.delUser();
            TestSupport.await(() -> ShadowJNIHelper.calls.contains("ExitGame()"));
            HttpUrl asked = server.takeRequest(1, TimeUnit.SECONDS).getRequestUrl();
            assertEquals("/deluser", asked.encodedPath());
            assertEquals("42", asked.queryParameter("uid"));
            // ch carries 7, the same value as ac in USER.
            assertEquals("7", asked.queryParameter("ch"));
            assertEquals(i == 2, ShadowJNIHelper.calls.contains("ExitGame()"));
        }
    }

    @Test
    public void userInfoRules() throws Exception {
        PlatformUtil util = PlatformUtil.getInstance();
        String[] sexes = {"m", "f", "x"};
        // Sex letters m, f and x land in slot 2 as 1, 2 and 3.
        for (int i = 0; i < sexes.length; i++) {
            util.initGameData(new JSONObject(USER.replace("\"s\":\"m\"", "\"s\":\"" + sexes[i] + "\"") + "}"));
            assertEquals(i + 1, ShadowJNIHelper.userInfo[2]);
        }

        util.initGameData(new JSONObject(USER.replace(",\"ac\":7", "") + "}"));
        assertEquals("a missing required field hands the defaults", -1, ShadowJNIHelper.userInfo[13]);
        assertEquals(0L, ShadowJNIHelper.userInfo[0]);

        // Here dp and ft land in slots 15 and 19. tt is given, yet slot 16 stays 0, so reading
        // stops at an optional field that is absent and read before tt. Slot 0 still gets 42
        // because all required fields are present.
        util.initGameData(new JSONObject(USER + ",\"dp\":1,\"ft\":2,\"tt\":4}"));
        assertEquals("what was read before the missing optional field stays", 1, ShadowJNIHelper.userInfo[15]);
        assertEquals(2, ShadowJNIHelper.userInfo[19]);
        assertEquals(0, ShadowJNIHelper.userInfo[16]);
        assertEquals(42L, ShadowJNIHelper.userInfo[0]);
    }
}
