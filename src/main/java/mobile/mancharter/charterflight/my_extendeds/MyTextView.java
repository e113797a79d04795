/*
 * Applies the font at the resource path to a TextView, whichever of the three constructors builds
 * it. Each constructor calls init, which loads a Typeface from the app's assets and sets it on the
 * view.
 */
package mobile.mancharter.charterflight.my_extendeds;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import mobile.mancharter.charterflight.R;

public class MyTextView extends TextView {

    public static final String MY_SETTINGS = "MySettings";

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        if(!this.isInEditMode()){
            String my_font=getContext().getString(R.string.font_path10);
            // The full resource value is used here, folder prefix included, because
            // createFromAsset resolves the path from the root of the assets directory; a missing
            // file makes this call throw during inflation.
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), my_font));
        }
    }

}
