/*
 * Collects dialog settings in a fluent builder and shows them as a yes/no dialog fragment. Each
 * builder creates a DialogShowHelper that registers with the activity's lifecycle. show() makes
 * the dialog single-button when no negative text was set. It then hands the helper a callback that
 * builds a new YesNoDialogFragment holding the builder and shows it. The fragment reads the
 * builder's package-private fields directly. The two enums map layout and corner choices to
 * resource ids. sendDismissBroadcast only posts an in-process local broadcast for
 * YesNoLayoutView's dismiss action.
 */
package com.syvano.hypervpn.base.utils.alertdialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvano.core.BgnBaseActivity;
import com.syvano.hypervpn.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("RestrictedApi")
public class AlertDialogs {

    /**
     * Creates an yes-no dialog without the negative button.
     * @param act The activity needed for creating the dialog.
     * @return The dialog generation builder.
     */
    public static DialogBuilder createSingleButton(BgnBaseActivity act) {
        // The constructor already defaults the positive text to the retry string, so only the
        // single-button flag actually changes here.
        return new DialogBuilder(act).setSingleButton().setPositiveText(R.string.retry);
    }

    /**
     * Creates an yes-no alert dialog builder. Will require you to call {@link DialogBuilder#show()}
     * at the end of building your actual dialog.
     * @param act The activity needed for creating needed resources
     * @return The dialog generation builder.
     */
    public static DialogBuilder createBuilder(BgnBaseActivity act) {
        return new DialogBuilder(act);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it in this process, so
     * nothing outside the app sees this intent.
     */
    public static void sendDismissBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(YesNoLayoutView.DIALOG_DISMISS_ACTION));
    }

    /**
     * Zero means "not set" for the int fields. A colour of 0 leaves a button's style alone,
     * gravity 0 (Gravity.NO_GRAVITY) leaves the window position alone, iconRes 0 shows no icon,
     * and customMessageLayout 0 keeps the default message view.
     */
    public static class DialogBuilder {
        private final BgnBaseActivity activity;
        /**
         * Creating the helper registers it with the activity's lifecycle callbacks, so every
         * builder adds one registration.
         */
        private final DialogShowHelper showHelper;
        CharSequence title;
        CharSequence message;
        CharSequence positiveText;
        CharSequence negativeText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnClickListener neutralListener;
        DialogInterface.OnDismissListener dismissListener;
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnClickListener closeListener;
        /**
         * Views are inflated when added. The fragment moves them into the button group and then
         * clears this list, so showing the same builder again adds no extra copies.
         */
        final List<View> customViews = new ArrayList<>();
        /**
         * The fragment replaces the group background only when the style differs from
         * BOTTOM_CORNERS, so this default relies on the layout's own background.
         */
        CornerStyle cornerStyle = CornerStyle.BOTTOM_CORNERS;
        ButtonLayout buttonLayout = ButtonLayout.HORIZONTAL_BUTTONS;
        boolean hideTitle = false;
        boolean singleButton = false;
        boolean cancelable = true;
        boolean linkMessage = false;
        boolean autoDismissPositive = true;
        boolean autoDismissNegative = true;
        boolean fullWidth = false;
        boolean customPadding = false;
        boolean showCloseButton = true;
        int positiveColor = 0;
        int negativeColor = 0;
        int gravity = 0;
        int customMessageLayout = 0;
        int padding = 0;
        int iconRes = 0;

        @SuppressLint("RestrictedApi")
        private DialogBuilder(BgnBaseActivity activity) {
            this.activity = activity;
            this.showHelper = new DialogShowHelper(activity);
            this.title = "";
            this.message = "";
            // Negative text starts empty, which makes show() switch to a single button unless
            // setNegativeButton was called.
            this.positiveText = activity.getText(R.string.retry);
            this.negativeText = "";
        }

        /**
         * The builder is passed by reference, not through fragment arguments, so a fragment
         * recreated by the system has no builder and dismisses itself in onCreate.
         */
        private void showFragment(FragmentManager manager) {
            YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment();
            yesNoDialogFragment.setBuilder(this);
            yesNoDialogFragment.show(manager, YesNoDialogFragment.class.getName());
        }

        /**
         * A resource id of 0 is ignored. With a null parent, the layout_ attributes on the
         * inflated root are not applied.
         */
        public DialogBuilder addCustomView(@LayoutRes int layoutRes) {
            if (layoutRes != 0)
                customViews.add(LayoutInflater.from(activity).inflate(layoutRes, null));
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setCornerStyle(CornerStyle style) {
            this.cornerStyle = style;
            return this;
        }

        public DialogBuilder setPadding(float dp) {
            // The fraction is truncated, for example 12.7 becomes 12. The fragment passes this
            // value straight to setPadding.
            padding = (int) dp;
            customPadding = true;
            return this;
        }

        public DialogBuilder disableNegativeAutoDismiss() {
            autoDismissNegative = false;
            return this;
        }

        /**
         * This also switches the fragment to STYLE_NO_FRAME, but the window is only stretched when
         * a gravity other than NO_GRAVITY is set.
         */
        public DialogBuilder setFullWidth(boolean width) {
            this.fullWidth = width;
            return this;
        }

        public DialogBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public DialogBuilder setSingleButton() {
            singleButton = true;
            return this;
        }

        public DialogBuilder setButtonLayout(ButtonLayout buttonLayout) {
            this.buttonLayout = buttonLayout;
            return this;
        }

        public DialogBuilder setMessageRes(@StringRes int resId) {
            // getText keeps any styling spans from the resource, unlike getString.
            message = activity.getText(resId);
            return this;
        }

        public DialogBuilder setMessage(CharSequence text) {
            message = text;
            return this;
        }

        public DialogBuilder setNegativeButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
            negativeText = activity.getText(resId);
            negativeListener = listener;
            return this;
        }

        public DialogBuilder setIconRes(@DrawableRes int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /**
         * This leaves positiveListener unchanged, unlike setPositiveButton.
         */
        public DialogBuilder setPositiveText(@StringRes int resId) {
            positiveText = activity.getText(resId);
            return this;
        }

        public DialogBuilder setPositiveButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
            positiveText = activity.getText(resId);
            positiveListener = listener;
            return this;
        }

        public DialogBuilder setTitleRes(@StringRes int resId) {
            title = activity.getText(resId);
            return this;
        }

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public void show() {
            if (negativeText.length() == 0) singleButton = true;
            // The callback may run immediately, after the host resumes, or from a retry on the
            // main thread, so the builder must not be changed after show().
            showHelper.showWhenSafe(manager -> DialogBuilder.this.showFragment(manager));
        }
    }

    /**
     * The fragment casts the inflated root to YesNoLayoutView, so each layout's root must be that
     * view. It clears the side margins of a lone positive button only for HORIZONTAL_BUTTONS.
     */
    public enum ButtonLayout {
        HORIZONTAL_BUTTONS(R.layout.layout_alert_dialog_horizontal_buttons),
        VERTICAL_BUTTONS(R.layout.layout_alert_dialog_vertical_buttons);

        private int layoutRes;

        ButtonLayout(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public int getLayoutRes() {
            return layoutRes;
        }
    }

    /**
     * The drawable becomes the background of the button group view.
     */
    public enum CornerStyle {
        TOP_CORNERS(R.drawable.dialog_top_corners_bg),
        BOTTOM_CORNERS(R.drawable.dialog_bottom_corners_bg),
        ALL_CORNERS(R.drawable.dialog_all_corners_bg),
        NO_CORNERS(R.drawable.dialog_no_corners_bg);

        private int drawableRes;

        CornerStyle(int drawable) {
            this.drawableRes = drawable;
        }

        public int getDrawableRes() {
            return drawableRes;
        }
    }
}
