/*
 * Runs the flight search screen. It keeps the current query in the searchparam array and updates
 * it from the city and date pickers, the swap button and a saved last search, then passes it to
 * one of two result activities. Dates are picked in the Persian calendar and converted by
 * setFlightDate, which also writes the Persian and Gregorian date labels that PickDate reads back
 * later. The last search is stored in SharedPreferences and offered again on the next launch. The
 * screen also shows an unread-message badge from the local database, a spring side menu and an
 * advertising image fetched asynchronously.
 */
package mobile.mancharter.charterflight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.rebound.SpringConfig;
import com.google.gson.Gson;
import com.jpeng.jpspringmenu.MenuListener;
import com.jpeng.jpspringmenu.SpringMenu;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.rilixtech.materialfancybutton.MaterialFancyButton;
import com.whygraphics.gifview.gif.GIFView;

import java.math.BigInteger;
import java.util.Date;

import mobile.mancharter.charterflight.my_extendeds.MyTextView;
import mobile.mancharter.charterflight.util.BadgeView;
import mobile.mancharter.charterflight.util.DynamicLayouts;
import mobile.mancharter.charterflight.ws_job.WSGetAdvImage;

public class MainActivity extends ActionBarActivity implements MenuListener, DatePickerDialog.OnDateSetListener,
        Animation.AnimationListener {
    SpringMenu mSpringMenu;
    Animation animTogether;
    CheckBox cbSearch;
    MaterialFancyButton btnReverse;
    LinearLayout llLastSearchBox;
    /**
     * Static so getDepDesTitle and getDepDesLabel can read the chosen city titles without an
     * instance; in this class a city title is kept in the view's hint, not its text.
     */
    static MyTextView txtWDeparture;
    MyTextView txtWDepartureLastSearch;
    static MyTextView txtWDestination;
    MyTextView txtWDestinationLastSearch;
    MyTextView txtWDate2, txtWDate2En;
    MyTextView txtWDate;
    MyTextView txtWDateEn;
    MyTextView txtWDateDayOfWeek;
    MyTextView txtWDateDayOfWeekEn;
    MyTextView txtWPassengers;
    TabHost tabs;

    /**
     * Codes and Gregorian date of the saved last search. LoadLastSearch fills them only when every
     * stored value is non-empty, and SetLastSearchItems copies them into searchparam.
     */
    String LastSearchDate = "", LastSearchDepName = "", LastSearchDesName = "";


    private static final String DATEPICKER = "DatePickerDialog";
    DBHelper mydb;
    /**
     * The query sent to the result activity: index 0 is the departure code, 1 the destination
     * code, 2 the date as Gregorian yyyy-MM-dd, and 3 the passenger counts joined by commas.
     */
    String[] searchparam = new String[5];
    String[] passengersCount = new String[3];
    BadgeView badge;
    private int count = 0;
    ImageView cart_badge;
    /**
     * Set when the query came from the saved last search; nothing here clears it, so no later
     * search from this instance is saved.
     */
    boolean isLastSearch = false;


    /**
     * Page name that picks which advertising entry from the web service belongs to this screen.
     */
    static final String conditionADV = "img_search";
    GIFView imgbtnAdvImage;
    LinearLayout layADV;
    public static final String LAST_SEARCH_DATA = "LastSearchData";

    /**
     * Image and click targets of the chosen advertisement; the click URL must be set before
     * setAdvImage installs the listener that reads it.
     */
    String advImageURL = "", advImageClickURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The database stays open for the whole life of the activity, is closed in onDestroy, and
        // is queried by updateBadge.
        mydb = new DBHelper(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The flight form is inflated into the tab1 container, so every findViewById for form
        // views below depends on this step coming first.
        View viewFlight = getLayoutInflater().inflate(R.layout.main_flight, null);
        final RelativeLayout relative1 = (RelativeLayout) findViewById(R.id.tab1);
        relative1.addView(viewFlight);
        // Default departure, with the code at index 0 and the display title at index 1.
        String[] CityName = new String[2];
        CityName[0] = "thr";
        CityName[1] = "تهران";
        setTitle("");
        DynamicLayouts mDLayouts = new DynamicLayouts();
        mDLayouts.createMenu(this);

        animTogether = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.together);
        animTogether.setAnimationListener(this);

        mSpringMenu = new SpringMenu(this, R.layout.menu_list);
        mSpringMenu.setMenuListener(this);
        mSpringMenu.setFadeEnable(true);
        mSpringMenu.setChildSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(20, 5));
        mSpringMenu.setDragOffset(0.4f);
        mSpringMenu.setDirection(1);

        cbSearch = (CheckBox) findViewById(R.id.cbSearch15);


        Date d = new Date();
        // Today's Gregorian date becomes the first query date. BigInteger drops the zero padding
        // and the length checks add it back: month 3 is formatted as 03, parsed to 3, then padded
        // to 03 again, giving yyyy-MM-dd.
        String mYear = new BigInteger(String.format("%04d", (d.getYear() + 1900))).toString();
        String mMonth = new BigInteger(String.format("%02d", (d.getMonth() + 1))).toString();
        String mDay = new BigInteger(String.format("%02d", d.getDate())).toString();
        // Passenger counts start at one in the first slot and zero in the other two.
        passengersCount = new String[]{"1", "0", "0"};
        searchparam[3] = passengersCount[0] + "," + passengersCount[1] + "," + passengersCount[2];
        searchparam[2] = mYear + "-" + (mMonth.length() == 1 ? "0" + mMonth : mMonth) + "-" + (mDay.length() == 1 ? "0" + mDay : mDay);

        // The departure set here is replaced by CityName on the line after next. If the departure
        // code equals the default destination mhd, the destination becomes thr, so the two codes
        // differ.
        searchparam[0] = "thr";
        searchparam[1] = "mhd";
        searchparam[0] = CityName[0];
        if (CityName[0].equalsIgnoreCase("mhd"))
            searchparam[1] = "thr";
        // Overwrites searchparam[2] with the converted Persian date and fills the date labels,
        // which PickDate needs to parse.
        setFlightDate(getCurrentPersianDate());
        txtWDeparture = (MyTextView) findViewById(R.id.w_text_departure);
        txtWDeparture.setHint(CityName[1]);
        // The destination view is looked up and its hint set only when the departure title
        // matches; otherwise txtWDestination is first assigned by a later picker, swap or search
        // action.
        if (CityName[1].equalsIgnoreCase("مشهد")) {
            searchparam[1] = "thr";
            txtWDestination = (MyTextView) findViewById(R.id.w_text_destination);
            txtWDestination.setHint("تهران");
        }
        // Starts the advertisement request and restores the last-search box, both of which need
        // the inflated form views.
        getAdvImage();
        LoadLastSearch();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to SpringMenu and its return value is the result;
        // Activity.dispatchTouchEvent is not called here, so whether views get the touch depends
        // on the menu's own handling.
        return (mSpringMenu.dispatchTouchEvent(ev));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem menuItem = menu.findItem(R.id.action_counter);
        // The badge anchor comes from the counter item's action view, so it exists only after the
        // menu is inflated; badge and cart_badge are null until this method runs.
        cart_badge = (ImageView) MenuItemCompat.getActionView(menuItem).findViewById(R.id.cart_badge);
        cart_badge.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this, MessagesListActivity.class);
                        // Request code 4 makes onActivityResult refresh the badge when the message
                        // list returns, whatever its result code.
                        startActivityForResult(i, 4);
                    }
                });
        badge = new BadgeView(this, cart_badge);
        badge.setBadgePosition(1);
        updateBadge();
        return super.onCreateOptionsMenu(menu);
    }

    private void updateBadge() {
        // Unseen count from the local database; the badge is shown only for a positive count and
        // hidden for zero.
        count = mydb.MessagesSelectUnseenCount();
        badge.setText(String.valueOf(count));
        if (count > 0) {
            if (!badge.isShown()) badge.show();
        } else {
            badge.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_menu:
                // The direction is set again on each open, so the menu slides from the same side
                // as set in onCreate.
                mSpringMenu.setDirection(1);
                mSpringMenu.openMenu();
                break;
            case R.id.action_home:
                Intent intentHome = new Intent(getApplicationContext(), SplashScreen.class);
                // CLEAR_TOP returns to an existing SplashScreen in the task rather than stacking a
                // new one on top.
                intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentHome);
                break;
            case R.id.action_return:
                try {
                    // finishAffinity exists only from API 16, so on older versions this item does
                    // nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        finishAffinity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 3 comes from PickCity, 1 from a date activity that returns a Persian date
        // string, and 4 from the message list.
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    // The city result holds the side at index 0 (dep, or anything else for the
                    // destination), the display title at 1 and the code at 2. The title goes into
                    // the hint and the code into searchparam.
                    String[] myString = data.getStringArrayExtra("city_result");
                    if (myString[0].equalsIgnoreCase("dep")) {
                        txtWDeparture = (MyTextView) findViewById(R.id.w_text_departure);
                        txtWDeparture.setHint(myString[1]);
                        searchparam[0] = myString[2];
                    } else {
                        txtWDestination = (MyTextView) findViewById(R.id.w_text_destination);
                        txtWDestination.setHint(myString[1]);
                        searchparam[1] = myString[2];
                    }
                    Toast.makeText(getApplicationContext(), myString[1], Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    // The returned date must be in the year/month/day form that setFlightDate
                    // splits on slashes.
                    String mydate = data.getStringExtra("mystring");
                    setFlightDate(mydate);
                }
                break;
            case 4:
                updateBadge();
                break;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Closed after super.onDestroy; the database must not be used after this point.
        this.mydb.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity as the foreground one in the application class; onPause clears the
        // name, so the two calls must stay paired.
        ApplicationRoboFlight.activityResumed();
        ApplicationRoboFlight.activityName = this.getLocalClassName();

    }

    @Override
    protected void onPause() {
        super.onPause();

        ApplicationRoboFlight.activityPaused();
        ApplicationRoboFlight.activityName = "";
    }

    /* open the flight search result activity */
    public void gotoFRGFlightSearchResult(View view) {
        // Network is checked first, then the two city codes must differ ignoring case, before
        // anything is saved or started.
        if (isNetworkAvailable()) {
            if (searchparam[0].equalsIgnoreCase(searchparam[1]))
                Toast.makeText(view.getContext(), getString(R.string.alert_dep_des_equal), Toast.LENGTH_SHORT).show();
            else {
                // Only a query built by hand is saved; a query loaded from the last search is not
                // written back.
                if (!isLastSearch) InsertLastSearch();
                // The checkbox chooses between the two result screens and also turns off date
                // picking in PickDate.
                Intent intent = new Intent(this, (cbSearch.isChecked()) ? FlightSearchResultActivity15.class : FlightSearchResultActivity.class);
                intent.putExtra("searchparam", searchparam);
                this.startActivity(intent);
            }
        } else myToast(getString(R.string.net_not_avail));
    }

    /* check network connection */
    public boolean isNetworkAvailable() {
        boolean res = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network and a failure while reading it both give false.
            res = (activeNetwork != null && activeNetwork.isConnected());
        } catch (Exception ex) {
            System.out.println("CheckConnectivity Exception: " + ex.getMessage());
            Log.v("connectivity", ex.toString());
        }
        return res;
    }

    /* display toast message */
    public void myToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /* today's date in the Persian calendar */
    public static String getCurrentPersianDate() {

        PersianCalendar persianCalendar = new PersianCalendar();
        // Zero-pads into yyyy/MM/dd with slashes, the form that setFlightDate expects.
        return String.format("%04d", persianCalendar.year) + "/" + String.format("%02d", (persianCalendar.month)) + "/" + String.format("%02d", persianCalendar.date);
    }

    /* departure and destination titles */
    public static String[] getDepDesTitle() {
        // Both static views must already be assigned; each title is read from its hint.
        return new String[]{txtWDeparture.getHint().toString(), txtWDestination.getHint().toString()};
    }

    /* departure and destination label */
    public static String getDepDesLabel() {
        return txtWDeparture.getHint().toString() + " - " + txtWDestination.getHint().toString();
    }

    /* insert last search record*/
    public void InsertLastSearch() {
        try {
            // The views are looked up again so the static fields point at this instance's form
            // before their hints are saved.
            txtWDeparture = (MyTextView) findViewById(R.id.w_text_departure);
            txtWDestination = (MyTextView) findViewById(R.id.w_text_destination);
            // Titles are saved from the hints, and the codes and Gregorian date from searchparam;
            // commit writes synchronously before the result activity starts.
            SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences(MainActivity.LAST_SEARCH_DATA, MODE_PRIVATE).edit();
            sharedPreferencesEditor.putString("dep_title", txtWDeparture.getHint().toString());
            sharedPreferencesEditor.putString("des_title", txtWDestination.getHint().toString());
            sharedPreferencesEditor.putString("dep_name", searchparam[0]);
            sharedPreferencesEditor.putString("des_name", searchparam[1]);
            sharedPreferencesEditor.putString("flight_date", searchparam[2]);
            sharedPreferencesEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* load last search  */
    public void LoadLastSearch() {
        try {
            llLastSearchBox = (LinearLayout) findViewById(R.id.flighsearchboxLastSearch);
            txtWDepartureLastSearch = (MyTextView) findViewById(R.id.w_text_departureLastSearch);
            txtWDestinationLastSearch = (MyTextView) findViewById(R.id.w_text_destinationLastSearch);
            // Cleared first so that a partial saved record leaves no older values behind.
            LastSearchDesName = "";
            LastSearchDepName = "";
            LastSearchDate = "";
            SharedPreferences lastSearchSharedPreferences = getSharedPreferences(MainActivity.LAST_SEARCH_DATA, MODE_PRIVATE);

            if (lastSearchSharedPreferences != null) {

                String depTitle = lastSearchSharedPreferences.getString("dep_title", "");
                String desTitle = lastSearchSharedPreferences.getString("des_title", "");
                String depName = lastSearchSharedPreferences.getString("dep_name", "");
                String desName = lastSearchSharedPreferences.getString("des_name", "");
                String flightDate = lastSearchSharedPreferences.getString("flight_date", "");
                // The box is shown only when all five stored values are non-empty; otherwise its
                // visibility stays as the layout sets it.
                if (!depTitle.equalsIgnoreCase("") &&
                        !depName.equalsIgnoreCase("") &&
                        !desTitle.equalsIgnoreCase("") &&
                        !desName.equalsIgnoreCase("") &&
                        !flightDate.equalsIgnoreCase("")) {
                    llLastSearchBox.setVisibility(LinearLayout.VISIBLE);
                    txtWDestinationLastSearch.setHint(desTitle);
                    txtWDepartureLastSearch.setHint(depTitle);
                    LastSearchDepName = depName;
                    LastSearchDesName = desName;
                    LastSearchDate = flightDate;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* set last search items */
    public void SetLastSearchItems(View view) {
        try {
            llLastSearchBox = (LinearLayout) findViewById(R.id.flighsearchboxLastSearch);
            // Acts only while the last-search box is visible, which LoadLastSearch makes visible
            // only after filling all the Last* fields.
            if (llLastSearchBox.getVisibility() == LinearLayout.VISIBLE) {
                txtWDeparture = (MyTextView) findViewById(R.id.w_text_departure);
                txtWDestination = (MyTextView) findViewById(R.id.w_text_destination);
                txtWDepartureLastSearch = (MyTextView) findViewById(R.id.w_text_departureLastSearch);
                txtWDestinationLastSearch = (MyTextView) findViewById(R.id.w_text_destinationLastSearch);
                txtWDeparture.setHint(txtWDepartureLastSearch.getHint().toString());
                txtWDestination.setHint(txtWDestinationLastSearch.getHint().toString());
                searchparam[0] = LastSearchDepName;
                searchparam[1] = LastSearchDesName;

                // The stored date is Gregorian yyyy-MM-dd. It is turned into an Iranian date so
                // that setFlightDate can convert it back and refresh both sets of labels.
                CalendarTool cT = new CalendarTool();
                cT.setGregorianDate(LastSearchDate);

                setFlightDate(cT.getIranianDate());
                // From here on, gotoFRGFlightSearchResult skips saving.
                isLastSearch = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* switch dep and des */
    public void switchDepDes(View view) {
        btnReverse = (MaterialFancyButton) findViewById(R.id.btnReverse);
        // The animation runs for any caller, and onAnimationEnd does nothing, so the swap below
        // happens at once.
        btnReverse.startAnimation(animTogether);


        // The hints are swapped only when the caller is the reverse button, but the codes in
        // searchparam are swapped for every caller.
        if (view == findViewById(R.id.btnReverse)) {
            txtWDeparture = (MyTextView) findViewById(R.id.w_text_departure);
            txtWDestination = (MyTextView) findViewById(R.id.w_text_destination);
            String depHint = txtWDeparture.getHint().toString();
            txtWDeparture.setHint(txtWDestination.getHint().toString());
            txtWDestination.setHint(depHint);
        }
        String depName = searchparam[0];
        searchparam[0] = searchparam[1];
        searchparam[1] = depName;
    }

    /**
     * Routes side-menu item clicks by view id; ids that are not listed do nothing.
     */
    public void MenuProgress(View view) {
        switch (view.getId()) {
            case (R.id.MenuReserveList):
                startActivity(new Intent(this, ReserveListActivity.class));
                break;
            case (R.id.MenuContactUs):
                startActivity(new Intent(this, ContactUs.class));
                break;
            case (R.id.MenuSettings):
                startActivity(new Intent(this, ContactUs.class));
                break;
            case (R.id.MenuWebsite):
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("http://airline.example/"));
                // Started through the clicked view's context with the browsable category, so a
                // browser handles it.
                view.getContext().startActivity(intent);
                break;
            case (R.id.MenuExit):
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        finishAffinity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /*To pick method*/
    public void PickCity(View view) {
        Intent intent = new Intent(this, SearchViewFilterMode.class);
        // The clicked view's tag tells the city search which side is being chosen; the reply
        // arrives in onActivityResult under request code 3.
        intent.putExtra("mode", view.getTag().toString());

        try {
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            Log.e("pickCity", e.toString());
        }
    }

    public void PickDate(View view) {
        // Date picking is off while cbSearch is checked, and cbSearchClick greys the box to match.
        if (cbSearch.isChecked()) return;
        // Rebuilds the Persian date from the labels setFlightDate wrote: the year/month/ prefix
        // plus the day gives year/month/day, which is split into three numbers.
        String flightDate = txtWDate2.getHint().toString() + txtWDate.getHint().toString();
        String[] flightDates = flightDate.split("/");

        com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar now = new com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar();
        // The picker takes a zero-based month, so 1 is subtracted here and onDateSet adds it back.
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                MainActivity.this,
                Integer.parseInt(flightDates[0]),
                Integer.parseInt(flightDates[1]) - 1,
                Integer.parseInt(flightDates[2])
        );
        datePickerDialog.setThemeDark(false);
        // Dates before today can't be chosen.
        datePickerDialog.setMinDate(now);
        datePickerDialog.show(getFragmentManager(), DATEPICKER);
    }

    public void getAdvImage() {
        try {
            if (isNetworkAvailable()) {
                // onPostExecute runs on the UI thread, so it can set fields and touch views
                // directly.
                WSGetAdvImage ai = new WSGetAdvImage() {
                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    public void onPostExecute(String result) {

                        // A null or empty response leaves the advertisement hidden.
                        if (result == null || result.equalsIgnoreCase("")) {
                            Log.i("INFO", "getAdvImage = >> onPostExecute = >> result is empty");
                            return;
                        }
                        try {
                            Gson json = new Gson();
                            WSGetAdvImage.GetAdvImageResult getAdvImageResult = json.fromJson(result, WSGetAdvImage.GetAdvImageResult.class);
                            // Result is compared ignoring case, and false stops without showing
                            // anything.
                            if (getAdvImageResult.Result.equalsIgnoreCase("false")) {
                                return;
                            }
                            for (int i = 0; i < getAdvImageResult.Data.length; i++) {
                                // Only the first entry whose page name matches decides. It is
                                // shown if flagged true with a non-empty image; otherwise the
                                // search stops without checking later entries.
                                if (getAdvImageResult.Data[i].urlPageName.equalsIgnoreCase(conditionADV)) {

                                    if (getAdvImageResult.Data[i].urlShow.equalsIgnoreCase("true") && getAdvImageResult.Data[i].urlImage != null && !getAdvImageResult.Data[i].urlImage.isEmpty()) {
                                        advImageURL = (getAdvImageResult.Data[i].urlImage.toLowerCase().matches("https?://.*") ? "" : "http://") + getAdvImageResult.Data[i].urlImage;
                                        advImageClickURL = (getAdvImageResult.Data[i].urlLink.toLowerCase().matches("https?://.*") ? "" : "http://") + getAdvImageResult.Data[i].urlLink;
                                        setAdvImage(advImageURL);
                                        return;
                                    } else {
                                        Log.i("INFO", "getAdvImage = >> onPostExecute = >> eeeeerrrrr");
                                        return;
                                    }

                                }
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("ERROR", "getAdvImage = >> onPostExecute = >> " +  e.toString());
                            return;
                        }
                    }
                };
                // The thread pool executor lets this request run alongside other AsyncTasks rather
                // than wait in the serial queue.
                ai.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "getCaptcha = >> onPostExecute = >> " +  e.toString());
        }
    }

    public void setAdvImage(String imgUrl) {
        // A null or empty URL returns before any view lookup, so the ad area stays as it was.
        if (imgUrl == null || imgUrl.equalsIgnoreCase("")) return;
        imgbtnAdvImage = (GIFView) findViewById(R.id.imgbtnAdvImage);
        layADV = (LinearLayout) findViewById(R.id.layADV);
        try {
            if (isNetworkAvailable()) {


                Log.i("myURL:", imgUrl);
                // GIF files go to GIFView as url: followed by the address; other formats are
                // loaded by Glide.
                if (imgUrl.toLowerCase().endsWith(".gif")) {
                    imgbtnAdvImage.setGifResource("url:" + imgUrl);

                } else {
                    Glide.with(this)
                            .load(imgUrl)
                            .into(imgbtnAdvImage);
                }
                imgbtnAdvImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads advImageClickURL at click time, so it uses the link set by the
                        // last successful ad response.
                        if (!advImageClickURL.equalsIgnoreCase("") && !advImageClickURL.isEmpty()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            try {
                                browserIntent.setData(Uri.parse(advImageClickURL));
                            } catch (Exception e) {
                            }
                            startActivity(browserIntent);
                        }
                    }
                });


                // Shown only after the image load and click listener are set up; an exception
                // hides the area instead.
                layADV.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            layADV.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // Turns the picker's zero-based month back into 1 to 12. The parts are not zero-padded
        // here; setFlightDate pads them for display.
        String date = String.valueOf(year) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth);
        setFlightDate(date);
    }

    public void setFlightDate(String myDate) {
        CalendarTool pc = new CalendarTool();
        // Expects year/month/day in the Persian calendar; fewer than three parts or a part that is
        // not a number throws here.
        String[] targetDataArray = myDate.split("/");
        pc.setIranianDate(Integer.valueOf(targetDataArray[0]), Integer.valueOf(targetDataArray[1]), Integer.valueOf(targetDataArray[2]));
        String mYear = new BigInteger(String.format("%04d", pc.getGregorianYear())).toString();
        String mMonth = new BigInteger(String.format("%02d", pc.getGregorianMonth())).toString();
        String mDay = new BigInteger(String.format("%02d", pc.getGregorianDay())).toString();
        // Gregorian date for the query, padded as in onCreate: day 7 becomes 07.
        searchparam[2] = mYear + "-" + (mMonth.length() == 1 ? "0" + mMonth : mMonth) + "-" + (mDay.length() == 1 ? "0" + mDay : mDay);
        txtWDate = (MyTextView) findViewById(R.id.w_text_date);
        txtWDate2 = (MyTextView) findViewById(R.id.w_text_date2);
        txtWDateDayOfWeek = (MyTextView) findViewById(R.id.w_text_dateDayOfWeek);

        txtWDateEn = (MyTextView) findViewById(R.id.w_text_dateEn);
        txtWDate2En = (MyTextView) findViewById(R.id.w_text_date2En);
        txtWDateDayOfWeekEn = (MyTextView) findViewById(R.id.w_text_dateDayOfWeekEn);


        // Persian labels put the day alone in txtWDate and year/month/ in txtWDate2, which
        // PickDate joins back into a full date.
        txtWDate.setHint((targetDataArray[2].length() == 1 ? "0" + targetDataArray[2] : targetDataArray[2]));
        txtWDate2.setHint(targetDataArray[0] + "/" + (targetDataArray[1].length() == 1 ? "0" + targetDataArray[1] : targetDataArray[1]) + "/");
        txtWDateDayOfWeek.setHint("   " + pc.getWeekDayStrPersian());

        // The Gregorian labels mirror the Persian ones for the converted date.
        txtWDateEn.setHint((mDay.length() == 1 ? "0" + mDay : mDay));
        txtWDate2En.setHint(mYear + "/" + (mMonth.length() == 1 ? "0" + mMonth : mMonth) + "/");
        txtWDateDayOfWeekEn.setHint(pc.getWeekDayStr() + "   ");
    }

    public void cbSearchClick(View view) {
        LinearLayout llPickDate = (LinearLayout) findViewById(R.id.llPickDate);
        if (cbSearch.isChecked()) {
            // setBackground exists from API 16, so on older versions the colour stays unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                llPickDate.setBackground(getResources().getDrawable(R.color.mysilver));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                llPickDate.setBackground(getResources().getDrawable(R.color.mywhite));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the side menu if it is open, and finishes the activity only when the menu is
        // already closed.
        if (mSpringMenu.isOpened()) {
            mSpringMenu.closeMenu();
        } else
            finish();
    }

//menu events
    @Override
    public void onProgressUpdate(float currentProgress, boolean expanding) {

    }

    @Override
    public void onMenuOpen() {

    }

    @Override
    public void onMenuClose() {

    }

    /**
     * Shared click handler that only shows a fixed toast.
     */
    public void InProgress(View view) {
        myToast("افزونه ی فوق بزودی در دسترس قرار می گیرد!");
    }
}
