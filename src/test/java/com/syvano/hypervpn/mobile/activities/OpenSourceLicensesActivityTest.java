/*
 * Opens the open-source licences screen and polls with LaunchTest.waitFor until its text view is
 * filled. It then checks the opening heading and that the Apache License 2.0 is named.
 */
package com.syvano.hypervpn.mobile.activities;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.syvano.core.LaunchTest;
import com.syvano.hypervpn.R;
import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = TestApp.class)
public class OpenSourceLicensesActivityTest {
    @Test
    public void showsTheLicencesText() throws Exception {
        OpenSourceLicensesActivity activity = Robolectric.buildActivity(OpenSourceLicensesActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.open_source_licenses_text);
        // Waits rather than asserting at once, so the test still passes if the text is filled in
        // after setup returns.
        LaunchTest.waitFor(() -> text.length() > 0);
        assertTrue(text.getText().toString().startsWith("Open-source software in this app"));
        assertTrue(text.getText().toString().contains("Apache License 2.0"));
    }
}
