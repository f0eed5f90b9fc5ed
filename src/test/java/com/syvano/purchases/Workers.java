package com.syvano.purchases;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.syvano.core.LifecycleBinder;
import com.syvano.core.LifecycleHost;

import java.util.Collections;
import java.util.UUID;

/**
 * Test helpers: what the worker and the status text are started with.
 */
final class Workers {
    private Workers() {
    }

    static WorkerParameters parameters() {
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
    }

    /**
     * Binds the status text to a screen that stays in the foreground.
     */
    static final class Binder extends LifecycleBinder {
        private final LifecycleHost<?> host;

        Binder(LifecycleHost<?> host) {
            super(host);
            this.host = host;
        }

        @Override
        public LifecycleHost<?> getLifecycle() {
            return host;
        }

        @Override
        public boolean canRestore() {
            return true;
        }

        @Override
        public boolean isRestoring() {
            return true;
        }

        @Override
        public void onDetach() {
        }
    }
}
