/*
 * Describes each animation kind: which view property it animates, whether it slides, the
 * visibility states it reports and whether it runs backwards. Slides read window positions to
 * compute the distance from a target edge to an anchor edge, while fades use fixed alpha values.
 * The same constant then builds the ObjectAnimator and applies a start offset.
 */
package animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;

public enum AnimationType {
    MOVE_LEFT("translationX", true, View.INVISIBLE, View.VISIBLE, false),
    MOVE_TOP("translationY", true, View.INVISIBLE, View.VISIBLE, false),
    MOVE_RIGHT("translationX", true, View.INVISIBLE, View.VISIBLE, false),
    MOVE_BOTTOM("translationY", true, View.INVISIBLE, View.VISIBLE, false),
    ALPHA("alpha", false, View.VISIBLE, View.GONE, false),
    ALPHA_REVERSED("alpha", false, View.VISIBLE, View.GONE, true);

    private final int startVisibility, endVisibility;
    private final boolean slide, reversed;
    private final String propertyName;

    AnimationType(String typeString, boolean isSlide, int startVisibility, int endVisibility, boolean reversed) {
        propertyName = typeString;
        this.slide = isSlide;
        this.startVisibility = startVisibility;
        this.endVisibility = endVisibility;
        this.reversed = reversed;
    }

    private void setBoundsFromLocation(Rect dst, View view, int[] location) {
        dst.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

    }
    /**
     * Fades last 500 ms; slides take one millisecond per pixel up to 500, so a distance of -320
     * gives 320 ms and 800 gives 500.
     */
    private long computeDuration(float distance) {
        if (!slide) {
            return 500;
        }

        return Math.max(0, Math.min(Math.abs((int) distance), 500));
    }

    public ValueAnimator createAnimator(View view, float[] offsets) {
        // The duration comes from the end offset.
        return ObjectAnimator.ofFloat(view, propertyName, offsets)
                .setDuration(computeDuration(offsets[1]));
    }
    public float[] computeOffsets(View target, View anchor) {
        if (!slide) {
            if (reversed) {
                // Alpha runs from 1 to 0, or from 0 to 1 when reversed.
                return new float[]{0, 1};
            }
            return new float[]{1, 0};
        }

        // Returns {-1, -1} while either view is missing or the target has not been laid out.
        if (target == null || anchor == null || !ViewCompat.isLaidOut(target)) {
            return new float[] {-1, -1};
        }

        Rect targetRect = new Rect(), anchorRect = new Rect();
        int[] targetLocation = new int[2];
        int[] anchorLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        anchor.getLocationInWindow(anchorLocation);
        setBoundsFromLocation(targetRect, target, targetLocation);
        setBoundsFromLocation(anchorRect, anchor, anchorLocation);
        float distance;
        switch (this) {
            case MOVE_LEFT:
                // E.g. target right at 400 and anchor left at 100 give -300, moving the target
                // left until its right edge meets the anchor's left edge.
                distance = anchorRect.left - targetRect.right;
                break;
            case MOVE_BOTTOM:
                distance = anchorRect.bottom - targetRect.top;
                break;
            case MOVE_RIGHT:
                distance = anchorRect.right - targetRect.left;
                break;
            case MOVE_TOP:
                distance = anchorRect.top - targetRect.bottom;
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + this);
        }

        // Slides run from their resting place, 0, to the distance; reversed types swap the ends.
        if (!reversed) {
            return new float[] { 0, distance };
        }
        return new float[] { distance, 0 };
    }
    /**
     * Example: MOVE_LEFT gives VISIBLE for true and INVISIBLE for false; ALPHA_REVERSED gives
     * VISIBLE for true and GONE for false.
     */
    public int getVisibilityFor(boolean isForward) {
        if (isForward) {
            return reversed ? startVisibility : endVisibility;
        }

        return reversed ? endVisibility : startVisibility;
    }
    public boolean isSlide() {
        return slide;
    }
    public void applyOffset(View view, float offset) {
        switch (propertyName) {
            case "translationX":
                view.setTranslationX(offset);
                break;
            case "translationY":
                view.setTranslationY(offset);
                break;
            case "alpha":
                // Alpha is set only on a view that is shown; translations always apply.
                if (view.isShown()) {
                    view.setAlpha(offset);
                }
                break;
            default:
                throw new IllegalArgumentException("Expected property value not found, current property: " + propertyName);
        }
    }
}
