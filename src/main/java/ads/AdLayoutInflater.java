/*
 * Inflates ad layouts through a context that carries the ad theme attributes, then checks the
 * inflated root against an expected view class. wrapContext chooses that context. If the factory
 * asks for a theme wrapper and the given theme lacks any attribute in attrIds, it wraps the
 * context with the library's ad style. Otherwise it uses the context unchanged. hasAllAttributes
 * makes that check by resolving the whole attribute list in one call.
 */
package ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.syvano.common.ads.R;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class AdLayoutInflater {
    private static final int[] attrIds = new int[] {R.attr.a, R.attr.e,
            R.attr.b, R.attr.d, R.attr.f, R.attr.h, R.attr.g, R.attr.c, R.attr.k,
            R.attr.l, R.attr.i, R.attr.j};

    @SuppressWarnings("unchecked")
    public static <T extends View> T inflate(NativeAdFactory<?> factory, Context context,
                                             @LayoutRes int layoutId, @NonNull Class<T> viewClass) {
        return inflate(factory, context, layoutId, null, false, viewClass);
    }

    public static <T extends View> T inflate(NativeAdFactory<?> factory, Context context,
                                             @LayoutRes int layoutId, ViewGroup parent, boolean attachToParent, @NonNull Class<T> viewClass) {
        // When attachToParent is true, LayoutInflater returns the parent instead of the inflated
        // root, so the class check then applies to the parent.
        View result = LayoutInflater.from(wrapContext(factory, context))
                .inflate(layoutId, parent, attachToParent);
        if (!viewClass.isInstance(result)) {
            throw new ClassCastException("Expected " + viewClass.getName() + ", found " + result.getClass().getName());
        }

        return (T) result;
    }

    public static boolean hasAllAttributes(Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(attrIds);
        try {
            for (int i = 0; i < attrIds.length; i++) {
                if (!typedArray.hasValue(i)) {
                    return false;
                }
            }

            return true;
        } finally {
            // Recycled in finally, so the early return of false still releases the TypedArray.
            typedArray.recycle();
        }
    }

    public static Context wrapContext(NativeAdFactory<?> factory, Context context) {
        if (factory.requiresThemeWrapper()) {
            if (hasAllAttributes(context)) return context;
            return new ContextThemeWrapper(context, R.style.a);
        } else {
            return context;
        }
    }
}
