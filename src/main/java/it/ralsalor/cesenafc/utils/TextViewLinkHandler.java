/*
 * Sends taps on URL spans in a TextView to a subclass through onLinkClick. On finger-up it maps
 * the touch point to a character offset and passes the URL of the first URLSpan found there. The
 * up event is consumed even when no link is hit.
 */
package it.ralsalor.cesenafc.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class TextViewLinkHandler extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        // Only ACTION_UP is handled here. Down and move events go to LinkMovementMethod.
        if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(widget, buffer, event);

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Subtracting padding and adding scroll turns view coordinates into layout coordinates.
        // For example, touch x 120 with left padding 20 and scroll 0 gives 100.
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
        return true;
    }

    public abstract void onLinkClick(String url);

}
