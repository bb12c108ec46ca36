/*
 * Exercises the static PlatformJniInterface entry points the native game calls: EditText fields
 * keyed by a type tag over the game's surface view, web overlays, and the full-screen
 * WebViewActivity. It also covers the JavascriptApi bridge, the text-shortening helpers and
 * YfPopupWindow. Most of these calls post work to the main looper, so tests idle it before
 * checking views. ShadowJNIHelper records the calls made back to the game. Setup clears the static
 * fields etm, wvm and mHandler by reflection, so each test starts in the state before
 * MainActivity.initPlatformJNI has run.
 */
package com.utils.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvevel.ddz.ShadowJNIHelper;
import com.telvevel.ddz.activity.MainActivity;
import com.telvevel.ddz.launch.AdManager;
import com.telvevel.ddz.launch.YfPopupWindow;
import com.telvevel.ddz.util.SDKInterfaceManager;
import com.utils.jni.webview.JavascriptApi;
import com.utils.jni.webview.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** PlatformJniInterface as the game calls it once MainActivity.initPlatformJNI() has run; the reward popup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJNIHelper.class)
public class PlatformJniTest {
    private MainActivity main;
    /**
     * The first child of the content view. Field and overlay sizes are checked as fractions of its
     * width.
     */
    private View gl;

    @Before
    public void startGame() throws Exception {
        ShadowJNIHelper.reset();
        SDKInterfaceManager.destory();
        // These are static fields, so reflection sets them with a null target.
        for (String name : new String[]{"etm", "wvm", "mHandler"}) {
            java.lang.reflect.Field field = PlatformJniInterface.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        gl = content().getChildAt(0);
    }

    private ViewGroup content() {
        return main.findViewById(android.R.id.content);
    }

    private static void idle() {
        // Runs every task posted to the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void init() {
        MainActivity.initPlatformJNI();
        idle();
    }

    private EditText add(int type) {
        PlatformJniInterface.addEditText(type);
        idle();
        // Fields are looked up by a tag equal to their type; the int is boxed and matched by
        // equals.
        return content().findViewWithTag(type);
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void textFields() {
        // Before init, adding does nothing and only logs, and reading a tag gives null.
        PlatformJniInterface.addEditText(0);
        assertNull("before init nothing is made", PlatformJniInterface.getTextContentByTag(0));
        assertEquals("pls init EditTextManager first ...", ShadowLog.getLogsForTag("EditManager").get(0).msg);
        gl.setFocusable(false);
        assertNull("nothing holds focus at init", main.getWindow().getDecorView().findFocus());
        init();

        // Maximum input lengths for types 0 to 4, read from each field's first filter.
        int[] limits = {7, 15, 15, 30, 20};
        for (int type = 0; type < 5; type++) {
            EditText field = add(type);
            assertEquals(limits[type], ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
        }
        EditText nickname = content().findViewWithTag(0);
        LinearLayout.LayoutParams place = (LinearLayout.LayoutParams) nickname.getLayoutParams();
        // For example, with a surface 480 wide, the nickname field is (int)184.8 = 184 wide with a
        // left margin of 132.
        assertEquals((int) (0.385f * gl.getWidth()), place.width);
        assertEquals((int) (0.275f * gl.getWidth()), place.leftMargin);
        assertEquals(0xff895239, nickname.getCurrentTextColor());
        assertEquals(Color.WHITE, ((EditText) content().findViewWithTag(3)).getCurrentTextColor());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) content().findViewWithTag(4)).getInputType());

        PlatformJniInterface.setTextContentByTag(0, "玩家");
        PlatformJniInterface.setHintContentByTag(0, "昵称");
        // The three ints become an opaque RGB colour, here Color.rgb(1, 2, 3).
        PlatformJniInterface.setTextContentColorByTag(0, 1, 2, 3);
        PlatformJniInterface.setEditTextInvisible(0);
        idle();
        assertEquals("玩家", PlatformJniInterface.getTextContentByTag(0));
        assertEquals("昵称", nickname.getHint().toString());
        assertEquals(Color.rgb(1, 2, 3), nickname.getCurrentTextColor());
        assertEquals(View.INVISIBLE, nickname.getVisibility());
        PlatformJniInterface.setEditTextVisible(0);
        PlatformJniInterface.clearTextContentByTag(0);
        // Showing the field again, clearing it and requesting focus also brings up the soft
        // keyboard.
        PlatformJniInterface.requestFocus(0);
        idle();
        assertEquals(View.VISIBLE, nickname.getVisibility());
        assertEquals("", PlatformJniInterface.getTextContentByTag(0));
        assertTrue(nickname.hasFocus());
        assertTrue(keyboardShown());

        PlatformJniInterface.removeEditText(0);
        idle();
        // A removed field is detached from its parent; removeAllEditText then clears the remaining
        // types.
        assertNull(nickname.getParent());
        PlatformJniInterface.removeAllEditText();
        idle();
        assertNull(content().findViewWithTag(4));
    }

    @Test
    public void doneHandsTheFieldToTheGame() {
        init();
        EditText broadcast = add(3);
        PlatformJniInterface.requestFocus(3);
        idle();
        // The done action hides the keyboard, hands focus back to the game surface and reports the
        // field's tag to the game.
        broadcast.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(keyboardShown());
        assertTrue(gl.hasFocus());
        assertTrue(ShadowJNIHelper.calls.contains("onEditTextInputComplete(3)"));
    }

    @Test
    public void textFieldRules() {
        init();
        EditText first = add(1);
        EditText second = add(1);
        assertNull("a second field of a type replaces the first", first.getParent());
        PlatformJniInterface.setTextContentByTag(1, "12");
        idle();
        assertEquals("12", second.getText().toString());
        // After init, an unknown tag reads as "" rather than null.
        assertEquals("", PlatformJniInterface.getTextContentByTag(9));

        for (int width : new int[]{639, 640}) {
            // The screen width in dp is changed before the activity is rebuilt. The asserts show
            // the surface width equals that dp value.
            RuntimeEnvironment.setQualifiers("w" + width + "dp-h400dp");
            startGameQuietly();
            init();
            assertEquals(width, gl.getWidth());
            // For example, at 639 the type 4 field is (int)351.45 = 351 wide, and at 640 it is
            // 288.
            float expected = width < 640 ? 0.55f : 0.45f;
            assertEquals(width + " wide", (int) (expected * gl.getWidth()), add(4).getLayoutParams().width);
        }
    }

    /**
     * Wraps startGame's checked exception, since textFieldRules declares none.
     */
    private void startGameQuietly() {
        try {
            startGame();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void textShortening() {
        // Pinned results: 14 Latin letters keep 12, seven CJK characters keep six, and six Latin
        // letters stay whole.
        assertEquals("abcdefghijkl", PlatformJniInterface.getContentByLength("abcdefghijklmn"));
        assertEquals("一二三四五六", PlatformJniInterface.getContentByLength("一二三四五六七"));
        assertEquals("abcdef", PlatformJniInterface.getContentByLength("abcdef"));
        // Ten Latin letters keep seven plus "...", five CJK characters keep four plus "...", and
        // four letters stay whole.
        assertEquals("abcdefg...", PlatformJniInterface.getContentWithSimple("abcdefghij"));
        assertEquals("一二三四...", PlatformJniInterface.getContentWithSimple("一二三四五"));
        assertEquals("abcd", PlatformJniInterface.getContentWithSimple("abcd"));
    }

    private WebView overlay(int type, String url) {
        PlatformJniInterface.showWebView(type, url);
        idle();
        // The overlay is the newest child of the content view: a container whose first child is
        // the WebView.
        WebView web = (WebView) ((ViewGroup) content().getChildAt(content().getChildCount() - 1)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    @Test
    public void webOverlay() {
        init();
        WebView help = overlay(1, "https://help.example/");
        // Type 1 is 420/480 of the surface width with 50/480 left padding; at 480 wide that is 420
        // and 50. Type 2 is 544/960.
        assertEquals(gl.getWidth() * 420 / 480, help.getLayoutParams().width);
        assertEquals(gl.getWidth() * 50 / 480, ((View) help.getParent()).getPaddingLeft());
        // Twenty seconds of looper time pass without the page finishing, which brings the failure
        // toast and the failure page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("加载失败。", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(help).getLastLoadData().data.contains("加载失败"));
        PlatformJniInterface.removeWebView();
        idle();
        assertNull(help.getParent());

        assertEquals(gl.getWidth() * 544 / 960, overlay(2, "https://feedback.example/").getLayoutParams().width);
    }

    /** The game opens a full page; gives the page Android started for it. */
    private WebViewActivity openFullPage(String url) {
        init();
        PlatformJniInterface.showFullWebView(url);
        idle();
        return fullPage(url);
    }

    private WebViewActivity fullPage(String url) {
        // Robolectric records the started intent but does not launch the page, so it is built here
        // from that intent and its URL extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(url, intent.getStringExtra("URL"));
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView webOf(WebViewActivity page) {
        // Path from the page's content view, through a container, to its WebView.
        return (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void fullScreenPage() {
        WebViewActivity page = openFullPage("https://full.example/");
        assertEquals("https://full.example/", shadowOf(webOf(page)).getLastLoadedUrl());
        // Back is consumed and finishes the page.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.isFinishing());

        PlatformJniInterface.showFullWebView("https://full.example/2");
        idle();
        page = fullPage("https://full.example/2");
        PlatformJniInterface.removeFullWebView();
        idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageScriptApi() {
        WebViewActivity page = openFullPage("https://full.example/");
        // The bridge is registered on the WebView under the name clientApi.
        JavascriptApi api = (JavascriptApi) shadowOf(webOf(page)).getJavascriptInterface("clientApi");

        api.toast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        api.showFullWebView("https://full.example/more");
        idle();
        page = fullPage("https://full.example/more");
        api.closeFullWebView();
        idle();
        assertTrue(page.isFinishing());

        api.startGame();
        api.OnjsCall(3, 7);
        idle();
        // The game calls arrive only after 500 ms of looper time, in the order they were made.
        assertTrue("500 ms later", ShadowJNIHelper.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[startGame(), OnjsCall(3, 7)]", ShadowJNIHelper.calls.toString());

        // A newly built page is the one that onWebCall finishes, and the call is still passed on
        // to the game.
        page = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("URL", "https://full.example/")).setup().get();
        api.onWebCall(9);
        idle();
        assertTrue(page.isFinishing());
        assertTrue(ShadowJNIHelper.calls.contains("onWebCall(9)"));
    }

    @Test
    public void overlayBridgeWithNoFullPage() {
        // With no current full page, bridge calls from an overlay still reach the game after the
        // same 500 ms.
        WebViewActivity._instance = null;
        init();
        WebView help = overlay(1, "https://help.example/");
        JavascriptApi api = (JavascriptApi) shadowOf(help).getJavascriptInterface("clientApi");
        api.onWebCall(5);
        api.OnjsCall(2, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[onWebCall(5), OnjsCall(2, 60)]", ShadowJNIHelper.calls.toString());
    }

    @Test
    public void rewardPopup() {
        YfPopupWindow popup = new YfPopupWindow(new View(main), 100, 100, true);
        popup.setContext(main);
        // With back allowed, the first dismiss is refused with a toast and only the second closes
        // the popup.
        popup.setBackAble(true);
        popup.showAtLocation(gl, 0, 0, 0);
        popup.dismiss();
        assertTrue("refused the first time", popup.isShowing());
        assertEquals("亲，点击领取就可以获得奖励哦！", ShadowToast.getTextOfLatestToast());
        popup.dismiss();
        assertFalse(popup.isShowing());

        AdManager.adType = 11;
        // Two reward popups with the close flag each close on the first dismiss. Across both, the
        // game receives onAdCloseCallBack(11) only once.
        AdManager.adCloseCnt = 0;
        for (int i = 0; i < 2; i++) {
            YfPopupWindow reward = new YfPopupWindow(new View(main), 100, 100, true);
            reward.setCloseFlag(true);
            reward.showAtLocation(gl, 0, 0, 0);
            reward.dismiss();
            assertFalse(reward.isShowing());
        }
        assertEquals("[onAdCloseCallBack(11)]", ShadowJNIHelper.calls.toString());
    }
}
