package purchasesupport;

import com.syvano.purchases.Refreshable;

/**
 * A progress element shown while the prices load.
 */
public interface ProgressView extends Refreshable<ProgressView> {
}
