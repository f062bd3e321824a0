// Stand-in for a small foreground tracker library (not served here): Foreground.init registers
// for the activities' lifecycle; the app counts as foreground while one of its activities is
// resumed. A pause only turns it to background when no activity resumes shortly after, so moving
// between activities or rotating does not tell the listeners anything.
package com.sjl.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public interface Binding {
        void unbind();
    }

    private static final long BACKGROUND_DELAY_MS = 500;

    private static Foreground instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean foreground;
    private int resumed;
    private Runnable pendingBackground;

    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /** The tracker set up by init, or null before it. */
    public static Foreground get() {
        // Returns null before init, unlike the library, whose get throws IllegalStateException
        // then.
        return instance;
    }

    public Binding addListener(final Listener listener) {
        listeners.add(listener);
        return new Binding() {
            @Override
            public void unbind() {
                listeners.remove(listener);
            }
        };
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
        if (pendingBackground != null) {
            handler.removeCallbacks(pendingBackground);
            pendingBackground = null;
        }
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners) {
                // A listener that throws ends this loop and the lifecycle callback, unlike the
                // library, which catches and logs each listener's exception and goes on.
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumed > 0) {
            resumed--;
        }
        if (pendingBackground != null) {
            handler.removeCallbacks(pendingBackground);
        }
        pendingBackground = new Runnable() {
            @Override
            public void run() {
                pendingBackground = null;
                if (foreground && resumed == 0) {
                    foreground = false;
                    for (Listener listener : listeners) {
                        listener.onBecameBackground();
                    }
                }
            }
        };
        handler.postDelayed(pendingBackground, BACKGROUND_DELAY_MS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
