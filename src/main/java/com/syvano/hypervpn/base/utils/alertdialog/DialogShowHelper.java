/*
 * Delays showing a dialog until the activity's FragmentManager can accept a transaction.
 * showWhenSafe shows at once when state is not saved and the host is interactive. If the host is
 * not interactive, it keeps one pending shower that onHostResume replays. If only the state is
 * saved, it polls on the main thread for up to about a second and then gives up. The helper
 * registers itself in its constructor. On view or host destruction it drops queued retries and
 * unregisters. The remaining callbacks forward to LifecycleCallbackDefaults.
 */
package com.syvano.hypervpn.base.utils.alertdialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.BackPressHost;
import com.syvano.core.LifecycleCallbackDefaults;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleHost;

public class DialogShowHelper implements LifecycleCallbacks {
    private final BackPressHost<?> fallbackHost;
    private final FragmentManager fragmentManager;
    /**
     * Bound to the main looper, so retries always run on the UI thread, where fragment
     * transactions belong, whatever thread called showWhenSafe.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one dialog is kept. A second call while the host is not interactive replaces the first.
     */
    private DialogShower pendingDialog;
    private final BgnBaseActivity host;

    public DialogShowHelper(BgnBaseActivity host) {
        fragmentManager = host.getSupportFragmentManager();
        this.host = host;
        fallbackHost = null;
        host.addLifecycleCallbacks(this);
    }

    private boolean isHostAvailable() {
        // When host is set, its answer alone decides and fallbackHost is never consulted.
        if (host != null) return host.isInteractive();
        return fallbackHost != null && fallbackHost.isInteractive();
    }

    private boolean isSafeToShow() {
        // After state is saved, DialogFragment.show commits a transaction that would throw
        // IllegalStateException, so both conditions must hold.
        return !(fragmentManager.isStateSaved()) && isHostAvailable();
    }

    @Override
    public void onHostDismiss(LifecycleHost host) {
        LifecycleCallbackDefaults.onStop(this, host);
    }

    @Override
    public void onHostDestroyView(@NonNull LifecycleHost host) {
        // Passing null removes every posted retry runnable, so no show is attempted after the view
        // is gone.
        handler.removeCallbacksAndMessages(null);
        host.removeLifecycleCallbacks(this);
    }

    @Override
    public void onRequestPermissionsResult(LifecycleHost host, int requestCode, String[] permissions, int[] grantResults) {
        LifecycleCallbackDefaults.onPermissionsResult(this, host, requestCode, permissions, grantResults);
    }

    @Override
    public void onPostStart(LifecycleHost host, Bundle bundle) {
        LifecycleCallbackDefaults.onNewArguments(this, host, bundle);
    }

    @Override
    public void onHostDestroy(@NonNull LifecycleHost host) {
        // Same teardown as onHostDestroyView: queued retries are dropped and the helper is unregistered.
        handler.removeCallbacksAndMessages(null);
        host.removeLifecycleCallbacks(this);
    }

    @Override
    public boolean onKeyEvent(LifecycleHost host, KeyEvent event) {
        return LifecycleCallbackDefaults.handleKeyEvent(this, host, event);
    }

    @Override
    public void onHostRestoreState(LifecycleHost host, Bundle bundle) {
        LifecycleCallbackDefaults.onPostCreate(this, host, bundle);
    }

    @Override
    public void onHostResume(@NonNull LifecycleHost host) {
        if (pendingDialog != null) {
            // The field is cleared before the call because showWhenSafe may store the dialog again
            // if the host is still not interactive. Clearing it afterwards would lose that entry.
            DialogShower dialog = pendingDialog;
            pendingDialog = null;
            showWhenSafe(dialog);
        }
    }

    @Override
    public void onHostSaveState(LifecycleHost host, Bundle bundle) {
        LifecycleCallbackDefaults.onViewCreated(this, host, bundle);
    }

    @Override
    public void onHostDetach(LifecycleHost host) {
        LifecycleCallbackDefaults.onResume(this, host);
    }

    @Override
    public void onHostPause(LifecycleHost host) {
        LifecycleCallbackDefaults.onRestart(this, host);
    }

    @Override
    public void onHostActivityCreated(LifecycleHost host) {
        LifecycleCallbackDefaults.onStart(this, host);
    }

    @Override
    public void onPostFocus(LifecycleHost host, boolean hasFocus) {
        LifecycleCallbackDefaults.onFocusChanged(this, host, hasFocus);
    }

    @Override
    public void onHostStart(LifecycleHost host) {
        LifecycleCallbackDefaults.onDetach(this, host);
    }

    @Override
    public void onHostStop(LifecycleHost host) {
        LifecycleCallbackDefaults.onPreDestroy(this, host);
    }

    @Override
    public void onPostActivityResult(LifecycleHost host, int requestCode, int resultCode, Intent data) {
        LifecycleCallbackDefaults.onActivityResult(this, host, requestCode, resultCode, data);
    }

    @Override
    public void onHostCreate(LifecycleHost host, Bundle bundle) {
        LifecycleCallbackDefaults.onCreate(this, host, bundle);
    }

    @Override
    public void onHostFinishing(LifecycleHost host) {
        LifecycleCallbackDefaults.onSaveState(this, host);
    }

    @Override
    public void onHostBackPressed(LifecycleHost host) {
        LifecycleCallbackDefaults.onPause(this, host);
    }

    /*
        Public Implementation
     */

    public void showWhenSafe(DialogShower dialog) {
        // A missing or destroyed manager drops the dialog silently, without queuing it.
        if (fragmentManager == null) return;
        if (fragmentManager.isDestroyed()) return;

        if (isSafeToShow()) {
            dialog.show(fragmentManager);
        } else if (!isHostAvailable()) {
            pendingDialog = dialog;
        } else if (fragmentManager.isStateSaved()) {
            // Retry every 100 ms for up to one second until the state is no longer saved.
            long startTime = SystemClock.elapsedRealtime();
            // The first attempt runs on the next main-loop pass, then about every 100 ms while
            // less than 1000 ms have passed, about 11 tries in all. After that the dialog is
            // dropped and not queued as pending.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSafeToShow()) {
                        dialog.show(fragmentManager);
                    } else if (SystemClock.elapsedRealtime() - startTime < 1000) {
                        // Polling continues even if the host stops being interactive. It does not
                        // switch to the pending-dialog path.
                        handler.postDelayed(this, 100);
                    }
                }
            });
        }
    }
}
