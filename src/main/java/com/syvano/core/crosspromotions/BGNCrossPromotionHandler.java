/*
 * Opens a promoted app's short link. URLs without "page.link" are opened directly. Other URLs are
 * fetched on a background thread with redirects disabled, and a 302 Location header is turned into
 * a browsable intent that is started on the UI thread. While the request runs, a full-screen
 * progress overlay is added to the activity's window after 200 ms and taken down when the response
 * arrives or after 10 s; a shared lock and flag stop the add step if removal already ran. Outcomes
 * reach the optional ResultCallback through small report/log helpers, and a completed redirect
 * records the target package.
 */
package com.syvano.core.crosspromotions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.syvano.core.LinkDataLogger;
import com.syvano.core.R;
import com.syvano.core.ResumableActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

import utils.ConnectionChecker;
import utils.CoreUtils;
import utils.Holder;
import utils.Logger;
import utils.Maybe;
import utils.PlatformInfo;
import utils.ResultCallback;

import network.HttpClientProvider;

public class BGNCrossPromotionHandler {
    private static final String TAG = "BGNCrossPromotionHandler";
    /**
     * Maps package name to short-link base. The same pairs are written out again in
     * getPackageForUrl and getAppName, so all three must be changed together.
     */
    private static final Map<String, String> redirectLinks;
    /**
     * Starts false; when true, handleRedirectResult logs the link id, URL and app name before
     * starting the intent.
     */
    private static final AtomicBoolean trackingEnabled;
    /**
     * Spinner tint; 0 keeps the drawable's own colour, because the add step skips tinting when it
     * is 0.
     */
    private static int progressColor = 0x0;
    /**
     * Built lazily by getRedirectService and reused for every later request.
     */
    private static EmptyRedirectInterface redirectService;

    /**
     * Cached by getUserAgent so the default WebView user agent is looked up once per process
     * unless it comes back empty.
     */
    private static String userAgent;

    static {
        redirectLinks = new HashMap<>();
        redirectLinks.put("com.example.applock", "https://locker-app.page.link.example");
        redirectLinks.put("com.example.launcher", "https://launcher-app.page.link.example");
        redirectLinks.put("com.example.dnschanger", "https://dns-app.page.link.example");
        redirectLinks.put("com.example.netoptimizer", "https://optimizer-app.page.link.example");
        redirectLinks.put("com.example.gamebooster3", "https://booster-app.page.link.example");
        redirectLinks.put("com.example.gamingvpn", "https://gaming-vpn-app.page.link.example");
        redirectLinks.put("com.example.hypervpn", "https://guard-vpn-app.page.link.example");
        redirectLinks.put("photo.vault.hide.safe.secret.gallery", "https://vault-app.page.link.example");
        trackingEnabled = new AtomicBoolean(false);
    }

    /**
     * Passes no intent hook, so the default path in handleRedirectResult starts the browse intent
     * itself.
     */
    public static void openCrossPromotion(ResumableActivity activity, String urlToRedirectTo, @Nullable ResultCallback<Void> callback) {
        openCrossPromotionWithCallbacks(activity, urlToRedirectTo, callback, null);
    }

    /**
     * The holder, flag and lock are shared by the add runnable, the remove runnable and the worker
     * thread, so whichever runs first decides whether the overlay ever appears. The only caller in
     * this class passes opaque as false.
     */
    @SuppressLint("InflateParams")
    private static void openWithProgress(ResumableActivity activity, String urlToRedirectTo, boolean opaque, @Nullable ResultCallback<Void> callback, @Nullable CoreUtils.Function<Intent, Boolean> onHandleIntentResponse) {
        Holder<View> viewHolder = new Holder<>();
        // Starts true; the remove runnable clears it, so an add that has not run yet will bail
        // out.
        Holder<Boolean> addProgressViewFlag = new Holder<>(true);

        Object progressLock = new Object();

        Runnable addProgressViewRunnable = () -> {
            WindowManager windowManager = activity.getWindowManager();
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated with no parent because the WindowManager becomes its parent in addView.
            View progressRoot = inflater.inflate(R.layout.cross_promotion_progress, null, false);
            ProgressBar progressBar = progressRoot.findViewById(R.id.progress_bar);

            // Tinting needs platform support, a found ProgressBar and a non-zero progressColor.
            if (PlatformInfo.tintSupported && progressBar != null && progressColor != 0)
                CoreUtils.ifNotNull(progressBar.getIndeterminateDrawable(), BGNCrossPromotionHandler::tintDrawable);

            // Full-screen application window with flags 0 and a transparent format; the flags are
            // replaced just below.
            WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    0,
                    PixelFormat.TRANSPARENT);

            // Copies the host window's flags so the overlay matches it, for example staying
            // fullscreen; 0 when the activity has no window.
            int currentWindowFlags = Maybe.of(activity.getWindow())
                    .map(Window::getAttributes)
                    .map(BGNCrossPromotionHandler::getWindowFlags)
                    .orElse(0);

            // Copies the decor view's system UI visibility so bars do not reappear when the
            // overlay takes focus.
            int systemUIFlags = Maybe.of(activity.getWindow())
                    .map(Window::getDecorView)
                    .map(View::getSystemUiVisibility)
                    .orElse(0);

            layoutParam.flags = currentWindowFlags;
            progressRoot.setSystemUiVisibility(systemUIFlags);

            // The opaque variant drops FLAG_LAYOUT_IN_SCREEN, disables dimming and switches to a
            // translucent format.
            if (opaque) {
                layoutParam.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                layoutParam.dimAmount = 0.0f;
                layoutParam.format = PixelFormat.TRANSLUCENT;
            }

            // Read under the lock: if the response arrived within 200 ms, the remove runnable has
            // already cleared the flag and no overlay is added.
            boolean shouldAdd;
            synchronized (progressLock) {
                shouldAdd = addProgressViewFlag.get();
            }

            if (!shouldAdd)
                return;

            // The listener is attached before addView so its attach callback runs and schedules
            // the forced 10-second removal; viewHolder is set only after a successful add.
            try {
                progressRoot.addOnAttachStateChangeListener(new DetachListener(progressRoot, windowManager));
                windowManager.addView(progressRoot, layoutParam);
                viewHolder.set(progressRoot);
            } catch (Exception e) {
                Log.e(TAG, "Exception while adding progress view.", e);
            }
        };

        Runnable removeProgressViewRunnable = new Runnable() {
            private void removeProgressViewInternal() {
                // Null when the add step was skipped or addView threw, since viewHolder is only
                // filled after a successful add.
                View progressRoot = CoreUtils.takeValue(viewHolder, true);
                if (progressRoot != null && ViewCompat.isAttachedToWindow(progressRoot)) {
                    try {
                        activity.getWindowManager().removeView(progressRoot);
                    } catch (Exception e) {
                        CoreUtils.handleException(e);
                    }
                }

                // Cancels the pending 200 ms add and the 10 s timeout so neither fires after
                // removal.
                activity.removeCallbacks(addProgressViewRunnable);
                activity.removeCallbacks(this);
            }

            @Override
            public void run() {
                // The flag is cleared under the lock on the calling thread, which may be the
                // worker, while the view itself is removed on the main thread.
                synchronized (progressLock) {
                    addProgressViewFlag.set(false);
                }

                CoreUtils.runOnMainThread(this::removeProgressViewInternal);
            }
        };

        // A 200 ms delay means fast responses show no overlay; the 10 s post removes it if the
        // request hangs.
        activity.postDelayed(addProgressViewRunnable, 200L);
        activity.postDelayed(removeProgressViewRunnable, 10000L);
        // execute() blocks, so the request must run off the main thread.
        CoreUtils.runInBackground(() -> performRedirect(urlToRedirectTo, activity, removeProgressViewRunnable, onHandleIntentResponse, callback));
    }

    /**
     * Boxes the flags so Maybe.map can return them.
     */
    private static Integer getWindowFlags(WindowManager.LayoutParams params) {
        return params.flags;
    }

    /**
     * A parsed URI can name an explicit component, a selector or URI grant flags; clearing these
     * and adding CATEGORY_BROWSABLE limits the intent to activities that accept browser links,
     * with no URI permissions granted.
     */
    private static Intent restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }

    private static void tintDrawable(Drawable indeterminateDrawable) {
        indeterminateDrawable.setColorFilter(new PorterDuffColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Runs on the background thread. executed becomes true only once the browse intent has been
     * handed to the UI thread.
     */
    private static void performRedirect(String urlToRedirectTo, ResumableActivity activity, Runnable removeProgressView, @Nullable CoreUtils.Function<Intent, Boolean> onHandleIntentResponse, @Nullable ResultCallback<Void> callback) {
        boolean executed = false;
        try {
            Logger.debug(TAG, "Opening cross promotion with URL: " + urlToRedirectTo);
            // With redirects disabled in the client, the 302 and its Location header come back
            // here instead of being followed.
            Response<Void> resp = getRedirectService().redirect(urlToRedirectTo, getUserAgent(activity)).execute();

            // The overlay is removed as soon as any response arrives; the finally block repeats
            // the call for the exception paths.
            removeProgressView.run();
            // Only 302 counts as a redirect; 301, 307 or 200 fall to the else branch and are
            // reported through onError.
            if (resp != null && resp.code() == 302) {
                String redirectLink = resp.headers().get("Location");

                // Starting an intent from a finishing or destroyed activity is avoided; the
                // callback is reached through the main thread instead of the activity.
                if (activity.isFinishing() || activity.isDestroyed())
                    CoreUtils.runOnMainThread(() -> reportActivityDestroyed(callback));
                else {
                    try {
                        // Flags 0 means the Location value is parsed as a plain URI or an intent:
                        // URI.
                        Intent openBrowseIntent = restrictToBrowsable(Intent.parseUri(redirectLink, 0));

                        // The rest of the operations run on the main thread.
                        activity.postToUi(() -> handleRedirectResult(activity, urlToRedirectTo, onHandleIntentResponse, openBrowseIntent, callback));
                        executed = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while redirecting after response.", e);
                        // On a parse failure the original short link is still opened, and the
                        // error is reported afterwards.
                        CoreUtils.openUrl(activity, urlToRedirectTo, true);
                        activity.postToUi(() -> reportRedirectError(callback, e));
                    }
                }
            } else {
                // For example a 404 gives the message "Location not found. Code: 404, message: Not
                // Found".
                String statusMsg = resp.code() + ", message: " + resp.message();

                String msg = "Location not found. Code: " + statusMsg;
                Log.w(TAG, msg);
                activity.postToUi(() -> reportMessage(callback, msg));
            }
        } catch (Exception e) {
            // Network failures and any exception thrown above end here, including failures in
            // building the service.
            Log.e(TAG, "Exception occurred while getting redirect status.", e);
            activity.postToUi(() -> reportStatusError(callback, e));
        } finally {
            removeProgressView.run();
            // Warns whenever the browse intent was never handed to the UI thread, including the
            // destroyed-activity and non-302 cases.
            if (!executed)
                Logger.warn(TAG, "Failed to open the cross promotion with URL: " + urlToRedirectTo);
        }
    }

    /**
     * Runs on the UI thread after a 302 was parsed into a browse intent.
     */
    private static void handleRedirectResult(ResumableActivity activity, String urlToRedirectTo, @Nullable CoreUtils.Function<Intent, Boolean> onHandleIntentResponse, Intent openBrowseIntent, @Nullable ResultCallback<Void> callback) {
        if (trackingEnabled.get()) {
            try {
                // Tab-separated link id, URL and app name; logging failures are swallowed so they
                // never block the redirect.
                LinkDataLogger.getInstance(activity.getApplicationContext()).log("link data", getLinkId(urlToRedirectTo) + "\t" + urlToRedirectTo + "\t" + getAppName(urlToRedirectTo));
            } catch (Exception ignored) {
            }
        }

        // Set only when startActivity throws, so onResult and onError are never both sent from
        // this method.
        boolean redirectFailed = false;
        // The caller may handle the intent itself instead of starting it.
        if (onHandleIntentResponse == null || !onHandleIntentResponse.apply(openBrowseIntent)) {
            try {
                activity.startActivity(openBrowseIntent);
            } catch (Exception e) {
                Log.e(TAG, "Exception while redirecting after response.", e);
                // Falls back to opening the original short link, then posts the error to the
                // callback.
                CoreUtils.openUrl(activity, urlToRedirectTo, true);
                activity.postToUi(() -> reportRedirectFailure(callback, e));
                redirectFailed = true;
            }

            // Runs whenever the default start path was taken, even after startActivity threw;
            // skipped when the hook consumed the intent.
            String packageName = getPackageForUrl(urlToRedirectTo);
            if (!TextUtils.isEmpty(packageName))
                com.syvano.core.provider.CrossPromotionRecorder.recordRedirect(activity, packageName);
        }

        // onResult is sent unless startActivity failed, which posts onError instead.
        if (!redirectFailed)
            CoreUtils.ifNotNull(callback, BGNCrossPromotionHandler::notifyCompletion);
    }

    /**
     * Checks run in order: missing input, non-short-link URL, no connectivity, then the
     * progress-and-request path. The first three report synchronously on the caller's thread.
     */
    public static void openCrossPromotionWithCallbacks(ResumableActivity topActivity, String urlToRedirectTo, @Nullable ResultCallback<Void> callback, @Nullable CoreUtils.Function<Intent, Boolean> onHandleIntentResponse) {
        if (topActivity == null || TextUtils.isEmpty(urlToRedirectTo)) {
            CoreUtils.ifNotNull(callback, BGNCrossPromotionHandler::logNullInput);

            return;
        }

        // Such URLs are opened directly, and the callback receives onError describing the auto
        // redirect rather than onResult.
        if (!urlToRedirectTo.contains("page.link")) {
            CoreUtils.ifNotNull(callback, BGNCrossPromotionHandler::logAutoRedirect);
            CoreUtils.openUrl(topActivity, urlToRedirectTo, true);

            return;
        }

        // Without connectivity the callback receives both onError and onNoConnection.
        if (!ConnectionChecker.isConnected(topActivity)) {
            CoreUtils.ifNotNull(callback, BGNCrossPromotionHandler::logNoConnection);
            CoreUtils.ifNotNull(callback, ResultCallback::onNoConnection);

            return;
        }

        openWithProgress(topActivity, urlToRedirectTo, false, callback, onHandleIntentResponse);
    }

    /**
     * Disabling redirects in the HTTP client is what lets performRedirect see the 302 and read its
     * Location header.
     */
    private static EmptyRedirectInterface getRedirectService() {
        if (redirectService == null) {
            redirectService = new Retrofit.Builder()
                    .baseUrl("https://dummy.url/")
                    .client(HttpClientProvider.newBuilder()
                            .followRedirects(false)
                            .build())
                    .build()
                    .create(EmptyRedirectInterface.class);
        }

        return redirectService;
    }

    /**
     * Substring checks run in a fixed order, and the first matching base wins; null or an unknown
     * link gives "".
     */
    private static String getAppName(String linkBefore) {
        if(linkBefore == null)
            return "";
        else if (linkBefore.contains("https://locker-app.page.link.example"))
            return "App Locker";
        else if (linkBefore.contains("https://booster-app.page.link.example"))
            return "Game Booster";
        else if (linkBefore.contains("https://launcher-app.page.link.example"))
            return "Home Screen App";
         else if (linkBefore.contains("https://guard-vpn-app.page.link.example"))
             return "Drateza VPN";
         else if (linkBefore.contains("https://dns-app.page.link.example"))
             return "DNS Changer";
         else if (linkBefore.contains("https://gaming-vpn-app.page.link.example"))
             return "Gaming VPN";
         else if (linkBefore.contains("https://optimizer-app.page.link.example"))
             return "Net Optimizer";
         else if (linkBefore.contains("https://vault-app.page.link.example"))
             return "Photo Vault";
         else
             return "";
    }

    /**
     * The inverse of redirectLinks; an empty result makes handleRedirectResult skip
     * recordRedirect.
     */
    private static String getPackageForUrl(String linkBefore) {
        if(linkBefore == null)
            return "";
        else if (linkBefore.contains("https://locker-app.page.link.example"))
            return "com.example.applock";
        else if (linkBefore.contains("https://booster-app.page.link.example"))
            return "com.example.gamebooster3";
        else if (linkBefore.contains("https://launcher-app.page.link.example"))
            return "com.example.launcher";
        else if (linkBefore.contains("https://guard-vpn-app.page.link.example"))
            return "com.example.hypervpn";
        else if (linkBefore.contains("https://dns-app.page.link.example"))
            return "com.example.dnschanger";
        else if (linkBefore.contains("https://gaming-vpn-app.page.link.example"))
            return "com.example.gamingvpn";
        else if (linkBefore.contains("https://optimizer-app.page.link.example"))
            return "com.example.netoptimizer";
        else if (linkBefore.contains("https://vault-app.page.link.example"))
            return "photo.vault.hide.safe.secret.gallery";
        else
            return "";
    }

    /**
     * Fetched again whenever the cached value is empty.
     */
    private static String getUserAgent(Context context) {
        if (TextUtils.isEmpty(userAgent))
            userAgent = WebSettings.getDefaultUserAgent(context);
        return userAgent;
    }

    private static String getLinkId(String urlToRedirectTo) {
        if(!TextUtils.isEmpty(urlToRedirectTo)) {
            int index = urlToRedirectTo.lastIndexOf("/");
            if (index != -1 && index < urlToRedirectTo.length()) {
                String part = urlToRedirectTo.substring(index + 1);
                // Without "_" indexOf returns -1, so substring(0) returns the whole last segment.
                int fromLineSymbol = part.indexOf("_");
                return part.substring(fromLineSymbol + 1);
            }
        }
        return "";
    }

    private interface EmptyRedirectInterface {
        @GET
        Call<Void> redirect(@Url String targetUrl, @Header("user-agent") String userAgent);
    }

    /**
     * Each report* helper skips a null callback, and its log* partner sends onError with a fixed
     * message and the exception where there is one.
     */
    private static void logStatusError(Exception e, ResultCallback<Void> callback) {
        callback.onError("Exception occurred while getting redirect status.", e);
    }

    private static void reportStatusError(ResultCallback<Void> callback, Exception e) {
        CoreUtils.ifNotNull(callback, cb -> logStatusError(e, cb));
    }

    private static void logMessage(String msg, ResultCallback<Void> callback) {
        callback.onError(msg, null);
    }

    private static void reportMessage(ResultCallback<Void> callback, String msg) {
        CoreUtils.ifNotNull(callback, cb -> logMessage(msg, cb));
    }

    private static void logActivityDestroyed(ResultCallback<Void> callback) {
        callback.onError("Activity is destroyed after the response.", null);
    }

    private static void reportActivityDestroyed(ResultCallback<Void> callback) {
        CoreUtils.ifNotNull(callback, BGNCrossPromotionHandler::logActivityDestroyed);
    }

    private static void logRedirectFailure(Exception e, ResultCallback<Void> callback) {
        callback.onError("Exception while redirecting after response.", e);
    }

    private static void reportRedirectFailure(ResultCallback<Void> callback, Exception e) {
        CoreUtils.ifNotNull(callback, cb -> logRedirectFailure(e, cb));
    }

    /**
     * ResultCallback<Void> has no value to deliver, so success is signalled with null.
     */
    private static void notifyCompletion(ResultCallback<Void> callback) {
        callback.onResult(null);
    }

    private static void logRedirectError(Exception e, ResultCallback<Void> callback) {
        callback.onError("Exception while redirecting after response.", e);
    }

    private static void reportRedirectError(ResultCallback<Void> callback, Exception e) {
        CoreUtils.ifNotNull(callback, cb -> logRedirectError(e, cb));
    }

    /**
     * Used by the early exits of openCrossPromotionWithCallbacks; these run directly on the
     * caller's thread, not through postToUi.
     */
    private static void logNoConnection(ResultCallback<Void> callback) {
        callback.onError("No internet connection.", null);
    }

    private static void logNullInput(ResultCallback<Void> callback) {
        callback.onError("Activity or the URL is null.", null);
    }

    private static void logAutoRedirect(ResultCallback<Void> callback) {
        callback.onError("The URL does not contain \"page.link\" in its redirection. Performing auto redirect.", null);
    }
}
