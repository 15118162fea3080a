/*
 * Shows a picture, a line of text and an optional action button for an empty state, inflated from
 * a layout into this frame. Callers fill it with setImageAndText and then setActionButton, both
 * returning this for chaining. The order matters because setImageAndText hides the button again.
 * The picture can bounce through a toggled animation.
 */
package com.veldalix.app.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.veldalix.app.R

import kotlin.properties.Delegates

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility

/** Stub shown when there is no data to display. */
open class NoDataStub : FrameLayout {
	val image by LazyView<ImageView>(R.id.stubNoDataViewPicture)
	val text by LazyView<TextView>(R.id.stubNoDataViewText)
	val actionButton by LazyView<Button>(R.id.stubNoDataViewActionButton)

	/**
	 * Loaded on the first bounce start and then reused, with no locking.
	 */
	val anim: Animation by lazy(LazyThreadSafetyMode.NONE) { AnimationUtils.loadAnimation(context, R.anim.alpha_boucing) }

	/**
	 * Fires on every assignment, even of an unchanged value, so setting true again restarts the
	 * animation.
	 */
	var animationEnabled by Delegates.observable(false) { p, old, new ->
		if (!new)
			image.clearAnimation()
		else
			image.startAnimation(anim)
	}

	constructor(ctx: Context) : super(ctx) { init() }
	constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) { init() }
	/**
	 * Goes through the two-argument form, so init and its inflation run exactly once.
	 */
	constructor(ctx: Context, attrs: AttributeSet?, style: Int) : this(ctx, attrs)

	protected open fun init() {
		inflate(context, R.layout.stub_no_data_view, this)
	}

	fun setImageAndText(imageId: Int, textId: Int, isBouncing: Boolean = false): NoDataStub {
		image.setImageResource(imageId)
		text.setText(textId)
		animationEnabled = isBouncing
		actionButton.setVisibility(false)
		return this
	}

	fun setActionButton(labelTextId: Int?, cb: () -> Unit = {}): NoDataStub {
		// A null id becomes a null label, which hides the button.
		setActionButton(labelTextId?.let { this.context.getString(it) }, cb)
		return this
	}

	fun setActionButton(label: String?, cb: () -> Unit = {}): NoDataStub {
		if (label == null)
			actionButton.setVisibility(false)
		else {
			actionButton.setVisibility(true)
			actionButton.text = label
			actionButton.onClick(cb)
		}
		return this
	}
}
