/*
 * Connects the host game to Xiaomi's ad mediation SDK for banner, full-screen interstitial and
 * rewarded video ads, and reports their show and click events to WelretiaAnalytics.
 * initSDK(Activity, SDKParams) stores the activity and reads the ad ids, requests optional
 * permissions, and then either runs mediation init or skips it based on a stored preference flag.
 * Either way fetchAd builds one loader per configured ad type and preloads. The show methods use a
 * cached ad when there is one and otherwise start a load. Loaded ads are kept in fields shared by
 * the load and show paths.
 */
package com.welretia.sdk.channel.xiaomi.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.IAdsListener;
import com.welretia.sdk.SDKParams;
import com.welretia.sdk.channel.splash.Utils;
import com.welretia.sdk.log.LogUtil;
import com.welretia.sdk.plugin.WelretiaAnalytics;
import com.welretia.sdk.utils.PermissionUtil;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton that keeps the activity, the ad ids, the loaders and the last loaded ad
 * of each type between calls.
 */
public class XiaomiADSDK {
    private static final String version = "1.6.2";
    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this one
     * object.
     */
    private static XiaomiADSDK instance;
    
    private String appId;
    private String appName;
    private String bannerAdPosId; 
    private String interstitialAdPosId; 
    private String videoAdPosId; 
    private String splashAdPosId; 
    private Activity context;
    private IAdsListener adsListener;
    private MMAdBanner mAdBanner;  
    /**
     * Only one of each vertical/horizontal pair of loaders is created, chosen by isHorizontal in
     * fetchAd; the other stays null.
     */
    private MMAdFullScreenInterstitial mVerInterstitialAd;
    private MMAdFullScreenInterstitial mHorInterstitialAd;
    private MMAdRewardVideo mAdVerRewardVideo;
    private MMAdRewardVideo mAdHorRewardVideo;
    /**
     * Cached ads: each is set by a load callback and cleared when its ad is shown, so a null value
     * means nothing is ready to show.
     */
    private MMRewardVideoAd mRewardVideoAd;
    private MMFullScreenInterstitialAd mInterstitialAd;
    private MMBannerAd mBannerAd;
    private FrameLayout bannerContainer;
    /**
     * Set when a banner loads and cleared on its show callback; mBannerAd is not cleared on show.
     */
    private boolean bannerReady;
    private boolean isTop;
    private boolean isHorizontal;
    private boolean isDebug;
    /**
     * Each entry is requested one by one in initSDK; the result is only logged, so a denied
     * permission never stops initialization.
     */
    private  String[] permissions = {
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.REQUEST_INSTALL_PACKAGES
    };
    public LogUtil logUtil = LogUtil.of("小米", "广告");
    /**
     * Attached to every analytics event so each one is tagged with this ad channel.
     */
    private Map<String, String> eventMap;

    public static XiaomiADSDK getInstance() {
        if (instance == null) {
            instance = new XiaomiADSDK();
        }
        return instance;
    }

    /**
     * The channel tag is put into eventMap here, before any event can be sent.
     */
    private XiaomiADSDK() {
        logUtil.parameter("ATSDK_XiaomiAD Version : " + version);
        eventMap = new HashMap<>();
        eventMap.put("广告渠道", "小米");
    }

    /**
     * context must be assigned before parseSDKParams runs, because getAppName reads it there.
     */
    public void initSDK(Activity context, SDKParams params) {
        this.context = context;
        parseSDKParams(params);
        initSDK();
    }

    /**
     * The id strings are later compared with "" to decide which ad types to create and load, so an
     * empty id turns that ad type off.
     */
    private void parseSDKParams(SDKParams params) {
        this.appId = params.getString("XIAOMI_APP_ID");
        this.bannerAdPosId = params.getString("XIAOMI_BANNER_ID");
        this.interstitialAdPosId = params.getString("XIAOMI_INTERSTITIAL_ID");
        this.videoAdPosId = params.getString("XIAOMI_VIDEO_ID");
        // isTop and isDebug are fixed to false here; isDebug is passed to the mediation config's
        // setDebug.
        this.isTop = false;
        this.isHorizontal = params.getBoolean("XIAOMI_IS_HORIZONTAL");
        this.isDebug = false;
        this.appName = getAppName(context);
        this.splashAdPosId = params.getString("XIAOMI_SPLASH_ID");
    }

    /**
     * Reads the application label from the package manager; any exception is logged and leaves the
     * empty string as the result.
     */
    public String getAppName(Context context) {
        String appName = "";
        try {
            appName = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        } catch (Exception e) {
            Log.e("WelretiaXiaomi", e.toString());
        }
        Log.d("WelretiaXiaomiAD",appName);
     return appName;
}


    /**
     * Loading depends on the "xiaoMiADInit" preference: when it is set, the flag is cleared and
     * mediation init is skipped; otherwise MiMoNewSdk.init runs, and loading only starts from its
     * success callback.
     */
    private void initSDK() {
        // 请求可选权限
        for(int i = 0 ;i < permissions.length ; i++){
            boolean granted = PermissionUtil.requestPermission(permissions[i]);
            logUtil.parameter("可选权限" + permissions[i] + "状态=" + granted);
        }
        // Preferences must be initialized before the read and write calls inside the runnable
        // below.
        Utils.initPreferences(context);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Utils.readPreferences("xiaoMiADInit")) {
                    Utils.writePreferences("xiaoMiADInit", false);
                    // Splash events are reported only when a splash id is configured.
                    if (null != splashAdPosId && splashAdPosId.length() > 0) {
                        // The Handler is created inside runOnUiThread, so it posts to the main
                        // looper; after 3000 ms each splash flag that is set is reported once and
                        // then cleared, so it is not reported again later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Utils.readPreferences("show")) {
                                    WelretiaAnalytics.getInstance().event("开屏-展示", eventMap);
                                    Utils.writePreferences("show", false);
                                }
                                if (Utils.readPreferences("click")) {
                                    WelretiaAnalytics.getInstance().event("开屏-点击", eventMap);
                                    Utils.writePreferences("click", false);
                                }
                            }
                        }, 3000);
                    }
                    // Runs without waiting for the delayed splash check, so loading does not wait
                    // the 3 seconds.
                    fetchAd();
                } else {
                    MiMoNewSdk.init(context, appId, appName, new MIMOAdSdkConfig.Builder()
                            .setDebug(isDebug)
                            .setStaging(false)
                            .build(), new IMediationConfigInitListener() {
                        @Override
                        public void onSuccess() {
                            logUtil.progress("mediation config init success") ;
                            fetchAd();
                        }

                        @Override
                        public void onFailed(int error) {
                            // On failure nothing is loaded: the loaders stay null, so later load
                            // calls return early and show calls find no cached ad.
                            logUtil.e("mediation config init failed error:" + error);
                        }
                    });
                }
            }
        });
    }


    /**
     * Creates loaders and calls onCreate on each before the first load; the loads below check that
     * their loader exists.
     */
    public void fetchAd(){
        WelretiaSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The banner is preloaded with isShow false, so it is cached but not displayed
                // until showBanner is called.
                if(!bannerAdPosId.equals("")){
                    mAdBanner = new MMAdBanner(WelretiaSDK.getInstance().getApplication(), bannerAdPosId);
                    mAdBanner.onCreate();
                    loadBanner(false);
                }
                // For example, with isHorizontal true and both ids set, only mHorInterstitialAd
                // and mAdHorRewardVideo are created, and loadInterstitial and loadVideo choose
                // those same two.
                if(isHorizontal){
                    if(!interstitialAdPosId.equals("")){
                        mHorInterstitialAd = new MMAdFullScreenInterstitial(WelretiaSDK.getInstance().getApplication(), interstitialAdPosId);
                        mHorInterstitialAd.onCreate();
                    }
                    if(!videoAdPosId.equals("")){
                        mAdHorRewardVideo = new MMAdRewardVideo(WelretiaSDK.getInstance().getApplication(), videoAdPosId);
                        mAdHorRewardVideo.onCreate();
                    }
                }else {
                    if(!interstitialAdPosId.equals("")){
                        mVerInterstitialAd = new MMAdFullScreenInterstitial(WelretiaSDK.getInstance().getApplication(), interstitialAdPosId);
                        mVerInterstitialAd.onCreate();
                    }
                    if(!videoAdPosId.equals("")){
                        mAdVerRewardVideo = new MMAdRewardVideo(WelretiaSDK.getInstance().getApplication(), videoAdPosId);
                        mAdVerRewardVideo.onCreate();
                    }
                }
                // Both loads run even when an id is empty; each returns early on an empty id or a
                // missing loader.
                loadInterstitial(false);
                loadVideo();
            }
        });
    }


    /**
     * Looks up a resource id by name in the app's own package; Android returns 0 when no such
     * resource exists.
     */
    public int getResId(Context context, String typeName, String resName) {
        return context.getResources().getIdentifier(resName, typeName, context.getPackageName());
    }

    /**
     * Requests one banner into a container at the bottom of the activity; isShow true makes the
     * load callback display the ad as soon as it arrives.
     */
    private void loadBanner(final boolean isShow) {
        logUtil.parameter("load banner, bannerId:" + bannerAdPosId);
        if (bannerAdPosId.equals("")) return;
        // The loaders exist only once fetchAd has run, not while mediation init is pending or after
        // it failed.
        if (mAdBanner == null) return;
        // A container is added to the activity's content view once and reused by later loads, so
        // this must run on the main thread.
        ViewGroup contentView = context.findViewById(android.R.id.content);
        // Inflated with a null parent, so layout params from the XML are not applied; layoutParams
        // below sets the container's size and position when it is added.
        View bannerLayout = LayoutInflater.from(context).inflate(getResId(context, "layout", "webview_layout"), null);
        FrameLayout frameLayout = bannerLayout.findViewById(getResId(context, "id", "containerfram"));

        // Size values the banner request passes to the mediation SDK.
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth =  640;
        adConfig.imageHeight = 320;
        adConfig.viewWidth = 600;
        adConfig.viewHeight = 90;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;//居中
        // A new inflated container is used only when the saved one is no longer a child of this
        // content view; otherwise the saved one is reused and the fresh inflation is dropped.
        if (bannerContainer != null && bannerContainer.getParent() == contentView) {
            frameLayout = bannerContainer;
        } else {
            contentView.addView(frameLayout, layoutParams);
            bannerContainer = frameLayout;
        }
        adConfig.setBannerContainer(frameLayout);
        adConfig.setBannerActivity(context);

        mAdBanner.load(adConfig, new MMAdBanner.BannerAdListener() {
            @Override
            public void onBannerAdLoadError(MMAdError error) {
                logUtil.e("banner load failed, error=" + error.toString());
            }

            @Override
            public void onBannerAdLoaded(List<MMBannerAd> adList) {
                // A null or empty list is ignored, so bannerReady stays as it was; only the first
                // ad in the list is kept.
                if (adList != null && adList.size() > 0) {
                    logUtil.progress("banner load success");
                    mBannerAd = adList.get(0);
                    bannerReady = true;
                    if (isShow){
                        showBanner();
                    }
                }
            }
        });
    }

    /**
     * A load is requested only when no banner is ready and none is cached; once one has been
     * cached, later calls show that same mBannerAd again.
     */
    public void showBanner() {
        if(!bannerReady && mBannerAd == null){
            loadBanner(true);
            return;
        }
        logUtil.invocation("showBanner, bannerId:" + bannerAdPosId);
        mBannerAd.show(
                new MMBannerAd.AdBannerActionListener() {
                    @Override
                    public void onAdClicked() {
                        logUtil.progress("banner onAdClick");
                        WelretiaAnalytics.getInstance().event("横幅-点击", eventMap);
                    }

                    @Override
                    public void onAdShow() {
                        // Clearing readiness here marks the cached banner as used once it actually
                        // appears on screen.
                        bannerReady = false;
                        logUtil.progress("banner onAdPresent");
                        WelretiaAnalytics.getInstance().event("横幅-展示", eventMap);
                    }

                    @Override
                    public void onAdDismissed() {
                        logUtil.progress("banner onAdDismissed");
                    }

                    @Override
                    public void onAdRenderFail(int errorCode,String errorMsg) {
                        logUtil.e("banner onAdFailed: mag="+ errorMsg+" code="+errorCode);
                    }
                });
    }

    /**
     * Loads one full-screen interstitial through the loader that matches the orientation; isShow
     * true lets showInterstitial call this and display the ad as soon as it loads.
     */
    private void loadInterstitial(final boolean isShow) {
        logUtil.parameter("interstitialId: " + interstitialAdPosId);
        if (interstitialAdPosId.equals("")) return;
        if ((isHorizontal ? mHorInterstitialAd : mVerInterstitialAd) == null) return;
        MMAdFullScreenInterstitial.FullScreenInterstitialAdListener interstitialListener = new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {

            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError adError) {
                logUtil.e("interstitial load failed, error=" + adError.toString());
            }

            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd fullScreenInterstitialAd) {
                // A null ad is only logged, so mInterstitialAd keeps its earlier value.
                if (fullScreenInterstitialAd == null) {
                    logUtil.progress("interstitial load failed, list is null");
                } else {
                    logUtil.progress("interstitial load success");
                    mInterstitialAd = fullScreenInterstitialAd;
                    if (isShow){
                        showInterstitial();
                    }
                }


            }
        };
        // Same portrait image size as the rewarded video request, but a smaller view size.
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 1080;
        adConfig.imageHeight = 1920;
        adConfig.viewWidth = 450;
        adConfig.viewHeight = 300;
        adConfig.setInsertActivity(context);
        if (isHorizontal) {
            mHorInterstitialAd.load(adConfig, interstitialListener);
        }else {
            mVerInterstitialAd.load(adConfig, interstitialListener);
        }
    }

    public void showInterstitial() {
        // With no cached ad this starts a load that shows on arrival, so one call still leads to a
        // display once loading succeeds.
        if (mInterstitialAd == null) {
            loadInterstitial(true);
            return;
        }
        logUtil.progress("showInterstitial, interstitialId=" + interstitialAdPosId);
        mInterstitialAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
            @Override
            public void onAdRenderFail(MMFullScreenInterstitialAd ad, int errorCode, String errorMsg) {
                logUtil.e("interstitial onAdRenderFail, errorCode=" + errorCode + ", errorMsg=" + errorMsg);
            }

            @Override
            public void onAdShown(MMFullScreenInterstitialAd ad) {
                // The ad is dropped as soon as it appears, so the next showInterstitial loads a
                // fresh one instead of showing this one again.
                mInterstitialAd = null;
                logUtil.progress("interstitial onAdPresent");
                WelretiaAnalytics.getInstance().event("插屏-展示", eventMap);
            }

            @Override
            public void onAdClicked(MMFullScreenInterstitialAd ad) {
                logUtil.progress("interstitial onAdClick");
                WelretiaAnalytics.getInstance().event("插屏-点击", eventMap);
            }

            @Override
            public void onAdVideoComplete(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                logUtil.progress("interstitial onAdVideoComplete");
            }

            @Override
            public void onAdClosed(MMFullScreenInterstitialAd ad) {
                logUtil.progress("interstitial onAdClosed");
            }

            @Override
            public void onAdVideoSkipped(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                logUtil.progress("interstitial onAdVideoSkipped");
            }
        });
        // Displayed on the stored activity; the listener is set first so the shown and clicked
        // events are caught.
        mInterstitialAd.showAd(context);
    }

    /**
     * Preloads one rewarded video through the loader for the current orientation; unlike the
     * interstitial, a loaded video is never shown here, only cached and announced.
     */
    private void loadVideo() {
        logUtil.parameter("videoId: " + videoAdPosId);
        if (videoAdPosId.equals("")) return;
        if ((isHorizontal ? mAdHorRewardVideo : mAdVerRewardVideo) == null) return;
        MMAdRewardVideo.RewardVideoAdListener rewardListener = new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoadError(MMAdError adError) {
                logUtil.progress("rewardVideo load failed, errorCode=" + adError.errorCode + ", errorMsg=" + adError.errorMessage);
            }

            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd rewardVideoAd) {
                // Notifies whichever listener the last successful showVideo stored; before the
                // first show it is null and the notice is skipped.
                if (rewardVideoAd != null) {
                logUtil.progress("rewardVideo load success");
                mRewardVideoAd = rewardVideoAd;
                    if (adsListener != null) {
                        adsListener.onAdsLoaded();
                    }
                }
            }
        };
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 1080;
        adConfig.imageHeight = 1920;
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        // The reward amount and name given to the mediation SDK for this request.
        adConfig.rewardCount = 5;
        adConfig.rewardName = "激励奖励";
        adConfig.setRewardVideoActivity(context);
        if (isHorizontal) {
            mAdHorRewardVideo.load(adConfig, rewardListener);
        }else {
            mAdVerRewardVideo.load(adConfig, rewardListener);
        }

    }

    /**
     * One shared listener object set on every rewarded video that is shown, so its callbacks
     * always act on this singleton's fields.
     */
    MMRewardVideoAd.RewardVideoAdInteractionListener videoInteractionListener = new MMRewardVideoAd.RewardVideoAdInteractionListener() {

        @Override
        public void onAdError(MMRewardVideoAd rewardVideoAd, MMAdError error) {
            logUtil.e("video onAdError, error=" + error.toString());
        }

        @Override
        public void onAdShown(MMRewardVideoAd rewardVideoAd) {
            // The ad is cleared when it appears, so a second showVideo during playback finds no
            // cached ad and starts a load.
            mRewardVideoAd = null;
            logUtil.progress("video onAdShown");
            WelretiaAnalytics.getInstance().event("激励-展示", eventMap);
        }

        @Override
        public void onAdClosed(MMRewardVideoAd rewardVideoAd) {
            logUtil.progress("video onAdClosed");
            // Reloading on close keeps one video cached for the next showVideo call.
            loadVideo();
        }

        @Override
        public void onAdClicked(MMRewardVideoAd rewardVideoAd) {
            logUtil.progress("video onAdClicked");
            WelretiaAnalytics.getInstance().event("激励-点击", eventMap);
        }

        @Override
        public void onAdReward(MMRewardVideoAd rewardVideoAd, MMAdReward mmAdReward) {
            logUtil.progress("video onAdReward");
        }

        @Override
        public void onAdVideoComplete(MMRewardVideoAd rewardVideoAd) {
            logUtil.progress("video onAdVideoComplete");
            WelretiaAnalytics.getInstance().event("激励-完整播放", eventMap);
            // Completion, not onAdReward, is the point where the caller is told the reward was
            // earned.
            if (adsListener != null) {
                adsListener.onAdsComplete();
            }
        }

        @Override
        public void onAdVideoSkipped(MMRewardVideoAd rewardVideoAd) {
            logUtil.progress("video onAdVideoSkipped");
        }
    };
    /**
     * Shows the cached video, or tells the user none is cached and starts a load; the caller must
     * call again once a video has loaded.
     */
    public void showVideo(IAdsListener listener) {
        logUtil.progress("showVideo, videoId="+ videoAdPosId);
        // The toast is posted with runOnUiThread so this method can be called from any thread.
        if(mRewardVideoAd == null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "视频未缓存,请稍后尝试", Toast.LENGTH_LONG).show();
                }
            });

            loadVideo();
            return;
        }
        // The listener is stored only when a video is actually shown, so a call that finds no
        // cached video leaves the earlier listener in place.
        adsListener = listener;
        mRewardVideoAd.setInteractionListener(videoInteractionListener);
        mRewardVideoAd.showAd(context);
    }


}
