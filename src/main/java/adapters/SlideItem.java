/*
 * Holds the three resource IDs of one trial-offer slide, fixed at construction, which
 * PremiumSlidesAdapter reads through the getters when it builds the slide's fragment.
 */
package adapters;

import androidx.annotation.RawRes;
import androidx.annotation.StringRes;

/**
 * One slide of the trial offer: its animation, title and description.
 */
public final class SlideItem {
    /**
     * The annotations let lint flag an ID of the wrong resource type passed in or read out.
     */
    @RawRes
    private final int animationRes;
    @StringRes
    private final int titleRes;
    @StringRes
    private final int descriptionRes;

    public SlideItem(@RawRes int animationRes, @StringRes int titleRes, @StringRes int descriptionRes) {
        this.animationRes = animationRes;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }

    @RawRes
    public int getAnimationRes() {
        return animationRes;
    }

    @StringRes
    public int getTitleRes() {
        return titleRes;
    }

    @StringRes
    public int getDescriptionRes() {
        return descriptionRes;
    }
}
