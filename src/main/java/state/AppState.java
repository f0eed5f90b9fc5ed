package state;

import com.syvano.utils.BillingTask;

import java.util.List;

/**
 * The billing client's readiness, as QueuedTaskExecutor asks for it before running queued work.
 */
public interface AppState {
    boolean isInitialized();

    boolean isFetchSkusReady();

    boolean isFetchPending();

    List<String> getPrimarySkuList();

    List<String> getSecondarySkuList();

    boolean isSkuDetailsReady();

    void loadSkuDetails(BillingTask task);

    boolean isManagerReady();

    boolean isBackgroundReady();

    boolean canRunInBackground();
}
