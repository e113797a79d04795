/*
 * Runs the final booking step for a chosen flight: it shows a 15-minute countdown, gets an access
 * token, requests a captcha, then sends contact details, the captcha code and the passenger list
 * as JSON to the reservation service. Input comes from a string array in the intent extras and
 * from the static passenger list of InsertPassengersActivity. The token comes from preferences
 * while it is unexpired, or else from a login call. The fields _token, id_request and link_captcha
 * are filled by the token and captcha steps, and the reservation call reads them, so the captcha
 * reply must arrive before a reservation can be sent. A successful reply is stored in the local
 * database and opens a server page in a Custom Tab, after a confirmation dialog when the returned
 * price exceeds the searched one.
 */
package mobile.mancharter.charterflight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.whygraphics.gifview.gif.GIFView;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;

import mobile.mancharter.charterflight.my_extendeds.MyEditView;
import mobile.mancharter.charterflight.my_extendeds.MyFancyButton;
import mobile.mancharter.charterflight.my_extendeds.MyTextView;
import mobile.mancharter.charterflight.ws_job.AgancyInfo;
import mobile.mancharter.charterflight.ws_job.WSCaptcha;
import mobile.mancharter.charterflight.ws_job.WSGetAdvImage;
import mobile.mancharter.charterflight.ws_job.WSLogin;
import mobile.mancharter.charterflight.ws_job.WSReservation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveActivity extends ActionBarActivity {
    /**
     * Preference file names: USER_SETTINGS holds the last mobile and email entered, and USER_TOKEN
     * holds the token value with its expiry time in epoch milliseconds.
     */
    public static final String USER_SETTINGS = "UserSettings";
    public static final String USER_TOKEN = "UserToken";
    /**
     * Page key matched against each advertisement entry's urlPageName to pick the banner for this
     * screen.
     */
    static final String conditionADV = "img_reserve";
    DBHelper mydb;
    /**
     * Replaced in onCreate by the extras array, where index 8 arrives as the passenger count and
     * index 9 as the searched total price; getCaptcha later overwrites index 8 with the token
     * before sending the whole array.
     */
    String[] searchparam = new String[10];
    String _token = "";
    String passengersCounts = "";
    /**
     * Searched price as a decimal string, parsed with Double.parseDouble when compared against the
     * price the reservation service returns.
     */
    String totalPrice = "0";
    /**
     * Passenger data entered on the previous screen; it is read in both copyPassengers and
     * setJSONArray and is assumed non-null there.
     */
    InsertPassengersActivity.ClassPassengers[] classPassengers;
    Passengers[] Passengers;
    /**
     * Set only from a successful captcha reply; setCaptcha refuses to load an image while this is
     * null or empty.
     */
    String link_captcha;
    /**
     * Captcha request id returned with the captcha and sent back in the reservation JSON, tying
     * the typed code to that captcha.
     */
    String id_request;
    /////Layout Variable
    ImageView imgCaptcha;
    MyEditView txtMobile, txtEmail, txtCaptcha;
    ProgressBar pb;
    private MyFancyButton btnReserve;
    private CountDownTimer countDownTimer;
    private MyTextView textViewShowTime;
    /**
     * Countdown length and the final window in which the timer text blinks, both in milliseconds
     * and set by setTimer.
     */
    private long totalTimeCountInMilliseconds;
    private long timeBlinkInMilliseconds;
    /**
     * Toggled on each tick inside the blink window so the timer text alternates between visible
     * and invisible.
     */
    private boolean blink;
    /////Adv Layout Variables
    String advImageURL = "";
    String advImageClickURL = "";
    GIFView imgbtnAdvImage;
    LinearLayout layADV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts the ad fetch and the countdown, reads the search array and passengers, fills
        // contact fields from preferences, then chooses between the saved token and a new login.
        // The reserve button starts disabled, and only getCaptcha re-enables it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve);

        mydb = new DBHelper(this);

        getAdvImage();

        textViewShowTime = (MyTextView) findViewById(R.id.tvTimeCount);
        btnReserve = (MyFancyButton) findViewById(R.id.btnReserve);
        btnReserve.setEnabled(false);
        StartClock();
        Bundle searchparam_from_return = getIntent().getExtras();
        // Throws if the activity was started without extras; the array must have at least 10
        // entries because indexes 8 and 9 are read next.
        searchparam = searchparam_from_return.getStringArray("searchparam");
        passengersCounts = searchparam[8];
        totalPrice = searchparam[9];
        classPassengers = InsertPassengersActivity.getPassengersList();

        imgCaptcha = (ImageView) findViewById(R.id.imgCaptcha);
        txtMobile = (MyEditView) findViewById(R.id.txtMobile);
        txtEmail = (MyEditView) findViewById(R.id.txtEmail);
        txtCaptcha = (MyEditView) findViewById(R.id.txtCaptcha);

        pb = (ProgressBar) findViewById(R.id.progressBar2);
        pb.setVisibility(View.INVISIBLE);

        //load user info from SharedPref
        try {
            SharedPreferences settings = getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
            if (settings != null) {
                String strMobile = settings.getString("mobile", "");
                String strEmail = settings.getString("email", "");

                txtMobile.setText(strMobile);
                txtEmail.setText(strEmail);
            }
        } catch (Exception ex) {
        }

        //load token info from SharedPref
        try {
            SharedPreferences settings = getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE);
            if (settings != null) {
                long token_expiration = settings.getLong("token_expiration", 0);
                // Reuses the saved token only when an expiry was stored, it is still in the future
                // and the value is non-empty; getString's "" default covers a missing key.
                if (token_expiration != 0 && System.currentTimeMillis() < token_expiration && !settings.getString("token_value", "").equalsIgnoreCase("")) {
                    _token = settings.getString("token_value", "");
                    getCaptcha();
                } else
                    getNewToken();
            } else
                getNewToken();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the captcha bitmap by downloading it on the thread pool. The guard checks the
     * link_captcha field, while the download uses the url_captcha argument. Every caller in this
     * class passes link_captcha.
     */
    public void setCaptcha(String url_captcha) {
        pb.setVisibility(View.INVISIBLE);
        if (link_captcha != null && !link_captcha.equalsIgnoreCase("")) {
            try {
                if (isNetworkAvailable()) {
                    new ImageLoadTask() {
                        @Override
                        public void onPostExecute(Bitmap result) {
                            try {
                                // Runs on the UI thread; a null result from a failed download or
                                // decode is passed to setImageBitmap as is.
                                imgCaptcha.setImageBitmap(result);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                myToast(getString(R.string.service_not_responde));
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url_captcha);
                } else
                    myToast(getString(R.string.net_not_avail));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else
            myToast(getString(R.string.captcha_not_found));
    }

    //region region => Get Token
    public void getNewToken() {
        // Logs in on the thread pool and treats any non-empty reply that does not start with
        // "myerr" as the token. It saves the token with an expiry, keeps it in _token and chains
        // directly into getCaptcha.
        try {
            if (isNetworkAvailable()) {
                new WSLogin() {
                    @Override
                    public void onPostExecute(String result) {
                        if (result != null && !result.equalsIgnoreCase("") && !result.startsWith("myerr")) {
                            SharedPreferences settings = getSharedPreferences(USER_TOKEN, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // 21599000 ms is one second short of six hours, so a token saved at
                            // time T is reused by onCreate until T + 21599000.
                            editor.putLong("token_expiration", System.currentTimeMillis() + 21599000L);
                            editor.putString("token_value", result);

                            _token = result;
                            // getCaptcha runs before commit, but it reads _token set just above,
                            // not the preference.
                            getCaptcha();
                            editor.commit();
                        } else {
                            myToast(getString(R.string.service_not_responde));
                            Log.i("INFO", "getNewToken = >> onPostExecute = >> result is empty");
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "demo", "demo");
            } else
                myToast(getString(R.string.net_not_avail) + "!");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "getNewToken = >> onPostExecute = >> " + e.toString());
        }
    }
    //endregion

    //region region => Get Captcha
    public void getCaptcha() {
        // Sends the search array, now with the token at index 8, to the captcha service. On
        // success it stores id_request and link_captcha and shows the image. Every completion
        // path, including no network or an exception, re-enables the reserve button.
        searchparam[8] = _token;
        try {
            if (isNetworkAvailable()) {
                new WSCaptcha() {

                    @Override
                    protected void onPreExecute() {
                        pb.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onPostExecute(String result) {
                        btnReserve.setEnabled(true);
                        pb.setVisibility(View.INVISIBLE);
                        if (result != null && !result.equalsIgnoreCase("")) {
                            try {
                                Gson gson = new Gson();
                                // Failure replies are spotted by a raw substring check before
                                // parsing, because their JSON shape (AccessCaptchaFalse) differs
                                // from the success shape.
                                if (result.contains("\"Result\":\"false\"")) {
                                    AccessCaptchaFalse falseResult = gson.fromJson(result, AccessCaptchaFalse.class);
                                    Log.e("WS Error Return", "accessCaptcha- errorcode:" + falseResult.data);

                                    // The message is matched by substring in the order 301, 303,
                                    // 304, 305, and the first hit picks the toast; any other
                                    // message gets the generic unknown-error text.
                                    if (falseResult.cpt_msg.contains("301"))
                                        myToast(getString(R.string.errorcode_301));
                                    else if (falseResult.cpt_msg.contains("303"))
                                        myToast(getString(R.string.errorcode_303));
                                    else if (falseResult.cpt_msg.contains("304"))
                                        myToast(getString(R.string.errorcode_304));
                                    else if (falseResult.cpt_msg.contains("305"))
                                        myToast(getString(R.string.errorcode_305));
                                    else
                                        myToast(getString(R.string.code_unknown_error));
                                } else {
                                    AccessCaptcha accessCaptcha = gson.fromJson(result, AccessCaptcha.class);
                                    // Success requires a non-null parsed object with cpt_result
                                    // equal to "true" ignoring case; a missing data block would
                                    // throw and fall into the catch below.
                                    if (accessCaptcha != null && accessCaptcha.cpt_result != null && accessCaptcha.cpt_result.equalsIgnoreCase("true")) {
                                        id_request = accessCaptcha.data.id_request;
                                        link_captcha = accessCaptcha.data.link_captcha;
                                        setCaptcha(link_captcha);
                                    } else {
                                        myToast(getString(R.string.service_not_responde));
                                        Log.i("INFO", "getCaptcha = >> onPostExecute = >> accessToken is null or false");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                myToast(getString(R.string.service_not_responde));
                                Log.e("ERROR", "getCaptcha = >> onPostExecute = >> " + e.toString());
                            }
                        } else {
                            myToast(getString(R.string.service_not_responde));
                            Log.i("INFO", "getCaptcha = >> onPostExecute = >> result is empty");
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchparam);
            } else {
                btnReserve.setEnabled(true);
                myToast(getString(R.string.net_not_avail));
            }
        } catch (Exception e) {
            btnReserve.setEnabled(true);
            e.printStackTrace();
            Log.e("Error", "getCaptcha = >> onPostExecute = >> " + e.toString());
        }
    }
    //endregion

    public void RefreshCaptcha(View w) {
        // Bound to a view click; it requests a fresh captcha with the current _token.
        getCaptcha();
    }

    /**
     * Click handler for the reserve button: it saves mobile and email to preferences before
     * validating, so even a rejected attempt remembers them, then disables the button to block
     * repeat taps while the request runs.
     */
    public void gotoReserve(View w) {
        //save userInfo to SharedPref
        SharedPreferences settings = getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mobile", txtMobile.getText().toString());
        editor.putString("email", txtEmail.getText().toString());
        editor.commit();
        btnReserve.setEnabled(false);
        getReservation();
    }

    //region region => Get Reservation
    public void getReservation() {
        // Each early exit re-enables the button, because gotoReserve disabled it before calling
        // here.
        if (!validateFields()) {
            btnReserve.setEnabled(true);
            return;
        }
        // copyPassengers is used as a check: it returns false when any passenger field it reads
        // throws, for example a null Gender or a non-numeric Shamsi date, and the request is then
        // not sent.
        if (!copyPassengers()) {
            btnReserve.setEnabled(true);
            return;
        }

        String _captchcode = "";
        String _mobile = "";
        String _email = "";
        String params = "";

        _captchcode = txtCaptcha.getText().toString();
        _mobile = txtMobile.getText().toString();
        _email = txtEmail.getText().toString();
        try {
            // The JSON holds id_request from the last captcha, the typed code, contact fields and
            // the passenger array. If building it throws, params stays "" and the request is still
            // sent with that empty body.
            JSONObject JSONParams = new JSONObject();
            JSONParams.put("id_request", id_request);
            JSONParams.put("captchcode", _captchcode);
            JSONParams.put("Mobile", _mobile);
            JSONParams.put("Email", _email);
            JSONParams.put("Passengers", setJSONArray());
            params = JSONParams.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("error_ws:", e.toString());
        }
        try {
            if (isNetworkAvailable()) {
                // The token and JSON string are passed as the two task arguments; the reply is
                // handled on the UI thread.
                new WSReservation() {
                    @Override
                    protected void onPreExecute() {
                        pb.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPostExecute(String result) {
                        pb.setVisibility(View.INVISIBLE);
                        btnReserve.setEnabled(true);
                        if (result != null && !result.equalsIgnoreCase("")) {
                            try {
                                Gson gson = new Gson();
                                // Failure replies are checked as raw text first. Messages -407 and
                                // -411 are handled before any parsing and return early with a long
                                // toast, and every failure branch reloads the captcha image so a
                                // new code can be typed.
                                if (result.contains("\"Result\":\"false\"")) {
                                    if (result.contains("\"Msg\":\"-407\"")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_407), Toast.LENGTH_LONG);
                                        return;
                                    } else if (result.contains("\"Msg\":\"-411\"")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_411), Toast.LENGTH_LONG);
                                        return;
                                    }

                                    ReservationFlightsFalse reservationFlightsFalse = gson.fromJson(result, ReservationFlightsFalse.class);
                                    Log.e("WS Error Return", "errorcode:" + reservationFlightsFalse.rsrv_msg);
                                    // Codes are matched by substring in the listed order, so the
                                    // first listed code found inside rsrv_msg picks the toast; a
                                    // message matching none gets the unknown-error text.
                                    if (reservationFlightsFalse.rsrv_msg.contains("401")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_401));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("403")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_403));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("404")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_404));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("414")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_414));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("415")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_415));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("418")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_418));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("420")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_420));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("421")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_421));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("422")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_422));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("423")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_423));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("424")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_424));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("425")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_425));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("426")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_426));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("430")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_430));
                                    } else if (reservationFlightsFalse.rsrv_msg.contains("4000")) {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.errorcode_4000));
                                    }
                                    else {
                                        setCaptcha(link_captcha);
                                        myToast(getString(R.string.error_unknown));
                                    }
                                } else {
                                    ReservationFlightsTrue reservationFlightsTrue = gson.fromJson(result, ReservationFlightsTrue.class);
                                    if (reservationFlightsTrue != null && reservationFlightsTrue.rsrv_result != null) {
                                        // Both ids must be present to continue. A parsed reply
                                        // with a non-null rsrv_result but a missing id leaves the
                                        // screen as is, with no toast.
                                        if (reservationFlightsTrue.data.id_faktor != null && reservationFlightsTrue.data.id_request != null) {
                                            DialogPriceUpDelay(reservationFlightsTrue.data.id_request, reservationFlightsTrue.data.id_faktor, reservationFlightsTrue.data.totalprice_request);
                                        }
                                    } else {
                                        myToast(getString(R.string.service_not_responde));
                                        Log.i("INFO", "getReservation = >> onPostExecute = >> accessToken is null or false");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                myToast(getString(R.string.service_not_responde));
                                Log.e("ERROR", "getReservation = >> onPostExecute = >> " + e.toString());
                            }
                        } else {
                            myToast(getString(R.string.service_not_responde));
                            Log.i("INFO", "getReservation = >> onPostExecute = >> result is empty");
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _token, params);
            } else {
                myToast(getString(R.string.net_not_avail));
                btnReserve.setEnabled(true);
            }
        } catch (Exception e) {
            btnReserve.setEnabled(true);
            e.printStackTrace();
            Log.e("Error", "getReservation = >> onPostExecute = >> " + e.toString());
        }
    }
    //endregion

    private void goBankWeb(String ReqId, String ReqFact, String Price) {
        // Query parameters are joined unencoded, for example ReqId=12&ReqFact=34&price=1350000.0
        // from the String.valueOf(double) values passed by DialogPriceUpDelay.
        String URL = "https://" + AgancyInfo.ServerIP + "/PassengerTicketReview.aspx?ReqId=" + ReqId + "&ReqFact=" + ReqFact + "&price=" + Price + "&VerId=1.0.0";

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(this, R.color.banafshDark))
                .setShowTitle(true)
                .build();

        // Opens the page in a Chrome Custom Tab with the dark toolbar colour, and passes
        // WebviewFallback for use when the tab cannot be opened.
        CustomTabActivityHelper.openCustomTab(
                this, customTabsIntent, Uri.parse(URL),
                new WebviewFallback());
    }

    //region => Validate Fields
    public boolean validateFields() {
        // Checks captcha, then mobile, then email, stopping at the first empty one, so only one
        // field shows an error per attempt. Only emptiness is checked; format is left to the
        // server.
        if (TextUtils.isEmpty(txtCaptcha.getText().toString())) {
            txtCaptcha.setError(getString(R.string.field_is_empty));
            return false;
        }
        if (TextUtils.isEmpty(txtMobile.getText().toString())) {
            txtMobile.setError(getString(R.string.field_is_empty));
            return false;
        }
        if (TextUtils.isEmpty(txtEmail.getText().toString())) {
            txtEmail.setError(getString(R.string.field_is_empty));
            return false;
        }
        return true;
    }
    //endregion

    //region => COPY P TO SP
    public boolean copyPassengers() {
        // Copies each entered passenger into the Passengers array, mapping gender to "1" for male
        // (any case) and "2" otherwise. An empty list still returns true. The array built here is
        // not what gets sent, since setJSONArray builds the JSON from classPassengers directly.
        try {
            if (classPassengers.length > 0) {
                Passengers = new Passengers[classPassengers.length];
                for (int pcount = 0; pcount < classPassengers.length; pcount++) {
                    Passengers[pcount] = new Passengers();
                    Passengers[pcount].passengerType = classPassengers[pcount].Type;
                    Passengers[pcount].fnamefa = classPassengers[pcount].FirstName;
                    Passengers[pcount].lnamefa = classPassengers[pcount].LastName;
                    Passengers[pcount].fnameen = classPassengers[pcount].FirstNameEn;
                    Passengers[pcount].lnameen = classPassengers[pcount].LastNameEn;
                    Passengers[pcount].gender = (classPassengers[pcount].Gender.equalsIgnoreCase("male") ? "1" : "2");
                    Passengers[pcount].nationality = String.valueOf(classPassengers[pcount].spNationality);
                    Passengers[pcount].passengerCode = classPassengers[pcount].NID;
                    // Takes the text after the last comma, so "Name,ABC" gives "ABC"; with no
                    // comma lastIndexOf returns -1, the start becomes 0 and the whole string is
                    // kept.
                    Passengers[pcount].nationalitycode = classPassengers[pcount].Nationality.substring(classPassengers[pcount].Nationality.lastIndexOf(",") + 1);
                    // When spNationality is above 1 the passport and birth dates are used as
                    // entered Gregorian parts; otherwise expdate is empty and the Shamsi birth
                    // date is converted.
                    Passengers[pcount].expdate = classPassengers[pcount].spNationality > 1 ? classPassengers[pcount].PassportExpireDateY + "-" + classPassengers[pcount].PassportExpireDateM + "-" + classPassengers[pcount].PassportExpireDateD : "";
                    Passengers[pcount].birthday = classPassengers[pcount].spNationality > 1 ? classPassengers[pcount].BirthDateY + "-" + classPassengers[pcount].BirthDateM + "-" + classPassengers[pcount].BirthDateD : ConvertShamsiToMiladi(classPassengers[pcount].BirthDateY, classPassengers[pcount].BirthDateM, classPassengers[pcount].BirthDateD);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("Err_copyPassengers", " " + e.toString());
            e.printStackTrace();
            return false;
        }
    }
    //endregion

    public JSONArray setJSONArray() {
        // Builds the Passengers JSON array sent with the reservation. Its nationality and date
        // rules differ from copyPassengers: they look at the Nationality text and the birth year
        // instead of spNationality. An empty passenger list gives an empty array, and any
        // exception returns null instead.
        JSONArray arrayJson = new JSONArray();
        try {
            if (classPassengers.length > 0) {
                JSONObject sendPassenger;
                // The Passengers field is replaced with a new empty array of the same length, and
                // nothing in this loop fills it.
                Passengers = new Passengers[classPassengers.length];
                for (int pcount = 0; pcount < classPassengers.length; pcount++) {
                    sendPassenger = new JSONObject();
                    sendPassenger.put("passengerType", classPassengers[pcount].Type);
                    sendPassenger.put("fnamefa", classPassengers[pcount].FirstName);
                    sendPassenger.put("lnamefa", classPassengers[pcount].LastName);
                    sendPassenger.put("fnameen", classPassengers[pcount].FirstNameEn);
                    sendPassenger.put("lnameen", classPassengers[pcount].LastNameEn);
                    sendPassenger.put("gender", (classPassengers[pcount].Gender.equalsIgnoreCase("male") ? "1" : "2"));
                    // Nationality is 1 when the text contains "iran" (any case) or is empty, and 2
                    // otherwise; an empty Nationality also gets the code "IRI" on the next line.
                    sendPassenger.put("nationality", (classPassengers[pcount].Nationality.toLowerCase().contains("iran") || classPassengers[pcount].Nationality.equalsIgnoreCase(""))?1:2);
                    sendPassenger.put("passengerCode", classPassengers[pcount].NID);
                    sendPassenger.put("nationalitycode", classPassengers[pcount].Nationality.equalsIgnoreCase("")?"IRI":classPassengers[pcount].Nationality.substring(classPassengers[pcount].Nationality.lastIndexOf(",") + 1));
                    // Expiry is sent only when the year part is non-empty, joined as
                    // year-month-day without padding.
                    sendPassenger.put("expdate", (!classPassengers[pcount].PassportExpireDateY.isEmpty() && !classPassengers[pcount].PassportExpireDateY.equalsIgnoreCase("")) ? classPassengers[pcount].PassportExpireDateY + "-" + classPassengers[pcount].PassportExpireDateM + "-" + classPassengers[pcount].PassportExpireDateD : "");
                    // A birth year above 1900 is treated as Gregorian and sent as typed, for
                    // example "1988"; a smaller one such as "1370" is taken as Shamsi and
                    // converted. A non-numeric year throws NumberFormatException, and the method
                    // then returns null.
                    sendPassenger.put("birthday", (Integer.parseInt(classPassengers[pcount].BirthDateY) > 1900) ? classPassengers[pcount].BirthDateY + "-" + classPassengers[pcount].BirthDateM + "-" + classPassengers[pcount].BirthDateD : ConvertShamsiToMiladi(classPassengers[pcount].BirthDateY, classPassengers[pcount].BirthDateM, classPassengers[pcount].BirthDateD));
                    arrayJson.put(sendPassenger);
                }
            }
            return arrayJson;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e("Err_copyPassengers", " " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    //region => IS Network Available
    public boolean isNetworkAvailable() {
        // Returns true only when the active network exists and reports connected; a missing
        // network or any exception gives false. Every service call in this class checks it first.
        boolean available = false;
        /** Getting the system's connectivity service */
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            /** Check if we are connected or not */
            if (networkInfo != null && networkInfo.isConnected()) {
                available = true;
            }

        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return available;
    }
    //endregion


    //region => myToast
    public void myToast(String message) {
        // Short toast, used for most errors; the overload below lets the reservation errors -407
        // and -411 use a long one.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void myToast(String message, int length) {
        Toast.makeText(this, message, length).show();
    }
    //endregion

    public String ConvertShamsiToMiladi(String spYear, String spMonth, String spDay) {
        // Converts a Solar Hijri date to Gregorian with CalendarTool. Each part is zero-padded and
        // then passed through BigInteger, which drops the padding again: if CalendarTool gives
        // 1991, 7, 31, the string goes from "07" back to "7" and the result is "1991-7-31".
        // Non-numeric input throws NumberFormatException to the caller.
        String result;
        CalendarTool date = new CalendarTool();
        date.setIranianDate(Integer.valueOf(spYear), Integer.valueOf(spMonth), Integer.valueOf(spDay));
        result = new BigInteger(String.format("%04d", date.getGregorianYear())).toString() + "-" + new BigInteger(String.format("%02d", date.getGregorianMonth())).toString() + "-" + new BigInteger(String.format("%02d", date.getGregorianDay())).toString();
        return result;
    }

    /**
     * Records the reservation locally with today's Iranian date and the route label held by
     * MainActivity; the last column is stored empty.
     */
    public void InsertToDB(String ReqId, String ReqFact, String Price) {
        String deptDesLabel = MainActivity.getDepDesLabel();
        CalendarTool calendarTool = new CalendarTool();
        String date = calendarTool.getIranianDate();
        mydb.MyReserveListInsert(ReqId, ReqFact, Price, date, deptDesLabel, "");
    }

    /**
     * Resets the text style, which startTimer may have changed to the blinking style, then sets
     * the durations and starts a new countdown.
     */
    public void StartClock() {
        textViewShowTime.setTextAppearance(getApplicationContext(), R.style.normalText); // change default style of textview on xml
        setTimer(); //Initialize the timer
        startTimer();// Start Countdown
    }

    private void setTimer() {
        // 60 × 15 × 1000 = 900000 ms, a 15-minute countdown; the blink window is the last 30000
        // ms.
        totalTimeCountInMilliseconds = 60 * 15 * (1000);
        timeBlinkInMilliseconds = 30 * 1000;
    }

    private void startTimer() {
        // Ticks every 500 ms. Each tick shows whole minutes and seconds left: for 754321 ms the
        // seconds are 754, shown as "12:34".
        countDownTimer = new CountDownTimer(totalTimeCountInMilliseconds, 500) {
            public void onTick(long leftTimeInMilliseconds) {
                long seconds = leftTimeInMilliseconds / 1000;
                // Inside the last 30 seconds each tick flips visibility, so the text blinks with a
                // half-second period.
                if (leftTimeInMilliseconds < timeBlinkInMilliseconds) {
                    textViewShowTime.setTextAppearance(getApplicationContext(), R.style.blinkText);	// change style of textview on xml
                    if (blink) {
                        textViewShowTime.setVisibility(View.VISIBLE);
                    } else {
                        textViewShowTime.setVisibility(View.INVISIBLE);
                    }
                    blink = !blink; // toggle to next blink
                }
                textViewShowTime.setText(String.format("%02d", seconds / 60) + ":" + String.format("%02d", seconds % 60));
            }

            // Makes the text visible again in case the last blink left it hidden; the reserve
            // button is not disabled when time runs out.
            public void onFinish() {
                textViewShowTime.setText(R.string.times_up);
                textViewShowTime.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    //region => onDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks that would otherwise keep updating views of a destroyed activity,
        // and the database helper is closed afterwards.
        if (countDownTimer != null) countDownTimer.cancel();
        mydb.close();
    }
    //endregion

    //region => Get Activity Name
    @Override
    protected void onResume() {
        // Marks the app as in the foreground and records this activity's name in
        // ApplicationRoboFlight's static state; onPause clears both.
        super.onResume();
        ApplicationRoboFlight.activityResumed();
        ApplicationRoboFlight.activityName = getLocalClassName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationRoboFlight.activityPaused();
        ApplicationRoboFlight.activityName = "";
    }
    //endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_us, menu);
        // Gives the return item an icon drawn from the FontAwesome left arrow, tinted with the
        // action bar colour and sized for the action bar.
        menu.findItem(R.id.action_return).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_arrow_left).colorRes(R.color.actionBarColor).actionBarSize());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The return item closes this screen; any exception makes the method report the item as not
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            //noinspection SimplifiableIfStatement
            if (id == R.id.action_return) {
                finish();
                return true;
            }

            return super.onOptionsItemSelected(item);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Compares the price from the reservation reply with the searched price. If it is higher, a
     * dialog asks the user to accept it; otherwise the searched price is stored and used. For
     * totalPrice "1200000" and Price "1350000" the dialog shows 135000.0 toman.
     */
    public void DialogPriceUpDelay(final String ReqId, final String ReqFact, final String Price) {
        if (Double.parseDouble(Price) > Double.parseDouble(totalPrice)) {
            final Dialog dialog = new Dialog(this, R.style.myDialog);
            dialog.setTitle(getApplicationContext().getString(R.string.price_up_delay_title));
            dialog.setContentView(R.layout.dialog_price_up_delay);

            MyFancyButton btnCancel = (MyFancyButton) dialog.findViewById(R.id.btnDialogPriceUpDelayCancel);
            MyFancyButton btnOK = (MyFancyButton) dialog.findViewById(R.id.btnDialogPriceUpDelayOK);
            MyTextView mtvPriceUpDelay = (MyTextView) dialog.findViewById(R.id.mtvPriceUpDelay);

            double gheymat = Double.parseDouble(Price);
            // Divides the returned price by ten for display next to the toman label.
            double tooman = gheymat / 10;
            mtvPriceUpDelay.setHint(getString(R.string.price_up_delay_text) + " " + String.valueOf(tooman) + " " + "تومان" + " " + getString(R.string.price_up_delay_text2));

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining the new price closes this screen as well as the dialog.
                    dialog.cancel();
                    ReserveActivity.this.finish();
                }
            });
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting stores the record and opens the page with the new price, formatted
                    // through Double so it reads like "1350000.0".
                    InsertToDB(ReqId, ReqFact, String.valueOf(Double.parseDouble(Price)));
                    goBankWeb(ReqId, ReqFact, String.valueOf(Double.parseDouble(Price)));
                    dialog.cancel();
                }
            });
            try {
                // Any exception from dialog.show is only logged.
                dialog.show();
            } catch (Exception ex) {
                Log.w("Error", ex.toString());
            }
        } else {
            InsertToDB(ReqId, ReqFact, String.valueOf(Double.parseDouble(totalPrice)));
            goBankWeb(ReqId, ReqFact, String.valueOf(Double.parseDouble(totalPrice)));
        }
    }

    //region => Get ADV Image
    public void getAdvImage() {
        // Fetches the advertisement list on the thread pool and looks for the first entry whose
        // urlPageName equals conditionADV. When that entry has urlShow "true" and a non-empty
        // image address, it shows the banner. Without a network nothing is requested and the
        // banner stays as laid out.
        try {
            if (isNetworkAvailable()) {
                new WSGetAdvImage() {

                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    public void onPostExecute(String result) {
                        if (result != null && !result.equalsIgnoreCase("")) {
                            try {
                                Gson gson = new Gson();
                                GetAdvImageResult getAdvImageResult = gson.fromJson(result, GetAdvImageResult.class);

                                // Data is read only when Result is not "false"; a null Result or
                                // Data throws and is only logged.
                                if (!getAdvImageResult.Result.equalsIgnoreCase("false")) {
                                    for (int i = 0; i < getAdvImageResult.Data.length; i++) {
                                        if (getAdvImageResult.Data[i].urlPageName.equalsIgnoreCase(conditionADV)) {
                                            if (getAdvImageResult.Data[i].urlShow.equalsIgnoreCase("true") && getAdvImageResult.Data[i].urlImage != null && !getAdvImageResult.Data[i].urlImage.isEmpty()) {
                                                advImageURL = (getAdvImageResult.Data[i].urlImage.toLowerCase().matches("https?://.*") ? "" : "http://") + getAdvImageResult.Data[i].urlImage;
                                                advImageClickURL = (getAdvImageResult.Data[i].urlLink.toLowerCase().matches("https?://.*") ? "" : "http://") + getAdvImageResult.Data[i].urlLink;
                                                setAdvImage(advImageURL);
                                            } else {
                                                Log.i("INFO", "getAdvImage = >> onPostExecute = >> eeeeerrrrr");
                                            }
                                            // Stops after the first matching entry, even when that
                                            // entry is not shown.
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("ERROR", "getAdvImage = >> onPostExecute = >> " + e.toString());
                            }
                        } else {
                            Log.i("INFO", "getAdvImage = >> onPostExecute = >> result is empty");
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
     * Loads the banner from a URL, which must be non-empty. Addresses ending in .gif go to GIFView
     * with a "url:" prefix and others go through Glide. It then makes the image open
     * advImageClickURL in a browser and shows the ad layout, which is hidden if loading throws.
     */
    public void setAdvImage(String url) {
        if (url != null && !url.equalsIgnoreCase("")) {
            imgbtnAdvImage = (GIFView) findViewById(R.id.imgbtnAdvImage);
            layADV = (LinearLayout) findViewById(R.id.layADV);

            try {
                if (isNetworkAvailable()) {
                    Log.i("myURL:", url);
                    if (url.toLowerCase().endsWith(".gif")) {
                        imgbtnAdvImage.setGifResource("url:" + url);
                    } else {
                        Glide.with(this).load(url).into(imgbtnAdvImage);
                    }
                    imgbtnAdvImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!advImageClickURL.equalsIgnoreCase("") && !advImageClickURL.isEmpty()) {
                                // If parsing the click URL throws, the intent is still started,
                                // with no data.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                try {
                                    intent.setData(Uri.parse(advImageClickURL));
                                } catch (Exception ex) {
                                }
                                startActivity(intent);
                            }
                        }
                    });
                    layADV.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                layADV.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    public class Passengers {
        /**
         * Holds one passenger's values under the same key names that setJSONArray uses for the
         * reservation JSON.
         */
        public String passengerType;
        public String fnamefa;
        public String lnamefa;
        public String fnameen;
        public String lnameen;
        public String gender;
        public String nationality;
        public String passengerCode;
        public String nationalitycode;
        public String expdate;
        public String birthday;
    }

    /**
     * Downloads the image at the first argument and decodes it to a Bitmap. It returns null on an
     * I/O error or when BitmapFactory cannot decode the stream. Callers override onPostExecute to
     * use the result on the UI thread.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        public Bitmap getURL(String... src) {
            try {
                URL url = new URL(src[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                return myBitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected Bitmap doInBackground(String... Strings) {
            try {
                // Any exception, including an invalid URL or no arguments, gives a null bitmap
                // instead of crashing the background thread.
                return getURL(Strings);
            } catch (Exception ex) {
                return null;
            }
        }
    }
}
