/*
 * Told with a view and its animator once that animator is built.
 */
package animation;

import android.animation.ValueAnimator;
import android.view.View;

interface ViewAnimatorCallback {
    void onAnimatorReady(View view, ValueAnimator animator);
}
