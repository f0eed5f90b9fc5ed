/*
 * Shows a verification dialog on the current activity and routes verification messages and
 * follow-up work through it. showDialog keeps at most one live dialog and dismisses it after
 * fifteen seconds. A lifecycle callback cancels that timeout when the dialog's host is destroyed.
 * runWhenReady runs a runnable when the live dialog's host is destroyed, or at once if no dialog
 * is alive. Messages go to the dialog when it accepts them, and otherwise to PurchasesManager.
 */
package com.syvano.purchases;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.syvano.core.BaseDialogFragment;
import com.syvano.core.OnceLifecycleCallbacks;
import com.syvano.utils.AppUtils;

import java.util.concurrent.TimeUnit;

import activity.ActivityProvider;

public class VerifyDialogController {
    private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(15L);

    private final Runnable timeoutRunnable = this::onTimeout;
    private final Application application;
    private BGNVerifyDialog dialog;

    VerifyDialogController(Application application) {
        this.application = application;
    }

    private void onTimeout() {
        if (dialog != null) {
            dialog.tryDismiss();
        }
    }

    /**
     * A live dialog is reused, while a stale one is dismissed before a new one is shown.
     */
    private void showDialog(PurchaseActivity activity) {
        if (dialog != null && dialog.isAlive()) {
            return;
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new BGNVerifyDialog();
        dialog.showSafely(activity.getSupportFragmentManager());
        dialog.addLifecycleCallbacks(new OnceLifecycleCallbacks<BaseDialogFragment>() {
            @Override
            public void onHostDestroy(@NonNull BaseDialogFragment instance) {
                AppUtils.removeFromMainThread(timeoutRunnable);
            }
        });
        // Posted after the destroy callback is added, so the timeout is removed if the host goes
        // away first.
        AppUtils.runOnMainThreadDelayed(timeoutMillis, timeoutRunnable);
    }

    private void runAfterVerify(Runnable runnable) {
        if (dialog != null && dialog.isAlive()) {
            dialog.addLifecycleCallbacks(new OnceLifecycleCallbacks<BaseDialogFragment>() {
                @Override
                public void onHostDestroy(@NonNull BaseDialogFragment instance) {
                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }
    }

    private void showMessage(@StringRes int r, boolean autoDismiss) {
        // Falls back to the application-level message when there is no dialog or showMessageRes
        // returns false.
        if (dialog == null || !dialog.showMessageRes(r, autoDismiss)) {
            PurchasesManager.showMessageRes(application, r);
        }
    }

    private void showMessageDelayed(@StringRes int resId, boolean auto) {
        // Posted to the main thread, where the dialog is shown and dismissed; no extra delay is
        // added.
        AppUtils.runOnMainThread(() -> showMessage(resId, auto));
    }

    void requestVerification() {
        ActivityProvider.withActivity(this::showDialog);
    }

    void runWhenReady(@NonNull Runnable runnable) {
        // Runs on the main thread, so the dialog check and callback registration happen where the
        // dialog is managed.
        AppUtils.runOnMainThread(() -> runAfterVerify(runnable));
    }

    void showErrorMessage() {
        showMessageDelayed(R.string.verify_error, false);
    }

    void showRetryMessage() {
        showMessageDelayed(R.string.w, false);
    }

    void showWarningMessage() {
        showMessageDelayed(R.string.y, true);
    }
}
