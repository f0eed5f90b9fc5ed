/*
 * Routes runnables between the main thread and a single background HandlerThread that starts when
 * the class is first loaded. The run methods execute inline when the caller is already on a
 * suitable thread and post otherwise, while the post methods always queue and return the result of
 * Handler.post, which is false when the target looper is exiting.
 */
package app.drateza.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHelper {
    private static final HandlerThread workerThread;
    private static final Handler mainHandler, workerHandler;

    static {
        workerThread = new HandlerThread("DrateZa_worker");
        // setDaemon has to come before start, since Thread rejects it on a running thread; worker
        // tasks then run one at a time in post order.
        workerThread.setDaemon(true);
        workerThread.start();

        mainHandler = new Handler(Looper.getMainLooper());
        workerHandler = new Handler(workerThread.getLooper());
    }

    public static boolean runInBackground(Runnable runnable) {
        // Any non-main thread counts as background, not only the worker, so a call from another
        // background thread runs inline there and returns true.
        if (isMainThread())
            return postToWorker(runnable);
        else runnable.run();
        return true;
    }

    public static boolean runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
            return true;
        } else return postToMain(runnable);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean postToWorker(Runnable runnable) {
        return workerHandler.post(runnable);
    }

    public static boolean postToMain(Runnable runnable) {
        return mainHandler.post(runnable);
    }
}
