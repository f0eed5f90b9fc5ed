/*
 * Custom dialog body with a title, optional message, positive and negative buttons and a close
 * icon, acting on an AlertDialog it is handed. Callers copy texts, listeners and auto-dismiss
 * flags in with setTo and pass the dialog with setAlertDialog before the view is attached, because
 * onAttachedToWindow reads those fields once to fill the views and wire the clicks. While attached
 * it also dismisses on a local broadcast of DIALOG_DISMISS_ACTION, and detaching dismisses a
 * dialog still showing and clears the button listeners.
 */
package com.syvano.hypervpn.base.utils.alertdialog;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvano.hypervpn.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Dialog content view filled from an AlertDialogs.DialogBuilder through setTo. Its child views are
 * bound only once it is attached.
 */
@Keep
public class YesNoLayoutView extends FrameLayout {

    private TextView titleTextView;
    private TextView messageTextView;
    private ImageView closeImageView;

    private TextView positiveButtonTextView;
    private TextView negativeButtonTextView;

    private MaterialCardView positiveButton;
    private MaterialCardView negativeButton;

    /**
     * Passed as the DialogInterface to every click listener; while null, clicks still reach
     * listeners with a null dialog but dismissal does nothing.
     */
    private AlertDialog alertDialog;

    private CharSequence title;
    private CharSequence message;

    private CharSequence positiveText;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener positiveButtonListener;
    private DialogInterface.OnClickListener negativeButtonListener;
    private DialogInterface.OnClickListener onCloseListener;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    /**
     * Both default to false, so a button click only calls its listener and leaves the dialog open
     * unless setTo enables dismissal.
     */
    private boolean autoDismissEnabledForPositiveButton = false;
    private boolean autoDismissEnabledForNegativeButton = false;

    /**
     * Any component in the same process can close every attached instance by sending this action
     * through LocalBroadcastManager.
     */
    public static final String DIALOG_DISMISS_ACTION = "com.syvano.hypervpn_DIALOG_DISMISS";

    private final BroadcastReceiver dialogDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            performDismiss();
        }
    };

    /**
     * Calls the dismiss listener itself right after dismissing, so it runs for button, close-icon
     * and broadcast dismissals; the dismissal on detach bypasses this method and skips it.
     */
    private void performDismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();

            if (onDismissListener != null) {
                onDismissListener.onDismiss(alertDialog);
            }
        }
    }


    public YesNoLayoutView(@NonNull Context context) {
        super(context);
        // Saving is disabled, so the view's state is not saved or restored with its hierarchy.
        setSaveEnabled(false);
    }

    public YesNoLayoutView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(false);
    }

    public YesNoLayoutView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSaveEnabled(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public YesNoLayoutView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setSaveEnabled(false);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // These ids must exist in the inflated layout; only the message view may be missing, as it
        // alone is null-checked before use.
        titleTextView = findViewById(R.id.alertTitle);
        messageTextView = findViewById(R.id.alertMessage);
        positiveButtonTextView = findViewById(R.id.positiveButton);
        negativeButtonTextView = findViewById(R.id.negativeButton);
        positiveButton = findViewById(R.id.positiveParent);
        negativeButton = findViewById(R.id.negativeParent);
        closeImageView = findViewById(R.id.closeImageView);

        titleTextView.setText(title);
        if(messageTextView != null) {
            messageTextView.setText(message);
        }

        positiveButtonTextView.setText(positiveText);
        negativeButtonTextView.setText(negativeText);

        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveButtonListener != null) {
                    positiveButtonListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                }

                if (autoDismissEnabledForPositiveButton) {
                    performDismiss();
                }
            }
        });

        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeButtonListener != null) {
                    negativeButtonListener.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
                }

                if (autoDismissEnabledForNegativeButton) {
                    performDismiss();
                }
            }
        });

        // The close icon passes 0 as the button id, which is neither BUTTON_POSITIVE nor
        // BUTTON_NEGATIVE, and always dismisses afterwards regardless of the auto-dismiss flags.
        closeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCloseListener != null) {
                    onCloseListener.onClick(alertDialog, 0);
                }
                performDismiss();
            }
        });

        // Registered here and unregistered on detach, so the broadcast reaches only views
        // currently in a window.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dialogDismissReceiver, new IntentFilter(DIALOG_DISMISS_ACTION));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Closes a dialog still showing when its content leaves the window, so it does not stay up
        // around detached views.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        titleTextView = null;
        messageTextView = null;
        positiveButtonTextView = null;
        negativeButtonTextView = null;
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dialogDismissReceiver);
    }

    public void setAlertDialog(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;

        // The lambda reads onCancelListener when the dialog is cancelled, so setTo may run before
        // or after this call; a null dialog throws on this line.
        alertDialog.setOnCancelListener(dialog -> {
            if (onCancelListener != null) {
                onCancelListener.onCancel(dialog);
            }
        });

    }

    /**
     * Copies values only and the texts reach the views at the next attach; the click handlers read
     * the listeners and flags at click time, so calling this while attached changes behavior but
     * not the shown texts.
     */
    public void setTo(AlertDialogs.DialogBuilder builder) {
        title = builder.title;
        message = builder.message;
        positiveText = builder.positiveText;
        negativeText = builder.negativeText;
        positiveButtonListener = builder.positiveListener;
        negativeButtonListener = builder.negativeListener;
        onDismissListener = builder.dismissListener;
        onCancelListener = builder.cancelListener;
        onCloseListener = builder.closeListener;

        autoDismissEnabledForPositiveButton = builder.autoDismissPositive;
        autoDismissEnabledForNegativeButton = builder.autoDismissNegative;
    }


}
