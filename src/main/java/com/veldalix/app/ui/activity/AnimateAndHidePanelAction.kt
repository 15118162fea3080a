/*
 * Sets up an animation listener so that the given view is hidden once the animation ends.
 */
package com.veldalix.app.ui.activity

import android.view.View
import vc.rux.kotan.AnimationListenerAdapter
import vc.rux.kotan.setVisible

private class AnimateAndHidePanelAction(
	private val view: View
) : (AnimationListenerAdapter) -> Unit {
	override fun invoke(builder: AnimationListenerAdapter) {
		builder.onEnd { view.setVisible(false) }
	}
}
