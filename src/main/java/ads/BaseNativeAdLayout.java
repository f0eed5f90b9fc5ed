package ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Subclasses supply view IDs, and -1 or 0 means the view is absent. Advertiser, icon and
 * call-to-action are required and throw when missing. The rest return null. Every getter looks the
 * view up again, with nothing cached.
 */
public abstract class BaseNativeAdLayout<T extends ViewGroup> implements NativeAdLayout<T> {
    protected final T root;

    public BaseNativeAdLayout(@NonNull T rootView) {
        this.root = rootView;
    }

    @Override
    @Nullable
    public RatingBar getRatingBar() {
        return findOptionalView(getRatingBarId());
    }

    @Override
    @Nullable
    public TextView getBodyView() {
        return findOptionalView(getBodyId());
    }

    @NonNull
    @Override
    public TextView getCallToActionView() {
        return requireView(getCallToActionId());
    }

    @Nullable
    @Override
    public View getMediaView() {
        return findOptionalView(getMediaId());
    }

    @Nullable
    @Override
    public TextView getTitleView() {
        return findOptionalView(getTitleId());
    }

    @NonNull
    @Override
    public T getRootView() {
        return root;
    }

    @NonNull
    @Override
    public TextView getAdvertiserView() {
        return requireView(getAdvertiserId());
    }

    @NonNull
    @Override
    public View getIconView() {
        return requireView(getIconId());
    }

    @Nullable
    @Override
    public ViewGroup getMediaContainer() {
        return findOptionalView(getMediaContainerId());
    }

    @Nullable
    @Override
    public TextView getPriceView() {
        return findOptionalView(getPriceId());
    }

    /**
     * Gets the store view ID if it exists.
     *
     * @return The store view ID, or -1/0 if does not exist.
     */
    @IdRes
    protected abstract int getStoreId();

    /**
     * Gets the ID for the advertiser view.
     *
     * @return The advertiser view ID.
     */
    @IdRes
    protected abstract int getAdvertiserId();

    /**
     * Gets the ID for the icon view
     *
     * @return The icon view ID.
     */
    @IdRes
    protected abstract int getIconId();

    /**
     * Gets the ID for the title view.
     *
     * @return The title view ID, or -1/0 if not present.
     */
    @IdRes
    protected abstract int getTitleId();

    /**
     * Gets the ID for the media view.
     *
     * @return The ID of the media view or -1/0 if not present.
     * @see #getMediaContainerId()
     */
    @IdRes
    protected abstract int getMediaId();

    /**
     * Gets the ID for the media container view.
     *
     * @return The ID of the container view, or -1/0 if not present.
     */
    @IdRes
    protected abstract int getMediaContainerId();

    /**
     * Gets the rating bar ID, or -1/0 if not present.
     */
    @IdRes
    protected abstract int getRatingBarId();

    /**
     * Gets the price view ID if it exists.
     *
     * @return The price ID, or -1/0 if not present.
     */
    @IdRes
    protected abstract int getPriceId();

    /**
     * Gets the body text view ID for the layout, if it exists.
     *
     * @return The body text view ID, or -1/0 if does not exist.
     */
    @IdRes
    protected abstract int getBodyId();

    /**
     * Gets the CTA view ID for the layout.
     *
     * @return The CTA view ID.
     */
    @IdRes
    protected abstract int getCallToActionId();

    @SuppressWarnings("unchecked")
    @Nullable
    protected final <U extends View> U findOptionalView(@IdRes int viewId) {
        // View.NO_ID is -1, and 0 is never a valid resource ID, so both mean absent.
        if (viewId == -1 || viewId == 0) return null;
        // The cast to U is unchecked. A mismatched type only fails with ClassCastException where
        // the caller assigns the result.
        return root.findViewById(viewId);
    }

    @NonNull
    protected final <U extends View> U requireView(@IdRes int viewId) {
        // An absent ID for a required view is a programming error, not a missing view.
        if (viewId == -1 || viewId == 0) {
            throw new IllegalArgumentException("requireView cannot be called with an invalid ID. Passed ID: " + viewId);
        }

        View retrievedView = root.findViewById(viewId);
        if (retrievedView == null) {
            // getResourceEntryName throws Resources.NotFoundException if viewId is not a resource,
            // replacing this exception.
            throw new NullPointerException("Layout " + root + " does not have a view with ID "
                    + root.getResources().getResourceEntryName(viewId));
        } else {
            return (U) retrievedView;
        }
    }
}
