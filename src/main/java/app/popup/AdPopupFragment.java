/*
 * Shows a dialog that promotes one app described by a Data object, with a background icon, the app
 * name, a horizontal strip of landing-page images and a rounded action button in the app's accent
 * colour. A caller passes the Data and the server-list flag through setData before showing it.
 * onCreateDialog binds the view fields, and onViewCreated then fills them through setupViews.
 * setupViews also starts a background thread that downloads the page count and posts it back to
 * build the strip. Tapping the button opens the promotion path, and after the host activity
 * resumes it calls grantInitialFreeTime if the promoted app has a launch intent, then dismisses
 * the dialog.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.DrawerBaseActivity;
import app.consent.VpnTimerHandler;
import com.syvano.analytics.AnalyticsTracker;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleHost;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.crosspromotions.CrossPromotion;
import com.syvano.hypervpn.mobile.crosspromotion.Data;
import com.bumptech.glide.Glide;

import network.ApiConfig;
import util.Callback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class AdPopupFragment extends DialogFragment {

    /**
     * Bundle keys under which onSaveInstanceState stores the Data, the page count and the
     * server-list flag.
     */
    private static final String INSTANCE_DATA = "mobi.bgn.lacunher.INSTANCE_DATA";
    private static final String PAGE_SIZE = "mobi.bgn.lacunher.PAGE_SIZE";
    private static final String SHOW_SERVER_LIST = "mobi.bgn.lacunher.SHOW_SERVER_LIST";
    private ImageView backgroundImage;
    private TextView messageView;

    private RecyclerView pagesView;
    private Button actionButton;

    /**
     * Root view handed to onViewCreated, kept so onDetach can remove it from its parent and drop
     * the reference.
     */
    private View contentView;
    private Data data;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Picks which promotion path getTargetPath builds: false gives the earn-free-time path and
     * true gives the server-list path.
     */
    private boolean showServerList;

    /**
     * Set when a page count arrives while no activity is attached; onResume then calls showPages
     * with the stored pageSize and clears it.
     */
    private boolean pendingShow = false;
    /**
     * Last page count passed to showPages, written into the saved instance state.
     */
    private int pageSize = 0;

    public AdPopupFragment() {
    }

    /**
     * Returns the same instance so it can end a setData chain; it does no other work.
     */
    public AdPopupFragment build() {
        return this;
    }

    /**
     * Needed before the dialog is first shown, because setupViews and the click handler read data
     * without a null check.
     */
    public AdPopupFragment setData(Data data, boolean showServerList) {
        this.data = data;
        this.showServerList = showServerList;
        return this;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(Bundle savedInstanceState) {
        // On recreation the saved Data and flag replace whatever setData gave; the flag keeps its
        // current value if the key is absent.
        if (savedInstanceState != null) {
            data = savedInstanceState.getParcelable(INSTANCE_DATA);
            showServerList = savedInstanceState.getBoolean(SHOW_SERVER_LIST, showServerList);
        }

        backgroundImage.setImageResource(data.getActiveIconId());
        messageView.setText(data.getAppNameResId());

        actionButton.setBackground(createButtonBackground(data.getAccentColor()));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The path is computed at click time, so it follows the current showServerList
                // value.
                String path = getTargetPath();
                Log.i("AdPopupFragment", "onClick: " + data.getPackageName());
                // The event name is the current LandingConfig landing base plus a click suffix, so
                // it depends on the base the caller set beforehand.
                AnalyticsTracker.createPrefixedEvent(v.getContext(), LandingConfig.getLandingBase()+"_DFF_click")
                        .addParam("package_name", data.getPackageName())
                        .log();

                // Only a DrawerBaseActivity host can open the promotion; with any other host the
                // click is logged and nothing more happens.
                DrawerBaseActivity activity = null;
                if (getActivity() instanceof DrawerBaseActivity) {
                    activity = (DrawerBaseActivity) getActivity();
                }

                final DrawerBaseActivity baseActivity = activity;
                if (baseActivity != null) {
                    CrossPromotion.openCrossPromotion(baseActivity, path, new Callback<Void>() {
                        @Override
                        public void onSuccess(@Nullable Void data) {
                            Runnable runnable = () -> {
                                // AdPopupFragment.this.data is required here because the callback
                                // parameter named data shadows the field.
                                if (isAppInstalled(getContext(), AdPopupFragment.this.data.getPackageName())) {
                                    VpnTimerHandler.INSTANCE.grantInitialFreeTime();
                                }
                                if (getDialog() != null) {
                                    getDialog().dismiss();
                                }
                            };

                            // Not interactive means the user has left, so run on the next resume.
                            // If it is still interactive, wait for the next resume (onHostResume), run,
                            // and unregister so the callback fires once.
                            if (!baseActivity.isInteractive()) {
                                baseActivity.runWhenResumed(runnable);
                            } else {
                                baseActivity.addLifecycleCallbacks(new LifecycleCallbacks() {
                                    @Override
                                    public void onHostResume(LifecycleHost host) {
                                        runOnceAndRemove((BgnBaseActivity) host);
                                    }

                                    private void runOnceAndRemove(@NonNull BgnBaseActivity activity) {
                                        activity.runWhenResumed(runnable);
                                        activity.removeLifecycleCallbacks(this);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(@NonNull String userMessage, @Nullable Exception exception) {

                        }
                    });
                }
            }
        });

        // The result reaches showPages on the main thread later, so the page strip fills in after
        // the dialog is already visible.
        fetchPageSize();


    }

    /**
     * Counts a package as installed only when the package manager returns a launch intent for it;
     * a null context or an exception gives false, and so does a package without a launchable
     * activity.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        if (context != null && context.getPackageManager() != null) {
            PackageManager manager = context.getPackageManager();
            try {
                Intent intent = manager.getLaunchIntentForPackage(packageName);
                return intent != null;
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Builds the page strip when an activity is attached; otherwise it stores the count and sets
     * pendingShow so onResume can retry.
     */
    private void showPages(int count) {
        this.pageSize = count;
        if (getActivity() != null) {
            LandingPageAdapter adapter = new LandingPageAdapter(data.getPackageName(), count);
            pagesView.setHasFixedSize(true);
            pagesView.setAdapter(adapter);
            // The offset indents the starting item by 15 dp from the leading edge; at density 2.0
            // that is 30 px.
            pagesView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
            ((LinearLayoutManager) pagesView.getLayoutManager()).scrollToPositionWithOffset(1000, dpToPx(15));
        } else {
            this.pendingShow = true;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The four view fields bound here must be set before onViewCreated runs setupViews, which
        // uses them.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflaterDuplication")
        View view = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.fragment_hyper_ad, null);

        backgroundImage = view.findViewById(R.id.image_bg);
        messageView = view.findViewById(R.id.message);
        pagesView = view.findViewById(R.id.pages);
        actionButton = view.findViewById(R.id.action);

        builder.setView(view);


        return builder.create();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        // Touches outside the dialog do not cancel it.
        this.getDialog().setCanceledOnTouchOutside(false);

        // This local shadows the contentView field; the field is assigned later in onViewCreated.
        View contentView = inflater.inflate(R.layout.fragment_hyper_ad, container, false);

        return contentView;
    }


    @Override
    public void onDestroyView() {
        // Clearing the adapter makes RecyclerView call
        // LandingPageAdapter.onDetachedFromRecyclerView, which recycles that adapter's held
        // bitmaps.
        pagesView.setAdapter(null);

        if (getContext() != null) {
            // Frees Glide's in-memory cache, which holds the downloaded page images.
            Glide.get(getContext()).clearMemory();
        }

        // Resets the landing base only when the view is torn down for good, not during a
        // configuration change such as rotation, so a recreated dialog still logs with the same
        // prefix.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            LandingConfig.clearLandingBase();
            LandingConfig.onAdShown();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (contentView != null && contentView.getParent() instanceof ViewManager) {
            ((ViewManager) contentView.getParent()).removeView(contentView);
        }
        contentView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While PopupHelper marks the popup as showing, a local broadcast reports swipeable true
        // on pause; onResume sends false.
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

        // Replays a page count that arrived while no activity was attached.
        if (pendingShow) {
            showPages(pageSize);
            pendingShow = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(INSTANCE_DATA, data);
        outState.putInt(PAGE_SIZE, pageSize);
        outState.putBoolean(SHOW_SERVER_LIST, showServerList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentView = view;
        setupViews(savedInstanceState);

        // The view event is logged only on first creation and not after a restore, so rotation
        // does not record a second view.
        if (savedInstanceState == null) {
            AnalyticsTracker.createPrefixedEvent(view.getContext(), LandingConfig.getLandingBase()+"_view")
                    .addParam("package_name", data.getPackageName())
                    .log();
        }
    }

    /**
     * Scales by display density and truncates; for example 50 dp at density 2.75 gives 137 px.
     */
    private int dpToPx(float dp) {
        return (int) (getResources().getDisplayMetrics().density * dp);
    }

    /**
     * On Lollipop and later this returns a ripple over a 50 dp rounded fill tinted by the colour
     * state list. It masks the ripple with a rounded shape of the list's default colour, so the
     * semi-transparent white ripple stays inside the corners. Older versions get a state-list
     * drawable of solid shapes instead.
     */
    private Drawable createButtonBackground(int color) {
        ColorStateList fillColors = buildColorStateList(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable content = new GradientDrawable();
            content.setCornerRadius(dpToPx(50));
            content.setColor(fillColors);
            return new RippleDrawable(
                    ColorStateList.valueOf(0x40FFFFFF),
                    content,
                    createRoundedBackground(fillColors.getDefaultColor()));
        }
        return createLegacyButtonBackground(color);
    }

    /**
     * A 50 dp corner radius gives fully round ends on any button up to 100 dp tall.
     */
    private Drawable createSolidBackground(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(50));
        shape.setColor(color);

        return shape;
    }

    /**
     * All eight radii, an x and a y value for each corner, get the same 50 dp value, and with no
     * inset the shape is filled, which suits its use as a ripple mask.
     */
    private Drawable createRoundedBackground(int color) {
        float[] radii = new float[8];
        Arrays.fill(radii, dpToPx(50));
        RoundRectShape cornerShape = new RoundRectShape(radii, null, null);
        ShapeDrawable background = new ShapeDrawable(cornerShape);
        background.getPaint().setColor(color);
        return background;
    }

    private String getTargetPath() {
        if (!showServerList) {
            return data.getCrossPromotionBaseUrl() + "/cgvpn_earn_free_time";
        } else {
            return data.getCrossPromotionBaseUrl() + "/cgvpn_server_list";
        }
    }

    /**
     * Uses the same states and colours as buildColorStateList, built from solid shapes for
     * versions without RippleDrawable.
     */
    private Drawable createLegacyButtonBackground(int baseColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled}, createSolidBackground(baseColor));
        drawable.addState(new int[]{-android.R.attr.state_enabled}, createSolidBackground(lightenColor(baseColor, 25)));
        drawable.addState(new int[]{-android.R.attr.state_checked}, createSolidBackground(lightenColor(baseColor, 25)));
        drawable.addState(new int[]{android.R.attr.state_pressed}, createSolidBackground(baseColor));
        return drawable;
    }

    /**
     * On a new thread, requests the page-size file through ApiConfig.redirectUrl with 5 s connect
     * and read timeouts, reads the body, parses it as an integer and posts showPages to the main
     * thread. A non-200 code, or any read, connect or parse error, is logged and no pages are
     * shown.
     */
    private void fetchPageSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL(ApiConfig.redirectUrl(getPageSizeUrl()));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(5000);

                    try {
                        connection.connect();
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            StringBuilder stringBuilder = new StringBuilder();

                            try (
                                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                                String line;
                                // Reads every line and appends a newline after each one.
                                for (; (line = br.readLine()) != null; stringBuilder.append(line).append("\n"))
                                    ;
                            } catch (Exception e) {
                                Log.e("AdPopupFragment", "Error while reading input stream.", e);
                                return;
                            }

                            // Drops the final newline added by the loop, and the trim below strips
                            // other surrounding whitespace, so a body of 12 followed by a line
                            // break parses as 12.
                            if (stringBuilder.length() > 1) {
                                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                            }

                            String response = stringBuilder.toString().trim();

                            final int parsedSize;
                            try {
                                // A body that is not a plain integer ends the thread without
                                // calling showPages.
                                parsedSize = Integer.valueOf(response);
                            } catch (NumberFormatException e) {
                                Log.e("AdPopupFragment", "Error while parsing content from server: " + response);
                                return;
                            }

                            // Posted to the main looper because showPages changes the
                            // RecyclerView, which must happen on the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showPages(parsedSize);
                                }
                            });
                        } else {
                            Log.e("AdPopupFragment", "Error response returned, code: " + responseCode);
                        }
                    } catch (final Exception e) {
                        Log.e("AdPopupFragment", "Error while connecting landing page.", e);
                        return;
                    } finally {
                        // Runs on every path, including the early returns above, so the connection
                        // is always released.
                        try {
                            connection.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                } catch (java.io.IOException e) {
                    Log.e("AdPopupFragment", "Error while opening connection to landing page.", e);
                }
            }
        }).start();
    }

    /**
     * The address is built from the promoted package name, and fetchPageSize passes it through
     * ApiConfig.redirectUrl before connecting.
     */
    private String getPageSizeUrl() {
        return "https://www.landing-pages.example/landing/" + data.getPackageName() + "/pagesize.txt";
    }

    /**
     * Maps enabled and pressed to the base colour, and disabled and unchecked to a colour 25%
     * lighter. A ColorStateList uses the first spec that matches, so an enabled view gets the base
     * colour whatever its other states are.
     */
    public static ColorStateList buildColorStateList(int color) {
        int[][] stateSet = new int[][]{{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}, {-android.R.attr.state_checked}, {android.R.attr.state_pressed}};
        int colorEnabled = color;
        int colorDisabled = lightenColor(color, 25);
        int colorUnchecked = lightenColor(color, 25);
        int colorPressed = color;
        int[] colorSet = new int[]{colorEnabled, colorDisabled, colorUnchecked, colorPressed};
        return new ColorStateList(stateSet, colorSet);
    }

    /**
     * Moves each RGB channel the given percentage of the way toward 255, and the result is fully
     * opaque; for example red 100 at 25% becomes round(100 + 0.25 × 155) = 139.
     */
    public static int lightenColor(int color, float percentage) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        float factor = percentage / 100.0F;
        r = Math.round(r + factor * (255 - r));
        g = Math.round(g + factor * (255 - g));
        b = Math.round(b + factor * (255 - b));
        r = Math.min(r, 255);
        g = Math.min(g, 255);
        b = Math.min(b, 255);
        return Color.rgb(r, g, b);
    }
}
