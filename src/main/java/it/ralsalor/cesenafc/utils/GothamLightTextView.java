/*
 * TextView using the GothamLight.otf asset, set by init from every constructor so the font applies
 * whether the view comes from XML or from code.
 */
package it.ralsalor.cesenafc.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class GothamLightTextView extends androidx.appcompat.widget.AppCompatTextView {

    public GothamLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public GothamLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GothamLightTextView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Each instance loads the asset again; if it is missing, createFromAsset throws a
        // RuntimeException.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+"GothamLight.otf");
        setTypeface(myTypeface);
    }

}
