package mobile.mancharter.charterflight;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;

/**
 * Opens a page in a Custom Tab when an installed browser offers the Custom Tabs service, and hands
 * the page to the caller's fallback otherwise.
 */
public class CustomTabActivityHelper {

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                                     CustomTabFallback fallback) {
        // null when no browser resolves the Custom Tabs service
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    /**
     * Opens the page some other way when no Custom Tab can.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }
}
