package mobile.mancharter.charterflight;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * The application: registers Iconify's FontAwesome module, which every IconDrawable of the action
 * bars needs, and keeps which screen is in the foreground (the push service reads activityName to
 * tell whether a screen of the app is showing).
 */
public class ApplicationRoboFlight extends Application {

    public static String activityName = "";
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        Iconify.with(new FontAwesomeModule());
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
