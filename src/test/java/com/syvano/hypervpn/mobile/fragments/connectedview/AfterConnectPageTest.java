package com.syvano.hypervpn.mobile.fragments.connectedview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.CoreTestApp;
import com.syvano.core.crosspromotions.CrossPromotion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.consent.SharedPrefsStore;
import app.drateza.core.PromoLinks;
import app.drateza.core.RatingPrompt;
import standin.PromoLinksStandIn;
import util.Callback;

/**
 * The after-connect page's rating bar and promotion links, through the code the page calls, with
 * the promotion links' stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class AfterConnectPageTest {
    public static class Screen extends BgnBaseActivity {
    }

    private PromoLinksStandIn links;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        links = PromoLinksStandIn.start();
        SharedPrefsStore.Companion.initPrefs(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @After
    public void tearDown() {
        links.stop();
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Four or five stars open the store page of this app, fewer the feedback e-mail; the bar is not offered again. */
    @Test
    public void ratingOpensTheStoreOrTheFeedbackEmail() {
        List<String> results = new ArrayList<>();
        RatingBar bar = new RatingBar(screen);
        RatingPrompt.showRatingDialog(bar, screen, null, null, (store, rating) -> results.add(store + " " + rating));

        bar.setRating(5f);
        Intent store = started(screen);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + screen.getPackageName()), store.getData());
        assertFalse(SharedPrefsStore.Companion.shouldShowRatingBar());

        bar.setRating(2f);
        assertNull(started(screen));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("feedback@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("[true 5.0, false 2.0]", results.toString());
    }

    private String open(String link) {
        List<String> outcome = new ArrayList<>();
        CrossPromotion.openCrossPromotion(screen, link, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                outcome.add("success");
            }

            @Override
            public void onFailure(String message, Exception e) {
                outcome.add(message);
            }
        });
        long end = System.currentTimeMillis() + 15000;
        while (outcome.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return outcome.isEmpty() ? "nothing" : outcome.get(0);
    }

    /** A card's promotion link is followed to the store page of the promoted app. */
    @Test
    public void promotionLinkOpensTheStorePageOfItsApp() {
        assertEquals("success", open(PromoLinks.getPromoUrl("com.valsalor.netoptimizer") + "/cgvpn_after_connect"));
        Intent store = started(screen);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valsalor.netoptimizer&referrer=utm_campaign%3Dcgvpn_after_connect",
                store.getDataString());
        assertTrue(store.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** A link the link service doesn't know (no 302) fails and opens nothing. */
    @Test
    public void unknownPromotionLinkOpensNothing() {
        assertTrue(open("https://unknown.links.example/cgvpn_after_connect").startsWith("Location not found. Code: 404"));
        assertNull(started(screen));
    }
}
