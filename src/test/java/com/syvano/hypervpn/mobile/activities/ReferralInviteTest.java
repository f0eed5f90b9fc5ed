/*
 * Drives the main screen under Robolectric to check the referral plan end to end. One test feeds
 * an invite link into a fresh launch and polls the Firebase database until the inviter's user
 * record appears. The other signs in anonymously, stores a profile with the Standard plan, and
 * checks the main screen's plan views and its one-time popup. openMainScreen and
 * forgetReturningUser are public and static so other test classes can start as a returning user
 * and undo that afterwards. tearDown resets the FirebaseAuth singleton and the preferences these
 * tests write, so no test sees another's sign-in or popup state.
 */
package com.syvano.hypervpn.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.syvano.core.LaunchTest;
import com.syvano.hypervpn.HyperVPN;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.mobile.awardreferral.model.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.consent.ConsentPrefs;
import app.consent.SharedPrefsStore;
import helpers.SetupState;

/**
 * The referral plan in the app's own application: an invite link opened on a fresh launch, and a
 * signed-in user whose record holds the plan.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralInviteTest {
    @After
    public void tearDown() throws Exception {
        // FirebaseAuth keeps its instance in a private static field. Setting that field to null by
        // reflection drops the anonymous sign-in of the standard-plan test, so the invite test's
        // assertNull on the signed-in user holds in any test order.
        Field auth = FirebaseAuth.class.getDeclaredField("instance");
        auth.setAccessible(true);
        auth.set(null, null);
        // The standard-plan test leaves a referral status and a SHOW_STANDARD_POPUP value behind;
        // both are put back here so a later test does not inherit them.
        SharedPrefsStore.Companion.clearReferralStatus();
        SharedPrefsStore.Companion.putPref("SHOW_STANDARD_POPUP", false, true, null);
        // CountriesFragmentTest calls the same helper from its own teardown.
        forgetReturningUser();
    }

    /**
     * The main screen of a returning user (set up, privacy note accepted, past the slides), started
     * with the given intent.
     */
    public static MainActivity openMainScreen(Intent intent) {
        // initPrefs runs first so the setup, consent and slides flags that follow are set against
        // this test's application.
        SharedPrefsStore.Companion.initPrefs(RuntimeEnvironment.getApplication());
        SetupState.markComplete();
        ConsentPrefs.markPrivacyPolicyAgreed();
        SharedPrefsStore.Companion.setSlidesScreenHidden();
        // setup() takes the activity through create, start, resume and visible. Idling the main
        // looper afterwards runs posted work, such as database reads and the popup, before the
        // caller inspects the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The store's preferences outlive each test's application: a later test starts as a first start. */
    public static void forgetReturningUser() {
        // Writes setup_completed as false and should_show_slides_screen as true.
        SharedPrefsStore.Companion.putPref("setup_completed", false, true, null);
        SharedPrefsStore.Companion.putPref("should_show_slides_screen", true, true, null);
    }

    /**
     * Reads one value synchronously. The listener writes into a one-slot array because the
     * anonymous class can only capture effectively final locals. Idling the main looper lets the
     * callback be delivered before the slot is read. The result is null if the path holds nothing,
     * the read was cancelled, or the read has not been delivered yet.
     */
    private static Object valueAt(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /**
     * Counts only dialogs whose layout holds the standard popup's OK button, so other dialogs do
     * not affect the count. ShadowDialog keeps listing dialogs after they close, so a popup that
     * was shown and dismissed still counts.
     */
    private static int standardPopupsShown() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.standardPopupOkButton) != null) shown++;
        }
        return shown;
    }

    @Test
    public void anInviteLinkOnAFreshLaunchWritesTheStandardPlanForTheInviter() throws Exception {
        // nanoTime gives a fresh inviter id on each run, so a users/<id> record left by an earlier
        // run cannot satisfy the wait below.
        String inviter = "inviter-" + System.nanoTime();
        Uri invite = Uri.parse("https://invite-links.example/referral?invitedby=" + inviter);
        // The invite URI is nested as the link query parameter of an outer link. The app has to
        // read link first and then invitedby from it.
        Uri link = Uri.parse("https://invite-links.example/").buildUpon()
                .appendQueryParameter("link", invite.toString()).build();
        HyperVPN app = (HyperVPN) RuntimeEnvironment.getApplication();
        LaunchTest.endEarlierLinkFetches(app);
        assertNull("no user is signed in on this device", app.getFirebaseUser());

        openMainScreen(LaunchTest.launcherIntent().setData(link));
        // Polls until the inviter's record exists at all; each poll idles the looper through
        // valueAt. The plan field is then read once.
        LaunchTest.waitFor(() -> valueAt("users/" + inviter) != null);

        assertEquals("Standard", valueAt("users/" + inviter + "/premiumStatus"));
    }

    /**
     * Lazy loading delays creating the application until RuntimeEnvironment.getApplication is
     * first called. That is what lets FirebaseAuth.getInstance run before it.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aUserWithTheStandardPlanSeesTheStandardViewAndItsPopupOnce() throws Exception {
        // Signed in before the application starts (the invite button signs in anonymously).
        FirebaseAuth.getInstance().signInAnonymously();
        HyperVPN app = (HyperVPN) RuntimeEnvironment.getApplication();
        // getUserRef points at the signed-in user's record. The Standard profile is written there
        // before the main screen starts and reads it.
        app.getUserRef().setValue(new UserProfile("Standard"));

        MainActivity main = openMainScreen(new Intent(app, MainActivity.class));
        // By the time openMainScreen has idled the looper, the plan read from the record has
        // reached the store.
        assertTrue(SharedPrefsStore.Companion.isStandardPeriod());
        assertEquals(main.getString(R.string.license_standard),
                ((TextView) main.findViewById(R.id.licenseTitleText)).getText().toString());
        assertEquals("Standard", ((TextView) main.findViewById(R.id.premiumStatusText)).getText().toString());
        // Under the Standard plan no remaining-time countdown is shown.
        assertEquals(View.GONE, main.findViewById(R.id.remainingTimeLayout).getVisibility());
        // Exactly one standard popup appears, and clicking its OK button closes it.
        assertEquals(1, standardPopupsShown());
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.standardPopupOkButton).performClick();
        assertFalse(popup.isShowing());

        // A second start of the main screen in the same test adds no popup. The count stays 1
        // because ShadowDialog still lists the first popup.
        openMainScreen(new Intent(app, MainActivity.class));
        assertEquals("the popup is shown once", 1, standardPopupsShown());
    }
}
