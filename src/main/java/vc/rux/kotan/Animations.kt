/*
 * Lets code react to an Animation's end with a lambda: animationListener builds an
 * AnimationListenerAdapter, runs the init block on it and installs it.
 */
package vc.rux.kotan

import android.view.animation.Animation

/** An AnimationListener whose end callback is set as a lambda. */
class AnimationListenerAdapter : Animation.AnimationListener {
	private var end: () -> Unit = {}

	fun onEnd(f: () -> Unit) { end = f }

	override fun onAnimationStart(animation: Animation) {}
	override fun onAnimationEnd(animation: Animation) = end()
	override fun onAnimationRepeat(animation: Animation) {}
}

fun Animation.animationListener(init: AnimationListenerAdapter.() -> Unit) {
	setAnimationListener(AnimationListenerAdapter().apply(init))
}
