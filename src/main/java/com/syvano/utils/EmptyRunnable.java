/*
 * Runnable whose run does nothing, for callers needing a no-op callback.
 */
package com.syvano.utils;

class EmptyRunnable implements Runnable {

    @Override
    public void run() {
    }

}
