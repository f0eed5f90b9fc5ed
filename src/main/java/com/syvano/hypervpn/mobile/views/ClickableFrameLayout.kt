package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvano.hypervpn.R

/**
 * A simple [FrameLayout] with the ability to change its background drawable when a [MotionEvent]
 * which has an [MotionEvent.getAction] equal to [MotionEvent.ACTION_DOWN] is detected.
 *
 * @param context See [FrameLayout.FrameLayout].
 * @param attrs See [FrameLayout.FrameLayout].
 * @param defStyleAttr See [FrameLayout.FrameLayout].
 *
 * @constructor See [FrameLayout.FrameLayout].
 */
class ClickableFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {
	/**
	 * A flag indicating whether the last move event was outside this layout.
	 */
	private var pressed = false

	/**
	 * A flag that is set once the normal background has been restored after the touch moved
	 * outside this layout.
	 *
	 * @see [onTouchEvent]
	 */
	private var pressedBackgroundApplied = false

	/**
	 * An object that is used as the lock for the pressed background.
	 */
	private val lock = Any()

	/**
	 * The current click listener.
	 *
	 * @see setOnClickListener
	 */
	private var clickListener: View.OnClickListener? = null

	/**
	 * The drawable that will be applied when a click or touch event is detected.
	 */
	private var pressedBackground: Drawable? = null

	/**
	 * The drawable that was set before the touch event detected for this view.
	 */
	private var normalBackground: Drawable? = null

	//region Private methods
	/**
	 * Calculates if a [MotionEvent] is inside this layout.
	 *
	 * @param ev The event to be tested.
	 *
	 * @return True if the event is inside the bounds of this layout's (0,0), (0, height), (width, 0), (width, height).
	 */
	private fun isInside(ev: MotionEvent) = ev.x >= 0 && ev.x <= width && ev.y >= 0 && ev.y <= height

	/**
	 * Gets if this layout is pressable.
	 *
	 * @return True if this layout can be pressed, false otherwise.
	 */
	private fun isPressable() = synchronized(lock) { isEnabled && pressedBackground != null }
	//endregion

	//region Public overrides
	override fun setOnClickListener(l: View.OnClickListener?) {
		clickListener = l
	}

	/**
	 * Always returns true, so this layout consumes every gesture it receives, even when disabled
	 * or when super declines it.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		super.onTouchEvent(event)
		when (event.action) {
			// Without a pressed drawable from the attribute, isPressable is false and DOWN and
			// MOVE leave the background alone.
			MotionEvent.ACTION_DOWN -> if (isPressable()) background = pressedBackground
			MotionEvent.ACTION_UP,
			MotionEvent.ACTION_CANCEL -> {
				// UP and CANCEL restore normalBackground without checking isPressable.
				background = normalBackground
				pressed = false
				pressedBackgroundApplied = false
			}
			// pressed is updated after the check, so normalBackground returns on the move after
			// the first one outside, once per gesture.
			MotionEvent.ACTION_MOVE -> {
				if (isPressable()) {
					// Only reset background event is allowed
					if (pressed && !pressedBackgroundApplied) {
						background = normalBackground
						pressedBackgroundApplied = true
					}

					// Do update the pressed state for this layout
					pressed = !isInside(event)
				}
			}
		}

		return true
	}

	override fun setEnabled(enabled: Boolean) {
		super.setEnabled(enabled)
		// Enabling does not restore normalBackground here; it stays until the next UP or CANCEL.
		synchronized(lock) { if (!enabled) pressedBackground?.let { background = it } }
	}

	override fun onClick(v: View) {
		clickListener?.onClick(v)
	}
	//endregion

	init {
		val a = context.obtainStyledAttributes(attrs, R.styleable.ClickableFrameLayout)
		a.getDrawable(R.styleable.ClickableFrameLayout_pressedBackground)?.let { pressedBackground = it }
		a.recycle()

		// Captured once. A background set later is replaced by this one on the next UP or CANCEL.
		normalBackground = background
		super.setOnClickListener(this)
	}
}
