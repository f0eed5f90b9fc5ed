/*
 * Checks that ViewUtils holds work back until a view attaches to or detaches from a window. Each
 * test gets a 10 by 10 view that is not attached yet, plus the activity's content frame to attach
 * it to. The ran list records the order in which work runs.
 */
package com.syvano.utils;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    private ViewGroup content;
    private View view;
    private final List<String> ran = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Idling the main looper lets the activity's start-up work finish before any view is
        // added.
        shadowOf(getMainLooper()).idle();
        content = activity.findViewById(android.R.id.content);
        view = new View(activity);
        view.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
    }

    @Test
    public void workQueuedBeforeAttachRunsOnceInOrderWhenTheViewAttaches() {
        Runnable first = () -> ran.add("first");
        ViewUtils.runWhenAttached(view, first);
        ViewUtils.runWhenAttached(view, () -> ran.add("second"));
        // Queuing the same Runnable again moves it behind "second", and it still runs only once;
        // attaching then runs second, then first, and applies the margin.
        ViewUtils.runWhenAttached(view, first);
        ViewUtils.setLeftMarginWhenAttached(view, 7);
        assertTrue(ran.isEmpty());

        content.addView(view);
        assertEquals(asList("second", "first"), ran);
        assertEquals(7, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin);
        // Once the view is attached, new work runs at once.
        ViewUtils.runWhenAttached(view, () -> ran.add("now"));
        assertEquals(asList("second", "first", "now"), ran);
    }

    @Test
    public void detachWorkWaitsForTheDetachUnlessTheViewIsOffWindow() {
        // For a view that is off the window, detach work runs right away; for the attached view it
        // waits for removeView.
        ViewUtils.runWhenDetached(view, false, () -> ran.add("off window"));
        content.addView(view);
        ViewUtils.runWhenDetached(view, false, () -> ran.add("on detach"));
        assertEquals(asList("off window"), ran);

        content.removeView(view);
        assertEquals(asList("off window", "on detach"), ran);
    }
}
