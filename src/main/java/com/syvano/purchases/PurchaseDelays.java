/*
 * Turns a SKU's period in days into a scheduling delay in milliseconds.
 */
package com.syvano.purchases;

import java.util.concurrent.TimeUnit;

public class PurchaseDelays {
    public static long computeDelayMillis(String sku, boolean useQuestionable, boolean useChance) {
        final int periodDays = PurchasesManager.getPeriodDaysFromSku(sku);
        return useQuestionable
                ? getConditionalDelay(periodDays)
                : TimeUnit.DAYS.toMillis(periodDays);
    }

    /**
     * Stepped short delay: 7 days gives 5 minutes, 90 gives 10, 180 gives 15 and 365 gives 30;
     * without useQuestionable a 7-day period gives 604800000 ms instead.
     */
    private static long getConditionalDelay(int periodDays) {
        return periodDays <= 30
                ? TimeUnit.MINUTES.toMillis(5)
                : periodDays <= 90
                ? TimeUnit.MINUTES.toMillis(10)
                : periodDays <= 180
                ? TimeUnit.MINUTES.toMillis(15)
                : TimeUnit.MINUTES.toMillis(30);
    }
}
