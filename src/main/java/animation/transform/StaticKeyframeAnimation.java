package animation.transform;

import androidx.annotation.Nullable;

import value.Keyframe;
import value.ValueCallback;

import java.util.Collections;

/**
 * An animation with no keyframes. Its value comes from the callback when one is set, which
 * receives the fixed value as both start and end; otherwise the fixed value is returned.
 */
public class StaticKeyframeAnimation<K, A> extends BaseKeyframeAnimation<K, A>  {

    private final A value;

    public StaticKeyframeAnimation(ValueCallback<A> valueCallback) {
        this(valueCallback, null);
    }

    public StaticKeyframeAnimation(ValueCallback<A> valueCallback, @Nullable A value) {
        super(Collections.<Keyframe<K>>emptyList());
        setValueCallback(valueCallback);
        this.value = value;
    }

    @Override
    float getStartProgress() {
        return 1f;
    }

    @Override
    public A getValue() {
        // Without a callback, the fixed value is returned.
        if (valueCallback == null) {
            return value;
        }
        return valueCallback.getValueInternal(0f, 0f, value, value, getProgress(), getProgress(),
                getProgress());
    }

    @Override
    A getValueAt(Keyframe<K> keyframe, float keyframeProgress) {
        return getValue();
    }

    @Override
    public void notifyValueChanged() {
        if (valueCallback != null) {
            super.notifyValueChanged();
        }
    }

    /**
     * Stores the progress without notifying listeners.
     */
    @Override
    public void setProgress(float progress) {
        this.progress = progress;
    }
}
