package com.syvano.hypervpn.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.syvano.hypervpn.R;
import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PremiumScreensTest {
    private static final String LINK = "https://invite-links.example/AbCdEfGhIjKlMnOpQ";

    @Test
    public void referralScreenShowsCopiesAndSharesTheInviteLink() {
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class,
                new Intent().putExtra("referralShortLink", LINK)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LINK, ((TextView) referral.findViewById(R.id.tvInviteLink)).getText().toString());

        referral.findViewById(R.id.tvCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) referral.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        referral.findViewById(R.id.llShare).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
