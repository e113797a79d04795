/*
 * Wraps the platform Dialog; construction hands the context to the superclass and then runs an
 * init step that does nothing.
 */
package mobile.mancharter.charterflight.my_extendeds;

import android.app.Dialog;
import android.content.Context;

public class MyDialogBox extends Dialog {

    public static final String MY_SETTINGS = "MySettings";

    public MyDialogBox(Context context) {
        super(context);
        init();
    }

    private void init() {
    }

}
