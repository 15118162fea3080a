/*
 * A compound view that inflates the tag_view layout into itself and shows a text label plus an
 * optional plus or minus sign. Both are observable properties, so assigning them updates the child
 * views directly. Constructors resolve an interest id or an Interest into a label and id, then
 * assign them after inflation.
 */
package com.veldalix.app.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.veldalix.app.R
import com.veldalix.app.services.v1.Interest
import com.veldalix.app.storage.InterestsStorage
import vc.rux.kotan.visible
import kotlin.properties.Delegates

class TagView private constructor(ctx: Context)
    : LinearLayout(ctx) {

    /**
     * Only assignments run the callback; the initial empty string never writes to the TextView.
     */
    var label: String by Delegates.observable("") {
        _, _, newLabel -> (findViewById(R.id.tagViewLabel) as TextView).text = newLabel
    }

    // null hides the sign; true shows the minus sign and marks the tag selected
    var isPlus: Boolean? by Delegates.observable(false) {
        _, _, newPlus ->
        val show = newPlus != null
        (findViewById(R.id.tagViewSign) as ImageView).visible = show
        if (show) {
            val sign = if (newPlus == true) R.drawable.ic_tag_minus else R.drawable.ic_tag_plus
            (findViewById(R.id.tagViewSign) as ImageView).setImageResource(sign)
            // Reached only when the value is non-null. False shows the plus sign and clears
            // selection, while null leaves the selection state unchanged.
            isSelected = newPlus!!
        }
    }

    var id: String = ""

    /**
     * Runs before any constructor body, so the children that the observers look up exist by the
     * time properties are assigned.
     */
    init {
        inflate(ctx, R.layout.tag_view, this)
    }

    /**
     * The attributes are not read, and the sign view keeps the layout's own state until isPlus is
     * assigned.
     */
    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx)

    @Deprecated(message = "remove asap")
    constructor(ctx: Context, interestid: String, plus: Boolean? = null)
    : this(ctx, InterestsStorage.get(interestid), plus)

    constructor(ctx: Context, interest: Interest, plus: Boolean? = null)
    : this(ctx, interest.name, interest.id, plus)

    constructor(ctx: Context, label: String, id: String, plus: Boolean? = null)
    : this(ctx) {
        // Each assignment fires its observer, so with plus = null the sign is hidden and selection
        // is left unchanged.
        this.isPlus = plus
        this.label = label
        this.id = id
    }
}
