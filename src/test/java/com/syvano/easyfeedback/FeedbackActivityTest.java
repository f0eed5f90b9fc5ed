/*
 * Checks that the package manager resolves an intent to FeedbackActivity, and that the activity
 * finishes during onCreate itself, since only create() is driven before isFinishing is read.
 */
package com.syvano.easyfeedback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FeedbackActivityTest {

    @Test
    public void theFeedbackScreenOpensAndClosesAtOnce() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0));

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).create().get();
        assertTrue(feedback.isFinishing());
    }
}
