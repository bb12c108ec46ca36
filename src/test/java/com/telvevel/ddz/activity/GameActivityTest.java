/*
 * Checks MainActivity as the native game sees it, with ShadowJNIHelper in place of JNIHelper so
 * that native calls land in a list. Each test starts MainActivity fresh from an intent sent by a
 * created LoginActivity. It then drives lifecycle steps, broadcasts or static MainActivity calls,
 * and runs the main looper so posted work finishes. Finally it asserts on recorded calls, shadow
 * system services, logs and started intents.
 */
package com.telvevel.ddz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telvevel.ddz.ShadowJNIHelper;
import com.telvevel.ddz.TestSupport;
import com.telvevel.ddz.launch.LoginActivity;
import com.telvevel.ddz.util.ConnectionChangeReceiver;
import com.telvevel.ddz.util.DumpEnergyReceiver;
import com.telvevel.ddz.util.SDKInterfaceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;

/** MainActivity as the native game drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJNIHelper.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> game;
    private MainActivity main;
    private ShadowConnectivityManager network;

    @Before
    public void startGame() {
        // The static call records and the SDK manager's setup state persist from test to test in
        // one JVM, so both are cleared before the activities are built.
        ShadowJNIHelper.reset();
        SDKInterfaceManager.destory();
        // LoginActivity is only created, not resumed; it serves as the context of the intent that
        // starts MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        game = Robolectric.buildActivity(MainActivity.class, new Intent(login, MainActivity.class)).setup();
        main = game.get();
        network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static NetworkInfo info(int type, boolean connected) {
        // Builds a NetworkInfo of the given type whose detailed and coarse states agree, either
        // both connected or both disconnected. Subtype 0 and available true are fixed.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static NetworkInfo mobile(String extra) {
        NetworkInfo info = info(ConnectivityManager.TYPE_MOBILE, true);
        // The mobile network type tests vary this extra info string.
        shadowOf(info).setExtraInfo(extra);
        return info;
    }

    private boolean registered(Class<?> receiver) {
        // Searches the application's registered receivers for one that is an instance of the given
        // class.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.isInstance(w.broadcastReceiver)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Running the looper after the broadcast lets the registered receivers run before the test
        // asserts.
        idle();
    }

    private ViewGroup content() {
        return main.findViewById(android.R.id.content);
    }

    @Test
    public void lifecycle() {
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        assertTrue(registered(ConnectionChangeReceiver.class));
        assertTrue(registered(DumpEnergyReceiver.class));
        // setup() alone reports no start to the game; as the later asserts show, only a resume
        // after a pause does.
        assertFalse(ShadowJNIHelper.calls.contains("onActivityStart()"));

        game.pause();
        assertTrue(ShadowJNIHelper.calls.contains("onActivityStop()"));
        assertFalse(first.isHeld());
        game.resume();
        assertTrue(ShadowJNIHelper.calls.contains("onActivityStart()"));
        // Resuming acquires a new wake lock object instead of re-acquiring the one that was
        // released.
        assertNotSame(first, ShadowPowerManager.getLatestWakeLock());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The back key is consumed and does not finish the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());

        game.pause().stop().destroy();
        assertFalse(registered(ConnectionChangeReceiver.class));
        assertFalse(registered(DumpEnergyReceiver.class));
        // AdManager.onADDestroy writes this message under tag AdManager, so its presence shows
        // that destroy reached the ad manager.
        assertEquals("onADDestroy", ShadowLog.getLogsForTag("AdManager").get(0).msg);
        assertFalse(SDKInterfaceManager.getSetup());
    }

    @Test
    public void batteryReachesTheGame() {
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // The percentage is level*100/scale, so 30*100/200 = 15.
        assertTrue(ShadowJNIHelper.calls.contains("onDumpEnergyChanged(15)"));
    }

    @Test
    public void networkChangesReachTheGame() {
        // Three states in turn are expected to reach the game as 1, 2 and 3: Wi-Fi up, then Wi-Fi
        // down with mobile up, then mobile gone.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, true));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Drops the other native calls, such as the lifecycle ones, so only the network reports
        // are compared, in order.
        ShadowJNIHelper.calls.removeIf(c -> !c.startsWith("onNetworkStateChanged"));
        assertEquals("[onNetworkStateChanged(1), onNetworkStateChanged(2), onNetworkStateChanged(3)]",
                ShadowJNIHelper.calls.toString());
    }

    @Test
    public void networkQueries() throws Exception {
        network.setActiveNetworkInfo(null);
        assertTrue("the first 5 s count as connected", MainActivity.isNetWorkOK());
        // startTime is private and static. Setting it to 0 by reflection puts the 5 s grace window
        // far in the past, so the null network now counts as down.
        Field startTime = MainActivity.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(null, 0L);
        assertFalse(MainActivity.isNetWorkOK());
        assertEquals("None", MainActivity.GetNetWorkType());

        network.setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(MainActivity.isNetWorkOK());
        assertTrue(MainActivity.isWifiNetWork());
        assertEquals("WIFI", MainActivity.GetNetWorkType());

        // A connected mobile network reports its extra info in upper case as the type.
        network.setActiveNetworkInfo(mobile("cmnet"));
        assertFalse(MainActivity.isWifiNetWork());
        assertEquals("CMNET", MainActivity.GetNetWorkType());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        assertEquals(2, MainActivity.getNetworkProvider());
    }

    @Test
    public void mobileNetworkTypeFollowsItsName() {
        // Case in the extra info does not matter, and a name such as 3gwap maps to CMWAP. An empty
        // or null name gives None.
        network.setActiveNetworkInfo(mobile("CmNet"));
        assertEquals("CMNET", MainActivity.GetNetWorkType());
        network.setActiveNetworkInfo(mobile("3gwap"));
        assertEquals("CMWAP", MainActivity.GetNetWorkType());
        network.setActiveNetworkInfo(mobile(""));
        assertEquals("None", MainActivity.GetNetWorkType());
        network.setActiveNetworkInfo(mobile(null));
        assertEquals("None", MainActivity.GetNetWorkType());
    }

    @Test
    public void providerFromSimOperator() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Parallel arrays pair each operator code with the provider it must give. An unlisted code
        // and the empty string both give 0. The code is passed as the assert message, so a failure
        // names it.
        String[] operators = {"46000", "46002", "46004", "46007", "46001", "46006", "46009", "46003", "46005", "46011", "46020", ""};
        int[] providers = {1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 0, 0};
        for (int i = 0; i < operators.length; i++) {
            shadowOf(phone).setSimOperator(operators[i]);
            assertEquals(operators[i], providers[i], MainActivity.getNetworkProvider());
        }
    }

    @Test
    public void deviceAndPackageInfo() {
        // Version name, version code and channel come from the test build's manifest; UpdateTest
        // expects the same code, 145, as verCode.
        assertEquals("5.8.5", MainActivity.getGameVer());
        assertEquals(145, MainActivity.getGameVerCode());
        assertEquals("xiaomihk", MainActivity.getGameChn());

        // Before the shadow telephony manager holds any values, each identifier getter returns the
        // empty string.
        assertEquals("nothing read from the device", "", MainActivity.getImei());
        assertEquals("", MainActivity.getImsi());
        assertEquals("", MainActivity.getSIMInfo());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setSubscriberId("460001234567890");
        shadowOf(phone).setSimSerialNumber("89860012345678901234");
        assertEquals("860000000000001", MainActivity.getImei());
        assertEquals("460001234567890", MainActivity.getImsi());
        assertEquals("89860012345678901234", MainActivity.getSIMInfo());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("aa:bb:cc:dd:ee:ff", MainActivity.getMAC());

        // URL form encoding turns a space into + and & into %26. The expected Base64 result keeps
        // a trailing newline.
        assertEquals("a+b%26c", MainActivity.getEncodeStr("a b&c"));
        assertEquals("YWJj\n", MainActivity.encryptBASE64("abc"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, the returned path is an existing directory named after the
        // argument. When storage is unmounted, the path is empty.
        File dir = new File(MainActivity.getSDCardPath("ddz"));
        assertTrue(dir.isDirectory());
        assertEquals("ddz", dir.getName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", MainActivity.getSDCardPath("ddz"));
    }

    @Test
    public void encryptBase64OfNothingIsNull() {
        // Empty and null input both give null, not an encoded empty string.
        assertNull(MainActivity.encryptBASE64(""));
        assertNull(MainActivity.encryptBASE64(null));
    }

    @Test
    public void actionsPostedFromTheGame() {
        MainActivity.doVibrate(100);
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Idling the looper lets any work posted to the main thread run before the dial intent is
        // read.
        MainActivity.jumpToDial("10086");
        idle();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        MainActivity.copyToClipboard("abc");
        idle();
        assertEquals("abc", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // The toast quotes the copied text.
        assertEquals("\"abc\"已复制到剪切板", ShadowToast.getTextOfLatestToast());

        View gl = content().getChildAt(0);
        // The flags are cleared first, so a hide-navigation bit seen afterwards must have been set
        // by setSystemUIUnVisible.
        gl.setSystemUiVisibility(0);
        MainActivity.setSystemUIUnVisible();
        idle();
        assertTrue((gl.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        MainActivity.InitPaySdk();
        // Two calls produce one COMMAND_INitPaySdk log line, so a repeated init is expected to do
        // nothing.
        MainActivity.InitPaySdk();
        idle();
        assertEquals(1, ShadowLog.getLogsForTag("sdk").stream().filter(l -> l.msg.startsWith("COMMAND_INitPaySdk")).count());

        MainActivity.onPressBack();
        idle();
        assertTrue(ShadowJNIHelper.calls.contains("ExitGame()"));

        MainActivity.initPlatformJNI();
        idle();
        // The expected log line is built from the laid-out height and width of the GL view.
        String size = "real game view height = " + gl.getHeight() + ",real game view width = " + gl.getWidth();
        assertTrue(ShadowLog.getLogsForTag("EditManager").stream().anyMatch(l -> l.msg.equals(size)));

        MainActivity.back();
        idle();
        assertTrue(main.isFinishing());
        // ShadowProcess only records the kill, so the test keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // restartGame ends in System.exit, which TestSupport.exits turns into an exception. By
        // then LoginActivity must have been started.
        assertTrue(TestSupport.exits(() -> {
            MainActivity.restartGame();
            idle();
        }));
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
    }
}
