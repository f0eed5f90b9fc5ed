/*
 * Turns two child TextViews of this LinearLayout into whole-text links that open a web page and
 * log an analytics event. Each time the view is attached to a window, onAttachedToWindow passes
 * the children at index 0 and 2 to setViewProperties, along with a string resource, a URL and an
 * event name. The child at index 1 is left alone. Both of those children must be TextViews, or the
 * casts fail.
 */
package com.syvano.hypervpn.mobile.views;

import toast.ToastMaker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.StringRes;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.hypervpn.R;

@Keep
public class ConsentPolicyView extends LinearLayout {
    private static final String CONSENT_POLICY_LINK = "https://www.consent-site.example/consent-policy";
    private static final String COLLECTED_LINK = "https://policies.google.com/technologies/partner-sites";

    /**
     * Wraps the whole string in one ClickableSpan and sets it on tw. The span opens linkUrl with
     * ACTION_VIEW. It logs the event only if that start succeeds and eventName is non-empty.
     */
    private void setViewProperties(TextView tw, @StringRes int resId, String linkUrl, @Size(max = 37) String eventName) {
        String text = getResources().getString(resId);

        int length = text.length();

        SpannableStringBuilder clickString = new SpannableStringBuilder(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, while an Activity context needs no extra flag.
                final int flags = getContext() instanceof Activity ?
                        0 : Intent.FLAG_ACTIVITY_NEW_TASK;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)).addFlags(flags);
                try {
                    getContext().startActivity(intent);

                    if (!TextUtils.isEmpty(eventName)) {
                        AnalyticsTracker.createPrefixedEvent(getContext(), eventName).log();
                    }
                } catch (Exception e) {
                    // Any failure to start the activity, such as no app handling the URL, shows a
                    // toast through the application context instead, and the event is not logged.
                    ToastMaker.makeText(getContext().getApplicationContext(),
                            R.string.all_valid_web_browser_not_found, 0).show();
                }

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Draws the link in the TextView's own default text color, underlined, instead of
                // the theme's link color.
                ds.setColor(tw.getTextColors().getDefaultColor());
                ds.setUnderlineText(true);
            }
        };
        clickString.setSpan(clickableSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tw.setText(clickString);
        // Without LinkMovementMethod, taps on the text are not routed to the ClickableSpan.
        tw.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // This runs on every attach, so the text and spans are rebuilt each time the view is
        // re-attached.
        setViewProperties((TextView) getChildAt(0), R.string.all_consent_policy_text, CONSENT_POLICY_LINK, "Home_consent_policy_text_click");
        setViewProperties((TextView) getChildAt(2), R.string.all_consent_collected, COLLECTED_LINK, "Home_what_is_collected_text_click");
    }

    public ConsentPolicyView(Context context) {
        super(context);
    }

    public ConsentPolicyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsentPolicyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ConsentPolicyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
