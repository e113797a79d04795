/*
 * Runs on a worker thread, checking a saved flight alarm in the background and notifying the user
 * when a cheaper flight with free seats appears. A start intent leads to goSearchBehind, which
 * copies the alarm from the UserAlarm preferences into the fields. It then either clears an
 * expired alarm or gets a token, reusing a cached one or logging in through getNewToken. After
 * that, getNewFlight searches and calls processStartNotification on the first match. The fields
 * carry state between these steps, so the search only has the alarm values and token after
 * goSearchBehind has filled them.
 */
package mobile.mancharter.charterflight.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.gson.Gson;

import mobile.mancharter.charterflight.CalendarTool;
import mobile.mancharter.charterflight.FlightSearchResultActivity;
import mobile.mancharter.charterflight.R;
import mobile.mancharter.charterflight.broadcast_receivers.NotificationEventReceiver;
import mobile.mancharter.charterflight.ws_job.WSAvailable;
import mobile.mancharter.charterflight.ws_job.WSLogin;

public class NotificationIntentService extends IntentService  {
    /**
     * Serves as both the notification id and the PendingIntent request code, so a later match
     * replaces the posted notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";

    public static final String USER_TOKEN = "UserToken";

    /**
     * Filled either from the cached UserToken preferences or from a fresh login reply, and sent
     * with the availability request.
     */
    String _token = "";
    /**
     * Holds the latest search result; processStartNotification passes the whole array to the
     * result screen.
     */
    WSAvailable.FlightDetails[] datarecive;
    /**
     * These fields start empty and are overwritten from UserAlarm preferences on each run that
     * finds a stored alarm date.
     */
    String DEP_NAME = "";
    String DEP_TITLE = "";
    String DES_NAME = "";
    String DES_TITLE = "";
    String ALARM_DUE = "";
    /**
     * Kept as text; getNewFlight parses it as a double, and an empty or non-numeric value throws
     * and is caught there.
     */
    String FLIGHT_FEE = "";
    String PASS_COUNT = "";



    public NotificationIntentService() {    // This constructor is required, and calls the super IntentService(String)
        super(NotificationIntentService.class.getSimpleName());         // constructor with a name for the worker thread
    }
    /**
     * Builds the intent whose action makes onHandleIntent run the background search.
     */
    public static Intent createIntentStartNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }
    /**
     * Builds an intent with the delete action; onHandleIntent takes no step for it beyond
     * releasing the wake lock.
     */
    public static Intent createIntentDeleteNotification(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {      // This method is invoked on the worker thread with a request to process.
        // Only one Intent is processed at a time, but the processing happens on a
        // worker thread that runs independently from other application logic.
        // So, if this code takes a long time, it will hold up other requests to
        // the same IntentService, but it will not hold up anything else.
        // When all requests have been handled, the IntentService stops itself,
        // so you should not call stopSelf().

        Log.d(this.getClass().getSimpleName(), "onHandleIntent, started handling a notification event");
        try {
            String action = intent.getAction();
            // Any action other than ACTION_START skips the search but still reaches the finally
            // block.
            if (ACTION_START.equals(action)) {
                Log.i("notifi: ","goSearchBehind();");
                goSearchBehind();
            }
        } finally {
            // The web calls below run on this worker thread, so they have ended by now.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void processStartNotification() {
        Log.i("notifi: ","processStartNotification();");

        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The text names the departure and destination titles stored by goSearchBehind, so these
        // must be set before this method runs.
        builder.setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setSound(defaultRingtoneUri)
                .setContentText("پرواز "+DEP_TITLE+"-"+DES_TITLE+" با قیمت پایین تر پیدا شد!")
                .setSmallIcon(R.mipmap.iclunch);

        Intent intent = new Intent(this, FlightSearchResultActivity.class);
        intent.putExtra("FromNotification",datarecive);
        // FLAG_UPDATE_CURRENT swaps the extras of an existing pending intent with this request
        // code, so tapping opens the newest results.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // The delete intent comes from NotificationEventReceiver, so dismissing the notification
        // is reported through that receiver.
        PendingIntent pendingDeleteIntent = NotificationEventReceiver.getDeleteIntent(this);
        builder.setDeleteIntent(pendingDeleteIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);    // Will display the notification in the notification bar

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void processDeleteNotification(Intent intent) {
    }

    private void goSearchBehind() {
        // Without a connected network the run ends at once, and the alarm is neither read nor
        // cleared.
        if(isNetworkAvailable()) {
            SharedPreferences pref = getSharedPreferences("UserAlarm", Context.MODE_PRIVATE);
            if(pref!=null && pref.getString("alarm_due", "")!=null && pref.getString("alarm_due", "")!="" ) {
                DEP_NAME = pref.getString("dep_name", "");
                DEP_TITLE = pref.getString("dep_title", "");
                DES_NAME = pref.getString("des_name", "");
                DES_TITLE = pref.getString("des_title", "");
                ALARM_DUE = pref.getString("alarm_due", "");
                FLIGHT_FEE = pref.getString("flight_fee", "");
                PASS_COUNT = pref.getString("passenger_count", "");

                CalendarTool cCal = new CalendarTool();
                // Today's date uses dashes to match the separator passed to isValidDate, which
                // compares it with the stored alarm date; a true result runs the search and a
                // false one clears the alarm.
                String today = cCal.getGregorianDate().replace("/", "-");
                boolean isToday = CalendarTool.isValidDate(today, ALARM_DUE, "-");
                if (isToday) {
                        try {
                            pref = getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE);
                            if (pref != null) {
                                long _token_expiration = pref.getLong("token_expiration", 0);
                                // The cached token is reused only when a nonzero expiry is still
                                // in the future and the stored value is non-empty; otherwise a new
                                // login is made.
                                if (_token_expiration != 0 && System.currentTimeMillis() < _token_expiration && !pref.getString("token_value", "").equalsIgnoreCase("")) {
                                    _token = pref.getString("token_value", "");
                                    getNewFlight();
                                } else {
                                    getNewToken();
                                }
                            } else {
                                getNewToken();
                            }
                        } catch (Exception e) {
                        }

                } else {
                    // the alarm date has passed, so the stored alarm is discarded
                    pref = getSharedPreferences("UserAlarm", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.clear();
                    // commit writes synchronously, so the cleared alarm is stored before the
                    // service stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Requests a token on the service's worker thread; on a non-empty reply that is no error it saves
     * the token with its expiry and then searches for flights.
     */
    public void getNewToken() {
        try {
            if (isNetworkAvailable()) {
                WSLogin rest = new WSLogin() {

                    @Override
                    public void onPostExecute(String result) {
                        if (result != null && !result.equalsIgnoreCase("") && !result.startsWith("myerr")) {
                            SharedPreferences pref = getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // 21599000 ms is 21,599 seconds, one second short of six hours, so the
                            // cached token is treated as stale just before that mark.
                            editor.putLong("token_expiration", (System.currentTimeMillis() + 21599000));
                            editor.putString("token_value", result);
                            _token = result;
                            // The search runs before commit; getNewFlight catches its own
                            // exceptions, so the token is still saved afterwards.
                            getNewFlight();
                            editor.commit();
                        } else {
                            Log.i("INFO", "getNewToken = >> onPostExecute = >> result is empty");
                        }
                    }
                };
                // onPostExecute is called directly with the return value of getToken, so the reply
                // is handled on this worker thread before getNewToken returns.
                rest.onPostExecute(rest.getToken("demo","demo"));
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            Log.e("Error", "getNewToken = >> onPostExecute = >> "+exception.toString());
        }
    }

    public void getNewFlight() {
        Log.i("notifi: ", "FLIGHT_FEE=" + FLIGHT_FEE);
        try {
            if (isNetworkAvailable()) {
                WSAvailable rest = new WSAvailable() {

                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(String result) {
                        try {
                            if (result != null && !result.equalsIgnoreCase("")) {
                                AccessFlights accessFlights = new Gson().fromJson(result, AccessFlights.class);
                                // The server flag is compared as text, ignoring case, so only a
                                // value spelled true lets the flights through.
                                if (accessFlights != null && accessFlights.avl_result != null && accessFlights.avl_result.equalsIgnoreCase("true")) {
                                    datarecive=accessFlights.data;
                                    if (datarecive!=null && datarecive.length>0 && FLIGHT_FEE!=null && Double.valueOf(FLIGHT_FEE)>0){
                                        for (FlightDetails sh:datarecive){
                                            // A flight counts only with at least one seat and a
                                            // final price strictly below the saved fee. For
                                            // example, with FLIGHT_FEE "1500000", a flight with
                                            // capacity "2" and price_final "1200000" triggers the
                                            // notification, while an equal price does not. The
                                            // break keeps it to one notification per run.
                                            if (Integer.valueOf(sh.capacity)>0 && Double.valueOf(sh.price_final)<Double.valueOf(FLIGHT_FEE)){
                                                //show notify
                                                Log.i("notifi: ","FLIGHT_FEE OK");
                                                processStartNotification();
                                                break;
                                            }
                                        }
                                    }

                                } else {
                                    Log.i("INFO", "getNewFlight = >> onPostExecute = >> accessToken is null or false");
                                }
                            } else {
                                Log.i("INFO", "getNewFlight = >> onPostExecute = >> result is empty");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("ERROR", "getNewFlight = >> onPostExecute = >> " + e.toString());
                        }
                    }
                };
                // As with the login, the reply is passed straight to onPostExecute, so the search
                // and any notification finish on this thread.
                rest.onPostExecute(rest.getAvailable(_token, DEP_NAME, DES_NAME, ALARM_DUE));
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            Log.e("Error", "getNewFlight = >> onPostExecute = >> "+exception.toString());
        }
    }
    /**
     * Returns true only for an active, connected network; a null network info or any exception
     * gives false.
     */
    public boolean isNetworkAvailable() {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                status= true;
            }
            else {
                status= false;
            }
        }catch(Exception e){
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return status;
    }
}
