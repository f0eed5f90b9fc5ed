/* Stand-in for Blurry (not served here): onto() lays a view filled with the overlay colour over the
 * group, tagged with the class's simple name as the library tags its overlay; delete() removes it. The
 * content under it is not blurred. */
package jp.wasabeef.blurry;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Blurry {
    private static final String TAG = Blurry.class.getSimpleName();

    private Blurry() {
    }

    public static Composer with(Context context) {
        return new Composer(context);
    }

    public static void delete(ViewGroup target) {
        View overlay = target.findViewWithTag(TAG);
        if (overlay != null) {
            target.removeView(overlay);
        }
    }

    public static class Composer {
        private final Context context;
        private int color;
        private int duration;

        Composer(Context context) {
            this.context = context;
        }

        public Composer radius(int radius) {
            return this;
        }

        public Composer sampling(int sampling) {
            return this;
        }

        public Composer color(int color) {
            this.color = color;
            return this;
        }

        public Composer animate(int duration) {
            this.duration = duration;
            return this;
        }

        public void onto(ViewGroup target) {
            View overlay = new View(context);
            overlay.setTag(TAG);
            overlay.setBackgroundColor(color);
            overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            target.addView(overlay);
            if (duration > 0) {
                overlay.setAlpha(0f);
                overlay.animate().alpha(1f).setDuration(duration);
            }
        }
    }
}
