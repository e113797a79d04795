/*
 * Declares an ActionBarActivity subclass with an empty constructor and a createMenu method whose
 * body is empty.
 */
package mobile.mancharter.charterflight.util;

import android.app.Activity;
import android.support.v7.app.ActionBarActivity;

public class DynamicLayouts extends ActionBarActivity {

	public DynamicLayouts() {
		
	}
    public void createMenu(Activity act) {
    }

}
