/*
 * A lazily created process-wide holder for the game's Activity. Channels reach that Activity, its
 * Application and main-thread dispatch through getInstance. init must run before getActivity is
 * useful and before getApplication, which otherwise throws NullPointerException on the null field.
 */
package com.welretia.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's entry point: the game hands it its Activity once, and the channels reach the
 * application and the main thread through it.
 */
public class WelretiaSDK {
    private static WelretiaSDK instance;

    private Activity activity;

    public static WelretiaSDK getInstance() {
        if (instance == null) {
            instance = new WelretiaSDK();
        }
        return instance;
    }

    /**
     * Called by the game once, before any channel is set up.
     */
    public void init(Activity activity) {
        // A second call replaces the stored Activity, which is how each test re-points the
        // singleton at a fresh Activity.
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Application getApplication() {
        return activity.getApplication();
    }

    /**
     * Runs at once when already on the main thread, else posts to the main Looper.
     */
    public void runOnMainThread(Runnable runnable) {
        // Same-looper check: code already on the main thread runs synchronously, so the caller
        // sees its effects as soon as this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // A new Handler is made per call. The runnable runs only after the main thread
            // finishes its current message.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
