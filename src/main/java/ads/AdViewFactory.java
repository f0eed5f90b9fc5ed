package ads;

import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * A view factory that can be used to populate an ad view.
 *
 * @param <T> The underlying type of the view that will carry the ad / ad data.
 * @param <U> The underlying type of the native ad layout.
 * @param <V> The type of the loaded ad.
 */
public interface AdViewFactory<T extends ViewGroup, U extends NativeAdLayout<T>, V> {
    /**
     * Populates a view with the specified ad data.
     *
     * @param adProvider The ad provider that can be used to get additional ad data.
     * @param adLayout The native ad layout.
     * @param adUnit The ad unit for which the view is constructed.
     * @param loadedAd The loaded ad, if any.
     * @return The populated view.
     */
    @Nullable T populateAd(AdProvider<T, ?, ?> adProvider, U adLayout, String adUnit, @Nullable V loadedAd);
}
