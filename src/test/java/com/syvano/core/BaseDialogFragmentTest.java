/*
 * Checks BaseDialogFragment.showSafely against a host activity's fragment manager. At most one
 * dialog per class is shown, tagged with the class name. Nothing is added once the host has saved
 * its state, and each refusal is reported by a false return value.
 */
package com.syvano.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class BaseDialogFragmentTest {

    public static class PlainDialog extends BaseDialogFragment {
        @Override
        protected int getLayoutId(@NonNull Context context) {
            return 0;
        }
    }

    @Test
    public void oneDialogInstancePerClass() {
        FragmentManager fm = Robolectric.buildActivity(BgnBaseActivityTest.HostActivity.class)
                .setup().get().getSupportFragmentManager();
        PlainDialog first = new PlainDialog();
        assertTrue(first.showSafely(fm));
        // Idling runs the pending show transaction, so the second call sees the first dialog in
        // place.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new PlainDialog().showSafely(fm));
        shadowOf(Looper.getMainLooper()).idle();
        // The refused second dialog leaves the first one under the class-name tag as the only
        // fragment.
        assertSame(first, fm.findFragmentByTag(PlainDialog.class.getName()));
        assertEquals(1, fm.getFragments().size());

        first.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag(PlainDialog.class.getName()));
        // Once dismissed, the tag is free, so a new instance of the same class can be shown.
        assertTrue(new PlainDialog().showSafely(fm));
    }

    @Test
    public void noDialogIsAddedOnceTheHostHasSavedItsState() {
        ActivityController<BgnBaseActivityTest.HostActivity> controller =
                Robolectric.buildActivity(BgnBaseActivityTest.HostActivity.class).setup();
        // After pause, stop and saveInstanceState the manager's state is saved, and showSafely
        // must refuse rather than commit.
        controller.pause().stop().saveInstanceState(new android.os.Bundle());

        assertFalse(new PlainDialog().showSafely(controller.get().getSupportFragmentManager()));
    }
}
