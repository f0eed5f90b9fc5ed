/* Stand-in for Google Mobile Ads SDK (play-services-ads, not served here): rewarded ad. A load answers on the main looper
   with an ad, or with "No fill" (code 3) when the ad unit id is empty or "fail"; show() reports shown, then the reward
   (type "coins", amount 1), then dismissed, and a second show() of the same ad fails with "ad reused". */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public final class RewardedAd {
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public int getAmount() {
            return 1;
        }

        @Override
        public String getType() {
            return "coins";
        }
    };

    private final ResponseInfo responseInfo = new ResponseInfo(AdMobAdapter.class.getName());
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(adUnitId) || "fail".equals(adUnitId)) {
            LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN, null, null);
            main.post(() -> loadCallback.onAdFailedToLoad(error));
        } else {
            RewardedAd ad = new RewardedAd();
            main.post(() -> loadCallback.onAdLoaded(ad));
        }
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        Handler main = new Handler(Looper.getMainLooper());
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            AdError error = new AdError(FullScreenContentCallback.ERROR_CODE_AD_REUSED, "The ad has already been shown.", MobileAds.ERROR_DOMAIN);
            if (callback != null) main.post(() -> callback.onAdFailedToShowFullScreenContent(error));
            return;
        }
        shown = true;
        if (callback != null) main.post(callback::onAdShowedFullScreenContent);
        if (rewardListener != null) main.post(() -> rewardListener.onUserEarnedReward(REWARD));
        if (callback != null) main.post(callback::onAdDismissedFullScreenContent);
    }
}
