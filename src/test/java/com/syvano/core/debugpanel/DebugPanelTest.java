/*
 * Drives the debug panel through the interface and checks the flag readers. The first test opens
 * the main screen, opens the about dialog from the drawer and taps its trigger. It then builds the
 * panel activity from the started intent. The second test reads the DebugFlags defaults and then
 * sets two flags. Flags set with DebugFlags.setFlag stay on the application, so the @After method
 * turns both off again and forgets the returning user, whatever order the tests run in.
 */
package com.syvano.core.debugpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvano.core.BaseApplication;
import com.syvano.core.ResourceIds;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.mobile.activities.MainActivity;
import com.syvano.hypervpn.mobile.activities.ReferralInviteTest;
import com.syvano.manifest.BGNDefaultPanelActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.remoteconfig.RemoteConfigKeys;

@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest {

    /**
     * Runs after every test, including failing ones, so flags switched on by the second test
     * cannot reach the first when the order changes.
     */
    @After
    public void clearFlags() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        DebugFlags.setFlag(app, "remote_config", false);
        DebugFlags.setFlag(app, "use_debug_endpoint", false);
        ReferralInviteTest.forgetReturningUser();
    }

    @Test
    public void fifteenTapsOnTheAboutDialogOpenThePanelBehindItsPasswordOverlayWhichRefusesAWrongEntry() {
        MainActivity main = ReferralInviteTest.openMainScreen(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.drawerAboutText).performClick();
        // The about dialog is shown through the main looper, so idling it first lets
        // ShadowDialog.getLatestDialog return that dialog.
        shadowOf(Looper.getMainLooper()).idle();
        View trigger = ShadowDialog.getLatestDialog().findViewById(R.id.debugPanelTrigger);
        // Drops whatever the main screen started while opening, so getNextStartedActivity below
        // sees only what the taps start.
        shadowOf(main).clearNextStartedActivities();
        // Fourteen taps must start nothing, and the fifteenth tap below opens the panel, so the
        // threshold is exactly fifteen.
        for (int i = 0; i < 14; i++) trigger.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        trigger.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BGNDefaultPanelActivity.class.getName(), opened.getComponent().getClassName());

        BGNDefaultPanelActivity panel = Robolectric.buildActivity(BGNDefaultPanelActivity.class, opened).setup().get();
        View overlay = panel.findViewById(ResourceIds.passwordLayout);
        ViewGroup root = (ViewGroup) overlay.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A ViewGroup draws its last child on top, so the overlay must be its parent's final child
        // to cover the content.
        assertEquals("the overlay lies over the panel's content", overlay, root.getChildAt(root.getChildCount() - 1));

        ((EditText) panel.findViewById(ResourceIds.passwordEditText)).setText("wrong password");
        // Work posted in reply to the text runs first, then the overlay must still be visible and
        // fully opaque.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1f, overlay.getAlpha(), 0f);
    }

    @Test
    public void onThisBuildNoDebugDefaultAppliesAndTheReadersFollowTheStoredFlags() {
        assertFalse(DebugFlags.isShowAdsEnabled());
        assertFalse("the debug default (on a real device) is not applied", DebugFlags.isTestAdsEnabled());
        assertFalse(DebugFlags.isEnabled("use_debug_endpoint"));
        assertFalse(DebugFlags.isRemoteConfigEnabled());
        assertEquals("trial_screen_enabled", RemoteConfigKeys.getTrialScreenEnabledKey());

        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        DebugFlags.setFlag(app, "remote_config", true);
        DebugFlags.setFlag(app, "use_debug_endpoint", true);
        // With remote_config on, the key gains a _test suffix, where before it was the plain
        // trial_screen_enabled.
        assertEquals("trial_screen_enabled_test", RemoteConfigKeys.getTrialScreenEnabledKey());
        assertTrue(DebugFlags.isEnabled("use_debug_endpoint"));
    }
}
