/*
 * Robolectric tests that build the app's custom views in code and give them a window through a
 * bare activity when their touch or click handling needs one. They then feed the views synthetic
 * touch events and check layout sizes, blended colours, corner radii, redirected touches and the
 * intents the views start. Clicks are counted only after idling the main looper, because a view
 * posts its click on ACTION_UP instead of running it inline. The one test that turns
 * RemoteFlags.enabled on sets it back off in a finally block, so later tests start from the
 * default.
 */
package com.syvano.hypervpn.mobile.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.syvano.core.BgnBaseActivity;
import com.syvano.hypervpn.mobile.fragments.connectedview.ConnectedRecyclerViewAdapter;
import com.syvano.hypervpn.mobile.fragments.connectedview.DataLayout;

import app.consent.SharedPrefsStore;
import config.RemoteFlags;

import com.syvano.hypervpn.R;
import com.airbnb.lottie.LottieCompositionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Every view is built on this theme wrapper so the theme attributes the views read can
     * resolve; the rounded card test wraps it again in AppThemeMaterial.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * A single-pointer event at (10, 10) with down time and event time both set to now, which is
     * enough for views that only react to the action.
     */
    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    /**
     * Sets up a plain activity and makes the view its content, so the view is attached to a window
     * and can post work, such as its click, to the main looper.
     */
    private static Activity attach(View view) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        return activity;
    }

    /** A progress that is set, and the end a reverse play starts from, are what the view reports. */
    @Test
    public void lottieViewReportsASetProgressAndAReversePlayFromTheEnd() {
        CustomLottieAnimationView view = new CustomLottieAnimationView(context, null);
        attach(view);
        // The composition is loaded synchronously from the raw resource, so progress and playback
        // can be checked at once without waiting for a load.
        view.setComposition(LottieCompositionFactory.fromRawResSync(context, R.raw.anim_lte).getValue());
        view.setProgress(0.5f);
        assertEquals(0.5f, view.getProgress(), 0.01f);

        // With progress at 0 and a negative speed, playing must jump to the end and run backwards,
        // so right after playAnimation the progress is above 0.5.
        view.setProgress(0f);
        view.setSpeed(-1f);
        view.playAnimation();
        assertTrue("plays down from the end", view.getProgress() > 0.5f);
        assertTrue(view.isAnimating());
    }

    @Test
    public void progressViewSizesToItsValueAndBlendsTheStopColors() {
        TintableHorizontalProgressView view = new TintableHorizontalProgressView(context, null);
        // Exact 200 by 20 specs and a matching layout give the view a known width, so progress
        // 0.75 maps to a bar child of 0.75 × 200 = 150 pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 20);

        view.setProgress(0.75f);

        int start = ContextCompat.getColor(context, R.color.connect_start);
        int end = ContextCompat.getColor(context, R.color.connect_end);
        assertEquals(0.75f, view.getProgress(), 0f);
        // Child 1 is the filled bar, and its width follows the progress fraction of the parent's
        // width.
        assertEquals(150, view.getChildAt(1).getLayoutParams().width);
        // 0.25 lies halfway between the default stops 0 and 0.5; past the last stop its colour holds
        int halfway = (int) new ArgbEvaluator().evaluate(0.5f, start, end);
        assertEquals(halfway, view.colorAt(0.25f));
        assertEquals(end, view.colorAt(0.75f));
        // The bar's gradient colour is the end colour because 0.75 lies past the last stop.
        assertEquals(end, ((GradientDrawable) view.getChildAt(1).getBackground()).getColor().getDefaultColor());
        // The ends of the range give the first stop's colour at 0 and the held end colour at 1.
        assertEquals(start, view.colorAt(0f));
        assertEquals(end, view.colorAt(1f));
    }

    @Test
    public void touchRedirectLayoutHandsItsTouchesToTheTarget() {
        List<Integer> received = new ArrayList<>();
        // The target records each action it receives and consumes it, so the list shows exactly
        // what the layout forwarded.
        FrameLayout target = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                received.add(event.getActionMasked());
                return true;
            }
        };
        // The id matches the redirectTarget attribute below, and both views share one root so the
        // layout can find the target by id once attached.
        target.setId(android.R.id.list);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.redirectTarget, "@android:id/list").build();
        TouchRedirectConstraintLayout layout = new TouchRedirectConstraintLayout(context, attrs);
        FrameLayout root = new FrameLayout(context);
        root.addView(target);
        root.addView(layout);
        attach(root);

        // Returning true for the down is what lets a parent keep sending the rest of the gesture
        // to the layout.
        assertTrue(layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN)));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));

        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), received);
    }

    @Test
    public void clickableFrameLayoutShowsItsPressedBackgroundAndForwardsTheClick() {
        // The pressed background is a plain colour resource, so while pressed the layout's
        // background is a ColorDrawable.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pressedBackground, "@android:color/darker_gray").build();
        ClickableFrameLayout layout = new ClickableFrameLayout(context, attrs);
        AtomicInteger clicks = new AtomicInteger();
        layout.setOnClickListener(v -> clicks.incrementAndGet());
        attach(layout);

        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertTrue(layout.getBackground() instanceof ColorDrawable);
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        // The click is posted on ACTION_UP, so the main looper is idled before the count is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The layout had no background before the press, and releasing restores that, leaving
        // null.
        assertNull(layout.getBackground());
        assertEquals(1, clicks.get());
    }

    @Test
    public void consentPolicyLinksOpenTheBrowserOrSayThereIsNone() {
        // A real activity context is used because the link starts an activity and shows a toast
        // from it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentPolicyView view = new ConsentPolicyView(activity);
        TextView policy = new TextView(activity);
        view.addView(policy);
        view.addView(new View(activity));
        view.addView(new TextView(activity));
        activity.setContentView(view);

        assertEquals(activity.getString(R.string.all_consent_policy_text), policy.getText().toString());
        // The first clickable span in the policy text is the link under test.
        ClickableSpan link = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class)[0];
        link.onClick(policy);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.consent-site.example/consent-policy", opened.getDataString());

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, which drives the view into its no-browser branch and its
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        link.onClick(policy);
        assertEquals(activity.getString(R.string.all_valid_web_browser_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewsDeclaredForXmlInflateAndMeasureOffWindow() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Class names are built from this test's package, which is the views' package, just as XML
        // inflation passes a fully qualified name.
        String pkg = ViewsTest.class.getPackage().getName() + ".";
        AttributeSet noAttrs = Robolectric.buildAttributeSet().build();
        for (String name : new String[]{"CustomRatingView", "ClickableCardView", "ImageViewContainer", "CustomizedTitleToolbar", "CustomLottieAnimationView"}) {
            // Creating each view through the inflater with an empty attribute set checks that it
            // has the (Context, AttributeSet) constructor that inflation calls and that it can be
            // built without a parent.
            assertEquals(pkg + name, inflater.createView(context, pkg + name, null, noAttrs).getClass().getName());
        }

        TextView title = new TextView(context);
        title.setId(R.id.toolbar_title);
        // The title TextView is added before onFinishInflate is called by hand, so the toolbar can
        // find it by id and setTitle writes to it.
        CustomizedTitleToolbar toolbar = (CustomizedTitleToolbar) inflater.createView(context, pkg + "CustomizedTitleToolbar", null, noAttrs);
        toolbar.addView(title);
        toolbar.onFinishInflate();
        toolbar.setTitle("Servers");
        assertEquals("Servers", title.getText().toString());

        // an ancestor id that the detached hierarchy lacks ends the walk instead of looping
        AttributeSet ancestor = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fullScreenAncestor, "@android:id/content").build();
        BGNFullScreenConstraintLayout fullScreen = (BGNFullScreenConstraintLayout) inflater.createView(
                context, pkg + "BGNFullScreenConstraintLayout", null, ancestor);
        // The parent FrameLayout has no id and no window, so the lookup for android:id/content
        // cannot succeed.
        new FrameLayout(context).addView(fullScreen);
        // Passing UNSPECIFIED as both specs means size 0 with no limit; a positive measured height
        // shows the layout still picks a height on its own.
        fullScreen.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(fullScreen.getMeasuredHeight() > 0);
    }

    /**
     * An empty subclass lets Robolectric build the app's base activity directly, to serve as the
     * host for the rating card.
     */
    public static class Host extends BgnBaseActivity {
    }

    @Test
    public void appLockCardPutsItsButtonTextOnTheButton() {
        // Each call builds its own app-lock data item from the context's string resources.
        assertEquals(context.getString(R.string.data_button_text_app_lock), DataLayout.createAppLockData(context).getButtonText());
        assertEquals(context.getString(R.string.apps_header_text_app_lock), DataLayout.createAppLockData(context).getDescriptionText().toString());
    }

    @Test
    public void afterConnectRatingCardSendsFiveStarsToTheStore() {
        SharedPrefsStore.Companion.initPrefs(RuntimeEnvironment.getApplication());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The adapter is built for the connected screen with one DNS changer card, and the
        // RecyclerView with a layout manager gives created holders a real parent.
        ConnectedRecyclerViewAdapter adapter = new ConnectedRecyclerViewAdapter(host,
                ConnectedRecyclerViewAdapter.ScreenState.SHOW_CONNECTED, true, 0, null,
                new ArrayList<>(List.of(DataLayout.createDnsChangerData(host))));
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);

        View card = adapter.onCreateViewHolder(list, 4).itemView;
        assertTrue(card instanceof CustomRatingView);
        ((RatingBar) card.findViewById(R.id.ratingBar)).setRating(5f);

        // Setting five stars must start an activity that views the app's store page, addressed by
        // this package name.
        assertEquals(Uri.parse("market://details?id=" + host.getPackageName()), shadowOf(host).getNextStartedActivity().getData());
    }

    @Test
    public void clickableCardLightensWhilePressedAndForwardsTheClick() {
        ClickableCardView card = new ClickableCardView(context);
        card.setCardBackgroundColor(Color.rgb(100, 0, 200));
        AtomicInteger clicks = new AtomicInteger();
        card.setOnClickListener(v -> clicks.incrementAndGet());
        attach(card);

        card.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Pressing moves each channel about halfway toward 255: 100 → 178, 0 → 128 and 200 → 228,
        // matching c + (255 − c) / 2 rounded up.
        assertEquals(Color.rgb(178, 128, 228), card.getCardBackgroundColor().getDefaultColor());
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idle();

        // Releasing restores the colour set before the press, and the posted click runs once the
        // looper is idled.
        assertEquals(Color.rgb(100, 0, 200), card.getCardBackgroundColor().getDefaultColor());
        assertEquals(1, clicks.get());
    }

    @Test
    public void roundedCardsBecomePillsOnceTheirHeightIsKnown() {
        // After an exact 48-pixel-tall layout and a draw, the card sets its radius to half its
        // height, 24.
        RoundedCardView rounded = new RoundedCardView(new ContextThemeWrapper(context, R.style.AppThemeMaterial));
        rounded.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        rounded.layout(0, 0, 200, 48);
        rounded.draw(new Canvas(Bitmap.createBitmap(200, 48, Bitmap.Config.ARGB_8888)));
        assertEquals(24f, rounded.getRadius(), 0f);

        AttributeSet colored = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.roundedBackgroundColor, "#FF7B61FF").build();
        FallbackRoundedView fallback = new FallbackRoundedView(context, colored);
        // The flag is turned on before the cross-promotion card is made and set back off in
        // finally, so the static value does not leak into other tests.
        RemoteFlags.enabled = true;
        try {
            CrossPromRoundedCardView crossProm = new CrossPromRoundedCardView(context, null);
            // A card built in code gets no onFinishInflate from an inflater, so it is called by
            // hand.
            crossProm.onFinishInflate();
            FrameLayout root = new FrameLayout(context);
            root.addView(fallback, new FrameLayout.LayoutParams(200, 40));
            root.addView(crossProm, new FrameLayout.LayoutParams(200, 60));
            attach(root);
            // Idling lets the radii be applied after layout: the 40-pixel fallback gets 20 and the
            // 60-pixel cross-promotion card gets 30, half of each height.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(20f, fallback.getRadius(), 0f);
            // The first corner radius of the fallback's GradientDrawable shows that its corners
            // match its radius.
            assertEquals(20f, ((GradientDrawable) fallback.getBackground()).getCornerRadii()[0], 0f);
            assertEquals(30f, crossProm.getRadius(), 0f);
        } finally {
            RemoteFlags.enabled = false;
        }
    }

    @Test
    public void fullScreenLayoutDrawsUnderTheStatusBarOnly() {
        FullScreenRelativeLayout layout = new FullScreenRelativeLayout(context, null);

        // The insets are 50 at the top and 30 at the bottom; the layout drops the top one so it
        // draws under the status bar, and keeps the bottom one as padding.
        layout.fitSystemWindows(new Rect(0, 50, 0, 30));

        assertEquals(0, layout.getPaddingTop());
        assertEquals(30, layout.getPaddingBottom());
    }

    @Test
    public void imageContainerClicksOnlyOnOpaquePixelsOfItsImages() throws Exception {
        // The 100 × 100 bitmap is opaque black in columns 0 to 49 and transparent elsewhere,
        // because a new ARGB_8888 bitmap starts fully transparent.
        Bitmap half = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 100; y++) half.setPixel(x, y, Color.BLACK);
        }
        ImageView image = new ImageView(context);
        image.setBackground(new BitmapDrawable(context.getResources(), half));
        ImageViewContainer container = new ImageViewContainer(context);
        container.addView(image, new FrameLayout.LayoutParams(100, 100));
        // onFinishInflate is called by hand because the container is built in code, and the loop
        // then polls for up to ten seconds until the container lists its image views, since that
        // list may fill after the call returns.
        container.onFinishInflate();
        long end = System.currentTimeMillis() + 10_000L;
        while (container.getListOfImageViews().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        AtomicInteger clicks = new AtomicInteger();
        container.setOnClickListener(v -> clicks.incrementAndGet());
        FrameLayout root = new FrameLayout(context);
        root.addView(container, new FrameLayout.LayoutParams(100, 100));
        attach(root);
        shadowOf(Looper.getMainLooper()).idle();

        // A tap at x = 20 lands on an opaque pixel and must click, while x = 80 lands on a
        // transparent one and must not, which gives exactly one click.
        for (float x : new float[]{20, 80}) {
            long now = SystemClock.uptimeMillis();
            container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
            container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 50, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, clicks.get());
    }

    @Test
    public void pagerIgnoresTouchesWhilePagingIsOff() {
        CustomViewPager pager = new CustomViewPager(context, null);
        // The two-page adapter gives the pager content so it will take a touch; each page is a
        // bare view added to the container and used as its own key.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(android.view.ViewGroup container, int position) {
                View page = new View(context);
                container.addView(page);
                return page;
            }
        });
        attach(pager);

        // With paging on, a down is consumed; once paging is turned off, the pager neither
        // intercepts nor handles touches.
        assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
        pager.setPagingEnabled(false);
        assertFalse(pager.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN)));
        assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
    }
}
