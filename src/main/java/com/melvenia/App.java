/*
 * Publishes the application context through a static field and initialises ObjectBox and
 * Foreground when the process starts.
 */
package com.melvenia;

import android.app.Application;
import android.content.Context;

import com.ObjectBox;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sjl.foreground.Foreground;

public class App extends Application {

    public static Context context;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();


        context = getApplicationContext();
        ObjectBox.init(this);
        Foreground.init(this);
    }

    /**
     * Synchronized lazy creation, so concurrent first callers receive one shared instance.
     */
    synchronized public FirebaseAnalytics getDefaultTracker() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }
}
