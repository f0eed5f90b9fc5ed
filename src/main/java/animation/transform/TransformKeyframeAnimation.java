/*
 * Turns a layer's transform properties (anchor point, position, scale, rotation, skew, skew axis
 * and three opacity channels) into keyframe animations and composes their current values into one
 * Matrix. The constructor builds an animation only for each property the AnimatableTransform
 * supplies. addAnimationsToLayer and addListener connect those animations to a host and a
 * listener, and setProgress moves them all to the same progress. applyValueCallback overrides a
 * property's value, creating a static or single-keyframe animation when the property was absent.
 * getMatrix and getMatrixForRepeater both rebuild and return the same Matrix instance, so each
 * call overwrites the previous result.
 */
package animation.transform;

import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieProperty;

import model.AnimatableTransform;
import layer.AnimationHost;
import value.Keyframe;
import value.ScaleXy;
import value.ValueCallback;

import java.util.Collections;

public class TransformKeyframeAnimation {

    @Nullable
    private BaseKeyframeAnimation<?, PointF> position;
    @Nullable
    private BaseKeyframeAnimation<ScaleXy, ScaleXy> scale;
    @Nullable
    private BaseKeyframeAnimation<?, Float> endOpacity;

    /**
     * Shared by getMatrix and getMatrixForRepeater; a caller that keeps the returned Matrix across
     * calls must copy it.
     */
    private final Matrix matrix = new Matrix();

    @Nullable
    private BaseKeyframeAnimation<?, Float> startOpacity;
    @Nullable
    private BaseKeyframeAnimation<PointF, PointF> anchorPoint;
    @Nullable
    private BaseKeyframeAnimation<Float, Float> rotation;
    @Nullable
    private FloatKeyframeAnimation skew;
    @Nullable
    private FloatKeyframeAnimation skewAxis;
    @Nullable
    private BaseKeyframeAnimation<Integer, Integer> opacity;
    /**
     * Scratch array and matrices for the skew computation. They are allocated only when a skew
     * animation exists, here or in applyValueCallback, because getMatrix reads them whenever skew
     * is non-null.
     */
    private float[] skewValues;
    private Matrix skewMatrix1;
    private Matrix skewMatrix2;
    private Matrix skewMatrix3;

    public TransformKeyframeAnimation(AnimatableTransform transform) {
        anchorPoint = transform.getAnchorPoint() == null ? null : transform.getAnchorPoint().createAnimation();
        position = transform.getPosition() == null ? null : transform.getPosition().createAnimation();
        scale = transform.getScale() == null ? null : transform.getScale().createAnimation();
        rotation = transform.getRotation() == null ? null : transform.getRotation().createAnimation();
        // The cast requires the model's skew animation to be a FloatKeyframeAnimation, since
        // getMatrix reads it through getFloatValue; the same holds for the skew axis below.
        skew = transform.getSkew() == null ? null : (FloatKeyframeAnimation) transform.getSkew().createAnimation();

        if (skew != null) {
            skewMatrix1 = new Matrix();
            skewMatrix2 = new Matrix();
            skewMatrix3 = new Matrix();
            skewValues = new float[9];
        } else {
            skewMatrix1 = null;
            skewMatrix2 = null;
            skewMatrix3 = null;
            skewValues = null;
        }

        skewAxis = transform.getSkewAxis() == null ? null : (FloatKeyframeAnimation) transform.getSkewAxis().createAnimation();
        // Opacity has no else branch; the field keeps its default of null when the transform has
        // no opacity.
        if (transform.getOpacity() != null) {
            opacity = transform.getOpacity().createAnimation();
        }
        if (transform.getStartOpacity() != null) {
            startOpacity = transform.getStartOpacity().createAnimation();
        } else {
            startOpacity = null;
        }
        if (transform.getEndOpacity() != null) {
            endOpacity = transform.getEndOpacity().createAnimation();
        } else {
            endOpacity = null;
        }
    }

    /**
     * Zeroes all nine entries so each skew matrix built from the shared array has zero translation
     * and zero perspective terms, apart from the entries set explicitly afterwards.
     */
    private void resetSkewValues() {
        for (int i = 0; i < 9; i++) {
            skewValues[i] = 0f;
        }
    }

    /**
     * Registers the animations in a fixed order; absent properties are passed to the host as null.
     */
    public void addAnimationsToLayer(AnimationHost host) {

        host.addAnimation(opacity);
        host.addAnimation(startOpacity);
        host.addAnimation(endOpacity);
        host.addAnimation(anchorPoint);
        host.addAnimation(position);
        host.addAnimation(scale);
        host.addAnimation(rotation);
        host.addAnimation(skew);
        host.addAnimation(skewAxis);
    }

    /**
     * Unlike addAnimationsToLayer, this skips absent animations.
     */
    public void addListener(BaseKeyframeAnimation.AnimationListener listener) {
        if (opacity != null) opacity.addUpdateListener(listener);
        if (startOpacity != null) startOpacity.addUpdateListener(listener);
        if (endOpacity != null) endOpacity.addUpdateListener(listener);
        if (anchorPoint != null) anchorPoint.addUpdateListener(listener);
        if (position != null) position.addUpdateListener(listener);
        if (scale != null) scale.addUpdateListener(listener);
        if (rotation != null) rotation.addUpdateListener(listener);
        if (skew != null) skew.addUpdateListener(listener);
        if (skewAxis != null) skewAxis.addUpdateListener(listener);
    }

    /**
     * Returns true when the property is one of the transform properties below and false otherwise.
     * The unchecked casts require the callback type to match the property: PointF for anchor point
     * and position, ScaleXy for scale, Integer for opacity, and Float for the rest. X and Y
     * position callbacks apply only when position is a SplitPathKeyframeAnimation; otherwise no
     * branch matches them and the method returns false.
     */
    public <T> boolean applyValueCallback(T property, @Nullable ValueCallback<T> callback) {

        if (property == LottieProperty.TRANSFORM_ANCHOR_POINT) {
            if (anchorPoint == null) {
                // With no animation to update, a static one is created whose fixed value is the
                // origin; the callback then supplies its value.
                anchorPoint = new StaticKeyframeAnimation<>((ValueCallback<PointF>) callback, new PointF());
            } else {
                anchorPoint.setValueCallback((ValueCallback<PointF>) callback);
            }
        } else if (property == LottieProperty.TRANSFORM_POSITION) {
            if (position == null) {
                position = new StaticKeyframeAnimation<>((ValueCallback<PointF>) callback, new PointF());
            } else {
                position.setValueCallback((ValueCallback<PointF>) callback);
            }
        } else if (property == LottieProperty.TRANSFORM_POSITION_X && position instanceof SplitPathKeyframeAnimation) {
            ((SplitPathKeyframeAnimation) position).setXValueCallback((ValueCallback<Float>) callback);
        } else if (property == LottieProperty.TRANSFORM_POSITION_Y && position instanceof SplitPathKeyframeAnimation) {
            ((SplitPathKeyframeAnimation) position).setYValueCallback((ValueCallback<Float>) callback);
        } else if (property == LottieProperty.TRANSFORM_SCALE) {
            if (scale == null) {
                scale = new StaticKeyframeAnimation<>((ValueCallback<ScaleXy>) callback, new ScaleXy());
            } else {
                scale.setValueCallback((ValueCallback<ScaleXy>) callback);
            }
        } else if (property == LottieProperty.TRANSFORM_ROTATION) {
            if (rotation == null) {
                rotation = new StaticKeyframeAnimation<>((ValueCallback<Float>) callback, 0f);
            } else {
                rotation.setValueCallback((ValueCallback<Float>) callback);
            }
        } else if (property == LottieProperty.TRANSFORM_OPACITY) {
            if (opacity == null) {
                // Opacity defaults to the Integer 100, while start and end opacity default to the
                // Float 100f.
                opacity = new StaticKeyframeAnimation<>((ValueCallback<Integer>) callback, 100);
            } else {
                opacity.setValueCallback((ValueCallback<Integer>) callback);
            }
        } else if (property == LottieProperty.TRANSFORM_START_OPACITY) {
            if (startOpacity == null) {
                startOpacity = new StaticKeyframeAnimation<>((ValueCallback<Float>) callback, 100f);
            } else {
                startOpacity.setValueCallback((ValueCallback<Float>) callback);
            }
        } else if (property == LottieProperty.TRANSFORM_END_OPACITY) {
            if (endOpacity == null) {
                endOpacity = new StaticKeyframeAnimation<>((ValueCallback<Float>) callback, 100f);
            } else {
                endOpacity.setValueCallback((ValueCallback<Float>) callback);
            }
        } else if (property == LottieProperty.TRANSFORM_SKEW) {
            if (skew == null) {
                // A one-keyframe animation at 0 is created so the skew branch of getMatrix has an
                // animation to read.
                skew = new FloatKeyframeAnimation(Collections.singletonList(new Keyframe<>(0f)));
            }
            // getMatrix dereferences the skew scratch objects whenever skew is non-null, so they
            // must exist as soon as skew does.
            if (skewValues == null) {
                skewMatrix1 = new Matrix();
                skewMatrix2 = new Matrix();
                skewMatrix3 = new Matrix();
                skewValues = new float[9];
            }
            skew.setValueCallback((ValueCallback<Float>) callback);
        } else if (property == LottieProperty.TRANSFORM_SKEW_ANGLE) {
            if (skewAxis == null) {
                // Same single-keyframe default as skew, so getMatrix can read an axis angle.
                skewAxis = new FloatKeyframeAnimation(Collections.singletonList(new Keyframe<>(0f)));
            }
            skewAxis.setValueCallback((ValueCallback<Float>) callback);
        } else {
            return false;
        }
        return true;
    }

    @Nullable
    public BaseKeyframeAnimation<?, Float> getEndOpacity() {
        return endOpacity;
    }

    /**
     * Built with pre-operations, so points are transformed in the reverse of the order written.
     * They are translated by minus the anchor point, then scaled, skewed and rotated, and finally
     * translated by the position. Components at their identity value (zero offset, zero angle,
     * unit scale) are skipped.
     */
    public Matrix getMatrix() {
        matrix.reset();

        if (position != null) {
            PointF position = this.position.getValue();
            if (position.x != 0 || position.y != 0) {
                matrix.preTranslate(position.x, position.y);
            }
        }

        if (rotation != null) {
            float rotation;
            // A static rotation returns its Float through getValue; any other rotation animation
            // must be a FloatKeyframeAnimation, or the cast fails.
            if (this.rotation instanceof StaticKeyframeAnimation) {
                rotation = this.rotation.getValue();
            } else {
                rotation = ((FloatKeyframeAnimation) this.rotation).getFloatValue();
            }
            if (rotation != 0f) {
                matrix.preRotate(rotation);
            }
        }

        if (skew != null) {
            // With no skew axis the angle is fixed at 90 degrees (cos 0, sin 1), which equals an
            // axis of 0, because the formula uses 90 minus the axis angle.
            float cosAngle =
                    skewAxis == null ? 0 : (float) Math.cos(Math.toRadians(-skewAxis.getFloatValue() + 90));
            float sinAngle =
                    skewAxis == null ? 1 : (float) Math.sin(Math.toRadians(-skewAxis.getFloatValue() + 90));
            float tan = (float) Math.tan(Math.toRadians(skew.getFloatValue()));

            // Rotate onto the skew axis, skew along it, then rotate back.
            resetSkewValues();
            // skewMatrix1 is a rotation in row-major [[cos, sin], [-sin, cos]] form; MPERSP_2 = 1
            // keeps it affine.
            skewValues[Matrix.MSCALE_X] = cosAngle;
            skewValues[Matrix.MSKEW_X] = sinAngle;
            skewValues[Matrix.MSKEW_Y] = -sinAngle;
            skewValues[Matrix.MSCALE_Y] = cosAngle;
            skewValues[Matrix.MPERSP_2] = 1;
            skewMatrix1.setValues(skewValues);

            resetSkewValues();
            // skewMatrix2 is a pure shear: y' = y + tan * x.
            skewValues[Matrix.MSCALE_X] = 1;
            skewValues[Matrix.MSKEW_X] = 0;
            skewValues[Matrix.MSKEW_Y] = tan;
            skewValues[Matrix.MSCALE_Y] = 1;
            skewValues[Matrix.MPERSP_2] = 1;
            skewMatrix2.setValues(skewValues);

            resetSkewValues();
            // The skew entries swap signs relative to skewMatrix1, making this its transpose and
            // therefore its inverse rotation.
            skewValues[Matrix.MSCALE_X] = cosAngle;
            skewValues[Matrix.MSKEW_Y] = sinAngle;
            skewValues[Matrix.MSKEW_X] = -sinAngle;
            skewValues[Matrix.MSCALE_Y] = cosAngle;
            skewValues[Matrix.MPERSP_2] = 1;
            skewMatrix3.setValues(skewValues);

            // Afterwards skewMatrix3 holds skewMatrix3 * skewMatrix2 * skewMatrix1, which rotates,
            // shears and rotates back. For an axis of 0 and a skew of 45 degrees (tan 1), the
            // product is [[1, -1], [0, 1]], so x' = x - y and y is unchanged.
            skewMatrix2.preConcat(skewMatrix1);
            skewMatrix3.preConcat(skewMatrix2);

            matrix.preConcat(skewMatrix3);
        }

        if (scale != null) {
            ScaleXy scale = this.scale.getValue();
            if (scale.getScaleX() != 1f || scale.getScaleY() != 1f) {
                matrix.preScale(scale.getScaleX(), scale.getScaleY());
            }
        }

        // Applied to points first, so scale, skew and rotation all pivot around the anchor point.
        if (anchorPoint != null) {
            PointF anchorPoint = this.anchorPoint.getValue();
            if (anchorPoint.x != 0 || anchorPoint.y != 0) {
                matrix.preTranslate(-anchorPoint.x, -anchorPoint.y);
            }
        }

        return matrix;
    }

    /**
     * Builds the matrix with position, scale and rotation applied {@code amount} times.
     */
    public Matrix getMatrixForRepeater(float amount) {
        @Nullable PointF position = this.position == null ? null : this.position.getValue();
        @Nullable ScaleXy scale = this.scale == null ? null : this.scale.getValue();

        matrix.reset();

        // Translation grows linearly: position (10, 0) with amount 2 gives (20, 0).
        if (position != null) {
            matrix.preTranslate(position.x * amount, position.y * amount);
        }
        // Scale compounds: 0.5 with amount 2 becomes 0.5^2 = 0.25, and amount 0 gives 1.
        if (scale != null) {
            double scaleX = scale.getScaleX();
            double scaleY = scale.getScaleY();
            matrix.preScale((float) Math.pow(scaleX, amount), (float) Math.pow(scaleY, amount));
        }
        // Rotation is multiplied by amount and pivots on the anchor point, or on the origin when
        // there is none. Skew and the anchor-point translation are not applied here.
        if (this.rotation != null) {
            float rotation = this.rotation.getValue();
            PointF anchorPoint = this.anchorPoint == null ? null : this.anchorPoint.getValue();
            matrix.preRotate(
                    rotation * amount,
                    anchorPoint == null ? 0f : anchorPoint.x,
                    anchorPoint == null ? 0f : anchorPoint.y);
        }
        return matrix;
    }

    @Nullable
    public BaseKeyframeAnimation<?, Integer> getOpacity() {
        return this.opacity;
    }

    @Nullable
    public BaseKeyframeAnimation<?, Float> getStartOpacity() {
        return this.startOpacity;
    }

    /**
     * Forwards the same progress to every present animation; a StaticKeyframeAnimation only stores
     * it.
     */
    public void setProgress(float progress) {
        if (opacity != null) {
            opacity.setProgress(progress);
        }
        if (startOpacity != null) {
            startOpacity.setProgress(progress);
        }
        if (endOpacity != null) {
            endOpacity.setProgress(progress);
        }
        if (anchorPoint != null) {
            anchorPoint.setProgress(progress);
        }
        if (position != null) {
            position.setProgress(progress);
        }
        if (scale != null) {
            scale.setProgress(progress);
        }
        if (rotation != null) {
            rotation.setProgress(progress);
        }
        if (skew != null) {
            skew.setProgress(progress);
        }
        if (skewAxis != null) {
            skewAxis.setProgress(progress);
        }
    }
}
