/*
 * Drives the search form in MainActivity, the city picker SearchViewFilterMode and the ContactUs
 * screen. picker and pickCity run the picker with a filter and feed its result back to the form.
 * route and date read the form's hints next to searchparam so the two can be compared, and
 * CalendarTool supplies the expected Persian and Gregorian dates. The first test walks a full
 * search, including the date dialog, swap, 15-day box and the last search offered after a restart.
 * The others check picker filtering and its result, and then the menus, ad, home, exit and contact
 * links.
 */
package mobile.mancharter.charterflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** The search form (city and date pickers, swap, last search, menus, ad) and the contact screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    static String hint(Activity a, int id) {
        // Form values are shown as hints, not text, so each check reads getHint.
        return ((TextView) a.findViewById(id)).getHint().toString();
    }

    static List<String> route(MainActivity m) {
        // Names come from the hints and codes from searchparam, so a mismatch between what is
        // shown and what is searched is caught. The default route has lowercase codes and a picked
        // city uppercase ones.
        return Arrays.asList(hint(m, R.id.w_text_departure), hint(m, R.id.w_text_destination), m.searchparam[0], m.searchparam[1]);
    }

    /** The city picker opened with asked, airports fetched, filter typed: rows gets its rows, then row 0 is tapped. */
    static SearchViewFilterMode picker(Intent asked, String filter, List<String> rows) {
        SearchViewFilterMode p = Robolectric.buildActivity(SearchViewFilterMode.class, asked).setup().get();
        ListView list = (ListView) p.findViewById(R.id.listView1);
        // The airport list's adapter is waited for before the query is typed.
        Ui.until(() -> list.getAdapter() != null);
        ((SearchView) p.findViewById(R.id.searchView1)).setQuery(filter, false);
        // Rows are read right after setQuery and already reflect the filter; the caller's list is
        // filled as a side effect.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        // Row 0 is clicked only when the filter left rows, and the picker then finishes with its
        // result; with no rows nothing is clicked.
        if (!rows.isEmpty()) list.performItemClick(null, 0, 0);
        return p;
    }

    /** Taps a form view that opens the picker, picks for filter and hands the answer back. */
    static void pickCity(MainActivity m, int view, String filter) {
        m.findViewById(view).performClick();
        Intent asked = shadowOf(m).getNextStartedActivity();
        SearchViewFilterMode p = picker(asked, filter, new ArrayList<>());
        // The picker's result code and intent are handed to the form as the answer to the intent
        // it started.
        shadowOf(m).receiveResult(asked, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    static Intent search(MainActivity m) {
        m.findViewById(R.id.btnSearch).performClick();
        return shadowOf(m).getNextStartedActivity();
    }

    static String date(MainActivity m) {
        return hint(m, R.id.w_text_date2) + hint(m, R.id.w_text_date) + " " + hint(m, R.id.w_text_date2En) + hint(m, R.id.w_text_dateEn)
                + " " + m.searchparam[2];
    }

    static String date(CalendarTool c) {
        // The Gregorian date appears twice, once with '/' as the form's hints show it and once
        // with '-' as searchparam[2] holds it.
        return c.getIranianDate() + " " + c.getGregorianDate() + " " + c.getGregorianDate().replace('/', '-');
    }

    @Test
    public void searchFormPicksRouteAndDateAndOpensTheResults() {
        CalendarTool today = new CalendarTool(), later = new CalendarTool();
        // Three nextDay calls put later three days after today; its dashed form is the date
        // expected in the results intent.
        for (int i = 0; i < 3; i++) later.nextDay();
        String laterDate = later.getGregorianDate().replace('/', '-');
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        assertEquals(Arrays.asList("تهران", "مشهد", "thr", "mhd"), route(m));
        assertEquals(date(today), date(m));

        pickCity(m, R.id.w_text_departure, "mhd");
        assertEquals(Arrays.asList("مشهد", "مشهد", "MHD", "mhd"), route(m));
        // Departure and destination are both MHD now, so search starts nothing and shows
        // alert_dep_des_equal.
        assertNull(search(m));
        assertEquals(m.getString(R.string.alert_dep_des_equal), ShadowToast.getTextOfLatestToast());
        pickCity(m, R.id.w_text_destination, "تهر");
        assertEquals(Arrays.asList("مشهد", "تهران", "MHD", "THR"), route(m));

        // the picker opens on the form's date; three days ahead is picked
        m.findViewById(R.id.llPickDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the fragment transaction run, so the dialog can be found by its tag.
        DatePickerDialog dp = (DatePickerDialog) m.getFragmentManager().findFragmentByTag("DatePickerDialog");
        List<Integer> wheels = new ArrayList<>();
        collectWheels(dp.getDialog().getWindow().getDecorView(), wheels);
        // The picker opens on today's Iranian date, read as year, month, day.
        assertEquals(Arrays.asList(today.getIranianYear(), today.getIranianMonth(), today.getIranianDay()), wheels);
        // onDateSet takes a zero-based month, hence getIranianMonth() - 1.
        m.onDateSet(dp, later.getIranianYear(), later.getIranianMonth() - 1, later.getIranianDay());
        assertEquals(date(later), date(m));
        assertEquals(later.getWeekDayStrPersian(), hint(m, R.id.w_text_dateDayOfWeek).trim());

        m.findViewById(R.id.btnReverse).performClick();
        // The swap gives THR→MHD, and the codes stay uppercase.
        assertEquals(Arrays.asList("تهران", "مشهد", "THR", "MHD"), route(m));
        m.findViewById(R.id.cbSearch15).performClick();
        Intent results = search(m);
        assertEquals(FlightSearchResultActivity15.class.getName(), results.getComponent().getClassName());
        // With the 15-day box ticked the 15-day screen is started, and searchparam starts with
        // origin, destination and the dashed date.
        assertEquals(Arrays.asList("THR", "MHD", laterDate), Arrays.asList(results.getStringArrayExtra("searchparam")).subList(0, 3));
        // Unticking and swapping back gives a one-day search MHD→THR on the same date.
        m.findViewById(R.id.cbSearch15).performClick();
        m.findViewById(R.id.btnReverse).performClick();
        results = search(m);
        assertEquals(FlightSearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(Arrays.asList("MHD", "THR", laterDate), Arrays.asList(results.getStringArrayExtra("searchparam")).subList(0, 3));
        // getDepDesTitle holds the names of the last search made.
        assertEquals(Arrays.asList("مشهد", "تهران"), Arrays.asList(MainActivity.getDepDesTitle()));
        c.pause().stop().destroy();

        // after a restart the last search is offered, and a tap puts it into the form
        m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new form shows the default route again, while the last search MHD→THR is offered in
        // its own box; tapping it copies both route and date back.
        assertEquals(View.VISIBLE, m.findViewById(R.id.flighsearchboxLastSearch).getVisibility());
        assertEquals("مشهد تهران", hint(m, R.id.w_text_departureLastSearch) + " " + hint(m, R.id.w_text_destinationLastSearch));
        assertEquals(Arrays.asList("تهران", "مشهد", "thr", "mhd"), route(m));
        m.findViewById(R.id.flighsearchboxLastSearch).performClick();
        assertEquals(Arrays.asList("مشهد", "تهران", "MHD", "THR"), route(m));
        assertEquals(date(later), date(m));
    }

    @Test
    public void cityPickerFiltersByNameOrCodeAndAnswersWithTheMode() {
        Intent asked = new Intent().putExtra("mode", "des");
        List<String> all = new ArrayList<>(), az = new ArrayList<>(), none = new ArrayList<>();
        picker(asked, "", all);
        // An empty filter shows all 8 airports.
        assertEquals(8, all.size());
        picker(asked, "xyz", none);
        // "xyz" leaves no rows, so nothing is clicked.
        assertTrue(none.isEmpty());
        SearchViewFilterMode p = picker(asked, "AZ", az);
        // "AZ" leaves these two rows in this order, and row 0, SYZ, is picked.
        assertEquals(Arrays.asList("شیراز - SYZ", "اهواز - AWZ"), az);
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The mode extra comes back as the first element, followed by the name and code.
        assertEquals(Arrays.asList("des", "شیراز", "SYZ"), Arrays.asList(shadowOf(p).getResultIntent().getStringArrayExtra("city_result")));
    }

    @Test
    public void menusAdAndContactScreen() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.until(() -> m.findViewById(R.id.layADV).getVisibility() == View.VISIBLE);
        // Only the ending of the ad image's URL is checked.
        assertTrue(m.advImageURL.endsWith("/adv/img_search.png"));

        shadowOf(m).clickMenuItem(R.id.action_menu);
        assertTrue(m.mSpringMenu.isOpened());
        // Each item starts one intent; an intent without a component is recorded by its action.
        int[] items = {R.id.MenuReserveList, R.id.MenuContactUs, R.id.MenuSettings, R.id.MenuWebsite};
        List<String> opened = new ArrayList<>();
        for (int item : items) {
            m.getWindow().getDecorView().findViewById(item).performClick();
            Intent in = shadowOf(m).getNextStartedActivity();
            opened.add(in.getComponent() != null ? in.getComponent().getShortClassName() : in.getAction());
        }
        // Settings starts ContactUs, the same screen as the contact item, and the website item
        // starts a view intent.
        assertEquals(Arrays.asList(".ReserveListActivity", ".ContactUs", ".ContactUs", Intent.ACTION_VIEW), opened);
        m.onBackPressed();
        // With the menu open, back closes the menu and leaves the activity running.
        assertTrue(!m.mSpringMenu.isOpened() && !m.isFinishing());
        shadowOf(m).clickMenuItem(R.id.action_home);
        Intent home = shadowOf(m).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        m.findViewById(R.id.txtHotel).performClick();
        assertEquals("افزونه ی فوق بزودی در دسترس قرار می گیرد!", ShadowToast.getTextOfLatestToast());
        shadowOf(m).clickMenuItem(R.id.action_return);
        assertTrue(m.isFinishing());
        // A second screen is built for the exit item because return already finished the first.
        MainActivity m2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        m2.getWindow().getDecorView().findViewById(R.id.MenuExit).performClick();
        assertTrue(m2.isFinishing());

        ContactUs cu = Robolectric.buildActivity(ContactUs.class).setup().get();
        assertEquals("+982155550100 @flightagency", ((TextView) cu.findViewById(R.id.txtContactPhone)).getText()
                + " " + ((TextView) cu.findViewById(R.id.txtContactInstagram)).getText());
        cu.findViewById(R.id.txtContactPhone).performClick();
        Intent dial = shadowOf(cu).getNextStartedActivity();
        // Tapping the phone opens the dialer with the number rather than placing a call.
        assertEquals(Intent.ACTION_DIAL + " tel:+982155550100", dial.getAction() + " " + dial.getDataString());
        cu.findViewById(R.id.txtContactTelegram).performClick();
        assertEquals("https://t.me/flightagency", shadowOf(cu).getNextStartedActivity().getDataString());
    }

    static void collectWheels(View v, List<Integer> values) {
        if (v instanceof NumberPicker) values.add(((NumberPicker) v).getValue());
        // The instanceof test in the loop condition skips children of leaf views. The walk is
        // depth first in child order, which is the order the year, month and day wheels are
        // compared in.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collectWheels(((ViewGroup) v).getChildAt(i), values);
    }
}
