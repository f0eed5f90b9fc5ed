package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import com.syvano.hypervpn.R
import kotlin.math.min

/**
 * A simple [CardView] with the ability to change its background color when a [MotionEvent] which
 * has an [MotionEvent.getAction] equal to [MotionEvent.ACTION_DOWN] is detected.
 *
 * @constructor See [CardView.CardView].
 */
class ClickableCardView @JvmOverloads constructor(context: Context,
						attrs: AttributeSet? = null,
						defStyleAttr: Int = 0) :
		CardView(context, attrs, defStyleAttr), View.OnClickListener {
	private companion object Defaults {
		/**
		 * Percentage toward white used to derive pressedColor from defaultColor.
		 */
		private const val BLEND_PERCENT = 50
	}

	//region Private fields
	/**
	 * The default color of the background when no [MotionEvent] with
	 * [MotionEvent.getAction] equal to [MotionEvent.ACTION_DOWN] has been detected on this layout.
	 */
	private var defaultColor = 0

	/**
	 * The color that will be applied when a [MotionEvent] with
	 * [MotionEvent.getAction] equal to [MotionEvent.ACTION_DOWN] detected on this layout.
	 */
	private var pressedColor = 0

	/**
	 * A flag indicating whether the last move event was outside this layout.
	 */
	private var pressed = false

	/**
	 * A flag that is set once the default color has been restored after the touch moved outside
	 * this layout.
	 *
	 * @see [onTouchEvent]
	 */
	private var pressedColorApplied = false

	/**
	 * The current click listener.
	 *
	 * @see setOnClickListener
	 */
	private var clickListener: View.OnClickListener? = null

	/**
	 * The current radius percent. Initial default value is -1 to allow specify percent = 0.
	 */
	private var radiusPercent = -1f
	//endregion

	init {
		val a = context.obtainStyledAttributes(attrs, R.styleable.ClickableCardView, defStyleAttr, R.style.AppTheme)
		radiusPercent = a.getFloat(R.styleable.ClickableCardView_clickableRadiusPercent, -1f)
		// -1 means the attribute is absent and no radius listener is added. Values below -1 are
		// clamped to 0 and values above 100 to 100.
		if (radiusPercent != -1f) {
			if (radiusPercent < -1f) {
				radiusPercent = 0f
			} else if (radiusPercent > 100f) {
				radiusPercent = 100f
			}
			// The radius is a percentage of half the height, so wait for the first layout
			viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
				override fun onGlobalLayout() {
					// Removed on the first call so the radius is applied once. A zero height
					// leaves the radius unchanged. Example: height 80 at 50 percent gives radius
					// 20.
					if (viewTreeObserver.isAlive) viewTreeObserver.removeOnGlobalLayoutListener(this)
					if (height != 0) {
						radius = height / 2f * (radiusPercent / 100)
					}
				}
			})
		}
		a.recycle()
		initColors()
	}

	//region Private methods
	/**
	 * A util function to blend a color with white as background.
	 *
	 * @param color The current color.
	 * @param percentage The percentage of how much it should be mixed.
	 *
	 * @return The blended color.
	 */
	@ColorInt
	private fun blendWithWhite(@ColorInt color: Int, @FloatRange(from = 0.0) percentage: Float): Int {
		val red = Color.red(color)
		val green = Color.green(color)
		val blue = Color.blue(color)
		// Each channel moves toward 255 by the percentage. Example: red 100 at 50 gives 100 + 155
		// * 0.5 = 177.5, rounded to 178. Color.rgb makes the result fully opaque, so the input
		// alpha is lost.
		return Color.rgb(min(Math.round(red + (255 - red) * (percentage / 100f)), 255),
				min(Math.round(green + (255 - green) * (percentage / 100f)), 255),
				min(Math.round(blue + (255 - blue) * (percentage / 100f)), 255))
	}

	/**
	 * Calculates if a [MotionEvent] is inside this layout.
	 *
	 * @param ev The event to be tested.
	 *
	 * @return True if the event is inside the bounds of this layout's (0,0), (0, height), (width, 0), (width, height).
	 */
	@RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
	private fun isInside(ev: MotionEvent): Boolean {
		// Edges count as inside.
		return ev.x >= 0 && ev.x <= width && ev.y >= 0 && ev.y <= height
	}

	/**
	 * Called when this view is created to initialize colors etc.
	 */
	private fun initColors() {
		defaultColor = cardBackgroundColor.defaultColor
		pressedColor = blendWithWhite(defaultColor, BLEND_PERCENT.toFloat())
		// super is called because this class's override only stores the listener. The view itself
		// is the platform listener and forwards clicks to clickListener.
		super.setOnClickListener(this)

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) useCompatPadding = true
	}
	//endregion

	//region Public overrides
	override fun onClick(v: View) {
		clickListener?.onClick(v)
	}

	override fun setCardBackgroundColor(@ColorInt color: Int) {
		super.setCardBackgroundColor(color)
		// The new color becomes the default color and the pressed color is recalculated from it.
		defaultColor = color
		pressedColor = blendWithWhite(color, BLEND_PERCENT.toFloat())
	}

	override fun setOnClickListener(l: View.OnClickListener?) {
		// Stored only, never passed to super, so onClick keeps receiving the platform click.
		// Passing null stops forwarding.
		clickListener = l
	}

	@RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
	override fun onTouchEvent(ev: MotionEvent): Boolean {
		// The result of super is returned unchanged; the color changes below are side effects
		// only.
		val result = super.onTouchEvent(ev)
		when (ev.action) {
			// super is called so defaultColor and pressedColor keep their values; this class's
			// override would make the pressed color the new default.
			MotionEvent.ACTION_DOWN -> if (isEnabled) super.setCardBackgroundColor(pressedColor)
			MotionEvent.ACTION_CANCEL,
			MotionEvent.ACTION_UP -> {
				if (isEnabled) super.setCardBackgroundColor(defaultColor)
				pressed = false
				pressedColorApplied = false
			}
			// pressed is updated after the check, so the default color returns on the move after
			// the first one outside. It returns once per gesture, until UP or CANCEL resets both
			// flags.
			MotionEvent.ACTION_MOVE -> {
				if (isEnabled) {
					// Only remove pressed state if needed
					if (pressed && !pressedColorApplied) {
						super.setCardBackgroundColor(defaultColor)
						pressedColorApplied = true
					}

					// Do set the pressed state
					pressed = !isInside(ev)
				}
			}
		}

		return result
	}

	/**
	 * Disabled shows pressedColor and enabled shows defaultColor, using super so neither stored
	 * color changes.
	 */
	override fun setEnabled(enabled: Boolean) {
		super.setEnabled(enabled)

		// when disabled, show the pressed color
		super.setCardBackgroundColor(if (enabled) defaultColor else pressedColor)
	}
	//endregion
}
