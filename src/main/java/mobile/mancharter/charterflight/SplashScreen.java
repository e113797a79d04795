package mobile.mancharter.charterflight;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.Gson;

import mobile.mancharter.charterflight.broadcast_receivers.CometService;
import mobile.mancharter.charterflight.broadcast_receivers.NotificationEventReceiver;
import mobile.mancharter.charterflight.ws_job.AgancyInfo;
import mobile.mancharter.charterflight.ws_job.WSCheckVersion;

/**
 * The launcher. Checks the version with the agency's server, takes the booking web-service address
 * and the bank switch from the answer, starts the push-message service and the price-alarm schedule,
 * then opens the update screen when the running version is listed as conflicted, else the search
 * screen. Without an answer the search screen opens with the built-in address.
 */
public class SplashScreen extends Activity {

    /** Base address of the booking web service; the ws_job classes read it when they load. */
    public static String webserviceURL = AgancyInfo.WSURL;
    /** "false" when reservations are not paid through the agency's bank page. */
    public static String haveBank = "true";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        startService(new Intent(this, CometService.class));
        NotificationEventReceiver.setupAlarm(getApplicationContext());

        new WSCheckVersion() {
            @Override
            protected void onPostExecute(String result) {
                WSCheckVersion.ResultDetails info = null;
                try {
                    WSCheckVersion.CheckVersionInfo answer = new Gson().fromJson(result, WSCheckVersion.CheckVersionInfo.class);
                    if (answer != null && "true".equalsIgnoreCase(answer.Result)) {
                        info = answer.Data;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                openNextScreen(info);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openNextScreen(WSCheckVersion.ResultDetails info) {
        Intent next = new Intent(this, MainActivity.class);
        if (info != null) {
            if (info.WSURL != null && !info.WSURL.equals("")) {
                webserviceURL = info.WSURL;
            }
            if (info.bank != null) {
                haveBank = info.bank;
            }
            if (isConflicted(info.conflicted_versions)) {
                next = new Intent(this, UpdateNewVersionActivity.class);
                next.putExtra("params", new String[]{info.update_notes, info.link});
            }
        }
        startActivity(next);
        finish();
    }

    /** Whether the running version is among the comma-separated conflicted versions. */
    private boolean isConflicted(String conflictedVersions) {
        if (conflictedVersions == null) {
            return false;
        }
        try {
            String running = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            for (String version : conflictedVersions.split(",")) {
                if (version.trim().equals(running)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
