/*
 * Connects the Mobile Ads SDK's rewarded-ad callbacks to the AdDisplayListener hooks through three
 * final fields made per instance: a load callback, a full-screen content callback and a reward
 * listener. A loaded RewardedAd goes to the abstract onRewardedAdReady. Load and show errors are
 * passed on as toString text, and dismissal and display become onAdClosed and onAdShown. Reward
 * delivery arrives separately from the display events, through rewardListener, and is handed to
 * onReward.
 */
package com.syvano.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import ads.AdDisplayListener;

abstract class BaseRewardedAdLoader extends AdDisplayListener {
    /**
     * Each override calls the SDK base first, then the matching hook on the enclosing loader.
     */
    final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            BaseRewardedAdLoader.this.onAdClosed();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            BaseRewardedAdLoader.this.onAdFailedToShow(adError.toString());
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            BaseRewardedAdLoader.this.onAdShown();
        }
    };

    /**
     * The qualified this avoids calling this callback's own onAdFailedToLoad, which has the same
     * name.
     */
    final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            super.onAdLoaded(rewardedAd);
            BaseRewardedAdLoader.this.onRewardedAdReady(rewardedAd);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            BaseRewardedAdLoader.this.onAdFailedToLoad(loadAdError.toString());
        }
    };
    /**
     * The SDK's RewardItem is passed to onReward unchanged.
     */
    final OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            BaseRewardedAdLoader.this.onReward(rewardItem);
        }
    };

    abstract void onRewardedAdReady(@NonNull RewardedAd rewardedAd);
}
