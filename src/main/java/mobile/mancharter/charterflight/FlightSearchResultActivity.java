/*
 * Shows the flights found for one route and date, and lets the user re-sort them, step to the next
 * or previous day, set a price alarm and pick passengers before moving on to passenger entry.
 * onCreate takes one of two paths. It either rebuilds the list from flight data handed over with a
 * notification plus the alarm saved in preferences, or it starts a normal search. A normal search
 * first gets a cached or fresh login token (getNewToken) and then fetches flights (getNewFlight).
 * Fetched flights land in the shared datarecive array, which GoSort orders and displayListView
 * turns into MatrixCursor rows for MyCursorAdapter. A row tap goes through DialogPickPassengers to
 * goInsertPassengers, which computes the total fare and starts InsertPassengersActivity, while an
 * advert image loads independently.
 */
package mobile.mancharter.charterflight;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.whygraphics.gifview.gif.GIFView;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import mobile.mancharter.charterflight.cursor_adapters.MyCursorAdapter;
import mobile.mancharter.charterflight.my_extendeds.MyFancyButton;
import mobile.mancharter.charterflight.my_extendeds.MyTextView;
import mobile.mancharter.charterflight.ws_job.WSAvailable;
import mobile.mancharter.charterflight.ws_job.WSGetAdvImage;
import mobile.mancharter.charterflight.ws_job.WSLogin;

import pl.droidsonroids.gif.GifTextView;

/**
 * Implements AnimationListener only so that animTogether can report to it; all three callbacks are
 * left empty.
 */
public class FlightSearchResultActivity extends ActionBarActivity implements Animation.AnimationListener {
    DBHelper mydb;
    Dialog dialogPickPassenger;
    /**
     * Current result set, which sorting, alarm bounds and passenger booking all read; the index
     * placed in each row's id columns is a position in the array that was passed to
     * displayListView.
     */
    WSAvailable.FlightDetails[] datarecive;
    /**
     * Assigned the same array object as datarecive, not a copy, so sorting it in setAlarmMaxMin
     * also reorders datarecive.
     */
    WSAvailable.FlightDetails[] flightsArrayBK;
    Spinner spSort;
    GifTextView imgPB;
    ImageButton imgbtnAlarm;
    /**
     * Slider increment of the alarm dialog; with 1, each slider tick equals one unit of price
     * divided by 10000.
     */
    int step = 1;
    /**
     * Alarm slider bounds in units of price divided by 10000, filled by setAlarmMaxMin; a price of
     * 1,250,000 becomes 125.
     */
    int alarmMax = 0, alarmMin = 0, alarmDef = 0;
    MyTextView txtFlightDate, txtDepToDes;
    NumberPicker npAdult, npChild, npInfant;
    public static final String USER_ALARM = "UserAlarm", USER_TOKEN = "UserToken";
    /**
     * Last alarm value chosen in DialogAlarmFee, kept as text and later parsed with Double.valueOf
     * and multiplied by 10000.
     */
    String fixVal = "0", passengersCount[];
    Animation animTogether;
    /**
     * Search parameters: 0 departure name, 1 destination name, 2 date as yyyy-MM-dd, 3 passenger
     * counts as "adult,child,infant"; a normal start replaces the whole array with the intent's
     * array.
     */
    String searchparam[] = new String[5];
    String DEP_DES_TITLE[] = new String[2];
    /**
     * _token is passed as the first argument to WSAvailable; FLIGHT_FEE_SEARCH is filled only on a
     * notification start and otherwise stays empty, which turns off "ok" marking in
     * displayListView.
     */
    String _token = "", FLIGHT_FEE_SEARCH = "";
    boolean isSearchedBefore=false;
/**
 * Page name an advert entry must carry to be shown on this screen, compared ignoring case.
 */
static final String conditionADV = "img_search_result";
    GIFView imgbtnAdvImage;
    LinearLayout layADV;
    /**
     * advImageClickURL is read by the advert's click listener when the user taps, so it is set
     * before setAdvImage attaches that listener.
     */
    String advImageURL="",advImageClickURL="";




    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Wires the views and the sort spinner, starts the advert request, then branches on the
     * "FromNotification" extra: that path uses flight data already in the intent, while the normal
     * path needs a token before any flight request can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_search_result);

        mydb = new DBHelper(this);


        // The advert request runs alongside the flight search and only touches the advert views
        // when it returns.
        getAdvImage();

        setTitle("نتایج جستجو");
        imgPB = (GifTextView) findViewById(R.id.imgPB);
        imgPB.setVisibility(View.INVISIBLE);

        spSort = (Spinner) findViewById(R.id.spSort);
        imgbtnAlarm = (ImageButton) findViewById(R.id.imgbtnAlarm);
        txtDepToDes = (MyTextView) findViewById(R.id.txtDepToDes);
        txtFlightDate = (MyTextView) findViewById(R.id.txtFlightDate);

        // Played on the alarm button each time gotoAlarmFee runs.
        animTogether = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.together);
        animTogether.setAnimationListener(this);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(FlightSearchResultActivity.this,
                R.array.sort_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        try {
            // A Spinner reports its initial position through onItemSelected once laid out, so
            // GoSort(0) also runs at startup; it does nothing while datarecive is still null.
            spSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    GoSort(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spSort.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }


        Intent in = getIntent();

        if (in.getExtras().containsKey("FromNotification")) {
            isSearchedBefore=true;
            //ON NOTIF
            Object [] objects =(Object[]) getIntent().getSerializableExtra("FromNotification");
            try {
                datarecive = new WSAvailable.FlightDetails[objects.length];
                for (int i = 0; i < objects.length; ++i) {
                    datarecive[i] = (WSAvailable.FlightDetails) objects[i];
                }
            } catch (Exception ex) {
                Log.e("getSerializableExtra", "copy");
            }


            flightsArrayBK = datarecive;
            // Alarm bounds need at least one flight; an empty array leaves them at 0 and the alarm
            // button stays as laid out.
            if (flightsArrayBK.length > 0)
                setAlarmMaxMin(flightsArrayBK);


            // The alarm saved by DialogAlarmFee's OK button supplies route, date, fee and
            // passenger counts, because a notification start brings no searchparam array.
            SharedPreferences userAlarm = getSharedPreferences(USER_ALARM, Context.MODE_PRIVATE);
            if (userAlarm != null) {
                searchparam[0] = userAlarm.getString("dep_name", "");
                DEP_DES_TITLE[0] = userAlarm.getString("dep_title", "");

                searchparam[1] = userAlarm.getString("des_name", "");
                DEP_DES_TITLE[1] = userAlarm.getString("des_title", "");
                searchparam[2] = userAlarm.getString("alarm_due", "");
                // The restored fee is the slider value times 10000 as DialogAlarmFee wrote it, for
                // example "450000.0"; displayListView compares each flight price against it.
                FLIGHT_FEE_SEARCH = userAlarm.getString("flight_fee", "");
                searchparam[3] = userAlarm.getString("passenger_count", "");


                // the stored alarm is consumed, so clear it
                SharedPreferences.Editor editUserAlarm = getSharedPreferences(USER_ALARM, Context.MODE_PRIVATE).edit();
                editUserAlarm.clear();
                editUserAlarm.commit();


                // Full flights (capacity "0") get an oversized price so that an ascending price
                // sort puts them after every bookable flight.
                for (int d = 0; d < datarecive.length; d++) {
                    if (datarecive[d].capacity.equalsIgnoreCase("0")) {
                        datarecive[d].price_final = "999999999.0";
                    }

                }

                // This path shows the list directly; no token or network request is involved.
                setTopCaptions();
                displayListView(datarecive);
            }
        } else {
            //NORMAL START
            DEP_DES_TITLE = MainActivity.getDepDesTitle();
            searchparam = in.getExtras().getStringArray("searchparam");

            setTopCaptions();

            try {
                // The saved token is reused only if its expiry is nonzero and still in the future
                // and its value is non-empty. Every other case falls through to getNewToken, which
                // fetches flights itself once it holds a token.
                SharedPreferences userToken = getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE);
                if (userToken != null) {
                    long tokenExpire = userToken.getLong("token_expiration", 0);
                    if (tokenExpire != 0) {
                        long now = System.currentTimeMillis();
                        if (now < tokenExpire) {
                            if (!userToken.getString("token_value", "").equalsIgnoreCase("")) {
                                _token = userToken.getString("token_value", "");
                                getNewFlight();
                            } else getNewToken();
                        } else getNewToken();
                    } else getNewToken();
                } else getNewToken();
            } catch (Exception e) {
                Log.e("getToken", e.toString());
            }
        }


    }

    // Adds items to the action bar if it is present.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Iconify draws both action bar icons from Font Awesome glyphs in the action bar colour.
        getMenuInflater().inflate(R.menu.menu_main_v2, menu);
        menu.findItem(R.id.action_return).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_arrow_left)
                        .colorRes(R.color.actionBarColor)
                        .actionBarSize()
        );

        menu.findItem(R.id.action_home).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_home)
                        .colorRes(R.color.actionBarColor)
                        .actionBarSize()
        );
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity in the task and finishes
            // the activities above it, instead of stacking a new copy.
            case R.id.action_home:
                Intent homeIntent = new Intent(getApplicationContext(), MainActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                return true;
            case R.id.action_return:
                this.finish();
                return true;

        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mydb is opened in onCreate and closed only here.
        mydb.close();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Records in ApplicationRoboFlight that this screen is in the foreground, along with its
        // local class name; onPause undoes both.
        ApplicationRoboFlight.activityResumed();
        ApplicationRoboFlight.activityName=this.getLocalClassName();


    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationRoboFlight.activityPaused();
        ApplicationRoboFlight.activityName="";
    }


    /**
     * Sorts datarecive in place by the spSort option and redisplays it: 0 price ascending, 1 price
     * descending, 2 flight time, 3 airline name, 4 capacity. It does nothing when datarecive is
     * null or empty, and an exception inside a sort is only printed, so the list on screen is not
     * refreshed.
     */
    public void GoSort(int id) {
        if (datarecive != null && datarecive.length > 0) {
            switch (id) {
                case 0:
                    try {
                        Arrays.sort(datarecive, new Comparator<WSAvailable.FlightDetails>() {
                            public int compare(WSAvailable.FlightDetails o1,
                                               WSAvailable.FlightDetails anotherFlightDeatils) {
                                double price = 0, anotherPrice = 0;
                                // if o1 is less than o2 return < 0 value
                                price = Double.parseDouble(o1.price_final);
                                // Prices are parsed as doubles so the order is numeric and the
                                // "999999999.0" of full flights comes last.
                                anotherPrice = Double.parseDouble(anotherFlightDeatils.price_final);
                                return Double.compare(price, anotherPrice);
                            }
                        });
                        displayListView(datarecive);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        Arrays.sort(datarecive, new Comparator<WSAvailable.FlightDetails>() {
                            public int compare(WSAvailable.FlightDetails o1,
                                               WSAvailable.FlightDetails anotherFlightDeatils) {
                                double price = 0, anotherPrice = 0;
                                // if o1 is less than o2 return < 0 value
                                price = Double.parseDouble(o1.price_final);
                                anotherPrice = Double.parseDouble(anotherFlightDeatils.price_final);
                                return Double.compare(price, anotherPrice);
                            }
                        });
                        displayListView(datarecive);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For descending order a reversed copy, built by walking the sorted array from
                    // its last index, becomes datarecive, so the rows' positions name the flights shown.
                    WSAvailable.FlightDetails[] arrReversed = new WSAvailable.FlightDetails[datarecive.length];
                    int cntReversed = 0;
                    for (int i = datarecive.length - 1; i >= 0; i--) {
                        arrReversed[cntReversed] = datarecive[i];
                        cntReversed++;
                    }
                    datarecive = arrReversed;
                    displayListView(arrReversed);
                    break;
                case 2:
                    try {
                        Arrays.sort(datarecive, new Comparator<WSAvailable.FlightDetails>() {
                            @Override
                            public int compare(WSAvailable.FlightDetails lhs, WSAvailable.FlightDetails rhs) {
                                return (lhs.time_flight.compareTo(rhs.time_flight));
                            }
                        });
                        displayListView(datarecive);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:

                    try {
                        Arrays.sort(datarecive, new Comparator<WSAvailable.FlightDetails>() {
                            @Override
                            public int compare(WSAvailable.FlightDetails lhs, WSAvailable.FlightDetails rhs) {
                                // Lowercasing both names makes the airline order ignore case.
                                return (lhs.airline.toLowerCase().compareTo(rhs.airline.toLowerCase()));
                            }
                        });
                        displayListView(datarecive);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 4:
                    try {
                        Arrays.sort(datarecive, new Comparator<WSAvailable.FlightDetails>() {
                            @Override
                            public int compare(WSAvailable.FlightDetails lhs, WSAvailable.FlightDetails rhs) {
                                return Double.compare(Double.parseDouble(lhs.capacity), Double.parseDouble(rhs.capacity));
                            }
                        });
                        displayListView(datarecive);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Turns the flights into a MatrixCursor with one row per flight and hands it to
     * MyCursorAdapter, whose twelve view ids line up by position with the first twelve columns;
     * the last column, "_id", is what a cursor adapter needs as its row id. An empty array only
     * shows the "not found" toast and leaves the previous adapter in place.
     */
    private void displayListView(WSAvailable.FlightDetails[] flightsArray) {
        // The progress gif is hidden here, so every caller that shows results also ends the
        // loading indicator.
        imgPB.setVisibility(View.INVISIBLE);
        ListView listFlight = (ListView) findViewById(R.id.listFlight);
        if (flightsArray.length != 0 && flightsArray != null) {
            String[] columns = new String[]{"myID", "myID2", "price_final", "Toman",
                    "type", "capacity", "number_flight", "carrier", "time_flight",
                    "airline", "airlineIMG", "weelchairsupport", "_id"};
            MatrixCursor cursor = new MatrixCursor(columns);
            String CLOSED_DEFAULT = "", OK_FEE_DEFAULT = "";
            for (int i = 0; i <= flightsArray.length - 1; i++) {
                // With an alarm fee set, a row priced at or below it gets "ok" appended to its
                // index; with index 2, fee 450000.0 and price 400000.0 the id becomes "2ok".
                // Without a fee the marker stays "".
                if (FLIGHT_FEE_SEARCH != null && FLIGHT_FEE_SEARCH != "")
                    if (Double.valueOf(flightsArray[i].price_final) <= Double.valueOf(FLIGHT_FEE_SEARCH))
                        OK_FEE_DEFAULT = "ok";
                    else OK_FEE_DEFAULT = "";
                // Capacity of zero or below marks the row "closed"; the marker goes into the id
                // columns, the price text and the Toman column, and DialogPickPassengers returns
                // at once for a tag containing "closed".
                if (Double.valueOf(flightsArray[i].capacity) <= 0.0) {
                    CLOSED_DEFAULT = "closed";
                } else CLOSED_DEFAULT = "";

                // Id columns carry the array position plus markers, for example "5closed" for a
                // full sixth flight. Price text ending in "0.0" has every "0.0" removed; other
                // price text loses its last character. Carriers containing "unknow" show blank,
                // and the image column becomes "airline_" plus the lower-case IATA code.
                String[] temp = new String[]{String.valueOf(i) + OK_FEE_DEFAULT + CLOSED_DEFAULT ,
                        String.valueOf(i) + OK_FEE_DEFAULT + CLOSED_DEFAULT,
                        flightsArray[i].price_final.endsWith("0.0") ?
                                flightsArray[i].price_final.replace("0.0", "") + CLOSED_DEFAULT :
                                flightsArray[i].price_final.substring(0, flightsArray[i].price_final.length() - 1) + CLOSED_DEFAULT,
                        CLOSED_DEFAULT, flightsArray[i].DisplayLable,
                        flightsArray[i].capacity, flightsArray[i].number_flight,
                        flightsArray[i].carrier.contains("unknow") ? "" : flightsArray[i].carrier,
                        flightsArray[i].time_flight, flightsArray[i].airline,
                        "airline_" + flightsArray[i].IATA_code.toLowerCase(),
                        flightsArray[i].weelchairsupport.toLowerCase(),
                        String.valueOf(i),};
                cursor.addRow(temp);
            }

            int[] to = new int[]{
                    R.id.flight,
                    R.id.btnFlight,
                    R.id.price_final,
                    R.id.price_toman,
                    R.id.type,
                    R.id.capacity,
                    R.id.number_flight,
                    R.id.carrier,
                    R.id.time,
                    R.id.airline,
                    R.id.airlineIMG,
                    R.id.llWheelchair
            };


            try {
                // If the adapter can't be built, the exception is only printed and the list keeps
                // its previous content.
                MyCursorAdapter dataAdapter = new MyCursorAdapter(FlightSearchResultActivity.this, R.layout.flights_list2, cursor, columns, to, 0);
                listFlight.setAdapter(dataAdapter);
            } catch (Exception e) {

                e.printStackTrace();
            }


        } else {

            Toast.makeText(getApplicationContext(), getString(R.string.flight_not_found), Toast.LENGTH_SHORT).show();
        }

    }


    public void myToast(String msg) {
        Toast.makeText(this, msg,
                Toast.LENGTH_SHORT).show();
    }

    public void myToast(String msg, int length) {
        Toast.makeText(this, msg, length).show();
    }


    /**
     * Returns true only when an active network exists and reports itself connected; any exception
     * counts as offline. Every network method in this activity checks it first.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return false;
    }


    /**
     * Click handler for the menu views, dispatched on view id; unknown ids do nothing. MenuExit
     * closes the whole task with finishAffinity only on API 16 and above, and below that the tap
     * has no effect.
     */
    public void MenuProgress(View view) {
        switch (view.getId()) {
            case R.id.MenuReserveList:
                Intent reserveListIntent = new Intent(this, ReserveListActivity.class);
                startActivity(reserveListIntent);
                return;
            case R.id.MenuExit:
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.MenuContactUs:
                Intent contactUsIntent = new Intent(FlightSearchResultActivity.this, ContactUs.class);
                FlightSearchResultActivity.this.startActivity(contactUsIntent);
                return;
            case R.id.MenuWebsite:

                // ACTION_VIEW with the BROWSABLE category lets any installed browser open the
                // site.
                Intent websiteIntent = new Intent();
                websiteIntent.setAction(Intent.ACTION_VIEW);
                websiteIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                websiteIntent.setData(Uri.parse("http://www.charter-tickets.example/"));
                view.getContext().startActivity(websiteIntent);


                return;
            default:
                return;
        }
    }


    /**
     * Logs in on the thread pool and, on a usable result, saves the token with an expiry and
     * starts getNewFlight right away. Without a network it only shows a toast, so no search
     * happens.
     */
    public void getNewToken() {

        try {
            if (isNetworkAvailable()) {
                new WSLogin() {

                    @Override
                    protected void onPreExecute() {

                        // The gif is shown only when no token is held yet.
                        if (_token == null || _token.equalsIgnoreCase(""))
                            imgPB.setVisibility(View.VISIBLE);
                    }

                    public void onPostExecute(String result) {
                        // A result starting with "myerr" hides the gif and shows the same toast
                        // as an empty one; no flight search starts.
                        if (!result.startsWith("myerr")) {
                            imgPB.setVisibility(View.INVISIBLE);
                            if (result != null && !result.equalsIgnoreCase("")) {
                                SharedPreferences.Editor editUserToken = getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE).edit();
                                // Expiry is now plus 21,599,000 ms, one second short of six hours;
                                // onCreate compares the current time against it to decide whether
                                // to log in again.
                                long tokenExpiration = System.currentTimeMillis() + 21599000;
                                editUserToken.putLong("token_expiration", tokenExpiration);
                                editUserToken.putString("token_value", result);
                                _token = result;
                                // getNewFlight starts before commit, which does not matter to it
                                // because it reads the token from _token and not from the
                                // preferences.
                                getNewFlight();
                                editUserToken.commit();

                            } else {
                                myToast(getString(R.string.service_not_responde));
                                Log.i("INFO", "getNewToken = >> onPostExecute = >> result is empty");
                            }
                        } else {
                            imgPB.setVisibility(View.INVISIBLE);
                            myToast(getString(R.string.service_not_responde));
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "demo", "demo");
            } else
                myToast(getString(R.string.net_not_avail));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "getNewToken = >> onPostExecute = >> " + e.toString());
        }
    }


    /**
     * Sets the title to the two names upper-cased around a dash, so "abc" and "xyz" give "ABC -
     * XYZ".
     */
    private void setSearchTitle(String from, String to) {

        setTitle(from.toUpperCase() + " - " + to.toUpperCase());

    }


    /**
     * Requests flights with _token and searchparam 0 to 2 on the thread pool, after
     * setLockOnPreDay has set the previous-day button for the date being searched. On success the
     * result replaces datarecive, the alarm bounds are refreshed and GoSort(0) shows the list by
     * ascending price. A false Result maps its error code to a toast; an empty, unparsable or
     * not-true response shows the service toast.
     */
    public void getNewFlight() {
        setLockOnPreDay();
        try {
            if (isNetworkAvailable()) {

                new WSAvailable() {

                    @Override
                    protected void onPreExecute() {

                        // The gif is shown only on a first load; when older results exist,
                        // goNextPreDay turns it on itself.
                        if (datarecive == null || datarecive.length == 0)
                            imgPB.setVisibility(View.VISIBLE);

                    }

                    public void onPostExecute(String result) {
                        Log.i("inf1", "onPostExecute");
                        if (result != null && !result.equalsIgnoreCase("")) {
                            try {
                                // The failure shape is detected by a text match on the raw JSON
                                // before parsing, because it deserializes into AccessFlightsFalse
                                // rather than AccessFlights.
                                if (result.contains("\"Result\":\"false\"")) {
                                    AccessFlightsFalse accessFlightsFalse = new Gson().fromJson(result, AccessFlightsFalse.class);
                                    Log.e("WS Error Return", "accessFlights- errorcode:" + accessFlightsFalse.data);

                                    // The first code that matches wins; a message containing none
                                    // of these codes shows no toast.
                                    if (accessFlightsFalse.avl_msg.contains("201")) {
                                        myToast(getString(R.string.errorcode_201));
                                    } else if (accessFlightsFalse.avl_msg.contains("202")) {
                                        myToast(getString(R.string.errorcode_202));
                                    } else if (accessFlightsFalse.avl_msg.contains("203")) {
                                        myToast(getString(R.string.errorcode_203));
                                    } else if (accessFlightsFalse.avl_msg.contains("204")) {
                                        myToast(getString(R.string.errorcode_204));
                                    } else if (accessFlightsFalse.avl_msg.contains("2000")) {
                                        myToast(getString(R.string.errorcode_2000));
                                    }

                                } else {

                                    AccessFlights accessFlights = new Gson().fromJson(result, AccessFlights.class);
                                    // A response counts as successful only when avl_result equals
                                    // "true", ignoring case.
                                    if (accessFlights != null && (accessFlights.avl_result != null) && (accessFlights.avl_result.equalsIgnoreCase("true"))) {
                                        datarecive = accessFlights.data;

                                        for (int d = 0; d < datarecive.length; d++) {
                                            if (datarecive[d].capacity.equalsIgnoreCase("0")) {
                                                datarecive[d].price_final = "999999999.0";
                                            }
                                        }
                                        flightsArrayBK = datarecive;

                                        // Alarm bounds are computed when there are several
                                        // flights, or a single one with free seats; a lone full
                                        // flight leaves the previous bounds in place.
                                        if (datarecive.length > 1 || datarecive.length == 1 && !datarecive[0].capacity.equalsIgnoreCase("0"))
                                            setAlarmMaxMin(flightsArrayBK);

                                        if (datarecive.length == 0 || datarecive == null) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.flight_not_found), Toast.LENGTH_SHORT).show();
                                        } else {
                                            // default sort
                                            GoSort(0);
                                        }


                                    } else {

                                        myToast(getString(R.string.service_not_responde));
                                        Log.i("INFO", "getNewFlight = >> onPostExecute = >> accessToken is null or false");
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                myToast(getString(R.string.service_not_responde));
                                Log.e("ERROR", "getNewFlight = >> onPostExecute = >> " + e.toString());
                            }
                        } else {
                            myToast(getString(R.string.service_not_responde));
                            Log.i("INFO", "getNewFlight = >> onPostExecute = >> result is empty");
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
     * Starts the button animation and opens the dialog at once; the dialog does not wait for the
     * animation to end.
     */
    public void gotoAlarmFee(View v) {
        imgbtnAlarm.startAnimation(animTogether);
        DialogAlarmFee();
    }


    /**
     * Sorts the array with a comparator on price_final, collects the flights that have seats, and
     * sets alarmMax and alarmMin from the last and first of those, divided by 10000 and truncated
     * (1,259,000 gives 125). When avgPrice comes out positive, alarmDef is set and the alarm
     * button becomes visible.
     */
    public void setAlarmMaxMin(WSAvailable.FlightDetails[] flightsArray) {
        if (flightsArray.length > 0) {
            try {
                // Because flightsArrayBK and datarecive are the same array, this sort also
                // reorders datarecive; getNewFlight re-sorts it with GoSort(0) afterwards.
                Arrays.sort(flightsArray, new Comparator<WSAvailable.FlightDetails>() {
                    @Override
                    public int compare(WSAvailable.FlightDetails lhs, WSAvailable.FlightDetails rhs) {
                        return Double.compare(Double.parseDouble(lhs.price_final), Double.parseDouble(rhs.price_final));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<WSAvailable.FlightDetails> flightsWithSeats = new ArrayList<WSAvailable.FlightDetails>();
            try {

                for (int i = 0; i < flightsArray.length; i++) {
                    // Full flights are left out so that their oversized placeholder price can
                    // never become alarmMax.
                    if (!flightsArray[i].capacity.equalsIgnoreCase("0")) {
                        flightsWithSeats.add(flightsArray[i]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                alarmMax = (int) (Float.parseFloat(flightsWithSeats.get(flightsWithSeats.size() - 1).price_final) / 10000);
                alarmMin = (int) (Float.parseFloat(flightsWithSeats.get(0).price_final) / 10000);

                float avgPrice = 0;
                for (int j = 0; j < flightsWithSeats.size(); j++) {
                    if (!flightsWithSeats.get(j).capacity.equalsIgnoreCase("0")) {
                        avgPrice += Float.parseFloat(flightsWithSeats.get(j).price_final);
                    }
                }
                if (avgPrice > 0) {
                    alarmDef = (int) ((avgPrice / flightsWithSeats.size()) / 10000);
                    imgbtnAlarm.setVisibility(View.VISIBLE);
                }


            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Opens a slider dialog for the alarm price in units of 10000. OK writes the current search
     * and the chosen fee into the USER_ALARM preferences, which the notification path of onCreate
     * later reads and clears.
     */
    public void DialogAlarmFee() {
        final Dialog dialogAlarmFee = new Dialog(FlightSearchResultActivity.this, R.style.myDialog);
        dialogAlarmFee.setTitle(getApplicationContext().getString(R.string.alarm_fee_title));
        dialogAlarmFee.setContentView(R.layout.dialog_set_alarm_fee);


        MyFancyButton btnCancelDialogAlarm = (MyFancyButton) dialogAlarmFee.findViewById(R.id.btnCancelDialogAlarm);
        MyFancyButton btnOkDialogAlarm = (MyFancyButton) dialogAlarmFee.findViewById(R.id.btnOkDialogAlarm);

        SeekBar seekBar = (SeekBar) dialogAlarmFee.findViewById(R.id.seekBar1);
        final MyTextView mtvAlarmFee = (MyTextView) dialogAlarmFee.findViewById(R.id.mtvAlarmFeeDown);

        int _alarmMin = alarmMin;
        alarmMin = 10;
        // The slider runs from 0 to (alarmMax - alarmMin) / step, and onProgressChanged maps
        // progress p back to alarmMin + p * step; alarmMax 250 and alarmMin 10 give a range of 0
        // to 240, and progress 40 shows 50.
        seekBar.setMax((alarmMax - alarmMin) / step);
        seekBar.setProgress((_alarmMin - alarmMin) / step);


        // Until the slider moves, fixVal holds an integer string such as "45"; after a move it
        // holds "45.0". Double.valueOf parses both.
        fixVal = String.valueOf(_alarmMin);
        mtvAlarmFee.setText(fixVal);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int pro, boolean fromUser) {
                double val = alarmMin + (pro * step);
                fixVal = String.valueOf(val);
                // ".0" is stripped only for display; fixVal keeps it.
                mtvAlarmFee.setText(fixVal.replace(".0", ""));
            }
        });


        btnCancelDialogAlarm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogAlarmFee.cancel();
            }
        });
        btnOkDialogAlarm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean isInputOK = true;

                try {
                    SharedPreferences.Editor editUserAlarm = getSharedPreferences(USER_ALARM, Context.MODE_PRIVATE).edit();
                    editUserAlarm.putString("dep_name", searchparam[0]);
                    editUserAlarm.putString("dep_title", DEP_DES_TITLE[0]);
                    editUserAlarm.putString("des_name", searchparam[1]);
                    editUserAlarm.putString("des_title", DEP_DES_TITLE[1]);
                    editUserAlarm.putString("alarm_due", searchparam[2]);

                    //fee
                    double feeStore = Double.valueOf(fixVal) * 10000;
                    // The fee is stored in full price units, so slider value 45 is stored as
                    // "450000.0", undoing the division by 10000 in setAlarmMaxMin.
                    editUserAlarm.putString("flight_fee", String.valueOf(feeStore));

                    editUserAlarm.putString("passenger_count", searchparam[3]);

                    editUserAlarm.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If writing fails, the dialog stays open so the user can try again or cancel.
                    isInputOK = false;
                }
                if (isInputOK) {
                    dialogAlarmFee.cancel();
                }


            }

        });


        try {
            dialogAlarmFee.show();
        } catch (Exception e) {
            Log.w("Error", e.toString());
        }
    }


    /**
     * Clears the list, hides the alarm button and shows the gif. It moves searchparam[2] one day
     * forward for btnNexDay, or back for any other caller, rewrites the date caption and searches
     * again.
     */
    public void goNextPreDay(View view) {

        ((ListView) findViewById(R.id.listFlight)).setAdapter(null);
        imgbtnAlarm.setVisibility(View.INVISIBLE);

        imgPB.setVisibility(View.VISIBLE);


        CalendarTool calendarTool = new CalendarTool();
        calendarTool.setGregorianDate(searchparam[2]);

        if (view.getId() == R.id.btnNexDay) {
            calendarTool.nextDay();
        } else {
            calendarTool.previousDay();
        }

        // The BigInteger round trip drops leading zeros, and the checks below add one back for
        // single-digit values, so month 3 becomes "03" while day 12 stays "12".
        String cs = "";
        String y = new BigInteger(String.format("%04d", calendarTool.getGregorianYear())).toString();

        cs = String.format("%02d", calendarTool.getGregorianMonth());
        String m = new BigInteger(cs).toString();

        cs = String.format("%02d", calendarTool.getGregorianDay());
        String d = new BigInteger(cs).toString();

        String dd = "";
        if (m.length() == 1) dd = "0";
        else dd = "";
        m = dd + m;

        if (d.length() == 1) dd = "0";
        else dd = "";
        d = dd + d;

        searchparam[2] = y + "-" + m + "-" + d;

        // The caption shows the weekday, day, month title and year from CalendarTool's
        // Iranian-calendar fields, the same format setTopCaptions uses.
        int cd = calendarTool.getIranianDay();
        int cy = calendarTool.getIranianYear();
        String dayOFWeek = calendarTool.getWeekDayStrPersian();
        String DayOfMonth = String.valueOf(cd);
        String MonthOfYear = calendarTool.getMonthTitleStrPersian();
        String Year = String.valueOf(cy);
        txtFlightDate.setText(dayOFWeek + " " + DayOfMonth + " " + MonthOfYear + " " + Year);


        getNewFlight();

    }


    /**
     * Disables the previous-day button when the search date is today; passing searchparam[2]
     * through CalendarTool first makes both strings share one format before the comparison.
     */
    private void setLockOnPreDay() {
        CalendarTool calendarTool = new CalendarTool();
        String strToday = calendarTool.getGregorianDate();
        CalendarTool calendarToolBack = new CalendarTool();
        calendarToolBack.setGregorianDate(searchparam[2]);
        String strSelectedDate = calendarToolBack.getGregorianDate();

        MyFancyButton btnPreDay = (MyFancyButton) findViewById(R.id.btnPreDay);

        if (strToday.equalsIgnoreCase(strSelectedDate)) {
            btnPreDay.setEnabled(false);
        } else btnPreDay.setEnabled(true);

    }


    /**
     * Fills the route caption from DEP_DES_TITLE and the date caption from searchparam[2]. Both
     * are blanked first, so a failure while building them leaves them empty rather than stale.
     */
    public void setTopCaptions() {
        txtDepToDes.setText("");
        txtFlightDate.setText("");
        try {
            CalendarTool calendarTool = new CalendarTool();
            calendarTool.setGregorianDate(searchparam[2]);
            int cd, cy;
            cd = calendarTool.getIranianDay();
            cy = calendarTool.getIranianYear();

            String dayOFWeek = "", MonthOfYear = "";
            dayOFWeek = calendarTool.getWeekDayStrPersian();
            String DayOfMonth = String.valueOf(cd);
            MonthOfYear = calendarTool.getMonthTitleStrPersian();
            String Year = String.valueOf(cy);

            txtDepToDes.setText(DEP_DES_TITLE[0] + " به " + DEP_DES_TITLE[1]);
            txtFlightDate.setText(dayOFWeek + " " + DayOfMonth + " " + MonthOfYear + " " + Year);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles a tap on a flight row, keyed by the view's tag, and returns at once for tags
     * containing "closed". When SplashScreen.haveBank is "false", the flight's own site opens in a
     * Custom Tab instead. Otherwise a dialog with three NumberPickers collects adult, child and
     * infant counts, and OK passes the tag on to goInsertPassengers.
     */
    public void DialogPickPassengers(View view) {
        // Counts are reset to one adult before every pick, so a cancelled dialog leaves "1,0,0" in
        // searchparam[3].
        passengersCount = new String[]{"1", "0", "0"};
        searchparam[3] = "1,0,0";

        try {
            final String id = view.getTag().toString();
            if (id.contains("closed")) {
                return;
            }
            final Integer position = Integer.valueOf(id);
            if (SplashScreen.haveBank.equalsIgnoreCase("false")) {
                String linktosite = "http://" + datarecive[position].linktosite;
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .setToolbarColor(ContextCompat.getColor(this, R.color.banafshDark))
                        .setShowTitle(true)
                        .build();
                CustomTabActivityHelper.openCustomTab(this, customTabsIntent, Uri.parse(linktosite), new WebviewFallback());

                return;
            }


            dialogPickPassenger = new Dialog(FlightSearchResultActivity.this, R.style.myDialog);
            dialogPickPassenger.setTitle(getApplicationContext().getString(R.string.passenger_num_pick));
            dialogPickPassenger.setContentView(R.layout.dialog_pick_passengers);

            MyFancyButton btnCancel = (MyFancyButton) dialogPickPassenger.findViewById(R.id.btnDialogPickPassengerCancel);
            MyFancyButton btnOK = (MyFancyButton) dialogPickPassenger.findViewById(R.id.btnDialogPickPassengerOK);
            npAdult = (NumberPicker) dialogPickPassenger.findViewById(R.id.npAdult);
            npChild = (NumberPicker) dialogPickPassenger.findViewById(R.id.npChild);
            npInfant = (NumberPicker) dialogPickPassenger.findViewById(R.id.npInfant);

            // Adults range from 1 to 9, children and infants from 0 to 8; wrapping is off, so each
            // wheel stops at its ends.
            npAdult.setMaxValue(9);
            npAdult.setMinValue(1);
            npAdult.setValue(1);
            npAdult.setWrapSelectorWheel(false);
            setNumberPickerTextColor(npAdult, ContextCompat.getColor(this, R.color.black_overlay));

            npChild.setMaxValue(8);
            npChild.setMinValue(0);
            npChild.setValue(0);
            npChild.setWrapSelectorWheel(false);
            setNumberPickerTextColor(npChild, ContextCompat.getColor(this, R.color.black_overlay));

            npInfant.setMaxValue(8);
            npInfant.setMinValue(0);
            npInfant.setValue(0);
            npInfant.setWrapSelectorWheel(false);
            setNumberPickerTextColor(npInfant, ContextCompat.getColor(this, R.color.black_overlay));

            // Charter flights show a notice and disable the child and infant pickers, leaving both
            // at 0.
            if (datarecive[position].type.contains("charter")) {
                MyTextView txtCharterPassenger = (MyTextView) dialogPickPassenger.findViewById(R.id.txtCharterPassenger);
                txtCharterPassenger.setVisibility(View.VISIBLE);
                npChild.setEnabled(false);
                npInfant.setEnabled(false);
            }


            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPickPassenger.cancel();
                }
            });

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Rejects a total above 9 and more infants than adults, so 2 adults with 3
                        // infants are refused with a toast.
                        if ((npAdult.getValue()) + (npChild.getValue()) + (npInfant.getValue()) > 9) {
                            myToast(getString(R.string.pick_passenger_maximum_9), Toast.LENGTH_LONG);
                            return;
                        } else if ((npInfant.getValue() > npAdult.getValue())) {
                            myToast(getString(R.string.pick_passenger_wrong_infant_number), Toast.LENGTH_LONG);
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        myToast(getString(R.string.pick_passenger_wrong_number), Toast.LENGTH_LONG);
                        return;
                    }
                    //pass count
                    passengersCount = new String[]{String.valueOf(npAdult.getValue()), String.valueOf(npChild.getValue()), String.valueOf(npInfant.getValue())};
                    // Written as "adult,child,infant", the format that goInsertPassengers splits
                    // on commas.
                    searchparam[3] = String.valueOf(npAdult.getValue()) + "," + String.valueOf(npChild.getValue()) + "," + String.valueOf(npInfant.getValue());
                    goInsertPassengers(id);
                    dialogPickPassenger.cancel();

                }
            });

            try {
                dialogPickPassenger.show();
            } catch (Exception e) {
                Log.w("Error", e.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            myToast(getString(R.string.error_in_next_step));
        }
    }

    /**
     * Recolours a NumberPicker by finding its EditText child and, through reflection, its private
     * mSelectorWheelPaint, so both the edited text and the drawn wheel numbers change. Returns
     * true after the first success, and false when there is no EditText or the field is missing or
     * inaccessible.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                    Log.w("setNumberPickerTextColo", e);
                } catch (IllegalAccessException e) {
                    Log.w("setNumberPickerTextColo", e);
                } catch (IllegalArgumentException e) {
                    Log.w("setNumberPickerTextColo", e);
                }
            }
        }
        return false;
    }

    /**
     * Computes the total fare for the chosen flight and starts InsertPassengersActivity with a
     * ten-item array of flight details, the passenger string and the total. Charter flights charge
     * every passenger the adult price and send everyone as adults: "2,1,0" at 500000 becomes
     * "3,0,0" and 1500000.0. Other flights add up each count times price_final, price_final_chd
     * and price_final_inf.
     */
    public void goInsertPassengers(String passId) {
        try {
            Integer position = Integer.valueOf(passId);
            String searchParamPassenger = searchparam[3];  //1,0,0
            Double finalPrice = 0.0;
            if (datarecive[position].type.contains("charter")) {
                String tempArr[] = searchparam[3].split(",");
                searchParamPassenger = String.valueOf(Integer.parseInt(tempArr[0]) + Integer.parseInt(tempArr[1]) + Integer.parseInt(tempArr[2])) + ",0,0";
                finalPrice = (Integer.parseInt(tempArr[0]) + Integer.parseInt(tempArr[1]) + Integer.parseInt(tempArr[2])) * Double.parseDouble(datarecive[position].price_final);
            } else {
                String passengerCount[] = searchparam[3].split(",");
                double AdultFee = Integer.parseInt(passengerCount[0]) * Double.parseDouble(datarecive[position].price_final);
                double childFee = Integer.parseInt(passengerCount[1]) * Double.parseDouble(datarecive[position].price_final_chd);
                double infantFee = Integer.parseInt(passengerCount[2]) * Double.parseDouble(datarecive[position].price_final_inf);
                finalPrice = AdultFee + childFee + infantFee;
            }

            if (String.valueOf(finalPrice).equalsIgnoreCase("0")) {
                return;
            }
            String[] toPassenger = new String[]{datarecive[position].from,
                    datarecive[position].to,
                    datarecive[position].date_flight,
                    datarecive[position].time_flight,
                    datarecive[position].number_flight,
                    datarecive[position].ajency_online_ID,
                    datarecive[position].cabinclass,
                    datarecive[position].airline,
                    searchParamPassenger,
                    String.valueOf(finalPrice)
            };
            Intent pi = new Intent(this, InsertPassengersActivity.class);
            pi.putExtra("searchparam", toPassenger);
            // The fade transition is passed through ActivityOptions, available from API 16; older
            // devices start the activity without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivity(pi, ActivityOptions.makeCustomAnimation(this, R.anim.abc_fade_in, R.anim.abc_fade_out).toBundle());
            } else {
                startActivity(pi);
            }
        } catch (Exception e) {
            e.printStackTrace();
            myToast(getString(R.string.error_in_next_step));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; no request codes are handled here.
        super.onActivityResult(requestCode,
                resultCode, data);
    }



    public  void getAdvImage() {
        try {
            if (isNetworkAvailable()) {

                new WSGetAdvImage() {
                    protected void onPreExecute() {
                    }

                    public void onPostExecute(String result) {
                        try {
                            if (result != null && !result.equalsIgnoreCase("")) {
                                GetAdvImageResult getAdvImageResult = new Gson().fromJson(result, GetAdvImageResult.class);
                                if (!getAdvImageResult.Result.equalsIgnoreCase("false")) {
                                    for (int i = 0; i < getAdvImageResult.Data.length; i++) {
                                        if (getAdvImageResult.Data[i].urlPageName.equalsIgnoreCase(conditionADV)) {
                                            if (getAdvImageResult.Data[i].urlShow.equalsIgnoreCase("true") && getAdvImageResult.Data[i].urlImage != null && !getAdvImageResult.Data[i].urlImage.isEmpty()) {
                                                advImageURL = (!getAdvImageResult.Data[i].urlImage.toLowerCase().matches("https?://.*") ? "http://" : "") + getAdvImageResult.Data[i].urlImage;
                                                advImageClickURL = (!getAdvImageResult.Data[i].urlLink.toLowerCase().matches("https?://.*") ? "http://" : "") + getAdvImageResult.Data[i].urlLink;
                                                setAdvImage(advImageURL);
                                            } else {
                                                Log.i("INFO", "getAdvImage = >> onPostExecute = >> eeeeerrrrr");
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                Log.i("INFO", "getAdvImage = >> onPostExecute = >> result is empty");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("ERROR", "getAdvImage = >> onPostExecute = >> " + e.toString());
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "getCaptcha = >> onPostExecute = >> " + e.toString());
        }
    }

    /**
     * Returns at once for a null or empty URL. URLs ending in ".gif" go to GIFView with a "url:"
     * prefix, and all others are loaded by Glide. The advert layout becomes visible only when
     * online, and an exception hides it.
     */
    public void setAdvImage(String advImageURL) {
        if(advImageURL==null ||  advImageURL.equalsIgnoreCase("") )
            return;
        imgbtnAdvImage=(GIFView)findViewById(R.id.imgbtnAdvImage);
        layADV=(LinearLayout) findViewById(R.id.layADV);
        try {
            if (isNetworkAvailable()) {
                Log.i("myURL:", advImageURL);

                if(advImageURL.toLowerCase().endsWith(".gif"))
                    imgbtnAdvImage.setGifResource("url:" + advImageURL);
                else {
                    //NORMAL IMAGE
                    Glide.with(this)
                            .load(advImageURL)
                            .into(imgbtnAdvImage);
                }

                imgbtnAdvImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty click URL makes the tap do nothing.
                        if (advImageClickURL.equalsIgnoreCase("") || advImageClickURL.isEmpty())
                            return;
                        Intent myWebLink = new Intent(Intent.ACTION_VIEW);
                        try {
                            // A parse exception is swallowed, and the intent is then started
                            // without data.
                            myWebLink.setData(Uri.parse(advImageClickURL));
                        } catch (Exception ignored) {

                        }
                        startActivity(myWebLink);
                    }
                });
                layADV.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
            layADV.setVisibility(View.GONE);
        }
    }

}
