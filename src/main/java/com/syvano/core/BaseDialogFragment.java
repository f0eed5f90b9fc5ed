/*
 * Builds a dialog fragment that is shown and removed through its own fragment transactions, keyed
 * by its class name, and relays each Android lifecycle event, activity result, permission result
 * and state save to a list of registered LifecycleCallbacks. showSafely is the way in, since both
 * inherited show overloads only log. Removal goes through dismiss, which removes every instance of
 * the same class from the manager holding this one and from the activity's manager, pops back
 * stack entries, and then notifies the dismiss listener and the callbacks. Back presses and
 * cancels go through onBackPressed and then tryDismiss. Activity launches are first offered to the
 * interceptor list.
 */
package com.syvano.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvano.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import util.Logger;
import util.SdkVersions;

/**
 * The base dialog fragment helper class. This class provides some improvements to
 * the current Fragment API of Android.
 *
 * Features:
 *      - Dialog fragment stack management.
 *      - Lifecycle callbacks added to the fragment (lambdas supported)
 *      - Activity start interceptors.
 *
 *  Notes:
 *  - Calling tryDismiss() will check if the fragment manager is still usable and then dismisses (removes) the
 *  DialogFragment. Otherwise, it will not do anything.
 */
public abstract class BaseDialogFragment extends DialogFragment implements BackPressHost<BaseDialogFragment> {

    /**
     * Three states: null until the first onViewCreated, false once a view exists, and true after
     * onDestroyView. isViewDestroyed reads null as not destroyed, so isAlive is true for an added
     * fragment whose view has not been built yet.
     */
    private @Nullable Boolean viewDestroyed;

    // Cached tag used to find the fragment in its manager.
    private final String tag = getClass().getName();

    /**
     * Invoked by dismiss with a null argument and then cleared, so a repeated dismiss does not
     * notify it a second time.
     */
    @Nullable
    private DialogInterface.OnDismissListener dismissListener = null;
    /**
     * True only between onResume and onPause. isInteractive returns it as is.
     */
    private boolean resumed = false;
    /**
     * handleWindowFocus resets this to false before calling onWindowFocusChanged, and this class's
     * onWindowFocusChanged sets it to true. An override that skips super therefore leaves it false
     * and triggers the exception.
     */
    private boolean focusReceived = false;

    // Lifecycle callbacks
    private final @NonNull List<LifecycleCallbacks<BaseDialogFragment>> lifecycleCallbacks = new ArrayList<>();

    // Injection interceptors.
    private final @NonNull List<IntentInterceptor> interceptors = new ArrayList<>();

    /**
     * Retrieves the layout ID of the fragment.
     *
     * @return The layout id that will get inflated. A value of zero or less inflates no view.
     */
    protected abstract int getLayoutId(@NonNull Context context);

    /**
     * Tries to dismiss the dialog. If the fragment manager is destroyed, it will gracefully do nothing and will not crash.
     * If the fragment manager is valid, it will call dismiss().
     *
     * @see BaseDialogFragment#dismiss()
     * @return Whether the operation was successful.
     */
    @CallSuper
    public boolean tryDismiss() {
        FragmentManager fm;

        // A fragment that is not added has no manager to search, so nothing is dismissed.
        if (!isAdded()) return false;

        fm = findTaggedManager();

        // A destroyed manager cannot run transactions. Returning false here keeps this call from
        // crashing after the host is gone.
        if (fm == null || fm.isDestroyed()) return false;

        // The tag is the class name, so another instance of the same class could hold it.
        // Dismissal only proceeds when the lookup returns this very instance.
        Fragment target = fm.findFragmentByTag(tag);
        if (target == this) {
            try {
                dismiss();
                // True means dismiss() returned without throwing. dismiss itself may still have
                // returned early, for example when the manager's state is already saved.
                return true;
            } catch (Exception e) {
                Logger.logError("BaseDialogFragment", "Dumping exception for fragment: " + tag, AppUtils.asException(e));
            }
        }

        // Reached when the tag maps to another instance or when dismiss threw. The exception is
        // logged, not rethrown.
        return false;
    }

    /**
     * Finds the fragment manager which contains the fragment.
     *
     * getParentFragmentManager()        - usually parent manager
     * getActivity().getSupportFragmentManager() - activity manager
     *
     * @return The first manager that contains the fragment in assessment.
     */
    private @Nullable FragmentManager findTaggedManager() {
        FragmentManager fm;

        // getParentFragmentManager throws IllegalStateException for a fragment that is not
        // associated with a manager, hence this guard.
        if (!isAdded()) return null;

        fm = getParentFragmentManager();
        // The parent manager is tried first. For a fragment nested in another fragment, this is
        // that parent's child manager, not the activity's.
        if (fm.findFragmentByTag(tag) == this) return fm;

        // Checked second. If neither manager maps the tag to this instance, null is returned and
        // callers treat the dialog as not dismissable.
        fm = getActivity().getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == this) return fm;
        return null;
    }

    /**
     * Checks if the fragment's view has been destroyed already.
     * @return True for destroyed, false otherwise.
     */
    public final boolean isViewDestroyed() {
        // Boolean.TRUE.equals reads the null state as false without unboxing it.
        return Boolean.TRUE.equals(viewDestroyed);
    }

    @Override
    public void removeLifecycleCallbacks(LifecycleCallbacks<BaseDialogFragment> cb) {
        lifecycleCallbacks.remove(cb);
    }

    @Override
    public void addLifecycleCallbacks(LifecycleCallbacks<BaseDialogFragment> cb) {
        // Removing before adding keeps each callback at most once, by equals, and moves a re-added
        // callback to the end of the list.
        lifecycleCallbacks.remove(cb);
        lifecycleCallbacks.add(cb);
    }

    @Override
    public boolean isAlive() {
        return isAdded() && !isViewDestroyed();
    }

    @Override
    public final boolean isInteractive() {
        return resumed;
    }

    @Override
    public boolean onBackPressed() {
        // By default the back press is left unhandled, so the dialog's back handler goes on to
        // cancel and dismiss. Subclasses return true to keep the dialog open.
        return false;
    }


    @Override
    public Context asContext() {
        // requireContext throws IllegalStateException when the fragment is not attached.
        return requireContext();
    }

    public final boolean showSafely(@NonNull FragmentManager fm) {
        // Refuses to show when the manager is destroyed, has saved its state, or already holds a
        // fragment under this class's tag. Because the tag is the class name, this path shows at
        // most one instance of a class per manager.
        if (fm.isDestroyed() || fm.isStateSaved() || fm.findFragmentByTag(tag) != null) {
            Logger.logWarning("BaseDialogFragment", "State is not valid. Dumping state for" + tag
                    + ":\n\tisManagerNull: " + true
                    + "\n\tisStateSaved: " + fm.isStateSaved()
                    + "\n\tisDestroyed: " + fm.isDestroyed()
                    + "\n\tdoesFragmentExist (" + getClass().getSimpleName() + "): "
                    + (fm.findFragmentByTag(tag) != null));
            return false;
        }

        try {
            // Added without a container view, so DialogFragment shows the content in its own
            // dialog window. commit is asynchronous, so the fragment is not yet in the manager
            // when this returns true.
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.a, R.anim.b, R.anim.a, R.anim.b)
                    .add(this, tag)
                    .commit();
            return true;
        } catch (Exception e) {
            // Any exception from building or committing the transaction is logged and reported as
            // false.
            Logger.logError("BaseDialogFragment", "Exception occured while applying transaction. Fragment: " + tag, AppUtils.asException(e));
            return false;
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Both inherited show overloads are disabled so that every display passes through
        // showSafely's state checks. This one returns -1 where a back stack id would otherwise be
        // returned.
        Logger.logWarning("BaseDialogFragment", "Ignoring show call, use show() instead.");
        return -1;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        Logger.logWarning("BaseDialogFragment", "Ignoring show call, use show() instead.");
    }

    @Override
    public void dismiss() {
        // A detached fragment has no manager to act on, so nothing is removed and no listener or
        // callback runs.
        if (!isAdded()) return;

        // Only the manager that maps the tag to this instance is used. A null result, a destroyed
        // manager or one with saved state ends the call silently, again without notifying anyone.
        FragmentManager manager = findTaggedManager(), activityManager;

        // Manager is not usable.
        if (manager == null || manager.isDestroyed() || manager.isStateSaved()) return;
        List<Fragment> targets = new ArrayList<>();

        // Loop all fragments
        for (Fragment fragment : manager.getFragments()) {
            // Every BaseDialogFragment with the same tag, meaning every instance of this class in
            // that manager, is collected so that one transaction removes them all.
            if (fragment instanceof BaseDialogFragment) {
                BaseDialogFragment targetDialog = (BaseDialogFragment) fragment;
                if (targetDialog.tag.equals(tag)) targets.add(fragment);
            }
        }

        // Commit transaction
        FragmentTransaction transaction = manager.beginTransaction()
                .setCustomAnimations(R.anim.a, R.anim.b, R.anim.a, R.anim.b);

        for (Fragment target : targets) {
            transaction.remove(target);
        }
        // commitAllowingStateLoss lets the removal go through even if state is saved between the
        // check above and this point. The cost is that the removal is not recorded in saved state.
        transaction.commitAllowingStateLoss();
        int backStackCount;
        // Issues one popBackStack per entry, so the manager's whole back stack is popped, not only
        // entries tied to this dialog.
        for (backStackCount = manager.getBackStackEntryCount(); backStackCount > 0; backStackCount--) manager.popBackStack();

        // Do the same for the activity manager.
        activityManager = getActivity().getSupportFragmentManager();
        targets.clear();
        // The activity's manager is swept for the same tag. It can be the same manager as the one
        // handled above.
        for (Fragment fragment : activityManager.getFragments()) {
            if (fragment instanceof BaseDialogFragment) {
                BaseDialogFragment targetDialog = (BaseDialogFragment) fragment;
                if (targetDialog.tag.equals(tag)) targets.add(fragment);
            }
        }
        transaction = activityManager.beginTransaction()
                .setCustomAnimations(R.anim.a, R.anim.b, R.anim.a, R.anim.b);
        for (Fragment target : targets) transaction.remove(target);
        transaction.commitAllowingStateLoss();
        activityManager.getBackStackEntryCount();
        // The counter was already run down above, so this pops nothing.
        for (; backStackCount > 0; backStackCount--) activityManager.popBackStack();

        // The listener receives null instead of a Dialog, so implementations must not rely on that
        // argument.
        if (dismissListener != null) dismissListener.onDismiss(null);
        dismissListener = null;

        // Dispatch calls
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchDismiss);
    }

    private void dispatchDismiss(LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostDismiss(this);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The anonymous Dialog replaces the platform's back handling, so back presses follow this
        // fragment's rules instead of cancelling the dialog directly.
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // A non-cancelable dialog swallows back presses entirely, and onBackPressed is not
                // consulted.
                if (!BaseDialogFragment.this.isCancelable()) return;
                boolean backHandled = BaseDialogFragment.this.onBackPressed();

                // An unhandled press goes to onCancel, which ends in tryDismiss.
                if (!backHandled) BaseDialogFragment.this.onCancel(this);
            }
        };
    }

    /**
     * setStyle runs before super.onCreate and before any dialog is built. Passing getTheme() keeps
     * the current theme and only removes the title bar.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Set dialog style
        setStyle(STYLE_NO_TITLE, getTheme());

        super.onCreate(savedInstanceState);
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchCreate(savedInstanceState, cb));
    }

    private void dispatchCreate(@Nullable Bundle savedInstanceState, LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostCreate(this, savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getLayoutId is called twice and must return the same id both times. Zero or a negative
        // id yields a null view; AndroidX then skips onViewCreated, so viewDestroyed stays null.
        if (getLayoutId(inflater.getContext()) > 0) return inflater.inflate(getLayoutId(inflater.getContext()), container, false);
        Logger.logInfo("BaseDialogFragment", "Layout ID is not valid, returning null view. Fragment: " + tag);
        return null;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Callbacks hear about restored state only when there is some. A first creation, with a
        // null bundle, dispatches nothing here.
        if (savedInstanceState != null) {
            AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchViewStateRestored(savedInstanceState, cb));
        }
    }

    private void dispatchViewStateRestored(@Nullable Bundle savedInstanceState, LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostRestoreState(this, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before any callback runs, so isAlive already reports true inside onHostViewCreated.
        viewDestroyed = false;

        // addOnWindowFocusChangeListener exists only from API 18, so older versions get no focus
        // callbacks at all.
        if (SdkVersions.JELLY_BEAN_MR2) {
            // Forward window focus changes to onWindowFocusChanged.
            final View hostView = view;
            final ViewTreeObserver.OnWindowFocusChangeListener focusListener
                    = this::handleWindowFocus;

            // Registered once per onViewCreated and removed when the view leaves its window.
            // onViewAttachedToWindow does not add it back, so a view that is detached and
            // reattached stops forwarding focus.
            view.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Calling an observer that is no longer alive throws IllegalStateException,
                    // hence the isAlive check.
                    if (hostView.getViewTreeObserver().isAlive()) hostView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                }
            });
        }
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchViewCreated(savedInstanceState, cb));
    }

    private void handleWindowFocus(boolean focus) {
        // The flag is cleared, the overridable handler runs, and the flag must then be true. This
        // forces overrides of onWindowFocusChanged to call super, which is where the callbacks are
        // notified.
        focusReceived = false;
        onWindowFocusChanged(focus);
        if (!focusReceived) throw new IllegalStateException("You must call onWindowFocusChanged on " +
                "BaseFragment.");
    }

    private void dispatchViewCreated(@Nullable Bundle savedInstanceState, LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostViewCreated(this, savedInstanceState);
    }

    private void dispatchWindowFocus(boolean hasFocus, LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onPostFocus(this, hasFocus);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchActivityCreated);
    }

    private void dispatchActivityCreated(LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostActivityCreated(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Flipped before the callbacks run, so they already see isAlive as false.
        viewDestroyed = true;
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchDestroyView);
    }

    private void dispatchDestroyView(LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostDestroyView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchDestroy);
    }

    private void dispatchDestroy(LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostDestroy(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchDetach);
        // Both lists are emptied after the detach dispatch, so registrations never carry over to a
        // later attach and must be made again.
        lifecycleCallbacks.clear();
        interceptors.clear();
    }

    private void dispatchDetach(LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostDetach(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        focusReceived = true;
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchWindowFocus(hasFocus, cb));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, where DialogFragment shows its dialog. The window is set to
        // match its parent in both dimensions and given a translucent background on every start.
        AppUtils.consumeIfNonNull(getDialog(), BaseDialogFragment::styleDialogWindow);

        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchStart);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchStop);
    }

    private void dispatchStart(LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostStart(this);
    }

    private void dispatchStop(LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchResume);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;

        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchPause);
    }

    private void dispatchPause(LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostPause(this);
    }

    private void dispatchResume(LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostResume(this);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // super is not called. Cancelling dismisses only through tryDismiss, and its result is
        // ignored here.
        tryDismiss();
    }

    /**
     * Dim the background and show fullscreen
     */
    private static void styleDialogWindow(@NonNull Dialog dialog) {
        AppUtils.consumeIfNonNull(dialog.getWindow(), BaseDialogFragment::styleWindow);
    }

    private static void styleWindow(@NonNull Window window) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
    }

    @Override
    public void startActivity(Intent intent) {
        // If any interceptor claims the intent, the launch is dropped without an error and the
        // caller is not told.
        if (shouldInterceptIntent(intent)) return;
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (shouldInterceptIntent(intent)) return;
        super.startActivity(intent, options);
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same check, but using each interceptor's for-result hook together with the request code.
        if (shouldInterceptIntentForResult(intent, requestCode)) return;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (shouldInterceptIntentForResult(intent, requestCode)) return;
        super.startActivityForResult(intent, requestCode, options);
    }

    private boolean shouldInterceptIntent(Intent intent) {
        // AppUtils.anyMatchReversed decides over the interceptor list. A true result means an
        // interceptor took the intent.
        return AppUtils.anyMatchReversed(interceptors,
                i -> intercept(intent, i));
    }

    private boolean shouldInterceptIntentForResult(Intent intent, int requestCode) {
        return AppUtils.anyMatchReversed(interceptors, i ->
                interceptForResult(intent, requestCode, i));
    }

    private static boolean intercept(Intent args, IntentInterceptor interceptor) {
        return interceptor.onStartActivity(args);
    }

    private static boolean interceptForResult(Intent args, int requestCode, IntentInterceptor interceptor) {
        return interceptor.onStartActivityForResult(args, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchActivityResult(requestCode, resultCode, data, cb));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchPermissionsResult(requestCode, permissions, grantResults, cb));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Callbacks write into outState before super.onSaveInstanceState runs.
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchSaveInstanceState(outState, cb));
        super.onSaveInstanceState(outState);
    }

    private void dispatchSaveInstanceState(Bundle savedState, LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onHostSaveState(this, savedState);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data, LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onPostActivityResult(this, requestCode, resultCode, data);
    }

    private void dispatchPermissionsResult(int requestCode, String[] permissions, int[] results, LifecycleCallbacks<BaseDialogFragment> cb) {
        cb.onRequestPermissionsResult(this, requestCode, permissions, results);
    }
}
