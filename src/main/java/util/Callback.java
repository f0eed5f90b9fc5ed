package util;

/**
 * The result of an asynchronous task: success with a value, cancel, or failure. Each has a default
 * body in CallbackNotifier.
 */
public interface Callback<T> {
    default void onSuccess(T result) {
        CallbackNotifier.notifySuccess(this, result);
    }

    default void onCancel() {
        CallbackNotifier.notifyCancel(this);
    }

    default void onFailure(String message, Exception e) {
        CallbackNotifier.notifyFailure(this, message, e);
    }
}
