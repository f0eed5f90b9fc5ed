/*
 * Turns a star rating into a follow-up: ratings above three open the app's store listing, and
 * lower ones open an email feedback dialog. showRatingDialog only installs a listener on the bar,
 * and handleRating does the work each time the rating changes. It records the rating on the
 * optional analytics builder, calls the preference store's hideRatingBar, reports the outcome
 * through the optional consumer and finally dismisses the dialog.
 */
package app.drateza.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.hypervpn.R;
import com.syvano.utils.AppUtils;
import app.consent.SharedPrefsStore;
import feedback.FeedbackDialog;
import toast.ToastMaker;

public class RatingPrompt {

    /**
     * Attaches a rating listener to the given bar.
     *
     * @param ratingBar     RatingBar containing your stars
     * @param activity      Activity in which the dialog is shown
     * @param dialog        AlertDialog dismissed after rating
     * @param eventBuilder  Optional builder for analytics event
     * @param rateEventSent Called with whether the store was opened and the given rating.
     */
    public static void showRatingDialog(@Nullable RatingBar ratingBar,
                                        @NonNull Activity activity,
                                        @Nullable AlertDialog dialog,
                                        @Nullable AnalyticsTracker.EventBuilder eventBuilder,
                                        @Nullable AppUtils.EntryConsumer<Boolean, Float> rateEventSent) {

        // With no bar there is nothing to listen to, so no listener is set and nothing else
        // happens.
        if (ratingBar == null)
            return;

        // fromUser is passed along but never checked, so a rating set from code also triggers the
        // store or feedback flow.
        ratingBar.setOnRatingBarChangeListener(
                (ratingBar1, rating, fromUser) -> handleRating(eventBuilder, activity, rateEventSent, dialog, ratingBar1, rating, fromUser));
    }

    private static void handleRating(AnalyticsTracker.EventBuilder eventBuilder, Activity activity, AppUtils.EntryConsumer<Boolean, Float> rateEventSent,
                                     AlertDialog dialog, RatingBar ratingBar1, float rating, boolean fromUser) {

        // The float rating is truncated for the event, so 4.5 is logged as 4 and 3.5 as 3.
        if (eventBuilder != null)
            eventBuilder.addParam("rate", (int) rating);

        // When you get over 3
        if (rating > 3) {
            // The test is strictly greater than three, so exactly 3 takes the feedback branch,
            // while 3.5 on a half-step bar goes to the store.
            SharedPrefsStore.Companion.hideRatingBar();

            // Toast failures are swallowed so that opening the store still goes ahead.
            try {
                ToastMaker.makeText(activity, activity.getString(R.string.please_rate), Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }

            // Open the store listing, falling back to the web page.
            try {
                // The market scheme is tried first, and the consumer hears true only after
                // startActivity returns without throwing.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                if (rateEventSent != null)
                    rateEventSent.accept(true, rating);
            } catch (ActivityNotFoundException anf) {
                try {
                    // Web fallback for a device with no handler for the market scheme.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    if (rateEventSent != null)
                        rateEventSent.accept(true, rating);
                } catch (ActivityNotFoundException ec) {
                    // When neither intent resolves, the consumer is never called, so callers get
                    // no event for this rating.
                    ec.printStackTrace();
                    try {
                        ToastMaker.makeTextFromResource(activity, R.string.play_market_not_installed, Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else
            /*
            If 3 or below, ask for feedback by email.
             */ {
            // The same call runs in both branches, so the bar is hidden whichever path the rating
            // takes.
            SharedPrefsStore.Companion.hideRatingBar();
            /*
             * Make an email
             */
            new FeedbackDialog.Builder(activity).setEmail("feedback@support.example").enableAttachments()
                    .setLayout(R.layout.dialog_feedback).create().show();

            try {
                ToastMaker.makeText(activity, activity.getString(R.string.let_us_know), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
            // Reports false together with the rating once the feedback dialog has been shown.
            if (rateEventSent != null)
                rateEventSent.accept(false, rating);
        }


        // Dismissal runs after either branch, and any failure, such as a dialog that is already
        // gone, is ignored.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

}
