/* Stand-in for Toasty (not served here): a custom toast is a plain Toast with the message; the icon and tint are not drawn. */
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

public class Toasty {
    private Toasty() {
    }

    @NonNull
    public static Toast custom(@NonNull Context context, @NonNull CharSequence message, @DrawableRes int iconRes,
                               @ColorInt int tintColor, int duration, boolean withIcon, boolean shouldTint) {
        return Toast.makeText(context, message, duration);
    }
}
