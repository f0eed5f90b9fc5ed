/*
 * Checks the YesNoDialogFragment that AlertDialogs builders show on a bare BgnBaseActivity host.
 * Titles, the message and button texts must land in their views, and each button must report its
 * which value and close the dialog. A dialog asked for before the host resumes must appear only on
 * resume, and sendDismissBroadcast must close an open one. Dialogs are found through the fragment
 * manager by the fragment's class-name tag, after the main looper has been idled.
 */
package com.syvano.hypervpn.base.utils.alertdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syvano.core.BgnBaseActivity;
import com.syvano.hypervpn.R;
import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AlertDialogsTest {
    /**
     * An empty subclass, so Robolectric can build and run the base activity as a real screen.
     */
    public static class Host extends BgnBaseActivity {
    }

    private static Dialog shownDialog(BgnBaseActivity host) {
        // The fragment transaction behind show() commits on the main looper, so the looper is
        // idled before the lookup. A null result means no dialog fragment was added.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(YesNoDialogFragment.class.getName());
        return fragment == null ? null : fragment.getDialog();
    }

    @Test
    public void dialogShowsItsTextsAndEachButtonReportsItselfAndCloses() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        List<Integer> clicks = new ArrayList<>();
        DialogInterface.OnClickListener record = (dialog, which) -> clicks.add(which);

        AlertDialogs.createBuilder(host).setTitle("Billing issue").setMessage("Update your payment")
                .setPositiveButton(android.R.string.ok, record)
                .setNegativeButton(android.R.string.cancel, record)
                .show();
        Dialog dialog = shownDialog(host);
        assertTrue(dialog.isShowing());
        // AppCompat's own dialog layout holds an alertTitle too: look inside the dialog's view
        View content = (View) dialog.findViewById(R.id.buttonGroup).getParent();
        assertEquals("Billing issue", ((TextView) content.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Update your payment", ((TextView) dialog.findViewById(R.id.alertMessage)).getText().toString());
        assertEquals(host.getText(android.R.string.cancel), ((TextView) dialog.findViewById(R.id.negativeButton)).getText());
        dialog.findViewById(R.id.positiveParent).performClick();
        assertFalse(dialog.isShowing());

        AlertDialogs.createBuilder(host).setNegativeButton(android.R.string.cancel, record).show();
        dialog = shownDialog(host);
        dialog.findViewById(R.id.negativeParent).performClick();
        assertFalse(dialog.isShowing());

        // The shared listener saw the first dialog's positive press, then the second dialog's
        // negative press, in that order.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicks);
    }

    @Test
    public void dialogAskedForBeforeResumeWaitsForItAndTheDismissBroadcastClosesIt() {
        // The activity is created and started but not resumed, so the show() below is held back.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).create().start();
        Host host = controller.get();

        AlertDialogs.createSingleButton(host).setTitle("Connection failed").show();
        assertNull(shownDialog(host));

        controller.resume();
        Dialog dialog = shownDialog(host);
        assertTrue(dialog.isShowing());
        assertEquals(host.getText(R.string.retry), ((TextView) dialog.findViewById(R.id.positiveButton)).getText());
        // A single-button dialog labels its one button with the retry text and hides the negative
        // row.
        assertEquals(View.GONE, dialog.findViewById(R.id.negativeParent).getVisibility());

        AlertDialogs.sendDismissBroadcast(host);
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
