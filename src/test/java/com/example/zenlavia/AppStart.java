package com.example.zenlavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README start command: starts the app as a user does, under Robolectric as the Android host.
 * Robolectric creates ProxyApplication from the manifest (its onCreate starts the framework and makes the
 * RPC and dispatch calls); then the launcher activity MainActivity is created, and the LoginActivity it
 * starts. Not a test (surefire doesn't run it): its main runs it through JUnit to get the Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.stream = System.err;
        System.err.println("application: " + app.getClass().getName());
        shadowOf(Looper.getMainLooper()).idle();
        System.err.println("starting MainActivity");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            System.err.println("starting " + next.getComponent().getClassName());
            Robolectric.buildActivity(LoginActivity.class, next).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
