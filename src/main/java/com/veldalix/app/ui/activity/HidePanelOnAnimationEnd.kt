/*
 * Registers an end callback on the animation listener so the given view is set not visible once
 * the animation finishes.
 */
package com.veldalix.app.ui.activity

import android.view.View

import vc.rux.kotan.AnimationListenerAdapter
import vc.rux.kotan.setVisible

class HidePanelOnAnimationEnd(val view: View) : (AnimationListenerAdapter) -> Unit {
    override fun invoke(listener: AnimationListenerAdapter) {
        listener.onEnd {
            view.setVisible(false)
        }
    }
}
