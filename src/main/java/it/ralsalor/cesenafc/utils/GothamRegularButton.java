/*
 * Button that sets its typeface to the GothamRegular.ttf asset from every constructor, the only
 * one of these font views that loads a .ttf file.
 */
package it.ralsalor.cesenafc.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class GothamRegularButton extends androidx.appcompat.widget.AppCompatButton {

    public GothamRegularButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public GothamRegularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GothamRegularButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Read from assets on each construction; a missing file makes createFromAsset throw a
        // RuntimeException.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+"GothamRegular.ttf");
        setTypeface(myTypeface);
    }

}
