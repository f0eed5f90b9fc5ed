/*
 * Draws a blurred shadow of the image behind the image itself, and wraps the image in a
 * RoundedDrawable using the configured corner radius or oval shape. onDraw renders the drawable
 * into an enlarged bitmap, tints and blurs it with RenderScript intrinsics, and caches the result
 * in blurredBitmap until invalidate() clears it. The RenderScript objects are created on a shared
 * background executor, and torn down on detach. scriptInitPending links the two threads: a draw
 * that finds the scripts missing sets it, and the finished initialization consumes it and posts
 * one redraw.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Matrix4f;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.syvano.hypervpn.R;

import java.lang.reflect.Field;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import com.makeramen.roundedimageview.RoundedDrawable;

/**
 * Image view that draws its own blurred shadow behind the image with RenderScript and wraps the
 * image in a RoundedDrawable. The blur is built off the UI thread and cached until the next
 * invalidate().
 */
public class ElevationRoundedImageView extends AppCompatImageView {
	/**
	 * Reused on each draw so onDraw does not allocate a Rect per frame.
	 */
	private final Rect clipBounds = new Rect();
	/**
	 * Cached shadow bitmap; null means it must be rebuilt on the next onDraw.
	 */
	private Bitmap blurredBitmap = null;
	@Nullable
	private RenderScript renderScript;
	@Nullable
	private ScriptIntrinsicBlur blurScript;
	@Nullable
	private ScriptIntrinsicColorMatrix colorMatrixScript;
	private AtomicBoolean scriptReady = new AtomicBoolean(false);
	/**
	 * Set when a blur was wanted but the scripts were not usable; initRenderScript clears it with
	 * getAndSet so only one redraw is posted per request.
	 */
	private AtomicBoolean scriptInitPending = new AtomicBoolean(false);
	private boolean clipInsideBounds = false;
	private boolean forceClip = false;
	private boolean translucent = false;
	private boolean oval = false;

	/**
	 * Written on the UI thread by attach and detach, and read by initRenderScript on the executor
	 * thread to abandon a late initialization.
	 */
	private boolean destroyed = false;

	private int blurFailureCount = 0;

	private static final boolean supportsRenderScript = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	/**
	 * Static, so all instances share one cached thread pool for script initialization.
	 */
	private static final ExecutorService blurExecutor = Executors.newCachedThreadPool();

	private float elevation = 0;
	private float cornerRadius = 0;


	public ElevationRoundedImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ElevationRoundedImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void checkNotCancelled() throws CancellationException {
		if (destroyed)
			throw new CancellationException();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void initRenderScript() {
		// Each step is preceded by a cancellation check so that a detach during setup stops it and
		// releases whatever was already created.
		try {
			checkNotCancelled();
			renderScript = RenderScript.create(getContext());

			checkNotCancelled();
			Element renderElement = Element.U8_4(renderScript);

			checkNotCancelled();
			blurScript = ScriptIntrinsicBlur.create(renderScript, renderElement);

			checkNotCancelled();
			colorMatrixScript = ScriptIntrinsicColorMatrix.create(renderScript);

			checkNotCancelled();
			scriptReady.set(true);

			checkNotCancelled();
			if (scriptInitPending.getAndSet(false)) {
				checkNotCancelled();
				postInvalidate();
			}
		} catch (CancellationException ignored) {
			destroyScripts();
		} catch (RSInvalidStateException ignored) {
			// The RenderScript context became invalid; wipe it and mark a pending initialization
			destroyScripts();
			scriptInitPending.set(true);
		}
	}

	private void updateBlurredBitmap() {
		if (getDrawable() != null)
			blurredBitmap = blurBitmap(captureDrawable(getDrawable()));
	}

	/**
	 * Maps elevation in pixels linearly onto a blur radius capped at 25, the upper bound
	 * ScriptIntrinsicBlur accepts. At density 2, 24dp is 48px, so an elevation of 24px gives 12.5
	 * and anything from 48px up gives 25.
	 */
	private float getBlurRadius() {
		// 24dp is the most pronounced blur radius
		float blurDpRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

		return Math.min((elevation / blurDpRadius) * 25, 25);
	}

	private Bitmap captureDrawable(Drawable drawable) {
		// The bitmap grows by the truncated radius on every side so the blur can spread past the
		// view edges, for example radius 12.5 adds 24px to width and height. A zero-sized view
		// falls back to a 1x1 bitmap.
		float blurRadius = getBlurRadius();

		int width = getWidth() + ((int) blurRadius * 2);
		int height = getHeight() + ((int) blurRadius * 2);
		Bitmap bmp;
		if (width <= 0 || height <= 0)
			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		else
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Shifts the content by padding plus radius and applies the image matrix, so the drawable
		// lands where the view itself draws it, inside the margin.
		canvas.translate(getPaddingLeft() + blurRadius, getPaddingTop() + blurRadius);
		if (getImageMatrix() != null)
			canvas.concat(getImageMatrix());
		drawable.draw(canvas);
		return bmp;
	}

	private Bitmap blurBitmap(Bitmap bmp) {
		// Returning null leaves blurredBitmap empty, so onDraw draws no shadow.
		if (!supportsRenderScript)
			return null;

		if (renderScript == null || colorMatrixScript == null || blurScript == null) {
			scriptInitPending.set(true);
			return null;
		}

		try {
			Allocation input = Allocation.createFromBitmap(renderScript, bmp);
			Allocation output = Allocation.createTyped(renderScript, input.getType());

			Matrix4f matrix4F;

			// Both matrices are diagonal. Translucent keeps 40% of each colour and 60% of alpha;
			// otherwise all colour is zeroed and 40% of alpha kept, which gives a black shadow
			// shaped like the image.
			if (translucent)
				matrix4F = new Matrix4f(new float[]{
					0.4f, 0, 0, 0,
					0, 0.4f, 0, 0,
					0, 0, 0.4f, 0,
					0, 0, 0, 0.6f});
			else
				matrix4F = new Matrix4f(new float[]{
					0, 0, 0, 0,
					0, 0, 0, 0,
					0, 0, 0, 0,
					0, 0, 0, 0.4f});

			colorMatrixScript.setColorMatrix(matrix4F);

			colorMatrixScript.forEach(input, output);

			// The tinted pixels in output are blurred back into input, and input is then copied
			// over the captured bitmap, so the same bitmap is returned.
			blurScript.setRadius(getBlurRadius());
			blurScript.setInput(output);
			blurScript.forEach(input);

			input.copyTo(bmp);

			input.destroy();
			output.destroy();

			blurFailureCount = 0;

			return bmp;

		} catch (RSInvalidStateException | NullPointerException ignored) {
		}
		// The call failed, most likely because the RenderScript context is no longer valid.
		if (blurFailureCount++ < 2) {
			scriptInitPending.set(true);
			blurExecutor.execute(this::initRenderScript);
		}

		return null;
	}

	private void init(Context context, @Nullable AttributeSet attrs) {
		if (supportsRenderScript)
			blurExecutor.execute(this::initRenderScript);

		setAdjustViewBounds(true);

		TypedArray roundedAttrs = context.obtainStyledAttributes(attrs, R.styleable.ElevationRoundedImageView);

		// Without the attribute, the view's platform elevation is used on Lollipop and later, and
		// 0 on older versions.
		this.elevation = roundedAttrs.getDimension(R.styleable.ElevationRoundedImageView_shadowElevation, (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getElevation() : 0));
		this.cornerRadius = roundedAttrs.getDimension(R.styleable.ElevationRoundedImageView_shadowImageCornerRadius, 0);
		clipInsideBounds = roundedAttrs.getBoolean(R.styleable.ElevationRoundedImageView_shadowClipInside, false);
		translucent = roundedAttrs.getBoolean(R.styleable.ElevationRoundedImageView_shadowImageTranslucent, false);
		forceClip = roundedAttrs.getBoolean(R.styleable.ElevationRoundedImageView_shadowImageForceClip, false);
		boolean ovalAttr = roundedAttrs.getBoolean(R.styleable.ElevationRoundedImageView_shadowImageOval, false);
		roundedAttrs.recycle();

		// setCornerRadius clears oval, so the oval attribute is assigned only after it.
		setCornerRadius(cornerRadius);
		oval = ovalAttr;
	}

	private boolean isClipChildren(ViewGroup viewGroup) {
		// Before JELLY_BEAN_MR2 there is no getter, so the flag is read by reflection from
		// ViewGroup internals. Any failure reports false, which leaves the parent unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return viewGroup.getClipChildren();
		else {
			try {
				Field mGroupFlags = ViewGroup.class.getDeclaredField("mGroupFlags");
				mGroupFlags.setAccessible(true);
				int groupFlags = mGroupFlags.getInt(viewGroup);

				Field FLAG_CLIP_CHILDREN = ViewGroup.class.getDeclaredField("FLAG_CLIP_CHILDREN");
				FLAG_CLIP_CHILDREN.setAccessible(true);
				int clipChildrenFlagValue = FLAG_CLIP_CHILDREN.getInt(null);

				return (groupFlags & clipChildrenFlagValue) != 0;
			} catch (Exception ignored) {
				return false;
			}
		}
	}

	private void destroyColorMatrixScript() {
		colorMatrixScript.destroy();
	}

	private void destroyBlurScript() {
		blurScript.destroy();
	}

	private void destroyRenderScript() {
		renderScript.destroy();
	}

	/**
	 * Each destroy runs separately so a failure or a null field in one does not skip the others.
	 */
	private void destroyScripts() {
		runSafely(this::destroyColorMatrixScript);
		runSafely(this::destroyBlurScript);
		runSafely(this::destroyRenderScript);
	}

	private void runSafely(Runnable runnable) {
		try {
			runnable.run();
		} catch (Exception ignored) {
		}
	}

	@Override
	public void invalidate() {
		// Blurring is expensive, so the blurred bitmap is cached and only
		// dropped here, when the view is actually invalidated.
		blurredBitmap = null;
		super.invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		// If not in Xml Layout Editor Mode
		if (!isInEditMode()) {
			// Attempt to make the parent ViewGroup not clip its children, so the shadow can draw outside the bounds.
			if (getParent() instanceof ViewGroup)
				if (isClipChildren((ViewGroup) getParent()))
					((ViewGroup) getParent()).setClipChildren(false);
		}

		// A view re-attached after a detach needs new scripts. The pending flag makes the finished
		// initialization post a redraw.
		if (destroyed) {
			destroyed = false;
			if (supportsRenderScript) {
				scriptInitPending.set(true);
				blurExecutor.execute(this::initRenderScript);
			}
		}

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Flags the view first so an initialization still running on the executor thread cancels
		// itself at its next check.
		destroyed = true;
		scriptReady.set(false);
		scriptInitPending.set(false);
		destroyScripts();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// If not in Xml Layout Editor Mode
		if (!isInEditMode() && canvas != null) {
			// Wrap the drawable into a rounded drawable
			if (getDrawable() != null && !(getDrawable() instanceof RoundedDrawable)) {
				Drawable drawable = RoundedDrawable.fromDrawable(getDrawable());
				if (drawable instanceof RoundedDrawable) {
					((RoundedDrawable) drawable).setOval(oval);
					((RoundedDrawable) drawable).setCornerRadius(cornerRadius);
					setImageDrawable(drawable);
				}
			}

			// Blurring condition
			if (blurredBitmap == null && elevation > 0)
				updateBlurredBitmap();

			if (getDrawable() != null && blurredBitmap != null) {
				Rect bounds = getDrawable().copyBounds();

				canvas.save();
				if (!clipInsideBounds) {
					canvas.getClipBounds(clipBounds);
					// A negative inset enlarges the clip by twice the blur radius on each side so
					// the shadow is not cut at the view bounds.
					clipBounds.inset((int) (-2 * getBlurRadius()), (int) (-2 * getBlurRadius()));
					if (forceClip)
						canvas.clipRect(clipBounds);
					else {
						canvas.save();
						canvas.clipRect(clipBounds);
					}
				}
				// The bitmap already carries a radius-sized margin, so drawing it at left minus
				// radius centres it horizontally. Subtracting only half the radius at the top
				// moves the shadow radius/2 pixels downward, for example 6px for radius 12.
				canvas.drawBitmap(blurredBitmap, bounds.left - getBlurRadius(), bounds.top - getBlurRadius() / 2, null);
				canvas.restore();
			}
		}

		super.onDraw(canvas);
	}

	public void setCornerRadius(float cornerRadius) {
		this.oval = false;
		this.cornerRadius = cornerRadius;

		// Margins equal to the corner radius are set when the layout params support them.
		if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
			((ViewGroup.MarginLayoutParams) getLayoutParams()).setMargins((int) cornerRadius, (int) cornerRadius, (int) cornerRadius, (int) cornerRadius);

		invalidate();
	}

	@Override
	public void setElevation(float elevation) {
		this.elevation = elevation;

		// Below Lollipop, invalidating is enough to redraw the substitute blur
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			super.setElevation(elevation);
		else
			invalidate();
	}

	public void setForceClip(boolean forceClip) {
		this.forceClip = forceClip;
		invalidate();
	}

	public void setOval(boolean oval) {
		this.oval = oval;
		invalidate();
	}

	public void setTranslucent(boolean translucent) {
		this.translucent = translucent;
		invalidate();
	}
}
