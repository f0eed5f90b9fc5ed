/*
 * Implements the SDK's RewardItem with fixed values: amount zero and an empty type.
 */
package com.syvano.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public class DefaultRewardItem implements RewardItem {
    @Override
    public int getAmount() {
        return 0;
    }

    @Override
    public String getType() {
        return "";
    }
}
