/*
 * Stand-in for com.rilixtech.materialfancybutton.MaterialFancyButton of the MaterialFancyButton
 * library: a button whose label font can be set from a font file in the app's assets/fonts folder.
 */
package com.rilixtech.materialfancybutton;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialFancyButton extends Button {

    public MaterialFancyButton(Context context) {
        super(context);
    }

    public MaterialFancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads fonts/<fontName> from the assets for the label. */
    public void setCustomTextFont(String fontName) {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));
    }
}
