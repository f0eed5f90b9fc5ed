/*
 * Feeds a view pager with the trial-offer slides. getCount is the number of SlideItem values
 * passed in, and getItem builds a PremiumSlidesFragment for the slide at a position, so the order
 * of the arguments is the page order.
 */
package adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syvano.hypervpn.mobile.fragments.PremiumSlidesFragment;

/**
 * Pages of the trial offer: one PremiumSlidesFragment per slide, in the given order.
 */
public class PremiumSlidesAdapter extends FragmentStatePagerAdapter {
    private final SlideItem[] slides;

    public PremiumSlidesAdapter(@NonNull FragmentActivity activity, @NonNull SlideItem... slides) {
        // Only the page on screen reaches the resumed state; the other pages held by the fragment
        // manager stay at most started.
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.slides = slides;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        SlideItem slide = slides[position];
        // Makes a new fragment on every call, so a page that was removed off screen is rebuilt
        // from its SlideItem; the position must lie in 0 to getCount minus one.
        return new PremiumSlidesFragment().setData(slide.getAnimationRes(), slide.getTitleRes(), slide.getDescriptionRes());
    }

    @Override
    public int getCount() {
        return slides.length;
    }
}
