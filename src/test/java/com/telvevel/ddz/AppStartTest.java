/*
 * Drives the fresh-install launch end to end under Robolectric. The test accepts the agreement
 * dialog that LoginActivity shows, polls until LoginActivity has started the next activity, then
 * starts MainActivity with that intent. It checks that MainActivity resumes with the game's GL
 * view as its first content child.
 */
package com.telvevel.ddz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.telvevel.R;
import com.telvevel.ddz.activity.MainActivity;
import com.telvevel.ddz.launch.LoginActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launch as Android starts it on a fresh install: agreement, splash, then the game. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void freshInstallReachesTheGame() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_agree).performClick();

        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. await idles the main
        // looper and retries every 25 ms, up to 200 times.
        TestSupport.await(() -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
        assertNotNull("LoginActivity asked for no activity", next[0]);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertTrue(main.isResumed());
        ViewGroup content = main.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
    }
}
