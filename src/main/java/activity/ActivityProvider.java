package activity;

import com.syvano.purchases.PurchaseActivity;
import com.syvano.purchases.PurchasesManager;
import com.syvano.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The started PurchaseActivity instances, last started last.
 */
public final class ActivityProvider {
    private static final List<PurchaseActivity> activities = new ArrayList<>();

    private ActivityProvider() {
    }

    /**
     * The activity also hears the purchase state until it is unregistered.
     */
    public static synchronized void register(PurchaseActivity activity) {
        activities.remove(activity);
        activities.add(activity);
        PurchasesManager.addStateListener(activity);
    }

    public static synchronized void unregister(PurchaseActivity activity) {
        activities.remove(activity);
        PurchasesManager.removeStateListener(activity);
    }

    /**
     * Runs the action on the main thread with the last started activity that is not finishing;
     * does nothing when there is none.
     */
    public static void withActivity(AppUtils.ItemAction<PurchaseActivity> action) {
        AppUtils.runOnMainThread(() -> {
            PurchaseActivity current = null;
            synchronized (ActivityProvider.class) {
                for (PurchaseActivity activity : activities) {
                    if (!activity.isFinishing()) current = activity;
                }
            }
            if (current != null) action.consume(current);
        });
    }
}
