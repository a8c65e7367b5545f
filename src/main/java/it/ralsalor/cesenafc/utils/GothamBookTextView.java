/*
 * TextView using the GothamBook.otf asset, set by init from every constructor so that layout
 * inflation and direct creation both apply it.
 */
package it.ralsalor.cesenafc.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class GothamBookTextView extends androidx.appcompat.widget.AppCompatTextView {

    public GothamBookTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public GothamBookTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GothamBookTextView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Loaded from assets each time a view is built; a missing file makes createFromAsset throw
        // a RuntimeException.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+"GothamBook.otf");
        setTypeface(myTypeface);
    }

}
