/*
 * Movement method reporting tapped URLs to onLinkClick: on finger-up it maps the touch to a text
 * offset and passes on the first URLSpan found there.
 */
package com.veldalix.app.ui.helper;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class TextViewLinkHandler extends LinkMovementMethod {

	public abstract void onLinkClick(String url);

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
	    int action = event.getAction();

	    if (action == MotionEvent.ACTION_UP) {
	        int x = (int) event.getX();
	        int y = (int) event.getY();

	        // Converts view to layout coordinates: x 50 with 10 px left padding and no scroll
	        // becomes 40.
	        x -= widget.getTotalPaddingLeft();
	        y -= widget.getTotalPaddingTop();

	        x += widget.getScrollX();
	        y += widget.getScrollY();

	        Layout layout = widget.getLayout();
	        int line = layout.getLineForVertical(y);
	        int off = layout.getOffsetForHorizontal(line, x);

	        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

	        if (link.length != 0) {
	            onLinkClick(link[0].getURL());
	        }
	        // Every finger-up is consumed, link or not, so the superclass never handles it.
	        return true;
	    }

	    return super.onTouchEvent(widget, buffer, event);
	}


}
