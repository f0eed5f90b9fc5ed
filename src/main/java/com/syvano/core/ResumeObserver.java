/*
 * Runs a stored action on the owner's next resume and then unregisters itself, so the action fires
 * at most once per registration.
 */
package com.syvano.core;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

class ResumeObserver implements DefaultLifecycleObserver {
    final Runnable action;

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        action.run();
        owner.getLifecycle().removeObserver(this);
    }

    ResumeObserver(Runnable action) {
        this.action = action;
    }
}
