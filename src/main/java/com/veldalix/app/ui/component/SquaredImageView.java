/*
 * Image view that is always as tall as it is wide: after the normal measurement, the height is
 * replaced by the measured width.
 */
package com.veldalix.app.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class SquaredImageView extends ImageView {
	
	public SquaredImageView(Context context) {
		super(context);
	}
	
	public SquaredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquaredImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: a measured width of 300 px gives 300 x 300, whatever height the parent offered.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth()); //Snap to width
	}
	
}
