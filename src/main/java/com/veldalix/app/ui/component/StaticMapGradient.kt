package com.veldalix.app.ui.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.ImageView

import com.squareup.picasso.Picasso

/**
 * A static map picture of a location with a dark gradient over its lower half.
 */
class StaticMapGradient : ImageView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private val gradientPaint = Paint()

    /**
     * The map is requested at a fixed size and center-cropped to the view, so the marker in its
     * center stays visible whatever the view's proportions.
     */
    fun setLocation(latitude: Double, longitude: Double) {
        Picasso.with(context).loadMapIntoFit(latitude, longitude, MAP_SIZE, this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        gradientPaint.shader = LinearGradient(0f, h / 2f, 0f, h.toFloat(),
                Color.TRANSPARENT, Color.argb(128, 0, 0, 0), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, height / 2f, width.toFloat(), height.toFloat(), gradientPaint)
    }

    companion object {
        // Within the static map service's 640 px limit per side, 2:1.
        private val MAP_SIZE = Pair(640, 320)
    }
}
