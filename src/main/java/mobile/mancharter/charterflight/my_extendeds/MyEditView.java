/*
 * Each of the three constructors hands its arguments to EditText and then calls init, so a field
 * gets the same typeface whether it is inflated from XML or built in code.
 */
package mobile.mancharter.charterflight.my_extendeds;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import mobile.mancharter.charterflight.R;

/**
 * EditText that loads its typeface from the asset path in R.string.font_path10, as MyTextView does.
 */
public class MyEditView extends EditText {

    public MyEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyEditView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // In the layout editor's preview isInEditMode is true and the default typeface stays; at
        // run time every new field reads the font from assets again through createFromAsset.
        if (!this.isInEditMode()) {
            String my_font = getContext().getString(R.string.font_path10);
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), my_font));
        }
    }

}
