/*
 * Prepares the phone before the application's own startup runs, and clears static state that would
 * otherwise carry from one test into the next. Nothing is needed before a test, only after it.
 */
package com.melvenia;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.melvenia.phone.PhoneGeocoder;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The phone that Robolectric plays, for the start (StartApp) and every test alike: Robolectric creates this
 * class in place of App (a class named "Test" + the application's class, in its package). The phone has
 * Bluetooth LE and an Android id, as a phone has; its Google Play services and radio timing are the shadows
 * listed in robolectric.properties.
 */
public class TestApp extends App implements TestLifecycleApplication {

    public static final String ANDROID_ID = "9c3f00a1b2c3d4e5";

    @Override
    public void onCreate() {
        // Set before super.onCreate so that App's startup already sees Bluetooth LE and the
        // Android id.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Where one JVM runs many tests (every machine but x86_64), the next test is a new process of the phone: its geocoder
     * knows no address yet (Robolectric calls no resetter of a shadow named in robolectric.properties), and FileProvider
     * keeps no paths of this test's data folder.
     */
    @Override
    public void afterTest(Method method) {
        // Drops the addresses the geocoder learned during this test.
        PhoneGeocoder.reset();
        try {
            // FileProvider caches path strategies in the static map sCache, which is reached
            // through reflection. If the field is missing, the test fails with an AssertionError
            // rather than keeping stale paths.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
