package com.telvevel.ddz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.security.Permission;
import java.util.function.BooleanSupplier;

/** Catches the app's System.exit, and waits, with the main looper running, for what a worker thread posts back. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the action with System.exit turned into an exception; true when the code asked to exit. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // Every permission passes except exit, so only System.exit behaves differently.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Unchecked, so it leaves the action and reaches the catch below, unless code
                // inside catches SecurityException.
                throw new ExitCalled();
            }
        });
        try {
            action.run();
            return false;
        } catch (ExitCalled e) {
            return true;
        } finally {
            // The previous manager comes back even when the action throws something else.
            System.setSecurityManager(before);
        }
    }

    private static class ExitCalled extends SecurityException {
    }

    public static boolean await(BooleanSupplier condition) {
        // At most 200 rounds of 25 ms, about 5 s, then false; callers decide whether that fails.
        for (int i = 0; i < 200; i++) {
            // Runs what was posted to the main thread before each check, so posted results can
            // show up.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}
