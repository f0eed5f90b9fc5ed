/*
 * Opens a cross-promotion short link by resolving its redirect over HTTP and launching the intent
 * it points to. openWithFilter checks the activity, the link and connectivity, then
 * openWithProgress schedules a delayed progress overlay and a timeout that hides it.
 * openWithProgress then runs openPromotionUrl on a background thread. That call performs a GET
 * with redirects turned off and reads the Location header of a 302. It turns that header into an
 * intent limited to browsable targets and posts handleRedirect to the main thread, which starts
 * the intent unless the filter claims it. Outcomes reach the optional callback through small
 * report helpers that skip a null callback.
 */
package com.syvano.core.crosspromotions;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import app.consent.NetworkUtils;
import network.ApiConfig;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.ClipboardHelper;
import com.syvano.core.R;
import com.syvano.utils.AppUtils;
import com.syvano.utils.NullableChain;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

import util.Callback;
import util.Logger;
import util.SdkVersions;
import util.ValueHolder;

/**
 * Holds only static state: the lazily built API, the cached user agent, and the link-logging and
 * tint settings.
 */
public class CrossPromotion {
    private static final String TAG = "y";
    /**
     * Created on first use by getApi and reused for later calls.
     */
    private static CrossPromotionApi api;
    /**
     * Filled on the first getUserAgent call; later calls return the cached string.
     */
    private static String userAgent;
    /**
     * When true, handleRedirect copies the promotion id, link and name to the clipboard.
     */
    private static final AtomicBoolean linkLoggingEnabled = new AtomicBoolean(false);
    /**
     * Zero means no tint: addProgressOverlay only tints when this is non-zero.
     */
    private static int tintColor = 0;

    private static void onNoInternet(Callback<Void> callback) {
        callback.onFailure("No internet connection.", null);
    }

    /**
     * Boxes the flags so the NullableChain map step can carry them as an Integer.
     */
    private static Integer getWindowFlags(WindowManager.LayoutParams params) {
        return params.flags;
    }

    /**
     * Builds a full-screen progress overlay as a separate window view. It is added only if the
     * shared flag still allows it when checked under the lock.
     */
    private static void addProgressOverlay(BgnBaseActivity activity, boolean hasTransparentBackground, Object lock, ValueHolder<Boolean> shouldCreateProgressHolder, ValueHolder<View> progressViewHolder) {
        final WindowManager wm = activity.getWindowManager();
        final View progressView =
                LayoutInflater.from(activity).inflate(R.layout.cross_promotion_progress, null, false);

        // Adjust the tint from the indeterminate drawable.
        final ProgressBar bar = progressView.findViewById(R.id.progress_bar);
        // Only the indeterminate drawable is tinted, and only when the SdkVersions.L check passes,
        // a bar exists and a tint is set.
        if (SdkVersions.L && bar != null && tintColor != 0) {
            AppUtils.consumeIfNonNull(bar.getIndeterminateDrawable(), CrossPromotion::applyTint);
        }

        // Match-parent application window in a transparent format, sized to cover the activity.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION, 0,
                PixelFormat.TRANSPARENT);

        // Copies the activity window's flags, falling back to 0 when there is no window or no
        // attributes. This way the overlay keeps the same window behaviour.
        int windowFlags = NullableChain.of(activity.getWindow()).map(Window::getAttributes)
                .map(CrossPromotion::getWindowFlags).orElse(0);
        // Reads the decor view's system UI visibility, again with a fallback of 0, so the overlay
        // keeps the same system bar state.
        int nextFlags = NullableChain.of(activity.getWindow()).map(Window::getDecorView)
                .map(View::getSystemUiVisibility).orElse(0);

        params.flags = windowFlags;
        progressView.setSystemUiVisibility(nextFlags);

        // The transparent variant drops the in-screen layout flag and removes dimming. It also
        // switches to a translucent pixel format.
        if (hasTransparentBackground) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            params.dimAmount = 0f;
            params.format = PixelFormat.TRANSLUCENT;
        }

        boolean createProgress;
        // Reads the flag that the hide runnable clears under the same monitor. If hiding has
        // already begun, the overlay is never added.
        synchronized (lock) {
            createProgress = shouldCreateProgressHolder.getValue();
        }

        // All inflation and setup above is discarded on this path; nothing has been attached yet.
        if (!createProgress) return;

        try {
            // Attach and detach hooks bound the overlay's life: a removal is scheduled on attach
            // and cancelled on detach.
            progressView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                private void removeView(View view, WindowManager windowManager) {
                    if (view != null && ViewCompat.isAttachedToWindow(view)) {
                        try {
                            windowManager.removeViewImmediate(view);
                        } catch (Exception ignored) {}
                    }
                }

                // A single Runnable instance, so the same object that was scheduled can be
                // cancelled later.
                final Runnable removeRunnable = () -> removeView(progressView, wm);

                // Ten seconds after attaching, the overlay removes itself even if no hide call
                // arrives.
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Remove the view after the timeout.
                    AppUtils.runOnMainThreadDelayed(10000L, removeRunnable);
                }

                // Cancels the pending removal and unregisters the listener, so a view that was
                // removed early leaves nothing scheduled.
                @Override
                public void onViewDetachedFromWindow(View v) {
                    AppUtils.removeFromMainThread(removeRunnable);
                    v.removeOnAttachStateChangeListener(this);
                }
            });
            // Stored only after addView succeeds, so the hide runnable sees a view only if one is
            // really on screen.
            wm.addView(progressView, params);

            progressViewHolder.setValue(progressView);
        } catch (Exception e) {
            Log.e(TAG, "Exception while adding progress view.", e);
        }
    }

    private static void onRedirectError(Exception e, Callback<Void> callback) {
        callback.onFailure("Exception while redirecting after response.", e);
    }

    /**
     * The report helpers pass a fixed message and the optional exception to onFailure, and do
     * nothing when the callback is null.
     */
    private static void reportRedirectError(Callback<Void> callback, Exception e) {
        AppUtils.consumeIfNonNull(callback, c -> onRedirectError(e, c));
    }

    private static void onRedirectSuccess(Callback<Void> callback) {
        callback.onSuccess(null);
    }

    /**
     * Runs on the main thread after a Location header has been parsed into an intent.
     */
    private static void handleRedirect(BgnBaseActivity activity, String promoLink, AppUtils.Mapper<Intent, Boolean> filter, Intent deepLink, Callback<Void> callback) {
        // Copied text is the id, the link and the name, separated by tabs. A clipboard failure
        // doesn't stop the redirect.
        if (linkLoggingEnabled.get()) {
            // Copy the link to the clipboard.
            try {
                ClipboardHelper.getInstance(activity.getApplicationContext()).copyToClipboard("link data",
                        getPromotionId(promoLink) + "\t" + promoLink + "\t" +
                                getPromotionName(promoLink));
            } catch (Exception ignored) {
                // Silent fail.
            }
        }

        // A filter returning true takes over the intent, so it is not started here, and success is
        // still reported.
        if (filter == null || !filter.apply(deepLink)) {
            // Redirecting on success.
            try {
                activity.startActivity(deepLink);
            } catch (Exception e) {
                // Failed to start the activity.
                Log.e(TAG,
                        "Exception while redirecting after response.", e);
                // If starting the intent fails, the original short link is opened with
                // AppUtils.openLink, and then the error is reported.
                AppUtils.openLink(activity, promoLink, true);
                activity.postOnMainThread(() -> reportRedirectError(callback, e));
                return;
            }
        }
        // Reached when the intent started or the filter took it.
        AppUtils.consumeIfNonNull(callback, c -> onRedirectSuccess(c));
    }

    private static void onRedirectFailure(Exception e, Callback<Void> callback) {
        callback.onFailure("Exception while redirecting after response.", e);
    }

    private static void reportRedirectFailure(Callback<Void> callback, Exception e) {
        AppUtils.consumeIfNonNull(callback, c -> onRedirectFailure(e, c));
    }

    private static void onActivityDestroyed(Callback<Void> callback) {
        callback.onFailure("Activity is destroyed after the response.", null);
    }

    private static void reportActivityDestroyed(Callback<Void> callback) {
        AppUtils.consumeIfNonNull(callback, c -> onActivityDestroyed(c));
    }

    private static void onRedirectMessage(String errorMsg, Callback<Void> callback) {
        callback.onFailure(errorMsg, null);
    }

    private static void reportRedirectMessage(Callback<Void> callback, String errorMsg) {
        AppUtils.consumeIfNonNull(callback, c -> onRedirectMessage(errorMsg, c));
    }

    private static void onStatusError(Exception e, Callback<Void> callback) {
        callback.onFailure("Exception occurred while getting redirect status.", e);
    }

    private static void reportStatusError(Callback<Void> callback, Exception e) {
        AppUtils.consumeIfNonNull(callback, c -> onStatusError(e, c));
    }

    /**
     * Blocking network call, so it must run off the main thread; openWithProgress starts it
     * through AppUtils.runAsync.
     */
    private static void openPromotionUrl(String promoLink, BgnBaseActivity activity, Runnable hideProgress, AppUtils.Mapper<Intent, Boolean> filter, Callback<Void> callback) {
        boolean reportedSuccess = false;
        try {
            Logger.log(TAG, "Opening cross promotion with URL: " + promoLink);
            // The client does not follow redirects, so a 302 response comes back here instead of
            // being followed.
            Response<Void> response = getApi().resolveRedirect(promoLink, getUserAgent(activity)).execute();
            hideProgress.run();
            // Only HTTP 302 counts as a resolved promotion. Any other code goes to the "Location
            // not found" failure with the code and message.
            if (response != null && response.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String finalUrl = response.headers().get("Location");
                // Promotion URL found.
                // The response arrives on a background thread, by which time the activity may be
                // finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Start the promotion with the location extracted.
                    try {
                        // Flags 0 parses the Location value as a plain URI, with no intent-URI
                        // scheme handling.
                        Intent deepLink = Intent.parseUri(finalUrl, 0);
                        // The parsed intent is narrowed before it is posted for launch.
                        restrictToBrowsableTargets(deepLink);
                        // There's a valid deep link.
                        activity.postOnMainThread(() -> handleRedirect(activity, promoLink, filter, deepLink, callback));
                        // Set only when a launch has been posted; the finally block logs a warning
                        // on every other path.
                        reportedSuccess = true;
                    } catch (Exception e) {
                        // Invalid URI.
                        Log.e(TAG, "Exception while redirecting after response.", e);
                        AppUtils.openLink(activity, promoLink, true);
                        activity.postOnMainThread(() -> reportRedirectFailure(callback, e));
                    }
                } else {
                    // Failed to handle the response from activity destroyed state.
                    AppUtils.runOnMainThread(() -> reportActivityDestroyed(callback));
                }
            } else {
                // Failed to get the location.
                String errorMsg = "Location not found. Code: " + response.code() + ", message: " + response.message();
                Log.w(TAG, errorMsg);
                // Callbacks are posted to the main thread, because this method runs on a
                // background thread.
                activity.postOnMainThread(() -> reportRedirectMessage(callback, errorMsg));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting redirect status.", e);
            // Covers failures of the request itself, including an exception thrown while reading
            // the response.
            activity.postOnMainThread(() -> reportStatusError(callback, e));
        } finally {
            // Runs on every path, so the overlay is hidden even when the request throws.
            hideProgress.run();

            // The promotion failed to execute.
            if (!reportedSuccess) {
                Logger.logWarning(TAG, "Failed to open the cross promotion with URL: " + promoLink);
            }
        }
    }

    /**
     * Limits which activity can receive the parsed intent. It may only resolve to activities in
     * the browsable category, with no explicit component or selector. It also grants no URI read,
     * write, persistable or prefix permissions.
     */
    private static void restrictToBrowsableTargets(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }

    /**
     * SRC_ATOP keeps the drawable's alpha while replacing its colour with tintColor.
     */
    private static void applyTint(Drawable drawable) {
        drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));
    }

    private static void onMissingUrl(Callback<Void> callback) {
        callback.onFailure("Activity or the URL is null.", null);
    }

    private static void onNotPageLink(Callback<Void> callback) {
        callback.onFailure("The URL does not contain \"page.link\" in its redirection. Performing auto redirect.", null);
    }

    /**
     * Performs the redirect from the short link URL.
     *
     * @param activity  {@link BgnBaseActivity} The activity that performs the redirect.
     * @param promoLink {@link String} The short link URL.
     */
    public static void openCrossPromotion(BgnBaseActivity activity, String promoLink, @Nullable Callback<Void> callback) {
        // Passes a null filter, so every resolved intent is started.
        openWithFilter(activity, promoLink, callback, null);
    }

    /**
     * Performs the redirect from the short link URL.
     *
     * @param activity  {@link BgnBaseActivity} The activity that performs the redirect.
     * @param promoLink {@link String} The short link URL.
     */
    public static void openWithFilter(BgnBaseActivity activity, String promoLink, @Nullable Callback<Void> callback, @Nullable AppUtils.Mapper<Intent, Boolean> filter) {
        // Checks run in order and each one ends the call: missing input, then a link without the
        // expected host substring, then no connectivity.
        if (activity == null || TextUtils.isEmpty(promoLink)) {
            AppUtils.consumeIfNonNull(callback, c -> onMissingUrl(c));
            return;
        }
        // A link without the expected host is reported as a failure and then still opened directly
        // through AppUtils.openLink.
        if (!promoLink.contains("links.example")) {
            // There's something wrong with the URL.
            AppUtils.consumeIfNonNull(callback, c -> onNotPageLink(c));
            AppUtils.openLink(activity, promoLink, true);
            return;
        }

        if (!NetworkUtils.Companion.isConnected(activity)) {
            // No internet connection.
            AppUtils.consumeIfNonNull(callback, c -> onNoInternet(c));
            // After reporting no connection, the same callback also receives onCancel.
            AppUtils.consumeIfNonNull(callback, Callback::onCancel);
            return;
        }

        // Uses the opaque overlay variant; this entry point never passes true.
        openWithProgress(activity, promoLink, false, callback, filter);
    }

    /**
     * Progress state is shared between the add runnable, the hide runnable and the background
     * request, through value holders and one monitor.
     */
    private static void openWithProgress(BgnBaseActivity activity, String promoLink, boolean hasTransparentBackground, @Nullable Callback<Void> callback, @Nullable AppUtils.Mapper<Intent, Boolean> filter) {
        final ValueHolder<View> progressViewHolder = new ValueHolder<>();
        // Starts as true; the hide runnable clears it so a late add does nothing.
        final ValueHolder<Boolean> shouldCreateProgressHolder = new ValueHolder<>(true);
        final Object monitor = new Object();

        // Built once so that the hide runnable can remove this exact instance from the main-thread
        // queue.
        final Runnable addProgressViewRunnable = () -> addProgressOverlay(activity, hasTransparentBackground, monitor, shouldCreateProgressHolder, progressViewHolder);

        final Runnable hideProgressRunnable = new Runnable() {

            // Removes the overlay if it is attached, then cancels the pending add and this
            // runnable's own timeout post.
            private void removeProgress(ValueHolder<View> progressViewHolder, BgnBaseActivity activity, Runnable addProgressViewRunnable) {
                // Remove the progress overlay from the window.
                View view = AppUtils.takeValue(progressViewHolder, true);
                if (view != null && ViewCompat.isAttachedToWindow(view)) {
                    try {
                        activity.getWindowManager().removeView(view);
                    } catch (Exception e) {
                        AppUtils.asException(e);
                    }
                }

                // Needed when the request finishes before the 200 ms add fires; otherwise the add
                // would still run later.
                activity.removeFromMainThread(addProgressViewRunnable);
                activity.removeFromMainThread(this);
            }

            @Override
            public void run() {
                // Clearing the flag first, under the monitor, means an add racing on the main
                // thread will see false.
                synchronized (monitor) {
                    shouldCreateProgressHolder.setValue(false);
                }

                // View removal must happen on the main thread, while the caller may be the
                // background request.
                AppUtils.runOnMainThread(() -> removeProgress(progressViewHolder, activity, addProgressViewRunnable));
            }
        };

        // Waits 200 ms before adding the overlay, so a response that arrives sooner never shows a
        // spinner.
        activity.postDelayedOnMainThread(addProgressViewRunnable, 200L);
        // Fallback hide after 10000 ms, in case the request neither returns nor throws.
        activity.postDelayedOnMainThread(hideProgressRunnable, 10000L);

        // The request runs off the main thread; the overlay runnables are already queued by then.
        AppUtils.runAsync(() -> openPromotionUrl(promoLink, activity, hideProgressRunnable, filter, callback));
    }

    /**
     * Returns a display name for the first known host prefix found in the URL, checked in the
     * order listed. A null or unmatched URL gives an empty string.
     */
    private static String getPromotionName(String url) {
        if (url == null) return "";
        if (url.contains("https://applocker.example")) return "App Locker";
        if (url.contains("https://gamebooster.example")) return "Game Booster";
        if (url.contains("https://launcher.example")) return "Home Launcher";
        if (url.contains("https://cyberguardvpn.example")) return "Drateza VPN";
        if (url.contains("https://dnschanger.example")) return "DNS Changer";
        if (url.contains("https://gamingvpn.example")) return "Gaming VPN";
        if (url.contains("https://netoptimizer.example")) return "Net Optimizer";
        return "";
    }

    /**
     * Lazily creates the API used to resolve the promotion redirects.
     *
     * @return {@link CrossPromotionApi} instance.
     */
    private static CrossPromotionApi getApi() {
        // Checked without locking, so two first calls at the same time can each build a client.
        if (api != null) return api;

        // The base URL is only a placeholder, because each call passes its full address through
        // @Url.
        api = new Retrofit.Builder()
                .baseUrl("https://dummy.url/")
                .client(ApiConfig.newClientBuilder()
                        .followRedirects(false)
                        .build())
                .build()
                .create(CrossPromotionApi.class);
        return api;
    }

    /**
     * A single GET whose full URL and user-agent header are supplied per call; the Void body is
     * never read.
     */
    private interface CrossPromotionApi {
        @GET
        Call<Void> resolveRedirect(@Url String url, @Header("user-agent") String userAgent);
    }

    /**
     * Returns the cached string once set, otherwise it asks the platform for the default user
     * agent.
     */
    private static String getUserAgent(Context context) {
        // On API 17 and above the static WebSettings lookup is used; older versions read the user
        // agent from a new WebView.
        if (Build.VERSION.SDK_INT >= 17 && TextUtils.isEmpty(userAgent)) {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } else if (TextUtils.isEmpty(userAgent)) {
            userAgent = new WebView(context).getSettings().getUserAgentString();
        }
        return userAgent;
    }

    /**
     * Takes the last path segment and drops everything up to the first underscore. For example
     * "a/b/7_summer" gives "summer", and "a/b/summer" gives "summer" because indexOf returns -1
     * and adding 1 gives 0.
     */
    private static String getPromotionId(String url) {
        if (!TextUtils.isEmpty(url)) {
            int lastSlashIndex = url.lastIndexOf("/");
            if (lastSlashIndex != -1 && lastSlashIndex < url.length()) {
                String id = url.substring(lastSlashIndex + 1);
                // A segment with no underscore is kept whole; a URL ending in "/" yields an empty
                // id.
                id = id.substring(id.indexOf("_") + 1);
                return id;
            }
        }

        return "";
    }
}
