/*
 * A runnable walkthrough rather than an assertion test. It binds WelretiaSDK to a Robolectric
 * Activity, turns example.properties into the settings map, initialises the Xiaomi channel, then
 * asks for a banner, an interstitial and a reward video in turn. Log output is routed to standard
 * output, so the run is read from the console.
 */
package com.welretia.sdk.example;

import android.app.Activity;
import android.util.Log;

import com.welretia.sdk.IAdsListener;
import com.welretia.sdk.SDKParams;
import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.channel.xiaomi.ad.XiaomiADSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The game's part: run by `mvn test -Dtest=Example`, it sets up the channel from
 * example.properties and shows each ad, printing the log.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // This is set before anything logs, so the channel's init lines are printed too.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WelretiaSDK.getInstance().init(activity);

        Properties properties = new Properties();
        // The file must be on the test classpath. If it is missing, getResourceAsStream gives null
        // and Properties.load throws NullPointerException.
        try (InputStream in = Example.class.getResourceAsStream("/example.properties")) {
            properties.load(in);
        }
        Map<String, String> settings = new HashMap<>();
        // stringPropertyNames returns only entries whose keys and values are both Strings, which
        // is what SDKParams takes. The keys must use the same names as the test's settings, such
        // as XIAOMI_APP_ID.
        for (String key : properties.stringPropertyNames()) {
            settings.put(key, properties.getProperty(key));
        }

        XiaomiADSDK sdk = XiaomiADSDK.getInstance();
        sdk.initSDK(activity, new SDKParams(settings));
        sdk.showBanner();
        sdk.showInterstitial();
        sdk.showVideo(new IAdsListener() {
            @Override
            public void onAdsLoaded() {
                Log.i("Example", "next reward video loaded");
            }

            @Override
            public void onAdsComplete() {
                Log.i("Example", "reward earned");
            }
        });
    }
}
