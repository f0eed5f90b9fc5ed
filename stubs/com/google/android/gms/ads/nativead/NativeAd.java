/* Stand-in for Google Mobile Ads SDK (play-services-ads, not served here): a loaded native ad with short placeholder assets;
   destroy() releases them. */
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.ResponseInfo;

/**
 * Each asset getter returns a fixed placeholder, or null after destroy(). The SDK's NativeAd is
 * abstract, and its assets come from the served ad.
 */
public class NativeAd {
    private final ResponseInfo responseInfo;
    private boolean destroyed;

    public NativeAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public String getHeadline() {
        return destroyed ? null : "Ad headline";
    }

    public String getBody() {
        return destroyed ? null : "Ad body";
    }

    public String getCallToAction() {
        return destroyed ? null : "Install";
    }

    public String getAdvertiser() {
        return destroyed ? null : "Advertiser";
    }

    public String getPrice() {
        return destroyed ? null : "Free";
    }

    public String getStore() {
        return destroyed ? null : "Store";
    }

    public Double getStarRating() {
        return destroyed ? null : 4.5;
    }

    public Image getIcon() {
        if (destroyed) return null;
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.LTGRAY);
            }
        };
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void destroy() {
        destroyed = true;
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
