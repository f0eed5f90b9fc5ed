/*
 * Shows a subscription screen with a looping pager of slides built from intent extras, three
 * product price buttons filled from PurchasesManager SKU details, and a bouncing, shimmering
 * button. onCreate validates the extras, turns text resources into strings, builds the pager and
 * fills prices when all three details are already loaded; onPurchasesReady fills them later
 * otherwise. onStart starts the animations and a Handler-driven auto-scroll that advances a page
 * every changeDelay milliseconds, touching the pager pauses it, and onStop stops both. The
 * purchase callbacks from PurchaseActivity close the screen.
 */
package com.syvano.manifest;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.purchases.PurchaseActivity;
import com.syvano.purchases.PurchasesManager;
import com.syvano.purchases.R;
import com.syvano.utils.ViewUtils;
import com.google.android.material.tabs.TabLayout;
import com.romainpiel.shimmer.Shimmer;

import java.util.List;

import pager.SlidePagerAdapter;

import util.Logger;

public class BGNSubscriptionActivity extends PurchaseActivity {
    /**
     * String resource ids per slide; after onCreate resolves them into texts this becomes an empty
     * array.
     */
    @StringRes
    private int[] textResIds;
    /**
     * Slide texts handed to the adapter, taken from the intent or built from textResIds, which win
     * when both are present.
     */
    private String[] texts;
    @RawRes
    private int[] animationResIds;
    private SlidePagerAdapter pagerAdapter;

    /**
     * Milliseconds between automatic page advances, read from the intent with a default of 3000.
     */
    private long changeDelay;
    /**
     * Main-looper handler that carries only the auto-scroll runnable, so
     * removeCallbacksAndMessages(null) stops auto-scroll without touching other work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Shimmer shimmer = new Shimmer();
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down and move count as touching, anything else as released; start and stop run only
            // on a change, so a stream of move events does not restart the timer.
            boolean touching = event.getAction() == MotionEvent.ACTION_DOWN ||
                    event.getAction() == MotionEvent.ACTION_MOVE;

            if (touching != BGNSubscriptionActivity.this.touching) {
                if (touching)
                    stopAutoScroll();
                else
                    startAutoScroll();
            }

            BGNSubscriptionActivity.this.touching = touching;
            // Returning false lets the pager still handle the event for swiping.
            return false;
        }
    };

    private boolean touching = false;
    /**
     * Guards startAutoScroll against queuing a second chain; set from the result of postDelayed.
     */
    private boolean autoScrolling = false;

    /**
     * Each click handler opens one PurchasesManager buy dialog: primary opens type 1, restore and
     * secondary both open type 4, privacy opens type 8.
     */
    private void onPrimaryButtonClick(View v) {
        PurchasesManager.openBuyDialog1(this);
    }

    private void onRestoreButtonClick(View v) {
        PurchasesManager.openBuyDialog4(this);
    }

    private void onPrivacyButtonClick(View v) {
        PurchasesManager.openBuyDialog8(this);
    }

    private void onSecondaryButtonClick(View v) {
        PurchasesManager.openBuyDialog4(this);
    }

    private void startBounceAnimation(View view) {
        final ViewGroup parent = (ViewGroup) view.getParent();
        // The bounce height is 3dp capped at the space the parent leaves; for example a 50px
        // parent, a 48px view and 3dp of 9px give min(2, 9) = 2px. If either height is still 0,
        // plain 3dp is used.
        final int topMostPadding = parent != null && parent.getHeight() > 0 && view.getHeight() > 0 ?
                Math.min(parent.getHeight() - view.getHeight(), ViewUtils.dpToPx(this, 3f)) :
                ViewUtils.dpToPx(this, 3f);

        // Moves the view up by that height and back, repeating forever in reverse mode, 300 ms per
        // pass.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -topMostPadding);
        anim.setRepeatCount(TranslateAnimation.INFINITE);
        anim.setRepeatMode(TranslateAnimation.REVERSE);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(anim);
        // The shimmer on a separate view starts with the bounce; stopAnimations cancels both.
        shimmer.start(findViewById(R.id.e));
    }

    private void updatePrices(SkuDetails type_1_details,
                              SkuDetails type_4_details,
                              SkuDetails type_8_details) {
        TextView t1ButtonTitle = findViewById(R.id.u);
        TextView t1ButtonLabelP1 = findViewById(R.id.v);
        TextView t1ButtonLabelP2 = findViewById(R.id.w);
        TextView t4ButtonTitle = findViewById(R.id.q);
        TextView t4ButtonLabelP1 = findViewById(R.id.r);
        TextView t4ButtonLabelP2 = findViewById(R.id.s);
        TextView t4Note = findViewById(R.id.t);
        TextView t8Label = findViewById(R.id.p);

        String t8Price = PurchasesManager.formatSkuPrice(type_8_details);
        String t1Title = PurchasesManager.getPeriodTitle(this, type_1_details);
        String t1Price = PurchasesManager.getPriceText(this, type_1_details);
        String t4Title = PurchasesManager.getPeriodTitle(this, type_4_details);
        String t4Price = PurchasesManager.getPriceText(this, type_4_details);

        // The type 4 note is shown, with the formatted type 4 price, only when that period title
        // equals string o; otherwise it is hidden.
        if (!t4Title.equals(getString(R.string.o))) {
            t4Note.setVisibility(View.GONE);
        } else {
            t4Note.setText(getString(R.string.x, PurchasesManager.formatSkuPrice(type_4_details)));
        }

        t1ButtonTitle.setText(t1Title);
        // A price text like "A / B" is split so A goes to label P2 and B to label P1; without the
        // separator or with other than two parts the labels keep their layout text.
        if (t1Price.contains(" / ")) {
            String[] parts = TextUtils.split(t1Price, " / ");
            if (parts != null && parts.length == 2) {
                t1ButtonLabelP2.setText(parts[0]);
                t1ButtonLabelP1.setText(parts[1]);
            }
        }
        t4ButtonTitle.setText(t4Title);
        if (t4Price.contains(" / ")) {
            String[] parts = TextUtils.split(t4Price, " / ");
            if (parts != null && parts.length == 2) {
                t4ButtonLabelP2.setText(parts[0]);
                t4ButtonLabelP1.setText(parts[1]);
            }
        }
        t8Label.setText(t8Price);
        // Click listeners are bound only here, so the buttons do nothing until all three SKU
        // details are available.
        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.f).setOnClickListener(this::onPrimaryButtonClick);
        findViewById(R.id.b).setOnClickListener(this::onRestoreButtonClick);
        findViewById(R.id.a).setOnClickListener(this::onPrivacyButtonClick);
        findViewById(R.id.c).setOnClickListener(this::onSecondaryButtonClick);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupPager(ViewPager pager, TabLayout tabLayout) {
        // The adapter gets the resolved texts, so onCreate must finish converting textResIds
        // before this runs.
        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager(), animationResIds, texts);

        for (int i = 0; i < pagerAdapter.getRealCount(); i++) {
            tabLayout.addTab(tabLayout.newTab());
        }
        // Tab 0 exists because onCreate rejects an empty animation list before the pager is built.
        tabLayout.getTabAt(0).select();

        pager.setOnTouchListener(touchListener);
        pager.setAdapter(pagerAdapter);
        // Starting at a multiple of the real count keeps page index modulo that count aligned with
        // tab 0.
        pager.setCurrentItem(pagerAdapter.getRealCount() * 1000, false);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Maps the looping page index back to a tab; for example with 3 slides, page 3001
                // selects tab 3001 % 3 = 2.
                TabLayout.Tab tab = tabLayout.getTabAt(i % pagerAdapter.getRealCount());
                if (tab != null) {
                    tab.select();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * The bounce needs a measured view; when not yet attached, it starts on first attach and the
     * listener removes itself so it runs only once.
     */
    private void startAnimationWhenAttached() {
        final View view = findViewById(R.id.d);
        final Runnable startAnimation = () -> startBounceAnimation(view);

        if (ViewCompat.isAttachedToWindow(view)) {
            startAnimation.run();
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    startAnimation.run();
                    v.removeOnAttachStateChangeListener(this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            });
        }
    }

    /**
     * Clears any pending post, then queues a runnable that advances one page and reschedules
     * itself, so the chain runs until stopAutoScroll removes it.
     */
    private void startAutoScroll() {
        if (autoScrolling) return;
        final ViewPager viewPager = findViewById(R.id.l);
        handler.removeCallbacksAndMessages(null);
        autoScrolling = handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                handler.postDelayed(this, changeDelay);
            }
        }, changeDelay);
    }

    private void stopAnimations() {
        findViewById(R.id.d).clearAnimation();
        shimmer.cancel();
    }

    private void stopAutoScroll() {
        handler.removeCallbacksAndMessages(null);
        autoScrolling = false;
    }

    /**
     * The empty target event name and the "sub_screen" default are the event names this screen
     * gives its base class.
     */
    @Override
    protected String getTargetEventName() {
        return "";
    }

    @Override
    protected String getDefaultEventName() {
        return "sub_screen";
    }

    @Override
    protected void onPurchaseUpdated(@Nullable Purchase oldPurchaseDetails) {
        Logger.warn("BGNSubscriptionActivity", "Account hold is detected, finishing...");
        finish();
    }

    @Override
    protected void onPurchaseCancelled(Purchase purchase) {
        Logger.warn("BGNSubscriptionActivity", "Grace period is detected, finishing...");
        finish();
    }

    @Override
    protected void onPurchaseFailed(Purchase purchase) {
        Logger.warn("BGNSubscriptionActivity", "Subscription pause is detected, finishing...");
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textResIds = getIntent().getIntArrayExtra("com.valsalor.analyticsmodule.SLIDE_TEXT_RESOURCES");
        animationResIds = getIntent().getIntArrayExtra("com.valsalor.analyticsmodule.SLIDE_ANIMATION_RESOURCES");
        texts = getIntent().getStringArrayExtra("com.valsalor.analyticsmodule.SLIDE_TEXT_STRINGS");
        changeDelay = getIntent().getLongExtra("com.valsalor.analyticsmodule.SLIDE_CHANGE_DELAY", 3000);

        // Animation resources are required, at least one text source must be present, and the
        // slide counts must match.
        if (animationResIds == null || animationResIds.length == 0) {
            throw new UnsupportedOperationException("This activity must be called via BGNSubscriptionStarter, " +
                    "defining the animation resources.");
        }

        if ((textResIds == null || textResIds.length == 0) &&
                (texts == null || texts.length == 0)) {
            throw new UnsupportedOperationException("This activity must be called via BGNSubscriptionStarter, " +
                    "defining the texts or text resources.");
        }

        // textResIds decide the count whenever non-null, even when empty; for example an empty
        // textResIds with 3 texts gives 0 and throws.
        int colCount = textResIds != null ? textResIds.length : texts.length;
        if (colCount != animationResIds.length) {
            throw new UnsupportedOperationException("The texts and animations count must be the same.");
        }

        if (textResIds != null) {
            texts = new String[textResIds.length];
            for (int i = 0; i < textResIds.length; i++)
                texts[i] = getString(textResIds[i]);
            textResIds = new int[0];
        }

        setContentView(R.layout.a);
        setupPager(findViewById(R.id.l), findViewById(R.id.o));

        // SKU details may not be loaded yet; prices and click listeners then wait for
        // onPurchasesReady.
        SkuDetails type1Details = PurchasesManager.getSkuDetails(PurchasesManager.getLabelType1());
        SkuDetails type4Details = PurchasesManager.getSkuDetails(PurchasesManager.getLabelType4());
        SkuDetails type8Details = PurchasesManager.getSkuDetails(PurchasesManager.getLabelType8());

        if (type1Details != null && type4Details != null && type8Details != null)
            updatePrices(type1Details, type4Details, type8Details);
    }

    @Override
    protected void onDestroy() {
        // Tracking events are cleared before the base class tears down.
        PurchasesManager.clearTrackingEvents();
        super.onDestroy();
    }

    @Override
    public void onPurchasesReady(List<SkuDetails> skuDetails) {
        // Reads the details again from PurchasesManager rather than from the list passed in, and
        // logs an error if any of the three is missing.
        SkuDetails type1Details = PurchasesManager.getSkuDetails(PurchasesManager.getLabelType1());
        SkuDetails type4Details = PurchasesManager.getSkuDetails(PurchasesManager.getLabelType4());
        SkuDetails type8Details = PurchasesManager.getSkuDetails(PurchasesManager.getLabelType8());

        if (type1Details != null && type4Details != null && type8Details != null)
            updatePrices(type1Details, type4Details, type8Details);
        else
            Logger.error("BGNSubscriptionActivity", "Something is horribly wrong here.", new Throwable());
    }

    @Override
    public void onPurchasesUpdated(boolean subscribed, boolean bgnSubscription) {
        // Only a true subscribed closes the screen; bgnSubscription is not read.
        if (subscribed) {
            Logger.debug("BGNSubscriptionActivity", "User just subscribed, finishing...");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started after super.onStart; onStop stops the same two things in the same order.
        startAnimationWhenAttached();
        startAutoScroll();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAnimations();
        stopAutoScroll();
    }
}
