package ads;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

/**
 * Supplies native ad layouts. AdLayoutInflater.wrapContext checks requiresThemeWrapper before
 * inflating with a theme.
 */
public interface NativeAdFactory<T extends ViewGroup> {
    /**
     * This method should construct a new instance of {@link NativeAdLayout}.
     *
     * @param context A context instance that can be used for view cloning or inflation.
     * @return A native ad instance to be used on a native ad view.
     */
    @MainThread
    NativeAdLayout<T> createAdLayout(@NonNull Context context);

    /**
     * Whether layouts should be inflated with the ads theme when the given context
     * lacks the required attributes.
     *
     * @return True if the theme wrapper may be applied, false otherwise.
     */
    boolean requiresThemeWrapper();
}
