/*
 * Told when a managed batch of animations starts or ends, per direction.
 */
package animation;

public interface AnimationStateListener {
    void onStart();
    void onEndReverse();
    void onEnd();
    void onStartReverse();
}
