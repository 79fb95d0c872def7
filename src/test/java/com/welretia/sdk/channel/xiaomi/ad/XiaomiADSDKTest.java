/*
 * Robolectric tests that drive XiaomiADSDK only through its public calls and judge it by side
 * effects: log lines read via ShadowLog, the banner container found by resource name, toasts and
 * SharedPreferences flags. Each test gets a fresh channel singleton, a fresh Activity bound to
 * WelretiaSDK and rebuilt preferences, then edits the default settings before calling init. That
 * order of setUp, edit, init, show is what every test relies on. Analytics events are compared as
 * whole log messages, so both their order and their exact text must match.
 */
package com.welretia.sdk.channel.xiaomi.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welretia.sdk.IAdsListener;
import com.welretia.sdk.SDKParams;
import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.channel.splash.Utils;
import com.welretia.sdk.plugin.WelretiaAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XiaomiADSDKTest {
    /**
     * This is the tail of every expected event line. WelretiaAnalytics logs name, a space and the
     * params map, and a one-entry map prints as {key=value}.
     */
    private static final String CHANNEL = " {广告渠道=小米}";
    private Activity activity;
    private XiaomiADSDK sdk;
    /**
     * JUnit makes a new test instance per method, so this map starts empty each time. Edits must
     * come before init, because SDKParams copies the map.
     */
    private final Map<String, String> settings = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test method under Robolectric: start each test from a new one.
        Field instance = XiaomiADSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // WelretiaSDK's own singleton is not reset here, so rebinding it keeps it from pointing at
        // an earlier test's Activity.
        WelretiaSDK.getInstance().init(activity);
        // This must run before any Utils call, because the splash test writes flags before init.
        Utils.initPreferences(activity);
        sdk = XiaomiADSDK.getInstance();
        // These are the defaults for a plain start, and each test overrides only what it checks.
        // The splash id stays empty except in the hand-over test.
        settings.put("XIAOMI_APP_ID", "app");
        settings.put("XIAOMI_BANNER_ID", "banner");
        settings.put("XIAOMI_INTERSTITIAL_ID", "interstitial");
        settings.put("XIAOMI_VIDEO_ID", "video");
        settings.put("XIAOMI_SPLASH_ID", "");
        settings.put("XIAOMI_IS_HORIZONTAL", "false");
    }

    private void init() {
        sdk.initSDK(activity, new SDKParams(settings));
    }

    /**
     * Collects only WelretiaAnalytics lines, in log order, so output under other tags can't change
     * the result.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(WelretiaAnalytics.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    /**
     * Finds the banner container by resource name under the content view. A null result means the
     * channel never added it.
     */
    private FrameLayout bannerContainer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.findViewById(sdk.getResId(activity, "id", "containerfram"));
    }

    /**
     * Substring match across all tags, for messages whose tail varies, such as the init error
     * code.
     */
    private boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initSDKStartsTheAdSdkAndPreloadsTheBannerAtTheBottom() {
        init();

        // The app name and layout id come from this test app's own resources.
        assertEquals("Welretia Game", sdk.getAppName(activity));
        assertNotEquals(0, sdk.getResId(activity, "layout", "webview_layout"));
        assertTrue(logged("mediation config init success"));
        FrameLayout container = bannerContainer();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        // The banner must sit at the bottom, centred horizontally. The combined gravity flags are
        // compared as one int.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params.gravity);
    }

    @Test
    public void failedInitLogsAndLoadsNoAd() {
        // With an empty app id init fails. After that, no show call may add the container or log
        // any event.
        settings.put("XIAOMI_APP_ID", "");
        init();
        sdk.showBanner();
        sdk.showInterstitial();
        sdk.showVideo(null);

        // Only the prefix is matched, because the error detail follows it.
        assertTrue(logged("mediation config init failed error:"));
        assertEquals(null, bannerContainer());
        assertTrue(events().isEmpty());
    }

    @Test
    public void emptyIdsTurnTheirAdTypesOff() {
        // Each empty id turns off its own ad type even though init itself succeeds.
        settings.put("XIAOMI_BANNER_ID", "");
        settings.put("XIAOMI_INTERSTITIAL_ID", "");
        settings.put("XIAOMI_VIDEO_ID", "");
        init();
        sdk.showInterstitial();
        sdk.showVideo(null);

        assertEquals(null, bannerContainer());
        assertTrue(events().isEmpty());
        // With no video available, the request ends in this toast rather than a listener call, so
        // the null listener is never touched.
        assertEquals("视频未缓存,请稍后尝试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splashHandOverSkipsInitAndReportsTheSplashOnceThreeSecondsLater() {
        settings.put("XIAOMI_SPLASH_ID", "splash");
        // These flags mimic a splash screen that already set up the ad SDK and was shown and
        // clicked.
        Utils.writePreferences("xiaoMiADInit", true);
        Utils.writePreferences("show", true);
        Utils.writePreferences("click", true);
        init();

        // Init consumes the hand-over flag and logs no init of its own, yet the banner container
        // is still set up.
        assertFalse(Utils.readPreferences("xiaoMiADInit"));
        assertFalse(logged("mediation config init success"));
        assertTrue(bannerContainer() != null);
        // At 2900 ms, just short of the delay, nothing is reported. The next 100 ms reach 3000 ms,
        // and the splash show and click events fire in that order. show and click are then
        // cleared, so each is reported only once.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(events().isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("开屏-展示" + CHANNEL, "开屏-点击" + CHANNEL), events());
        assertFalse(Utils.readPreferences("show"));
        assertFalse(Utils.readPreferences("click"));
    }

    @Test
    public void showBannerShowsThePreloadedBannerAndReportsShowAndClick() {
        init();
        sdk.showBanner();

        FrameLayout container = bannerContainer();
        assertEquals(1, container.getChildCount());
        // Clicking the container's only child must report a click after the show event.
        container.getChildAt(0).performClick();
        assertEquals(List.of("横幅-展示" + CHANNEL, "横幅-点击" + CHANNEL), events());
    }

    @Test
    public void showInterstitialShowsTheCachedAdThenLoadsAndShowsANewOne() {
        // Upper-case TRUE still reads as true, because getBoolean ignores case.
        settings.put("XIAOMI_IS_HORIZONTAL", "TRUE");
        init();
        sdk.showInterstitial();
        // The second call must also show, which depends on a new ad having been loaded after the
        // first one closed. The result is two show events and no error.
        sdk.showInterstitial();

        assertEquals(List.of("插屏-展示" + CHANNEL, "插屏-展示" + CHANNEL), events());
    }

    @Test
    public void showVideoCompletesTheListenerAndLoadsTheNextVideo() {
        init();
        final List<String> calls = new ArrayList<>();
        sdk.showVideo(new IAdsListener() {
            @Override
            public void onAdsLoaded() {
                calls.add("loaded");
            }

            @Override
            public void onAdsComplete() {
                calls.add("complete");
            }
        });

        // Completion of this video must come before onAdsLoaded for the next preloaded one; the
        // reverse order fails.
        assertEquals(List.of("complete", "loaded"), calls);
        // Exactly these two events are expected: a show, then a full play, with no click.
        assertEquals(List.of("激励-展示" + CHANNEL, "激励-完整播放" + CHANNEL), events());
    }
}
