/*
 * Shows a purchase verification result in a dialog that starts in a loading state. Callers use
 * showMessage or showMessageRes from any thread, and applyResult then runs on the main thread.
 * applyResult swaps the loading layout for the result image and text, enables closing, and
 * schedules an automatic dismissal. tryDismiss cancels that dismissal when the dialog is closed
 * first.
 */
package com.syvano.purchases;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.syvano.core.BaseDialogFragment;
import com.syvano.utils.AppUtils;

import util.Logger;

public class BGNVerifyDialog extends BaseDialogFragment {

    /**
     * Stored once so the same Runnable instance that was posted can later be removed; a fresh
     * method reference would be a different object.
     */
    private final Runnable autoDismissTask;

    public BGNVerifyDialog() {
        autoDismissTask = this::tryDismiss;
    }

    /**
     * Returns false without changing anything when the fragment is not attached or has no view.
     * Must run on the main looper because it touches views.
     */
    private Boolean applyResult(boolean success, String message) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("This function must be called from the UI thread.");

        Logger.info("BGNVerifyDialog", String.format("Set result as %1$s, message: %2$s", success, message));

        if (!isAdded() || getView() == null || getActivity() == null)
            return false;

        final View className = getView().findViewById(R.id.verifyLoadingLayout);
        final View result = getView().findViewById(R.id.verifyResultLayout);
        final View closeContainer = getView().findViewById(R.id.verifyCloseButton);
        ImageView imageView = getView().findViewById(R.id.verifyResultImage);
        TextView textView = getView().findViewById(R.id.verifyResultText);

        if (imageView != null) {
            imageView.setImageResource(success ? R.drawable.ic_verify_success : R.drawable.ic_verify_failure);
        }

        if (textView != null) {
            textView.setText(message);
        }

        // Cross-fade over 300 ms: the loading layout fades out and ends GONE, while the result
        // layout becomes visible as it fades in.
        final AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeOut.setDuration(300L);
        fadeIn.setDuration(300L);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Makes a hidden loading layout visible so that its fade-out can be seen.
                if (className.getVisibility() == View.GONE) {
                    className.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                className.setVisibility(View.GONE);
            }
        });
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                result.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        className.startAnimation(fadeOut);
        result.startAnimation(fadeIn);
        com.syvano.utils.ViewUtils.fadeIn(closeContainer, 300);

        closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryDismiss();
            }
        });

        // The dialog becomes cancelable only after the 300 ms fade. Auto-dismiss follows 5 seconds
        // later on success, or 7.5 seconds later on failure.
        AppUtils.runOnMainThreadDelayed(300L, new Runnable() {
            @Override
            public void run() {
                setCancelable(true);
                AppUtils.runOnMainThreadDelayed(success ? 5000L : 7500L, autoDismissTask);
            }
        });
        // The result is handed to PurchasesManager after the view has been updated.
        PurchasesManager.dispatchVerifyNow(success);

        return true;
    }

    @Override
    public boolean tryDismiss() {
        AppUtils.removeFromMainThread(autoDismissTask);
        return super.tryDismiss();
    }

    @Override
    protected int getLayoutId(Context context) {
        return R.layout.dialog_verify;
    }

    /**
     * Returns false when there is no activity, since getString needs the fragment to be attached.
     */
    public boolean showMessageRes(@StringRes int messageRes, boolean valid) {
        if (getActivity() == null) {
            return false;
        } else {
            return showMessage(this.getString(messageRes), valid);
        }
    }

    /**
     * Routes applyResult through AppUtils.callOnMainThread so callers may use any thread, and
     * returns what that call returns.
     */
    public boolean showMessage(final String message, final boolean valid) {
        return AppUtils.callOnMainThread(false, () -> this.applyResult(valid, message));
    }
}
