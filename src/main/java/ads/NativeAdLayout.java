package ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gives access to the views of a native ad layout.
 *
 * @param <T> The view group in which the native elements are found.
 */
public interface NativeAdLayout<T extends ViewGroup> {
    /**
     * Gets the advertiser view.
     *
     * @return The advertiser view.
     */
    @NonNull TextView getAdvertiserView();

    /**
     * Gets the body text view for the layout, if it exists.
     *
     * @return The body text view, or null if does not exist.
     */
    @Nullable TextView getBodyView();

    /**
     * Gets the CTA view for the layout.
     *
     * @return The CTA view.
     */
    @NonNull TextView getCallToActionView();

    /**
     * Gets the icon view for the layout.
     *
     * @return The icon view for the provided layout.
     */
    @NonNull View getIconView();

    /**
     * Gets the main media view for the layout.
     *
     * @return The media view.
     */
    @Nullable
    View getMediaView();

    /**
     * Gets the price view if it exists.
     *
     * @return The price, or null if not present.
     */
    @Nullable TextView getPriceView();

    /**
     * Gets the rating bar if it exists.
     *
     * @return The rating bar, or null if not present.
     */
    @Nullable RatingBar getRatingBar();

    /**
     * Gets the root view for the native layout.
     *
     * @return The root view.
     */
    @NonNull
    T getRootView();

    /**
     * Gets the title view for the layout.
     *
     * @return The title view.
     */
    @Nullable
    TextView getTitleView();

    /**
     * Gets the media container view for the layout.
     *
     * @return The media container view, if it exists.
     */
    @Nullable
    ViewGroup getMediaContainer();
}
