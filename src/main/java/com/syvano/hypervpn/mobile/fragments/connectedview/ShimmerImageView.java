/*
 * Shows a fixed shimmer drawable that sweeps horizontally across its parent, from one parent width
 * to the left to one parent width to the right, repeating forever. A fade-in and fade-out plays
 * during each sweep. The view is also the sweep animator's listener, which restarts the fade on
 * every pass. Starting is deferred while the view is hidden or detached, and visibility changes
 * pause or resume both animators.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.syvano.hypervpn.R;

public class ShimmerImageView extends AppCompatImageView implements Animator.AnimatorListener {
	private View parentView;
	private ObjectAnimator translateAnimator;
	private ObjectAnimator alphaAnimator;
	private float shimmerDuration;
	/**
	 * Expresses translationX as a fraction of the parent width; with a 400px parent, -1 maps to
	 * -400px and 0.5 to 200px. Without a parent or with zero width, get reports 0 and set does
	 * nothing.
	 */
	private final Property<View, Float> translateXFraction = new Property<View, Float>(float.class, "shimmer_translate_x_fraction_alpha") {
		@Override
		public Float get(View object) {
			if (parentView == null) return 0f;

			return parentView.getWidth() > 0 ? object.getTranslationX() / parentView.getWidth() : 0;
		}

		@Override
		public void set(View object, Float value) {
			if (parentView != null) object.setTranslationX(parentView.getWidth() * value);
		}
	};

	private void setupAnimators() {
		alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
		alphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		alphaAnimator.setRepeatCount(1);
		// With the default 1250ms this gives a 500ms delay and about 357ms each way. The repeat is
		// reversed, so the fade ends near 1214ms, just inside one sweep.
		alphaAnimator.setStartDelay((long) (shimmerDuration / 2.5f));
		alphaAnimator.setDuration((long) (shimmerDuration / 3.5f));
		alphaAnimator.setInterpolator(new LinearInterpolator());

		translateAnimator = ObjectAnimator.ofFloat(this, translateXFraction, -1f, 1f);
		translateAnimator.setRepeatMode(ObjectAnimator.RESTART);
		translateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		translateAnimator.setDuration((long) shimmerDuration);
		translateAnimator.setInterpolator(new LinearInterpolator());
	}

	private void updateAnimationState() {
		if (isShown()) {
			// Animators paused while hidden still count as started; they are resumed below.
			if (needsRestart && !isAnimatorStarted()) {
				startAnimators(true);
			} else if (hasAnimators()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					translateAnimator.resume();

					if (alphaAnimator.isPaused()) alphaAnimator.resume();
				} else {
					startAnimators(true);
				}
			}
		} else {
			if (isAnimatorRunning()) {
				// Animators are paused where supported; older versions cancel them instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (translateAnimator != null) translateAnimator.pause();

					if (alphaAnimator != null && alphaAnimator.isRunning()) alphaAnimator.pause();
				} else {
					if (translateAnimator != null) translateAnimator.cancel();

					if (alphaAnimator != null && alphaAnimator.isRunning()) alphaAnimator.cancel();
				}
			}
		}
	}

	private boolean hasAnimators() {
		return translateAnimator != null && alphaAnimator != null;
	}

	private boolean isAnimatorRunning() {
		return translateAnimator != null && alphaAnimator != null && translateAnimator.isRunning();
	}

	private boolean isAnimatorStarted() {
		return translateAnimator != null && alphaAnimator != null && translateAnimator.isStarted();
	}

	private boolean needsRestart = false;

	public ShimmerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.ic_light_shimmer);
		setAdjustViewBounds(true);
		readAttributes(context, attrs);
		setupAnimators();
	}

	public ShimmerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setImageResource(R.drawable.ic_light_shimmer);
		setAdjustViewBounds(true);

		readAttributes(context, attrs);
		setupAnimators();
	}

	@SuppressLint("Recycle")
	private void readAttributes(Context context, @Nullable AttributeSet attrs) {
		TypedArray a;
		if (attrs == null) {
			a = context.obtainStyledAttributes(R.styleable.ShimmerImageView);
		} else {
			a = context.obtainStyledAttributes(attrs, R.styleable.ShimmerImageView);
		}

		// Durations below 100ms are raised to 100; 1250ms is the default.
		shimmerDuration = Math.max(100, a.getInt(R.styleable.ShimmerImageView_shimmerDuration, 1250));

		a.recycle();
	}

	private void startAnimators(boolean forRealStart) {
		// A start requested while hidden is only recorded in needsRestart, and runs later from
		// attach or a visibility change.
		if (!forRealStart && !isShown()) {
			needsRestart = true;
			return;
		}

		if (isAnimatorRunning()) return;

		if (!isAnimatorStarted()) {
			// The listener is added on each real start; onDetachedFromWindow removes it again.
			translateAnimator.addListener(this);
			translateAnimator.start();
			alphaAnimator.start();
		}

		needsRestart = false;
	}

	public void startShimmer() {
		startAnimators(false);
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// Each sweep start and repeat restarts the fade from its delay, keeping it in step with
		// the translation.
		alphaAnimator.start();
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (alphaAnimator.isRunning()) alphaAnimator.end();
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		alphaAnimator.cancel();
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		alphaAnimator.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The parent is captured before any restart so the translation property has a width to
		// scale by.
		if (getParent() instanceof View) parentView = (View) getParent();

		if (needsRestart) startAnimators(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (translateAnimator != null && alphaAnimator != null) {
			translateAnimator.cancel();

			translateAnimator.removeAllListeners();
			alphaAnimator.removeAllListeners();
		}

		// Setting needsRestart makes the next attach start the cancelled animation again.
		needsRestart = true;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateAnimationState();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		updateAnimationState();

	}
}
