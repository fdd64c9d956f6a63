/*
 * Supplies the host-app setup that every SDK test shares. prepare() makes the Robolectric
 * Application look like an installed host app and starts the server stub. await() is how tests
 * wait for asynchronous SDK work. It idles the main looper between checks so that work posted
 * there runs while the test waits, which means it must be called from the test thread.
 */
package cn.jalvovio.core.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.landatia.sdk.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import cn.jalvovio.stub.server.OpenServerStub;

/** Plays the host app's part: its manifest's permissions, meta-data and services, and the server stand-in. */
public final class TestApp {

    /**
     * Credentials of the demo app that the server stub serves. Tests use them for init and to look
     * up openIds.
     */
    public static final String APP_ID = "demo_app";
    public static final String SECRET = "demo_secret";

    private TestApp() {
    }

    /** The Robolectric application as the host app's manifest sets it up, with the stand-in server running. */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The meta-data is written into the package manager's own PackageInfo, so later reads of
        // the application meta-data see MIAO_REAL=false.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("MIAO_REAL", false);
        // The scale SDK's service from the host's merged manifest, created when MyBodydkInfo binds to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        OpenServerStub.start();
        return app;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void await(BooleanSupplier done) {
        // The deadline is checked before every poll, so a condition that never holds fails with
        // "timed out" after about 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs everything due on the main looper, then sleeps 20 ms so work on other threads
            // can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
