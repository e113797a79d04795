/*
 * Works in a fixed chain. onCreate sets up the list and search box, then uses the cached token if
 * it is still valid; otherwise getNewToken logs in, stores the token and calls getAirports.
 * getAirports parses the answer into airports and lists it through showAirports, which also runs
 * on every keystroke. showAirports rebuilds shown and the adapter's rows together, and the tap
 * handler relies on that pairing. Each network step first checks connectivity and shows a toast on
 * failure, leaving the list empty.
 */
package mobile.mancharter.charterflight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobile.mancharter.charterflight.ws_job.WSAirportlist;
import mobile.mancharter.charterflight.ws_job.WSLogin;

/**
 * The city picker of the search screen. It fetches the airports from WSAirportlist (with the
 * login token cached in the UserToken preferences, as the result screens keep it), lists them in
 * list_city_home's listView1 and filters them by Persian or English name or airport code as the
 * user types. A tap returns city_result = {the mode it was opened with, the Persian name, the
 * airport code} with RESULT_OK.
 */
public class SearchViewFilterMode extends ActionBarActivity implements SearchView.OnQueryTextListener {

    String mode = "";
    String _token = "";
    /**
     * Empty until the airport list arrives, so typing before then lists nothing instead of
     * failing.
     */
    WSAirportlist.AirportDetails[] airports = new WSAirportlist.AirportDetails[0];
    /** The airports now listed, in the order of the list's rows. */
    List<WSAirportlist.AirportDetails> shown = new ArrayList<>();
    ListView listView;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_city_home);
        setTitle(getString(R.string.search_pick_city));
        // mode is returned unchanged as the first element of city_result, so the caller can tell
        // which of its requests this pick answers.
        mode = getIntent().getStringExtra("mode");

        listView = (ListView) findViewById(R.id.listView1);
        searchView = (SearchView) findViewById(R.id.searchView1);
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes shown, which is filled in the same loop and order as the
                // adapter's rows, so the tapped row and the airport match.
                WSAirportlist.AirportDetails airport = shown.get(position);
                Intent result = new Intent();
                result.putExtra("city_result", new String[]{mode, airport.name_fa, airport.IATA_airport});
                setResult(RESULT_OK, result);
                finish();
            }
        });

        SharedPreferences userToken = getSharedPreferences(FlightSearchResultActivity.USER_TOKEN, Context.MODE_PRIVATE);
        // The cached token is used only while its expiry time is still ahead and its value is not
        // empty; otherwise a new login runs first.
        if (userToken.getLong("token_expiration", 0) > System.currentTimeMillis()
                && !userToken.getString("token_value", "").equalsIgnoreCase("")) {
            _token = userToken.getString("token_value", "");
            getAirports();
        } else getNewToken();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationRoboFlight.activityResumed();
        ApplicationRoboFlight.activityName = this.getLocalClassName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationRoboFlight.activityPaused();
        ApplicationRoboFlight.activityName = "";
    }

    /** Logs in as the result screens do and keeps the token for six hours. */
    public void getNewToken() {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.net_not_avail), Toast.LENGTH_SHORT).show();
            return;
        }
        new WSLogin() {
            @Override
            public void onPostExecute(String result) {
                // A null, empty or "myerr"-prefixed answer counts as a failed login, and the
                // airports are not requested.
                if (result == null || result.equalsIgnoreCase("") || result.startsWith("myerr")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.service_not_responde), Toast.LENGTH_SHORT).show();
                    return;
                }
                _token = result;
                SharedPreferences.Editor editUserToken = getSharedPreferences(FlightSearchResultActivity.USER_TOKEN, Context.MODE_PRIVATE).edit();
                // 21599000 ms is one second short of six hours (6 × 3600000 = 21600000), so the
                // cached token lapses just before that.
                editUserToken.putLong("token_expiration", System.currentTimeMillis() + 21599000);
                editUserToken.putString("token_value", result);
                // commit writes synchronously, and _token already holds the new value when
                // getAirports reads it.
                editUserToken.commit();
                getAirports();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "demo", "demo");
    }

    public void getAirports() {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.net_not_avail), Toast.LENGTH_SHORT).show();
            return;
        }
        new WSAirportlist() {
            @Override
            protected void onPostExecute(String result) {
                try {
                    // Gson returns null for a null answer, which the check below catches;
                    // malformed JSON throws and ends in the catch with the same toast.
                    WSAirportlist.Airportlist list = new Gson().fromJson(result, WSAirportlist.Airportlist.class);
                    if (list == null || list.data == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.service_not_responde), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    airports = list.data;
                    // Filtering with the text already in the search box keeps a query that was
                    // typed while the request was running.
                    showAirports(searchView.getQuery().toString());
                } catch (Exception e) {
                    Log.e("getAirports", e.toString());
                    Toast.makeText(getApplicationContext(), getString(R.string.service_not_responde), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _token);
    }

    /** Lists the airports whose Persian or English name or code holds the typed text. */
    void showAirports(String filter) {
        // For example, "  THR " becomes "thr" and matches a code stored as "THR" or "thr", because
        // each compared value is lowercased too.
        String f = filter.trim().toLowerCase();
        shown = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (WSAirportlist.AirportDetails airport : airports) {
            if (f.isEmpty() || contains(airport.name_fa, f) || contains(airport.name_en, f) || contains(airport.IATA_airport, f)) {
                shown.add(airport);
                rows.add(airport.name_fa + " - " + airport.IATA_airport.toUpperCase());
            }
        }
        // A new adapter is set on every change of the query, so the whole list is replaced each
        // time.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    private static boolean contains(String value, String filter) {
        // A null name never matches, so an airport that lacks one name can still match on another
        // field.
        return value != null && value.toLowerCase().contains(filter);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        showAirports(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; filtering has
        // already happened on each change.
        return false;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only a connected active network counts; this does not show that the server will answer.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
