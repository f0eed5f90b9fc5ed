/*
 * Shows a promotion dialog for another app, built from a Data object given to configure or
 * restored from saved state. After the views are bound, populateViews fills in the icon, title,
 * tinted rating bar and a pill button in the ad's color, then starts fetchPageSize. fetchPageSize
 * reads a page size over HTTP on a background thread and posts createAdapter back to the main
 * thread. If no activity is attached at that moment, adapterPending defers the work to onResume. A
 * button click logs analytics, opens the promotion URL, and then presses back on the host activity
 * once it is resumed.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drateza.core.PromoLinks;
import app.drateza.core.ThreadHelper;
import app.popup.LandingConfig;
import app.popup.LandingPageAdapter;
import app.popup.PopupHelper;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.crosspromotions.CrossPromotion;
import com.syvano.hypervpn.R;
import com.syvano.utils.AppUtils;
import com.bumptech.glide.Glide;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import util.Callback;
import util.CallbackNotifier;

public class AdPopupFragment extends DialogFragment {
    private static final String PREFIX = "AdPopupFragment";
    /**
     * Bundle key under which adData is saved, and read back in populateViews when the fragment is
     * recreated.
     */
    private static final String EXTRA_DATA = "mobi.bgn.lacunher.INSTANCE_DATA";
    /**
     * Bundle key for pageSize; onSaveInstanceState is the only code here that uses it.
     */
    private static final String EXTRA_PAGE_SIZE = "mobi.bgn.lacunher.PAGE_SIZE";
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ImageView adIcon;
    private TextView title;
    private RatingBar ratingBar;
    private RecyclerView suggestionList;
    private Button actionButton;

    /**
     * Read by populateViews, fetchPageSize, createAdapter and the click handler, so it must be set
     * by configure, or be present in saved state, before onViewCreated runs.
     */
    private Data adData;
    private View rootView;

    /**
     * Set when createAdapter runs with no activity attached; onResume clears it after running
     * createAdapter again with the stored pageSize.
     */
    private boolean adapterPending = false;
    /**
     * Chooses which path suffix the click handler appends to the promotion URL.
     */
    private boolean connected = false;
    private int pageSize = 0;

    public AdPopupFragment() {
        super();
    }

    private void createAdapter(int pageSize) {
        // Stored before the activity check so that a deferred call from onResume can reuse the
        // same size.
        this.pageSize = pageSize;
        Log.i(PREFIX, "createAdapter: " + pageSize);
        if (getActivity() != null) {
            LandingPageAdapter adapter = new LandingPageAdapter(adData.getPackageName(), pageSize);
            suggestionList.setHasFixedSize(true);
            suggestionList.setAdapter(adapter);
            suggestionList.setLayoutManager(new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.HORIZONTAL, false));
            ((LinearLayoutManager) suggestionList.getLayoutManager()).scrollToPositionWithOffset(1000,
                    dpToPx(15));
        } else {
            // The adapter is not built here; onResume retries with this.pageSize once the fragment
            // is resumed.
            adapterPending = true;
        }
    }

    /**
     * Truncates rather than rounds, so 15dp at density 2.75 gives 41.25 and becomes 41px; needs an
     * attached fragment because it reads resources.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * From API 21 on, the result is a ripple over a 50dp-rounded gradient whose color follows
     * createColorStates, with a round-rect mask that keeps the ripple inside the pill. Older
     * versions get a StateListDrawable of solid pills instead.
     */
    private Drawable createButtonBackground(int color) {
        ColorStateList colorList = createColorStates(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dpToPx(50));
            shape.setColor(colorList);
            // Alpha 0x40 is 64 of 255, so the ripple is white at about 25% opacity. For the mask
            // layer only its shape matters, not its color.
            return new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF),
                    shape, createRoundRectDrawable(colorList.getDefaultColor()));
        } else {
            // States are matched in list order and the first match wins: an enabled button takes
            // the base color, and a disabled one takes the color lightened by 25%.
            int[][] states = {
                    {android.R.attr.state_enabled},
                    {-android.R.attr.state_enabled},
                    {-android.R.attr.state_checked},
                    {android.R.attr.state_pressed}
            };
            int[] colors = {
                    color,
                    lightenColor(color, 25f),
                    lightenColor(color, 25f),
                    color
            };
            StateListDrawable drawable = new StateListDrawable();
            for (int i = 0; i < states.length; i++) {
                drawable.addState(states[i], createPillDrawable(colors[i]));
            }
            return drawable;
        }
    }

    /**
     * Any failure to open, read or parse the response only logs and returns, leaving the list
     * without an adapter. A non-200 status instead falls back to a page size of 3.
     */
    private void fetchPageSize() {
        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection urlConnection;
                try {
                    // The Firebase Performance wrapper records timing for the request; 5-second
                    // connect and read timeouts bound how long the thread can block.
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(
                            new URL(buildLandingUrl()).openConnection());
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                } catch (IOException e) {
                    Log.e(PREFIX, "Error while opening connection to landing page.", e);
                    return;
                }

                try {
                    urlConnection.connect();

                    int code = urlConnection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        // Handed to the main thread because createAdapter changes views.
                        ThreadHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                createAdapter(3);
                            }
                        });
                        Log.e(PREFIX, "Error response returned, code: " + code);
                        return;
                    }
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()))) {
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine).append("\n");
                        }
                    } catch (Exception e) {
                        Log.e(PREFIX, "Error while reading input stream.", e);
                        return;
                    }
                    // Drops the trailing newline that the loop adds after the last line. A body of
                    // "12\n" is read as "12", stored as "12\n", trimmed to "12" and parsed as 12.
                    // An empty body stays empty, fails to parse, and is only logged.
                    if (response.length() > 1) {
                        response.deleteCharAt(response.length() - 1);
                    }
                    String text = response.toString().trim();
                    final int size;
                    try {
                        size = Integer.valueOf(text);
                    } catch (NumberFormatException e) {
                        Log.e(PREFIX, "Error while parsing content from server: " + text);
                        return;
                    }
                    // Posting to the main looper is needed because createAdapter touches the
                    // RecyclerView.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            createAdapter(size);
                        }
                    });
                } catch (Exception e) {
                    Log.e(PREFIX, "Error while connecting landing page.", e);
                } finally {
                    // Runs after every path past the opening step, including the early returns, so
                    // the connection is always released.
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ignored) {

                    }
                }
            }
        });
        networkThread.start();
    }

    /**
     * Solid fill with a 50dp radius on all four corners; used for each state of the pre-API-21
     * button.
     */
    private Drawable createPillDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dpToPx(50));
        drawable.setColor(color);
        return drawable;
    }

    private Drawable createRoundRectDrawable(int color) {
        // RoundRectShape takes an x and a y radius for each of the four corners, so eight values;
        // null inset arguments make the shape solid.
        float[] radii = new float[8];
        Arrays.fill(radii, dpToPx(50));
        RoundRectShape shape = new RoundRectShape(radii, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    private String buildLandingUrl() {
        // Built from the ad's package name, so each promoted app has its own page size file.
        return "https://www.promo-site.example/landing/" + adData.getPackageName() + "/pagesize.txt";
    }

    /**
     * Moves each channel toward 255 by the given share of its remaining distance; red 100 at 25%
     * becomes 100 + 155 * 0.25 = 138.75, rounded to 139. Color.rgb makes the result fully opaque,
     * so any alpha in the input is dropped.
     */
    public static int lightenColor(int color, float percent) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        float p = percent / 100f;
        r = Math.min(Math.round(r + (255 - r) * p), 255);
        g = Math.min(Math.round(g + (255 - g) * p), 255);
        b = Math.min(Math.round(b + (255 - b) * p), 255);
        return Color.rgb(r, g, b);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void populateViews(Bundle savedInstanceState) {
        // Saved state replaces whatever configure set, because instance fields do not survive
        // recreation.
        if (savedInstanceState != null) {
            adData = savedInstanceState.getParcelable(EXTRA_DATA);
        }

        adIcon.setImageResource(adData.getIconRes());
        title.setText(adData.getTitle());
        // SRC_ATOP paints the ad color over the stars' pixels while keeping their transparency.
        ratingBar.getProgressDrawable().setColorFilter(adData.getColor(), PorterDuff.Mode.SRC_ATOP);
        actionButton.setBackground(createButtonBackground(adData.getColor()));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be a BgnBaseActivity; the activity is
                // captured at click time for the callback.
                BgnBaseActivity activity = (BgnBaseActivity) getActivity();
                String url = PromoLinks.getPromoUrl(adData.getPackageName());
                // A connected session, for example, gets "/cgvpn_after_connect" added to the
                // promotion URL.
                url += "/" + (connected ? "cgvpn_after_connect" : "cgvpn_after_disconnect");

                Log.i(PREFIX, "onClick: " + adData.getPackageName());
                AnalyticsTracker.createPrefixedEvent(view.getContext(), LandingConfig.getLandingBase() + "_DFF_click")
                        .addParam("package_name", adData.getPackageName())
                        .logEvent();

                // Success and failure both go back through the main thread, and runWhenResumed
                // delays onBackPressed until the activity is resumed; a cancel only forwards the
                // notification and leaves the activity alone.
                CrossPromotion.openPromotion(activity, url, new Callback<Void>() {
                    private void back() {
                        AppUtils.runOnMainThread(() -> postBack(activity));
                    }

                    @Override
                    public void onSuccess(@Nullable Void ob) {
                        back();
                    }

                    @Override
                    public void onFailure(@NonNull String errorMessage, @Nullable Exception exception) {
                        back();
                    }

                    @Override
                    public void onCancel() {
                        CallbackNotifier.notifyCancel(this);
                    }

                    private static void pressBack(BgnBaseActivity target) {
                        if (target != null) {
                            target.onBackPressed();
                        }
                    }

                    private static void postBack(BgnBaseActivity target) {
                        if (target != null) {
                            target.runWhenResumed(() -> pressBack(target));
                        }
                    }
                });
            }
        });
        // Started only after the views are bound, because its result feeds createAdapter, which
        // uses suggestionList.
        fetchPageSize();
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Binds the five view fields from this inflated layout; populateViews and createAdapter
        // work on these references.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.fragment_ad_popup, null);

        adIcon = view.findViewById(R.id.ad_popup_icon);
        title = view.findViewById(R.id.ad_popup_title);
        ratingBar = view.findViewById(R.id.ad_popup_rating);
        suggestionList = view.findViewById(R.id.ad_popup_connect);
        actionButton = view.findViewById(R.id.ad_popup_action);

        builder.setView(view);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Replaces the default dialog window background with plain white.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        // Only outside touches are blocked from dismissing the dialog; the back key can still
        // cancel it.
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.fragment_ad_popup, container, false);
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and clearing Glide's memory cache free the list items and their
        // loaded images along with the view.
        suggestionList.setAdapter(null);
        if (getContext() != null) {
            Glide.get(getContext()).clearMemory();
        }
        // Skip the cleanup when the activity is only being recreated for a configuration change.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            // Resets the landing state and records the ad as shown only on a real dismissal, which
            // keeps a rotation from counting as a second showing.
            LandingConfig.clearLandingBase();
            LandingConfig.onAdShown();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the root view from any parent that still holds it, then drops the reference.
        if (rootView != null && rootView.getParent() instanceof ViewManager) {
            ((ViewManager) rootView.getParent()).removeView(rootView);
        }
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the popup is showing, sends "gameadclick" with swipeable true on pause; onResume
        // sends the same broadcast with false.
        if (PopupHelper.isShowing()) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                    new Intent("gameadclick").putExtra("swipeable", true));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PopupHelper.isShowing()) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                    new Intent("gameadclick").putExtra("swipeable", false));
        }
        // Finishes an adapter creation that was deferred because no activity was attached when the
        // size arrived.
        if (adapterPending) {
            createAdapter(pageSize);
            adapterPending = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Saves adData for populateViews and pageSize under its own key.
        out.putParcelable(EXTRA_DATA, adData);
        out.putInt(EXTRA_PAGE_SIZE, pageSize);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        populateViews(savedInstanceState);
        // Logged only on the first creation, so a restore after a configuration change does not
        // count as a second view event.
        if (savedInstanceState == null) {
            AnalyticsTracker.createPrefixedEvent(view.getContext(), LandingConfig.getLandingBase() + "_view")
                    .addParam("package_name", adData.getPackageName())
                    .logEvent();
        }
    }

    /**
     * Returns this so it can be chained before the fragment is shown; it has to run before the
     * view is created on a first launch.
     */
    public AdPopupFragment configure(Data adData, boolean connected, boolean promoClicked) {
        this.adData = adData;
        this.connected = connected;
        return this;
    }

    /**
     * Uses the same state order as the pre-API-21 list, so the two versions color enabled and
     * disabled buttons alike. With no empty state entry, the default color, which is used for the
     * ripple mask, is the first entry: the base color.
     */
    public static ColorStateList createColorStates(int color) {
        int[][] states = {
                {android.R.attr.state_enabled},
                {-android.R.attr.state_enabled},
                {-android.R.attr.state_checked},
                {android.R.attr.state_pressed}
        };
        int[] colors = {
                color,
                lightenColor(color, 25f),
                lightenColor(color, 25f),
                color
        };
        return new ColorStateList(states, colors);
    }
}
