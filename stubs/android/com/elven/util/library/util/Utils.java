// STAND-IN for the elven util library (com.elven.util.library; served by no registry).
package com.elven.util.library.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in part of the elven util library (not served by any registry): finds the running
 * Application and keeps the list of live activities that ActivityUtils works on.
 */
public final class Utils {

    private static Application app;
    static final List<Activity> ACTIVITIES = new LinkedList<>();

    private Utils() {
    }

    static synchronized Application getApp() {
        Application current;
        try {
            current = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
        // A host that starts a new Application in the same process (test runs) gets it tracked anew.
        if (app != current) {
            app = current;
            ACTIVITIES.clear();
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    track(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    track(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    ACTIVITIES.remove(activity);
                }
            });
        }
        return app;
    }

    /** Called with each activity the library meets, so ones created before it started count. */
    public static void track(Activity activity) {
        getApp();
        if (!ACTIVITIES.contains(activity)) {
            ACTIVITIES.add(activity);
        }
    }
}
