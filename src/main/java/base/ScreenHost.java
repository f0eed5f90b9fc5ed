package base;

/**
 * A screen that holds a native ad view, which a card it hosts hides while a promotion covers the
 * screen and shows again afterwards.
 */
public interface ScreenHost {
    void hideAdView(int viewId);

    void showAdView(int viewId, Object adData);

    boolean postDelayed(Runnable runnable, long delayMillis);
}
