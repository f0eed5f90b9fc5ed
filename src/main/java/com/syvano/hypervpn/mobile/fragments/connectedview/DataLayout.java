/*
 * Renders a card for one companion app's Data in one of two panels: state_one when the app is not
 * installed, whose button opens a popup, and state_two when it is installed, whose button launches
 * it. updateData stores the record and renders at once, or defers until inflation finishes.
 * setInstalled either crossfades the panels or waits for the host activity's resume, which it
 * learns through lifecycle callbacks registered on attach and removed on detach. App icons load on
 * a shared background thread and are added back on the main thread. Static factories build the
 * Data for each app, with the install flag read at build time.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.mobile.views.RoundedCornerView;
import com.syvano.utils.ViewUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import app.popup.PopupHelper;
import base.ScreenHost;
import promo.EventLogger;

import java.util.ArrayList;
import java.util.List;

public class DataLayout extends FrameLayout implements LifecycleCallbacks<BgnBaseActivity> {
	/**
	 * One daemon HandlerThread shared by every DataLayout, created once when the class loads.
	 * renderAppIcons posts icon loading here so PackageManager calls run off the main thread;
	 * tasks on its single looper run in posting order.
	 */
	private static final Handler backgroundHandler;
	static {
		HandlerThread t = new HandlerThread("DataLayoutThread");
		t.setDaemon(true);
		t.start();
		backgroundHandler = new Handler(t.getLooper());
	}

	/**
	 * Hands loaded icons back to the main looper, the only thread allowed to change views.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Current card record; null until the first non-null updateData, and every renderer reads it
	 * at call time.
	 */
	private Data data;
	/**
	 * Set by onFinishInflate; renderViews refuses to run before this, so updateData records
	 * pendingRender instead.
	 */
	private boolean inflated = false;
	private boolean pendingRender = false;
	/**
	 * Mirrors whether the host activity is interactive; while false, setInstalled sets
	 * pendingAnimation and onHostResume replays it.
	 */
	private boolean resumed = false;
	private boolean pendingAnimation = false;
	/**
	 * Install flag before the latest change; animateInstallState compares it with data's current
	 * flag to choose which panel fades out.
	 */
	private boolean wasInstalled = false;
	/**
	 * Chooses the "AC_" or "ADC_" event prefix and the logged screen name.
	 */
	private boolean inConnectedView = false;

	public DataLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public DataLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Exposes the shared handler; anything posted here runs after icon loads already queued.
	 */
	public static Handler getBackgroundHandler() {
		return backgroundHandler;
	}

	/**
	 * Reads isInteractive on attach so resumed is correct even when the activity resumed before
	 * this view was attached and no onHostResume will follow. If no host is found, nothing is
	 * registered and resumed keeps its old value.
	 */
	private void registerLifecycleCallbacks() {
		BgnBaseActivity activity = findLifecycleHost(getContext());
		if (activity != null) {
			activity.addLifecycleCallbacks(this);
			resumed = activity.isInteractive();
		}
	}

	/**
	 * Detach counterpart, so the activity stops calling back into a view that is off the window.
	 */
	private void unregisterLifecycleCallbacks() {
		BgnBaseActivity activity = findLifecycleHost(getContext());
		if (activity != null) {
			activity.removeLifecycleCallbacks(this);
		}
	}

	/**
	 * Unwraps ContextWrapper layers through getBaseContext until an AppCompatActivity appears;
	 * returns null when the chain ends at a non-wrapper, as with the application context.
	 */
	@Nullable
	private AppCompatActivity findActivity(Context context) {
		if (context instanceof AppCompatActivity) return (AppCompatActivity) context;
		if (context instanceof ContextWrapper)
			return findActivity(((ContextWrapper) context).getBaseContext());
		return null;
	}

	/**
	 * Same walk as findActivity, but stops at a BgnBaseActivity, whose lifecycle callbacks this view
	 * uses.
	 */
	@Nullable
	private BgnBaseActivity findLifecycleHost(Context context) {
		if (context instanceof BgnBaseActivity) return (BgnBaseActivity) context;
		if (context instanceof ContextWrapper) {
			return findLifecycleHost(((ContextWrapper) context).getBaseContext());
		}

		return null;
	}

	/**
	 * Scales by display density; at density 2.0, 25dp gives 50px. Callers truncate the result with
	 * an int cast.
	 */
	private float dpToPx(float dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	/**
	 * Example: in the connected view, for data of package "com.syvano.hypervpn" that is installed
	 * and has subtitle "Get Started", this gives "AC_GVC_I_GetStarted". Returns "" when there is
	 * no data.
	 */
	private String buildEventName() {
		if (this.data == null) return "";

		String activeText = inConnectedView ? "AC_" : "ADC_";

		return activeText +
				getEventPrefix() + "_" +
				(data.isInstalled() ? "I_" : "NI_") +
				data.getSubtitleText().replace(" ", "");
	}

	/**
	 * Same name as buildEventName plus "_", the event code and "LS"; continuing that example it
	 * gives "AC_GVC_I_GetStarted_GVLS".
	 */
	private String buildLeftScreenEventName() {
		if (this.data == null) return "";

		String activeText = inConnectedView ? "AC_" : "ADC_";

		return activeText +
				getEventPrefix() + "_" +
				(data.isInstalled() ? "I_" : "NI_") +
				data.getSubtitleText().replace(" ", "") +
				"_" + getEventCode(data.getPackageName()) + "LS";
	}

	/**
	 * Maps the current data's package, which is "" without data, to a three-letter prefix. An
	 * unlisted package gives "", leaving an empty segment such as "AC__I_...".
	 */
	private String getEventPrefix() {
		switch (getPackageName()) {
			case "com.syvano.hypervpn":
				return "GVC";
			case "com.valsalor.netoptimizer":
				return "NOC";
			case "com.valsalor.gamebooster3":
				return "GBC";
			case "com.martianmode.applock":
				return "ALC";
			case "com.valsalor.dnschanger":
				return "DCC";
			case "mobi.bgn.launcher":
				return "BLC";
		}

		return "";
	}

	/**
	 * Unlisted packages, including "com.valsalor.dnschanger", give "", so the left-screen name
	 * then ends in "_LS".
	 */
	public static String getEventCode(String packageName) {
		// A switch on a String calls hashCode, so a null packageName throws NullPointerException
		// here.
		switch (packageName) {
			case "com.syvano.hypervpn":
				return "GV";
			case "com.valsalor.netoptimizer":
				return "NO";
			case "com.valsalor.gamebooster3":
				return "GB";
			case "com.martianmode.applock":
				return "AL";
			case "mobi.bgn.launcher":
				return "BL";
		}

		return "";
	}

	private String getScreenName() {
		return inConnectedView ? "after-connect-screen-app-card" : "after-disconnect-screen-app-card";
	}

	@Override
	public void onHostResume(@NonNull BgnBaseActivity activity) {
		resumed = true;
		if (pendingAnimation) {
			animateInstallState();
		}
	}

	@Override
	public void onHostPause(@NonNull BgnBaseActivity activity) {
		resumed = false;
	}

	public Data getData() {
		return data;
	}

	/**
	 * Returns "" rather than null, so the String switches fed from it never receive null.
	 */
	public String getPackageName() {
		return data == null ? "" : data.getPackageName();
	}

	/**
	 * Only an installed app contributes its progress; no data or not installed gives 0.
	 */
	public int getProgressUpside() {
		if (data == null)
			return 0;
		else if (data.isInstalled())
			return data.getProgressUpside();

		return 0;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerLifecycleCallbacks();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterLifecycleCallbacks();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		inflated = true;
		if (pendingRender) {
			renderViews();
		}
	}

	/**
	 * Passes fullSubstitution false, so even the same instance is stored and re-rendered.
	 */
	public void setData(Data data) {
		updateData(data, false);
	}

	public void setInConnectedView(boolean inConnectedView) {
		this.inConnectedView = inConnectedView;
	}

	/**
	 * Null is ignored. With fullSubstitution, handing in the instance already held is a no-op.
	 * wasInstalled is reset to the new flag so a later animation compares against this record, not
	 * a previous one.
	 */
	public void updateData(Data newData, boolean fullSubstitution) {
		if (newData == null || (fullSubstitution && this.data == newData))
			return;

		this.data = newData;
		wasInstalled = this.data.isInstalled();

		if (inflated) {
			renderViews();
		} else {
			pendingRender = true;
		}
	}

	/**
	 * Only touches banner_container; renderViews never changes it, so the change survives
	 * re-renders.
	 */
	public void hideBanner() {
		ViewUtils.setGone(findViewById(R.id.banner_container));
	}

	/**
	 * A no-op without data or when the flag is unchanged, so repeated calls queue nothing. The old
	 * flag must be saved before data is mutated; otherwise both flags match and
	 * animateInstallState only logs a warning. The Data object itself is changed, so holders from
	 * getData see the new flag.
	 */
	public void setInstalled(boolean isInstalled) {
		if (data == null || data.isInstalled() == isInstalled) return;

		wasInstalled = data.isInstalled();
		data.setInstalled(isInstalled);

		if (resumed) {
			animateInstallState();
		} else {
			pendingAnimation = true;
		}
	}

	/**
	 * Picks the outgoing and incoming panels from wasInstalled versus the current flag. The
	 * outgoing animation's end calls renderViews, which sets the final panel visibility from data.
	 * pendingAnimation is cleared only after both animations start.
	 */
	private void animateInstallState() {
		if (data == null) return;

		final View viewOut, viewIn;
		if (wasInstalled && !data.isInstalled()) {
			viewOut = findViewById(R.id.state_one);
			viewIn = findViewById(R.id.state_two);
		} else if (!wasInstalled && data.isInstalled()) {
			viewOut = findViewById(R.id.state_two);
			viewIn = findViewById(R.id.state_one);
		} else {
			// Neither transition matches the stored state
			Log.w("DataLayout", "Update state called but state is wrong. Was installed: " + wasInstalled + ", isInstalled: " + data.isInstalled());
			return;
		}

		// Both animations are loaded fresh from resources on each call.
		Animation outAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_header);
		Animation inAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_header);

		outAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				ViewUtils.setVisible(viewOut);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				renderViews();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		inAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				ViewUtils.setVisible(viewIn);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ViewUtils.setGone(viewIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// Started together so the two fades overlap.
		viewOut.startAnimation(outAnim);
		viewIn.startAnimation(inAnim);
		pendingAnimation = false;
	}

	/**
	 * Rebinds both panels from data on every call and replaces their click listeners, then shows
	 * one panel by install flag. Returns early before inflation or while GONE. Callers must have
	 * set data first; each caller here reaches it only after data is assigned.
	 */
	public void renderViews() {
		if (!inflated || getVisibility() == View.GONE) return;

		View state1 = findViewById(R.id.state_one);
		View activeIcon = findViewById(R.id.data_active_icon);
		View circle = findViewById(R.id.data_circle);
		ShimmerImageView iconView = findViewById(R.id.data_icon);
		ImageView dataImage = findViewById(R.id.data_image);
		TextView progressText = findViewById(R.id.data_progress_text);
		TextView statusText = findViewById(R.id.data_status_text);
		TextView subtitleText = findViewById(R.id.data_subtitle_text);
		LinearLayout appIcons = findViewById(R.id.app_icons);
		RoundedCornerView button = findViewById(R.id.action_button);
		TextView buttonText = findViewById(R.id.action_button_text);

		// SRC_IN keeps the background's shape and alpha but replaces its colour with the given
		// one.
		Drawable drawable = activeIcon.getBackground();
		drawable.setColorFilter(getContext()
				.getResources()
				.getColor(R.color.main_layout_background_color), PorterDuff.Mode.SRC_IN);

		drawable = circle.getBackground();
		drawable.setColorFilter(data.getAccentColor(), PorterDuff.Mode.SRC_IN);

		dataImage.setImageResource(data.getActiveIconId());

		progressText.setText(data.getFormattedProgress());
		statusText.setText(data.getHeadlineText());
		statusText.setTextColor(getContext().getResources().getColor(R.color.subtitle_info_text_color));

		subtitleText.setText(data.getDescriptionText());

		// Icons arrive asynchronously through renderAppIcons; without apps the row is hidden.
		if (data.hasApps()) {
			renderAppIcons(appIcons, data.getApps());
		} else {
			ViewUtils.setGone(appIcons);
		}

		iconView.startShimmer();

		buttonText.setText(data.getButtonText());
		button.setCardBackgroundColor(data.getAccentColor());
		// The listener reads the data field at click time, so it acts on whatever record is
		// current then. Click events are logged before the activity check, so they are sent even
		// when no activity is found.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppCompatActivity activity = findActivity(v.getContext());
				String eventName = buildEventName();
				com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(activity, eventName + "_click").log();
				EventLogger.logEvent(buildLeftScreenEventName());
				EventLogger.logScreen(getScreenName());

				if (activity != null) {
					Log.i("DataLayout", "onClick: " + data.getButtonText());
					Log.i("DataLayout", "onClick: " + data.getPackageName());

					if (activity instanceof ScreenHost)
						((ScreenHost) activity).hideAdView(R.id.native_ad_layout);

					Fragment fragment = PopupHelper.showConnectedPopup(activity.getSupportFragmentManager(), data, android.R.id.content, inConnectedView, false);
					if (fragment != null) {
						// The observer sees every lifecycle event but acts only on ON_DESTROY,
						// re-showing the native ad 500 ms after the popup goes away.
						fragment.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
							if (event == Lifecycle.Event.ON_DESTROY && activity instanceof ScreenHost) {
								((ScreenHost) activity).postDelayed(() -> ((ScreenHost) activity).showAdView(R.id.native_ad_layout, null), 500L);
							}

						});
					}
				}
			}
		});

		View state2 = findViewById(R.id.state_two);
		ImageView appIcon = findViewById(R.id.data_app_icon);
		TextView installAppText = findViewById(R.id.data_app_install_text);
		TextView installAppSubtitleText = findViewById(R.id.data_app_install_subtitle_text);
		RoundedCornerView installAppButton = findViewById(R.id.data_install_app_button);
		TextView installAppButtonText = findViewById(R.id.data_install_app_button_text);

		appIcon.setImageResource(data.getActiveIconId());

		installAppText.setText(data.getHeadlineText());
		installAppText.setTextColor(data.getAccentColor());

		installAppSubtitleText.setText(data.getDescriptionText());

		installAppButtonText.setText(data.getButtonText());
		installAppButton.setCardBackgroundColor(data.getAccentColor());
		// Logs the click whether or not a referrer intent was built; the activity starts only when
		// the intent is non-null.
		installAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = com.syvano.analytics.AnalyticsTracker.createReferrerIntent(view.getContext(), "LeftScreen_UseIt_Click", data.getPackageName());
				String eventName = buildLeftScreenEventName();
				com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(view.getContext(), eventName + "_click").log();
				if (intent != null) view.getContext().startActivity(intent);
			}
		});

		// Stops any running panel animation before the visibility below is set.
		state1.clearAnimation();
		state2.clearAnimation();

		// An installed card shows only state_two, whose button opens the app; otherwise only
		// state_one is shown.
		if (data.isInstalled()) {
			ViewUtils.setGone(state1);
			ViewUtils.setVisible(state2);
		} else {
			ViewUtils.setGone(state2);
			ViewUtils.setVisible(state1);
		}

		// Cleared only after a full render; the early return leaves a pending render still marked.
		pendingRender = false;
	}

	/**
	 * Runs on the background thread. It fetches icons for the first usedIconsCount apps and skips
	 * null icons and NullPointerException, so fewer icons than the count may appear.
	 * processedIcons is filled completely before the post, so the main thread gets the whole list.
	 * marginRight receives the extra spacing from renderAppIcons.
	 */
	private void loadAppIcons(int usedIconsCount, List<ApplicationInfo> appInfos, Context context, List<Drawable> processedIcons,
	                          int iconSize, int marginRight, float cornerRadius, LinearLayout container, boolean shouldAddMore, Resources res) {
		for (int i = 0; i < usedIconsCount; i++) {
			ApplicationInfo appInfo = appInfos.get(i);
			Drawable icon;

			try {
				icon = context.getPackageManager().getApplicationIcon(appInfo);
				if (icon == null) continue;
			} catch (NullPointerException npe) {
				continue;
			}

			processedIcons.add(icon);
		}

		mainHandler.post(() -> addAppIcons(processedIcons, context, iconSize, marginRight, cornerRadius, container, shouldAddMore, res));
	}

	/**
	 * Runs on the main thread. It clears the row again, so when several renders overlap, the last
	 * posted result is what stays. Each icon is an iconSize square with extraIconSize right
	 * margin, and the optional plus button uses the same box. The row is shown at the end.
	 */
	private static void addAppIcons(List<Drawable> icons, Context context,
	                                int iconSize, int extraIconSize, float iconCornerRadius,
	                                LinearLayout iconSpace,
	                                boolean needsPlusButton,
	                                Resources res) {
		iconSpace.removeAllViews();
		ViewGroup.MarginLayoutParams imageLayoutParams;
		for (Drawable icon : icons) {
			if (icon == null) continue;

			RoundedImageView appIconImageView = new RoundedImageView(context);
			imageLayoutParams = new ViewGroup.MarginLayoutParams(iconSize, iconSize);
			imageLayoutParams.rightMargin = extraIconSize;
			appIconImageView.setLayoutParams(imageLayoutParams);
			appIconImageView.setImageDrawable(icon);
			appIconImageView.setCornerRadius(iconCornerRadius);

			iconSpace.addView(appIconImageView);
		}

		if (needsPlusButton) {
			ImageView extraButton = new ImageView(context);
			imageLayoutParams = new ViewGroup.MarginLayoutParams(iconSize, iconSize);
			imageLayoutParams.rightMargin = extraIconSize;
			extraButton.setLayoutParams(imageLayoutParams);
			extraButton.setPadding(res.getDimensionPixelSize(R.dimen.select_app_button_padding), 0,
					res.getDimensionPixelSize(R.dimen.select_app_button_padding), 0);
			extraButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_white_plus));
			extraButton.setBackground(ContextCompat.getDrawable(context, R.drawable.select_apps_background));

			iconSpace.addView(extraButton);
		}

		ViewUtils.setVisible(iconSpace);
	}

	/**
	 * At density 2.0 the margin is 13px (13.4 truncated), icons are 50px and the corner radius is
	 * 10px.
	 */
	private void renderAppIcons(LinearLayout iconSpace, List<ApplicationInfo> apps) {
		List<Drawable> processedIcons = new ArrayList<>();
		iconSpace.removeAllViews();

		iconSpace.setVisibility(View.VISIBLE);
		Context context = iconSpace.getContext();
		Resources res = context.getResources();
		int extraIconSize = (int) dpToPx(6.7f);
		int iconSize = (int) dpToPx(25f);
		float iconCornerRadius = dpToPx(5f);

		// Add only a maximum of 4 icons; a plus button stands for the rest
		int usedIconsCount = 4;
		boolean shouldAddMore = apps.size() > usedIconsCount;
		if (!shouldAddMore) {
			usedIconsCount = apps.size();
		}

		// The lambda may capture only effectively final locals, and usedIconsCount is reassigned
		// above.
		int finalUsedIconsCount = usedIconsCount;
		boolean finalShouldAddMore = shouldAddMore;
		backgroundHandler.post(() -> loadAppIcons(finalUsedIconsCount, apps, context, processedIcons, iconSize, extraIconSize, iconCornerRadius, iconSpace, finalShouldAddMore, res));
	}

	/**
	 * Builds the launcher card; the install flag is a snapshot taken now, and setInstalled updates
	 * it later.
	 */
	public static Data createLauncherData(Context context) {
		int accentColor = context.getResources().getColor(R.color.launcher_accent_color);

		String title = context.getString(R.string.apps_header_text_launcher);
		String subtitle = context.getString(R.string.data_layout_subtitle_text_launcher);
		String headingText = context.getString(R.string.data_layout_headline_text_launcher);
		String buttonText = context.getString(R.string.data_button_text_launcher);
		String packageName = "mobi.bgn.launcher";

		// The subtitle goes in as a plain SpannableString with no colour span.
		SpannableString headingSpannable = new SpannableString(subtitle);
		return new Data(R.drawable.ic_data_launcher,
				0,
				accentColor,
				R.color.launcher_accent_color,
				null,
				R.string.app_title_launcher,
				title,
				headingSpannable,
				headingText,
				buttonText,
				"Optimize",
				packageName,
				isAppInstalled(context, packageName), true);
	}

	/**
	 * Same shape as the launcher factory, with its own strings, colour, icon and fixed package.
	 */
	public static Data createDnsChangerData(Context context) {
		int accentColor = context.getResources().getColor(R.color.dns_transparent_color);

		String title = context.getString(R.string.apps_header_text_dns_changer);
		String subtitle = context.getString(R.string.data_layout_subtitle_text_dns_changer);
		String headingText = context.getString(R.string.data_layout_headline_text_dns_changer);
		String buttonText = context.getString(R.string.data_button_text_dns_changer);

		String packageName = "com.valsalor.dnschanger";

		SpannableString headingSpannable = new SpannableString(subtitle);
		return new Data(
				R.drawable.ic_data_dns_changer,
				0,
				accentColor,
				R.color.dns_transparent_color,
				null,
				R.string.app_title_dns_changer,
				title,
				headingSpannable,
				headingText,
				buttonText,
				"Tune",
				packageName,
				isAppInstalled(context, packageName), true);
	}

	/**
	 * The packageName argument only feeds the confirm text, chooses whether accent-coloured
	 * confirm text is appended, and sets the final flag (true when empty). The card's own package
	 * is always the fixed one in packageName2.
	 */
	public static Data createNetOptimizerData(Context context, String packageName) {
		boolean hasPackage = !TextUtils.isEmpty(packageName);

		int accentColor = context.getResources().getColor(R.color.notification_red_color);

		String title = context.getString(R.string.apps_header_text_net_optimizer);
		String headingText = context.getString(R.string.data_layout_subtitle_text_net_optimizer);
		String confirmHeaderText = context.getString(R.string.data_layout_confirm_text_net_optimizer, packageName);
		String discussionTitle = context.getString(R.string.data_layout_subtitle_text_net_optimizer);

		String buttonText = context.getString(R.string.data_button_text_net_optimizer);

		String packageName2 = "com.valsalor.netoptimizer";

		SpannableString headingSpannable = hasPackage ?
				new SpannableBuilder.Builder(headingText)
						.color(accentColor)
						.append(confirmHeaderText) :
				new SpannableString(headingText);

		return new Data(R.drawable.ic_data_netoptimizer,
				0,
				accentColor,
				R.color.notification_red_color,
				null,
				R.string.app_title_net_optimizer,
				title,
				headingSpannable,
				discussionTitle,
				buttonText,
				"Accelerate",
				packageName2,
				isAppInstalled(context, packageName2),
				TextUtils.isEmpty(packageName));
	}

	/**
	 * The argument only sets the final flag; the card always uses its fixed package, for which
	 * getEventPrefix and getEventCode have no case, so its event names get empty segments.
	 */
	public static Data createGamingVpnData(Context context, String packageName) {
		int accentColor = context.getResources().getColor(R.color.gaming_vpn_color);

		String title = context.getString(R.string.apps_header_text_gaming_vpn);
		String headingText = context.getString(R.string.data_layout_headline_text_gaming_vpn);
		String buttonText = context.getString(R.string.data_button_text_gaming_vpn);

		SpannableString headingSpannable = new SpannableString(headingText);
		return new Data(R.drawable.ic_data_gaming_vpn,
				0,
				accentColor,
				R.color.gaming_vpn_color,
				null,
				R.string.app_title_gaming_vpn,
				title,
				headingSpannable,
				headingText,
				buttonText,
				"Optimize",
				"mobi.bgn.gamingvpn", isAppInstalled(context, "mobi.bgn.gamingvpn"),
				TextUtils.isEmpty(packageName));
	}

	/**
	 * Counts a package as installed only if it has a launch intent; an installed package with no
	 * launcher activity reads as not installed.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.getLaunchIntentForPackage(packageName) != null;
	}

	/**
	 * The app list starts empty, so the count formatted into the heading pattern is 0, the
	 * appInfos.size() == 0 flag is true, and the same empty list is passed into Data.
	 */
	public static Data createAppLockData(Context context) {
		List<ApplicationInfo> appInfos = new ArrayList<>(0);

		int accentColor = context.getResources().getColor(R.color.app_lock_accent_color);

		String pattern = context.getString(R.string.app_lock_locked_apps_message);
		String headingText = context.getString(R.string.data_layout_headline_text_app_lock);
		String headingPattern = context.getString(R.string.data_layout_headline_pattern_text_app_lock, appInfos.size());
		String buttonText = context.getString(R.string.data_button_text_app_lock);
		String title = context.getString(R.string.apps_header_text_app_lock);

		String packageName = "com.martianmode.applock";

		SpannableString headingSpannable = new SpannableBuilder.Builder(headingText)
				.color(accentColor)
				.append(headingPattern);

		return new Data(R.drawable.ic_data_applock,
				0,
				accentColor,
				R.color.app_lock_accent_color,
				null,
				R.string.app_title_app_lock,
				pattern,
				headingSpannable,
				title,
				buttonText,
				"Secure",
				packageName, isAppInstalled(context, packageName), appInfos.size() == 0, appInfos);
	}

	/**
	 * Same pattern as createAppLockData: an empty list, so both formatted counts are 0 and the
	 * empty-list flag is true.
	 */
	public static Data createGameBoosterData(Context context) {
		List<ApplicationInfo> appInfos = new ArrayList<>(0);

		int accentColor = context.getResources().getColor(R.color.game_booster_accent_color);

		String pattern = context.getString(R.string.game_booster_locked_apps_message);
		String subtitle = context.getString(R.string.data_layout_subtitle_text_game_booster, appInfos.size());
		String headingPattern = context.getString(R.string.data_layout_headline_pattern_text_game_booster, appInfos.size());
		String headingText = context.getString(R.string.data_layout_headline_text_game_booster);
		String buttonText = context.getString(R.string.data_layout_button_text_game_booster);

		String packageName = "com.valsalor.gamebooster3";

		SpannableString headingSpannable = new SpannableBuilder.Builder(subtitle)
				.color(accentColor)
				.append(headingPattern);

		return new Data(R.drawable.ic_data_gamebooster,
				0,
				accentColor,
				R.color.game_booster_accent_color,
				null,
				R.string.app_title_game_booster,
				pattern,
				headingSpannable,
				headingText,
				buttonText,
				"Optimize",
				packageName, isAppInstalled(context, packageName), appInfos.size() == 0, appInfos);
	}
}
