/*
 * Applies one app-wide font to the material button whichever constructor inflates it. Both
 * constructors end in init, which reads the font path from string resources and passes the library
 * a bare file name.
 */
package mobile.mancharter.charterflight.my_extendeds;

import android.content.Context;
import android.util.AttributeSet;

import com.rilixtech.materialfancybutton.MaterialFancyButton;

import mobile.mancharter.charterflight.R;

public class MyFancyButton extends MaterialFancyButton {

    public static final String MY_SETTINGS = "MySettings";

    public MyFancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyFancyButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Skipped while the view is drawn in a layout editor preview, so the resource lookup and
        // font load run only on a device.
        if(!this.isInEditMode()){
            // the library expects the font name without the "fonts/" folder prefix
            setCustomTextFont(getContext().getString(R.string.font_path10).replace("fonts/", ""));
        }
    }
}
