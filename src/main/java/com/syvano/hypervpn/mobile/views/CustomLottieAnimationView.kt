package com.syvano.hypervpn.mobile.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import kotlin.math.abs

class CustomLottieAnimationView : LottieAnimationView {

	//Store the local reference of current progress value
	private var progress = 0F

	//Set when a play starts, so that its first value is stored however far it is from the last one
	private var started = false

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	init {
		setupProgressListener()
	}

	//Add animator listener that stores the progress value, ignoring jumps of 0.1 or more
	private fun setupProgressListener(){
		addAnimatorListener(object : AnimatorListenerAdapter() {
			override fun onAnimationStart(animation: Animator) {
				started = true
			}
		})
		addAnimatorUpdateListener {
			// Updates are ignored for infinite repeats. Past the first value of a play, a step of
			// 0.1 or more, such as 0.95 to 0.02, is not stored.
			if (repeatCount != LottieDrawable.INFINITE){
				(it.animatedValue as Float?)?.let { tempProgress ->
					if (started || abs(tempProgress - progress) < 0.1f) {
						progress = tempProgress
						started = false
					}

					// The animation is paused on every update while playing in reverse once the
					// stored progress is at or below 0.1.
					if (speed < 0 && progress <= 0.1f)
						pauseAnimation()
				}
			}
		}
	}

	//Store a progress that is set directly, as it is no jump of a play
	override fun setProgress(progress: Float) {
		this.progress = progress
		super.setProgress(progress)
	}

	//Override get progress method to return stored value
	override fun getProgress(): Float {
		// Returns the stored value, not the drawable's current one.
		return progress
	}

}
