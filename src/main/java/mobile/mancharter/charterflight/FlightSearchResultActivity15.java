/*
 * Shows one row per flight date with its price and opens the per-date flight search when a row is
 * tapped. onCreate reuses an access token cached in the USER_TOKEN preferences while its stored
 * expiry is still in the future. Otherwise getNewToken logs in, caches the token and then calls
 * getNewFlight15. getNewFlight15 sends the token and the first three search parameters, parses the
 * JSON reply with Gson and passes the flight array to displayListView, which builds one
 * MatrixCursor row per flight for MyCursorAdapter15. goFlightSearch maps a tapped row back to
 * datarecive by index, so that array must keep the order the rows were built in.
 */
package mobile.mancharter.charterflight;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.math.BigInteger;

import mobile.mancharter.charterflight.cursor_adapters.MyCursorAdapter15;
import mobile.mancharter.charterflight.ws_job.WSAvailable15;
import mobile.mancharter.charterflight.ws_job.WSLogin;

import pl.droidsonroids.gif.GifTextView;

public class FlightSearchResultActivity15 extends ActionBarActivity implements Animation.AnimationListener {
    /**
     * Name of the private SharedPreferences file holding token_value and token_expiration, an
     * epoch-millisecond deadline; getNewToken writes both and onCreate reads them.
     */
    public static final String USER_TOKEN = "UserToken";
    Animation animTogether;
    /**
     * Receives the same parsed array as datarecive on each successful reply.
     */
    WSAvailable15.FlightDetails[] flightsArrayBK;
    /**
     * Flights currently listed: row i, and the index in its myID value, refer to datarecive[i].
     * Stays null until the first successful reply, and getNewFlight15 checks it to decide whether
     * to show the spinner.
     */
    WSAvailable15.FlightDetails[] datarecive;
    DBHelper mydb;
    /**
     * Replaced in onCreate by the "searchparam" extra. Elements 0 to 2 go to the availability
     * request, and goFlightSearch overwrites element 2 with the chosen flight date before
     * forwarding the array.
     */
    String[] searchparam = new String[5];
    String[] DEP_DES_TITLE = new String[2];
    /**
     * Animated loading indicator; the request tasks show it only while nothing is loaded yet.
     */
    GifTextView imgPB;
    /**
     * Sent as the first argument of the flight request; empty until taken from the cache or from a
     * login reply.
     */
    String _token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_search_result15);
        // Closed again in onDestroy.
        mydb = new DBHelper(this);
        imgPB = (GifTextView) findViewById(R.id.imgPB);
        imgPB.setVisibility(View.INVISIBLE);

        Intent i = getIntent();
        DEP_DES_TITLE = MainActivity.getDepDesTitle();

        Bundle extras = i.getExtras();
        // The launching Intent must carry this extra with at least three elements, because
        // getNewFlight15 reads indices 0 to 2.
        searchparam = extras.getStringArray("searchparam");

        try {
            SharedPreferences userToken = this.getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE);
            if (userToken != null) {
                long _expire = userToken.getLong("token_expiration", 0);
                // The cached token is used only when an expiry was stored (non-zero), that expiry
                // is still ahead of now and the stored value is non-empty. For example, a token
                // saved six hours ago by getNewToken has lapsed, so a new login runs. The return
                // skips that login.
                if (_expire != 0 && System.currentTimeMillis() < _expire) {
                    String tmpValue = userToken.getString("token_value", "");
                    if (!tmpValue.equalsIgnoreCase("")) {
                        _token = userToken.getString("token_value", "");
                        getNewFlight15();
                        return;
                    }

                }
            }
            // Reached when no usable token is cached; getNewToken starts the flight request itself
            // once the login succeeds.
            getNewToken();
        } catch (Exception ex) {
            Log.e("getToken", ex.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_v2, menu);
        // Replaces the return and home icons with Font Awesome glyphs tinted with actionBarColor
        // at action-bar size.
        menu.findItem(R.id.action_return)
                .setIcon(new IconDrawable(this, FontAwesomeIcons.fa_arrow_left).colorRes(R.color.actionBarColor).actionBarSize());
        menu.findItem(R.id.action_home)
                .setIcon(new IconDrawable(this, FontAwesomeIcons.fa_home).colorRes(R.color.actionBarColor).actionBarSize());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Return closes only this screen. Home uses CLEAR_TOP, so if a MainActivity is already in
        // the task, the activities above it are finished.
        switch (item.getItemId()) {
            case R.id.action_return:
                finish();
                return true;

            case R.id.action_home:
                Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mydb.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the resume to ApplicationRoboFlight and records this screen's local class name
        // there; onPause reports the pause and clears the name.
        ApplicationRoboFlight.activityResumed();
        ApplicationRoboFlight.activityName = this.getLocalClassName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationRoboFlight.activityPaused();
        ApplicationRoboFlight.activityName = "";
    }

    /**
     * The three Animation.AnimationListener callbacks are all empty.
     */
    public void onAnimationStart(Animation animation) {

    }

    public void onAnimationRepeat(Animation animation) {

    }

    public void onAnimationEnd(Animation animation) {
    }

    /**
     * Turns the flight array into a MatrixCursor and binds it to listFlight15. The spinner is
     * hidden first, so it also disappears on the not-found path. A null or empty array only shows
     * a toast and leaves any earlier adapter in place.
     */
    private void displayListView(WSAvailable15.FlightDetails[] inputArray) {
        imgPB.setVisibility(View.INVISIBLE);
        ListView listView = (ListView) findViewById(R.id.listFlight15);
        if (inputArray == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.flight_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        if (inputArray.length == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.flight_not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        // Cursor columns, in the order each row supplies its values. The date1/date2 pair holds
        // the CalendarTool day and year/month. The En columns come from date_flight itself. _id
        // holds the plain row index under the column name CursorAdapter requires.
        String[] columns = new String[]{
                "myID",
                "price_final",
                "Toman",
                "dayofWeek",
                "date1",
                "date2",
                "dayofWeekEn",
                "date1En",
                "date2En",
                "_id"
        };
        MatrixCursor cursor = new MatrixCursor(columns);
        // Reset on every row, so a closed flight does not mark the rows after it.
        String _closed = "";
        //noinspection Since15
        for (int i = 0; i <= inputArray.length - 1; i++) {
            // CalendarTool is given the raw date_flight string and supplies the getIranianYear,
            // getIranianMonth and getIranianDay values and both weekday names used below.
            CalendarTool ec = new CalendarTool();
            ec.setGregorianDate(inputArray[i].date_flight);
            String _iranY = String.format("%04d", ec.getIranianYear());

            // Formatting with leading zeros and then parsing into BigInteger drops those zeros
            // again: month 4 becomes "04" and then 4. The row builder pads month and day back to
            // two digits.
            BigInteger mYear = new BigInteger(_iranY);

            String _iranM = String.format("%02d", ec.getIranianMonth());
            BigInteger mMon = new BigInteger(_iranM);

            String _iranD = String.format("%02d", ec.getIranianDay());
            BigInteger mDay = new BigInteger(_iranD);


            // Parts 0, 1 and 2 are used as year, month and day, so date_flight needs at least
            // three dash-separated parts. A one-digit month or day part such as "7" is shown as
            // "07".
            String[] _enD = inputArray[i].date_flight.split("-");

            String _dayOfWeekName = ec.getWeekDayStrPersian();

            // A capacity parsing to zero or less marks the flight closed. A non-numeric capacity
            // throws NumberFormatException, which reaches the catch in getNewFlight15's
            // onPostExecute and shows the service error toast.
            if (Double.valueOf(inputArray[i].capacity) <= 0) {
                _closed = "closed";
            } else {
                _closed = "";
            }

            String priceText = inputArray[i].price_final.endsWith("0.0") ?
                    inputArray[i].price_final.replace("0.0", "") :
                    inputArray[i].price_final.substring(0, inputArray[i].price_final.length() - 1);
            // For row 3 of a closed flight, myID becomes "3closed", the price gets the same
            // suffix, Toman holds just "closed" and _id stays "3".
            cursor.addRow(new String[]{
                            String.valueOf(i) + _closed,
                            priceText + _closed,
                            _closed,
                            "   " + _dayOfWeekName,
                            mDay.toString().length() == 1 ? "0" + mDay.toString() : mDay.toString(), // روز
                            mYear.toString() + "/" + (mMon.toString().length() == 1 ? "0" + mMon.toString() : mMon.toString()) + "/", // ماه و سال
                            ec.getWeekDayStr() + "   ",
                            _enD[2].length() == 1 ? "0" + _enD[2] : _enD[2],
                            _enD[0] + "/" + (_enD[1].length() == 1 ? "0" + _enD[1] : _enD[1]) + "/",
                            String.valueOf(i),
                    }
            );
        }

        // Nine view ids, paired in order with the first nine columns; _id has no view.
        int[] toViews = {R.id.flight15day, R.id.txt15_price_final, R.id.txt15_price_toman, R.id.txt15dateDayOfWeek, R.id.txt15date1, R.id.txt15date2, R.id.txt15dateDayOfWeekEn, R.id.txt15date1En, R.id.txt15date2En};
        // Adapter failures are only printed, which leaves the list without an adapter.
        try {
            MyCursorAdapter15 dataAdapter = new MyCursorAdapter15(this, R.layout.flights_list_15days, cursor, columns, toViews, 0);
            listView.setAdapter(dataAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void myToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when an active network exists and reports itself connected. Any exception during
     * the lookup yields false.
     */
    public boolean isNetworkAvailable() {
        boolean connected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                connected = true;
            }
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return connected;
    }

    /**
     * Click handler for the menu views, chosen by view id; other ids do nothing. Exit calls
     * finishAffinity on API 16 and later, which finishes this activity and those below it in the
     * task with the same affinity. On older versions it does nothing.
     */
    public void MenuProgress(View v) {
        Intent myIntent;
        switch (v.getId()) {
            case R.id.MenuReserveList:
                myIntent = new Intent(this, ReserveListActivity.class);
                startActivity(myIntent);
                break;
            case R.id.MenuContactUs:
                myIntent = new Intent(this, ContactUs.class);
                startActivity(myIntent);
                break;
            case R.id.MenuWebsite:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("http://charter-agency.example/"));
                v.getContext().startActivity(intent);
                break;
            case R.id.MenuExit:
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Runs WSLogin on the thread-pool executor with two fixed "demo" arguments. On success it
     * caches the token and its expiry and starts the flight request. Without a network it only
     * shows a toast.
     */
    public void getNewToken() {
        try {
            if (isNetworkAvailable()) {
                new WSLogin() {
                    @Override
                    public void onPostExecute(String result) {
                        // Replies starting with myerr are treated as failures and only hide the
                        // spinner and show the service error toast.
                        if (!result.startsWith("myerr")) {
                            imgPB.setVisibility(View.INVISIBLE);
                            if (result != null && !result.equalsIgnoreCase("")) {
                                SharedPreferences Sharpref = getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE);
                                SharedPreferences.Editor sp = Sharpref.edit();
                                // Expiry is 21599000 ms after now, one second short of six hours;
                                // onCreate reuses the token until then.
                                sp.putLong("token_expiration", System.currentTimeMillis() + 21599000);
                                sp.putString("token_value", result);
                                _token = result;
                                // The flight request starts before commit writes the preferences.
                                // _token is already set, so the request does not depend on the
                                // saved copy.
                                getNewFlight15();
                                sp.commit();
                            } else {
                                myToast(getString(R.string.service_not_responde));
                                Log.i("INFO", "getNewToken = >> onPostExecute = >> result is empty");
                            }
                        } else {
                            imgPB.setVisibility(View.INVISIBLE);
                            myToast(getString(R.string.service_not_responde));
                        }

                    }

                    @Override
                    protected void onPreExecute() {
                        // The spinner is shown only when there is no token yet.
                        if (_token == null || _token.equalsIgnoreCase("")) {
                            imgPB.setVisibility(View.VISIBLE);
                        }

                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "demo", "demo");
            } else {
                myToast(getString(R.string.net_not_avail));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "getNewToken = >> onPostExecute = >> " + e.toString());
        }

    }

    /**
     * Requests available flights on the thread-pool executor with _token and searchparam 0 to 2,
     * then lists them through displayListView. An empty reply, unparseable JSON or an avl_result
     * other than true (ignoring case) ends with the service error toast.
     */
    public void getNewFlight15() {
        try {
            if (isNetworkAvailable()) {
                new WSAvailable15() {
                    @Override
                    public void onPostExecute(String result) {
                        Log.i("inf1", "onPostExecute");
                        if (result != null && !result.equalsIgnoreCase("")) {
                            try {
                                // A Gson parse error, or any exception thrown inside
                                // displayListView, lands in the catch below.
                                WSAvailable15.AccessFlights accessFlights15 = new Gson().fromJson(result, WSAvailable15.AccessFlights.class);
                                if (accessFlights15 != null && accessFlights15.avl_result != null && accessFlights15.avl_result.equalsIgnoreCase("true")) {
                                    // Both fields get the same array; goFlightSearch indexes
                                    // datarecive by the tapped row's position.
                                    flightsArrayBK = accessFlights15.data;
                                    datarecive = accessFlights15.data;
                                    displayListView(datarecive);
                                } else {
                                    myToast(getString(R.string.service_not_responde));
                                    Log.i("INFO", "getNewFlight = >> onPostExecute = >> accessToken is null or false");
                                }
                            } catch (Exception e) {
                                myToast(getString(R.string.service_not_responde));
                                Log.e("ERROR", "getNewFlight = >> onPostExecute = >> " + e.toString());
                                e.printStackTrace();
                            }
                        } else {
                            myToast(getString(R.string.service_not_responde));
                            Log.i("INFO", "getNewFlight = >> onPostExecute = >> result is empty");
                        }


                    }

                    @Override
                    protected void onPreExecute() {
                        // The spinner appears only before the first successful load;
                        // displayListView hides it.
                        if (datarecive == null || datarecive.length == 0) {
                            imgPB.setVisibility(View.VISIBLE);
                        }

                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _token, searchparam[0], searchparam[1], searchparam[2]);
            } else {
                myToast(getString(R.string.net_not_avail));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "getNewFlight = >> onPostExecute = >> " + e.toString());
        }
    }

    /**
     * Tap handler for a list row. Its tag must be the row index, optionally followed by closed,
     * like the myID values built in displayListView. Closed rows are ignored. Otherwise the
     * flight's date_flight replaces searchparam[2], and the array opens FlightSearchResultActivity
     * with a fade animation on API 16 and later.
     */
    public void goFlightSearch(View v) {
        try {
            String tag = v.getTag().toString();
            if (tag.contains("closed")) return;
            Integer positionInDataRecive = Integer.valueOf(tag);
            searchparam[2] = datarecive[positionInDataRecive].date_flight;
            Intent myIntent = new Intent(this, FlightSearchResultActivity.class);
            myIntent.putExtra("searchparam", searchparam);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                startActivity(myIntent, ActivityOptions.makeCustomAnimation(FlightSearchResultActivity15.this,
                        R.anim.abc_fade_in,
                        R.anim.abc_fade_out).toBundle());
            } else {
                startActivity(myIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            myToast(getString(R.string.error_in_next_step));
        }
    }

}
