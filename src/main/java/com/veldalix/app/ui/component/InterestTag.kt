/*
 * A LinearLayout that inflates a tag layout and keeps a label, an optional sign icon and an id.
 * Setting label or isPlus updates the inflated child views through observable delegates. Every
 * public constructor leads to the private one, whose init inflates the layout before any secondary
 * constructor body runs.
 */
package com.veldalix.app.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.veldalix.app.R
import com.veldalix.app.services.v1.Interest
import com.veldalix.app.storage.InterestsStorage

import kotlin.properties.Delegates

import vc.rux.kotan.setVisible

class InterestTag private constructor(ctx: Context): LinearLayout(ctx) {
	var label: String by Delegates.observable("") { _, _, newLabel ->
		findViewById<TextView>(R.id.tagViewLabel).text = newLabel
	}
	/**
	 * A null value hides the sign icon. True shows the minus drawable and selects the view, and
	 * false shows the plus drawable and clears the selection.
	 */
	var isPlus: Boolean? by Delegates.observable(false) {prop, _, plus ->
		findViewById<ImageView>(R.id.tagViewSign).setVisible(plus != null)
		plus?.let {
			findViewById<ImageView>(R.id.tagViewSign).setImageResource(
				if (plus) R.drawable.ic_tag_minus
				else R.drawable.ic_tag_plus
			)
			isSelected = plus
		}
	}
	var id = ""
	
	constructor(ctx: Context, attrs: AttributeSet?): this(ctx)
	
	init {
		View.inflate(ctx, R.layout.interest_tag, this)
	}
	
	@Deprecated("remove asap")
	constructor(ctx: Context, interestid: String, plus: Boolean?=null): this(ctx, InterestsStorage.get(interestid), plus)
	constructor(ctx: Context, interest: Interest, plus: Boolean?=null): this(ctx, interest.name, interest.id, plus)
	/**
	 * These assignments run after init has inflated the layout, so the observers can find the
	 * label and sign views.
	 */
	constructor(ctx: Context, label: String, id: String, plus: Boolean?=null): this(ctx) {
		this.isPlus = plus
		this.label = label
		this.id = id
	}
}
