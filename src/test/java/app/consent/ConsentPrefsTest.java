/*
 * Robolectric test of ConsentPrefs. It checks the defaults after a first init. It then records
 * policy agreement and turns third-party sharing off, runs init again, and checks what is read
 * back.
 */
package app.consent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentPrefsTest {

    @Test
    public void answersWhatThePrivacyNoteAndTheSettingsSwitchStored() {
        Context context = RuntimeEnvironment.getApplication();
        // On fresh application storage, this init gives the defaults asserted next: a pending
        // privacy note, no ads and third-party SDKs allowed.
        ConsentPrefs.init(context);
        assertTrue(ConsentPrefs.isPrivacyNotePending());
        assertFalse(ConsentPrefs.shouldLoadAds());
        assertFalse(ConsentPrefs.isPrivacyPolicyAgreed());
        assertTrue(ConsentPrefs.isThirdPartySdksAllowed(context));

        ConsentPrefs.markPrivacyPolicyAgreed();
        ConsentPrefs.setThirdPartySharingEnabled(context, false);

        // Running init again makes the next asserts read the stored state as init loads it.
        ConsentPrefs.init(context);
        assertFalse(ConsentPrefs.isPrivacyNotePending());
        assertTrue(ConsentPrefs.shouldLoadAds());
        assertTrue(ConsentPrefs.isPrivacyPolicyAgreed());
        assertFalse(ConsentPrefs.isThirdPartySdksAllowed(context));
        // Consent stays ungranted even though the policy was agreed, with third-party sharing
        // switched off.
        assertFalse(ConsentPrefs.isConsentGranted());
    }
}
