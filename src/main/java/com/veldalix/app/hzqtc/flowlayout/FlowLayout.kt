/*
 * Lays out children in wrapped lines, like words in a paragraph. onMeasure and onLayout walk the
 * non-GONE children in the same order with the same break rule. Each line is as tall as its
 * tallest child, margins included. The layout-params overrides give every child
 * MarginLayoutParams, which both passes cast to.
 */
package com.veldalix.app.hzqtc.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Places its children left to right and starts a new line when the next child does not fit the
 * width. Child margins are honoured.
 */
open class FlowLayout : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // Without a width limit everything stays on one line.
        val maxLineWidth = if (widthMode == MeasureSpec.UNSPECIFIED)
            Int.MAX_VALUE
        else
            MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight

        var lineWidth = 0
        var lineHeight = 0
        var widest = 0
        var totalHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childHeight = child.measuredHeight + lp.topMargin + lp.bottomMargin

            // A line breaks only once it holds something, so a child wider than the whole width
            // gets a line of its own with no empty line before it. For example, at width 100,
            // children 60, 50 and 30 wide give lines of 60 and 80.
            if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
                totalHeight += lineHeight
                lineWidth = 0
                lineHeight = 0
            }
            lineWidth += childWidth
            lineHeight = maxOf(lineHeight, childHeight)
            // Tracks the longest line, so a wrapped layout reports the width it uses rather than
            // the full width offered.
            widest = maxOf(widest, lineWidth)
        }
        // Adds the last line, which no break counted; with no visible children, both sums stay 0
        // and only padding is measured.
        totalHeight += lineHeight

        setMeasuredDimension(
                resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(totalHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Right edge of the content area in this view's own coordinates, in which the children are
        // placed.
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childHeight = child.measuredHeight + lp.topMargin + lp.bottomMargin

            // Uses the same break rule as onMeasure, measured against the width actually assigned.
            if (x > paddingLeft && x + childWidth > maxRight) {
                x = paddingLeft
                y += lineHeight
                lineHeight = 0
            }
            // Margins offset the child inside its slot, whose width childWidth already includes
            // them.
            val left = x + lp.leftMargin
            val top = y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += childWidth
            lineHeight = maxOf(lineHeight, childHeight)
        }
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is MarginLayoutParams

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams =
            MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams =
            MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams =
            if (p is MarginLayoutParams) MarginLayoutParams(p) else MarginLayoutParams(p)
}
