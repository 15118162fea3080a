package vc.rux.kotan

import android.view.animation.Animation

/** An AnimationListener whose callbacks are set as lambdas. */
class AnimationListenerAdapter : Animation.AnimationListener {
    private var start: () -> Unit = {}
    private var end: () -> Unit = {}
    private var repeat: () -> Unit = {}

    fun onStart(f: () -> Unit) { start = f }
    fun onEnd(f: () -> Unit) { end = f }
    fun onRepeat(f: () -> Unit) { repeat = f }

    override fun onAnimationStart(animation: Animation) = start()
    override fun onAnimationEnd(animation: Animation) = end()
    override fun onAnimationRepeat(animation: Animation) = repeat()
}

fun Animation.animationListener(init: AnimationListenerAdapter.() -> Unit) {
    setAnimationListener(AnimationListenerAdapter().apply(init))
}
