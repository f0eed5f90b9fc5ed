/*
 * A single callback for coming to the foreground.
 */
package foreground;

public interface ForegroundCallback {
    void onForeground();
}
