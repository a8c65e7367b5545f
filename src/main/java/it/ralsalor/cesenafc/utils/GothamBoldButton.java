/*
 * Button that sets its typeface to the GothamBold.otf asset whichever constructor builds it, so a
 * button from a layout and one made in code look the same.
 */
package it.ralsalor.cesenafc.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class GothamBoldButton extends androidx.appcompat.widget.AppCompatButton {

    public GothamBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public GothamBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GothamBoldButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Read from assets on every construction; if the file is missing, createFromAsset throws a
        // RuntimeException.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+"GothamBold.otf");
        setTypeface(myTypeface);
    }

}
