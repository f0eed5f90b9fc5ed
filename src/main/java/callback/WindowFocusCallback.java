package callback;

/**
 * Implemented by the base activity; a purchase screen answers whether it needs the billing client.
 */
public interface WindowFocusCallback {
    boolean shouldInitializeBillingClient();
}
