/*
 * EditText that replaces its typeface with the GothamBook.otf asset from each constructor, so
 * inflated and code-built fields match.
 */
package it.ralsalor.cesenafc.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class GothamBookEditText extends androidx.appcompat.widget.AppCompatEditText {

    public GothamBookEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public GothamBookEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GothamBookEditText(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // The asset is read anew for each instance; if it is missing, createFromAsset throws a
        // RuntimeException.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+"GothamBook.otf");
        setTypeface(myTypeface);
    }

}
