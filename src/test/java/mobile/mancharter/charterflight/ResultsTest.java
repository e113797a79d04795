/*
 * Opens the flight results through the real search form and checks what the two results screens
 * show. search builds MainActivity, hands it a destination as the city picker would, can tick the
 * 15-day box, and returns the intent the search button starts. open builds a results screen from
 * that intent and waits until its list has rows; tap taps a row and returns the dialog it opens.
 * ReservationTest reuses these three static helpers. The tests cover the one-day list and day
 * buttons, booking or the website depending on SplashScreen.haveBank, error toasts, a failed
 * sign-in and the 15-day list.
 */
package mobile.mancharter.charterflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** The search screen's search opens the results (one day or 15 days) from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    @Before
    public void setUp() {
        StandIns.start();
        SplashScreen.haveBank = "true";
    }

    /** Tehran to the destination today, as a user picks it on the search screen; returns the intent it starts. */
    static Intent search(String name, String code, boolean fifteenDays) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A {"des", name, code} city_result is the array shape the city picker returns, so only
        // the destination changes and the departure stays the form's default.
        m.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("city_result", new String[]{"des", name, code}));
        if (fifteenDays) m.findViewById(R.id.cbSearch15).performClick();
        m.findViewById(R.id.btnSearch).performClick();
        return shadowOf(m).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> c, Intent in, int list) {
        T a = Robolectric.buildActivity(c, in).setup().get();
        ListView l = a.findViewById(list);
        // The wait ends only once the adapter exists and has at least one row.
        Ui.until(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
        return a;
    }

    static Dialog tap(Activity a, int i) {
        Ui.row(a, R.id.listFlight, i).findViewById(R.id.flight).performClick();
        // This is the passenger picker when haveBank is "true"; with "false" the tap starts a view
        // intent instead.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void flightsAreListedByDayAndATapBooksOrOpensTheSite() {
        Intent in = search("مشهد", "MHD", false);
        assertEquals(FlightSearchResultActivity.class.getName(), in.getComponent().getClassName());
        FlightSearchResultActivity a = open(FlightSearchResultActivity.class, in, R.id.listFlight);
        assertEquals(4, ((ListView) a.findViewById(R.id.listFlight)).getAdapter().getCount());
        View r = Ui.row(a, R.id.listFlight, 0);
        assertEquals("W51051", Ui.text(r, R.id.number_flight));
        // The row shows 750000 while the booking below totals 15000000.0 for two adults, so the
        // shown price is a tenth of each 7500000 fare.
        assertEquals("750000", Ui.text(r, R.id.price_final));
        assertEquals("تومان", Ui.text(r, R.id.price_toman));
        assertEquals("ماهان", Ui.text(r, R.id.airline));
        assertTrue(Ui.text(r, R.id.capacity).matches("\\d+"));
        assertNotNull(((ImageView) r.findViewById(R.id.airlineIMG)).getDrawable());
        // On today's date the previous-day button is disabled; after moving to tomorrow it is
        // enabled.
        assertFalse(a.findViewById(R.id.btnPreDay).isEnabled());

        a.findViewById(R.id.btnNexDay).performClick();
        ListView l = (ListView) a.findViewById(R.id.listFlight);
        Ui.until(() -> l.getAdapter() != null);
        assertEquals("W51051", Ui.text(Ui.row(a, R.id.listFlight, 0), R.id.number_flight));
        assertTrue(a.findViewById(R.id.btnPreDay).isEnabled());

        Dialog d = tap(a, 0);
        ((NumberPicker) d.findViewById(R.id.npAdult)).setValue(2);
        d.findViewById(R.id.btnDialogPickPassengerOK).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InsertPassengersActivity.class.getName(), next.getComponent().getClassName());
        String[] p = next.getStringArrayExtra("searchparam");
        // p[2] is the date, p[8] the adult, child and infant counts, and p[9] the total.
        assertEquals(LocalDate.now().plusDays(1).toString(), p[2]);
        assertEquals("2,0,0", p[8]);
        assertEquals(15000000.0, Double.parseDouble(p[9]), 0);

        // With haveBank "false" the same tap opens the site address for W51051 instead of the
        // picker; setUp sets "true" again for each test.
        SplashScreen.haveBank = "false";
        tap(a, 0);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getDataString().startsWith("http://127.0.0.1/Site.aspx?flight=W51051"));
    }

    @Test
    public void noFlightsAndErrorAnswersGiveTheirToasts() {
        Intent in = search("مشهد", "MHD", false);
        String[] sp = in.getStringArrayExtra("searchparam");
        // Each case swaps in a destination and date: one with no flights, a past date, and the
        // origin "thr" repeated as destination, each with its own toast.
        String[][] cases = {{"KIH", sp[2], "پروازی یافت نشد"}, {"MHD", "2020-01-01", "تاریخ پرواز گذشته است"},
                {"THR", sp[2], "مبدا و مقصد نمی‌توانند یکی باشند"}};
        for (String[] c : cases) {
            // Resetting the toasts makes the wait below pass only on this case's toast, not on the
            // previous one.
            ShadowToast.reset();
            Robolectric.buildActivity(FlightSearchResultActivity.class,
                    new Intent(in).putExtra("searchparam", new String[]{"thr", c[0], c[1], "1,0,0", null})).setup();
            Ui.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aFailedSignInIsToldAndTheWaitEndsOnBothResultScreens() {
        // Both intents are made first. setLoginDown(false) in the finally restores sign-in even if
        // an assertion fails.
        Intent day = search("مشهد", "MHD", false), days15 = search("مشهد", "MHD", true);
        StandIns.setLoginDown(true);
        try {
            for (Intent in : new Intent[]{day, days15}) {
                ShadowToast.reset();
                // A reference comparison picks the screen: the intent built without the 15-day box
                // opens FlightSearchResultActivity, the other FlightSearchResultActivity15.
                Class<? extends Activity> screen = day == in ? FlightSearchResultActivity.class : FlightSearchResultActivity15.class;
                Activity a = Robolectric.buildActivity(screen, in).setup().get();
                Ui.until(() -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals(a.getString(R.string.service_not_responde), ShadowToast.getTextOfLatestToast());
                // The progress image is hidden after the failure on both screens.
                assertEquals(View.INVISIBLE, a.findViewById(R.id.imgPB).getVisibility());
            }
        } finally {
            StandIns.setLoginDown(false);
        }
    }

    @Test
    public void fifteenDaysListADayPerRowAndATapOpensThatDay() {
        Intent in = search("مشهد", "MHD", true);
        FlightSearchResultActivity15 a = open(FlightSearchResultActivity15.class, in, R.id.listFlight15);
        // The list holds 14 day rows; row 1 is tomorrow.
        assertEquals(14, ((ListView) a.findViewById(R.id.listFlight15)).getAdapter().getCount());
        View r = Ui.row(a, R.id.listFlight15, 1);
        assertEquals("750000", Ui.text(r, R.id.txt15_price_final));
        assertEquals("تومان", Ui.text(r, R.id.txt15_price_toman));
        String tomorrow = LocalDate.now().plusDays(1).toString();
        // substring(8) of a yyyy-MM-dd date is the two-digit day of the month.
        assertEquals(tomorrow.substring(8), Ui.text(r, R.id.txt15date1En));

        r.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The tap starts the one-day screen for that date, whose first row shows the same 750000.
        assertEquals(tomorrow, next.getStringArrayExtra("searchparam")[2]);
        FlightSearchResultActivity day = open(FlightSearchResultActivity.class, next, R.id.listFlight);
        assertEquals("750000", Ui.text(Ui.row(day, R.id.listFlight, 0), R.id.price_final));
    }
}
