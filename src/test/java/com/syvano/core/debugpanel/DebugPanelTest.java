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
import com.syvano.core.LaunchTest;
import com.syvano.core.ResourceIds;
import com.syvano.manifest.BGNDefaultPanelActivity;
import com.syvano.purchases.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.remoteconfig.RemoteConfigKeys;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DebugPanelTest {

    @After
    public void clearFlags() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        DebugFlags.setFlag(app, "remote_config", false);
        DebugFlags.setFlag(app, "use_debug_endpoint", false);
    }

    @Test
    public void fifteenTapsOpenThePanelBehindItsPasswordOverlayWhichRefusesAWrongEntry() {
        LaunchTest.HostActivity host = Robolectric.buildActivity(LaunchTest.HostActivity.class).setup().get();
        View aboutView = new View(host);
        DebugFlags.attachDebugTrigger(host, aboutView);
        for (int i = 0; i < 14; i++) aboutView.performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        aboutView.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(BGNDefaultPanelActivity.class.getName(), opened.getComponent().getClassName());

        BGNDefaultPanelActivity panel = Robolectric.buildActivity(BGNDefaultPanelActivity.class, opened).setup().get();
        View overlay = panel.findViewById(ResourceIds.passwordLayout);
        ViewGroup root = (ViewGroup) overlay.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("the overlay lies over the panel's content", overlay, root.getChildAt(root.getChildCount() - 1));

        ((EditText) panel.findViewById(ResourceIds.passwordEditText)).setText("wrong password");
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
        assertEquals("trial_screen_enabled_test", RemoteConfigKeys.getTrialScreenEnabledKey());
        assertTrue(DebugFlags.isEnabled("use_debug_endpoint"));
    }
}
