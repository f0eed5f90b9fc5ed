package com.syvano.hypervpn.base.utils.alertdialog;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.syvano.hypervpn.R;
import com.syvano.utils.ViewUtils;
import com.google.android.material.card.MaterialCardView;

/**
 * The builder exists only in memory, so a fragment recreated by the framework has none and
 * dismisses itself.
 */
public class YesNoDialogFragment extends DialogFragment {

    private YesNoLayoutView layoutView;
    private AlertDialogs.DialogBuilder builder;

    /**
     * Makes the window background transparent and applies a gravity to the dialog window.
     *
     * @param window The window to be positioned.
     */
    private void applyWindowStyle(Window window) {
        // Without a builder, no window styling is applied.
        if (window == null || builder == null)
            return;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // fullWidth only takes effect together with a non-zero gravity.
        if (builder.gravity != Gravity.NO_GRAVITY) {
            final WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = builder.gravity;
            window.setAttributes(params);

            // The width is the full display width in pixels, and the height wraps the content.
            if (builder.fullWidth)
                window.setLayout(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Styles a dialog button.
     *
     * @param color                 The color to apply to the button.
     * @param button                The button to be styled.
     * @param buttonTextView        The textview which displays the text of the button.
     */
    private void styleButton(@ColorInt int color, @NonNull MaterialCardView button, @NonNull TextView buttonTextView) {
        // A color of 0 keeps the layout's own button styling.
        if (color != 0) {
            button.setCardBackgroundColor(Color.WHITE);
            button.setStrokeColor(color);
            // 1 dp converted to pixels and truncated; at a density of 3.0 that is 3 px.
            final int strokeSizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, buttonTextView.getResources().getDisplayMetrics());
            button.setStrokeWidth(strokeSizeInPx);
            // Black at alpha 0x20, roughly 12.5% opacity, used for the press ripple.
            button.setRippleColor(ColorStateList.valueOf(0x20000000));
            buttonTextView.setTextColor(color);
        }
    }

    /**
     * Replaces the default message of the dialog with another one (receive via a builder param).
     *
     * @param themedInflater    A themed layout inflater used to inflate the custom message view.
     * @param rootView          The root view of the dialog used used to find the old message view.
     */
    private void replaceMessageView(@NonNull LayoutInflater themedInflater, @NonNull View rootView) {
        if (builder.customMessageLayout != 0) {
            // Find the old message view and get its container.
            final View messageTextView = rootView.findViewById(R.id.alertMessage);
            // alertMessage must exist whenever a custom message layout is set. The new view is
            // inflated against this container without being attached, so its layout params match
            // the container type.
            final ViewGroup messageContainer = (ViewGroup) messageTextView.getParent();

            // Inflate the new message view inside the existing container.
            final View customMessageView = themedInflater.inflate(builder.customMessageLayout, messageContainer, false);

            // If both views have margin params, copy the margins of the new view onto the old params.
            if (customMessageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    && messageTextView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams oldLp = (ViewGroup.MarginLayoutParams) messageTextView.getLayoutParams();
                final ViewGroup.MarginLayoutParams newLp = (ViewGroup.MarginLayoutParams) customMessageView.getLayoutParams();
                oldLp.topMargin = newLp.topMargin;
                oldLp.leftMargin = newLp.leftMargin;
                oldLp.bottomMargin = newLp.bottomMargin;
                oldLp.rightMargin = newLp.rightMargin;
                customMessageView.setLayoutParams(newLp);
            }

            // Find the index of the default message view and remove it.
            final int index = messageContainer.indexOfChild(messageTextView);
            messageContainer.removeView(messageTextView);

            // Add the new message view to the container with its own params.
            messageContainer.addView(customMessageView,
                    Math.max(0, Math.min(index, messageContainer.getChildCount())),
                    customMessageView.getLayoutParams());
        }
    }

    /*
        Public implementation.
     */

    public void setBuilder(AlertDialogs.DialogBuilder builder) {
        this.builder = builder;
    }

    /*
        Resources initialization
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A missing builder means the fragment was recreated. super.onCreate must still run before
        // returning.
        if (builder == null) {
            dismissAllowingStateLoss();
            super.onCreate(savedInstanceState);
            return;
        }

        // Full width and custom padding dialogs use a frameless style.
        if (builder.fullWidth || builder.customPadding) setStyle(STYLE_NO_FRAME, getTheme());
        // setStyle has to be called before this point and before the dialog is created, or the
        // frameless style is not used.
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the dialog from the settings of the builder.
     *
     * @param savedInstanceState The saved state of the fragment.
     * @return The created dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (builder == null) {
            dismissAllowingStateLoss();
            // This plain dialog exists only so the method can return; it is already being
            // dismissed.
            return super.onCreateDialog(savedInstanceState);
        }

        final LayoutInflater inflater = DialogInflater.getThemedInflater(getActivity());
        // The decor view is passed only so the root's layout params resolve. attachToRoot is
        // false, so nothing is attached.
        layoutView = (YesNoLayoutView) inflater.inflate(builder.buttonLayout.getLayoutRes(),
                getActivity() != null ? (ViewGroup) getActivity().getWindow().getDecorView() : null, false);

        // Get view references
        final MaterialCardView positiveButton = layoutView.findViewById(R.id.positiveParent);
        final MaterialCardView negativeButton = layoutView.findViewById(R.id.negativeParent);
        final TextView positiveView = layoutView.findViewById(R.id.positiveButton);
        final TextView negativeView = layoutView.findViewById(R.id.negativeButton);
        final ImageView closeButton = layoutView.findViewById(R.id.closeImageView);
        final ImageView iconImageView = layoutView.findViewById(R.id.iconImageView);
        final ViewGroup groupView = layoutView.findViewById(R.id.buttonGroup);

        // Set the icon if present.
        if (builder.iconRes != 0) {
            iconImageView.setImageResource(builder.iconRes);
            iconImageView.setVisibility(View.VISIBLE);
        }

        // If single button, hide unneeded view and update its LinearLayout parent.
        if (builder.singleButton) {
            // buttonContainer must be a LinearLayout for the weight-sum cast below.
            ViewUtils.setGone(negativeButton); // Remove the negative button container.
            if (builder.buttonLayout == AlertDialogs.ButtonLayout.HORIZONTAL_BUTTONS) {
                // Remove the side margins from the remaining button container.
                ViewUtils.setLeftMarginWhenAttached(positiveButton, 0);
                ViewUtils.setRightMarginWhenAttached(positiveButton, 0);
            }

            // Set the weight sum for the single remaining button.
            ((LinearLayout) layoutView.findViewById(R.id.buttonContainer)).setWeightSum(1f);
        }

        // Apply different corner modes based on the parameter.
        if (builder.cornerStyle != AlertDialogs.CornerStyle.BOTTOM_CORNERS)
            groupView.setBackground(ContextCompat.getDrawable(layoutView.getContext(), builder.cornerStyle.getDrawableRes()));

        // Remove the view with the attached title.
        if (builder.hideTitle)
            ViewUtils.setGone(layoutView.findViewById(R.id.alertTitle));

        // Allow hyperlinks in the message by using the movement method.
        if (builder.linkMessage)
            ((TextView) layoutView.findViewById(R.id.alertMessage)).setMovementMethod(LinkMovementMethod.getInstance());

        // Set custom padding and a transparent background if it has been applied.
        if (builder.customPadding) {
            // The same builder value is used for all four sides.
            layoutView.setPadding(builder.padding, builder.padding, builder.padding, builder.padding);
            layoutView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Update the close button when it is turned off in the builder.
        if (!builder.showCloseButton) ViewUtils.setGone(closeButton);

        // Add the customized views if they have been added.
        if (builder.customViews.size() > 0) {
            // A view can have only one parent, so the list is cleared and a second dialog from
            // this builder gets no custom views.
            for (View view : builder.customViews) groupView.addView(view);
            builder.customViews.clear();
        }

        // Apply button colors if they have been set.
        styleButton(builder.positiveColor, positiveButton, positiveView);
        // The message view is replaced after all styling, so the custom message keeps no settings
        // made to the old one.
        styleButton(builder.negativeColor, negativeButton, negativeView);

        // Replace the default message view if it has been provided.
        replaceMessageView(inflater, layoutView);

        // Build the new alert dialog and set properties.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(layoutView)
                .setCancelable(builder.cancelable)
                .setOnDismissListener(builder.dismissListener)
                .setOnCancelListener(builder.cancelListener)
                .create();

        // Apply the builder properties and use the AlertDialog for dismiss/cancel actions.
        layoutView.setTo(builder);
        // Must run after setTo and before the dialog is shown, so attach binds the builder's
        // values to this dialog.
        layoutView.setAlertDialog(alertDialog);
        // The fragment's own flag decides whether back and outside touches cancel the dialog.
        setCancelable(builder.cancelable);
        return alertDialog;
    }

    @Override
    public void onDestroyView() {
        // Handles configuration change recreations.
        super.onDestroyView();
        // Without this, the recreated fragment would start without a builder, so the dialog is
        // closed instead.
        if (getActivity() != null && getActivity().isChangingConfigurations())
            dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window attributes are set here, once the dialog and its window exist.
        if (getDialog() != null && getDialog().getWindow() != null)
            applyWindowStyle(getDialog().getWindow());
    }
}
