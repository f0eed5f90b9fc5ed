package t0;

import com.syvano.purchases.Refreshable;

/**
 * Text views filled from the SKU details once they have loaded.
 */
public interface PriceTextHolder extends Refreshable<PriceTextHolder> {
}
