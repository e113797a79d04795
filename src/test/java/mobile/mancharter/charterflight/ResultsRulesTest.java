/*
 * Checks the one-day results screen when it is handed four fixed flights in the "FromNotification"
 * extra instead of searching, with a THR→MHD price alarm already saved in the USER_ALARM
 * preferences. The flights are JSON built by f and parsed by Gson into WSAvailable.FlightDetails.
 * setUp builds the activity and idles the main looper so its rows exist. row, order and book then
 * read rows, read the flight order and drive the passenger dialog. Together they check row
 * markers, the sort spinner, passenger limits, fare totals and the alarm dialog that writes back
 * to the same preferences.
 */
package mobile.mancharter.charterflight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.gson.Gson;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobile.mancharter.charterflight.ws_job.WSAvailable;
import standins.StandIns;

/** The rules of the results screen, on flights handed over by a price-alarm notification. */
@RunWith(RobolectricTestRunner.class)
public class ResultsRulesTest {
    /**
     * The same date, two days ahead, is used in each flight's date_flight and in the saved
     * alarm_due, so the alarm matches these flights.
     */
    static final String DATE = LocalDate.now().plusDays(2).toString();
    /**
     * Before any sort is picked, rows appear as W51051, IR455, IR457, EP3701, not in this array's
     * order. EP3701 has capacity "0" and is the full row.
     */
    static final String FLIGHTS = "["
            + f("IR455", "ایران ایر", "IR", "system", "Airbus", "07:30", "40", "18500000", "14000000", "1850000", "true") + ","
            + f("W51051", "ماهان", "W5", "charter", "Airbus", "10:15", "25", "7500000", "7500000", "7500000", "false") + ","
            + f("EP3701", "آسمان", "EP", "charter", "Fokker", "13:40", "0", "14800000", "14800000", "14800000", "false") + ","
            + f("IR457", "ایران ایر", "IR", "system", "unknown", "19:20", "3", "19800000", "15000000", "1980000", "true") + "]";

    static String f(String no, String airline, String iata, String type, String carrier, String time, String cap,
                    String adl, String chd, String inf, String wheel) {
        // The JSON uses single-quoted strings, which Gson.fromJson accepts because it reads
        // leniently. DisplayLable is derived from type, so "charter" gets one label and every
        // other type the other.
        return String.format("{number_flight:'%s',airline:'%s',IATA_code:'%s',type:'%s',DisplayLable:'%s',carrier:'%s',"
                        + "time_flight:'%s',capacity:'%s',price_final:'%s',price_final_chd:'%s',price_final_inf:'%s',"
                        + "weelchairsupport:'%s',from:'THR',to:'MHD',date_flight:'%s'}",
                no, airline, iata, type, type.equals("charter") ? "چارتر" : "سیستمی", carrier, time, cap, adl, chd, inf, wheel, DATE);
    }

    FlightSearchResultActivity a;

    @Before
    public void setUp() {
        StandIns.start();
        SplashScreen.haveBank = "true";
        // The alarm is saved with fee 16000000.0 for one adult. With it, W51051 at 7500000 carries
        // the alarm marker and IR455 at 18500000 does not.
        RuntimeEnvironment.getApplication().getSharedPreferences(FlightSearchResultActivity.USER_ALARM, 0).edit()
                .putString("dep_name", "THR").putString("des_name", "MHD").putString("alarm_due", DATE)
                .putString("flight_fee", "16000000.0").putString("passenger_count", "1,0,0").commit();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), FlightSearchResultActivity.class)
                .putExtra("FromNotification", new Gson().fromJson(FLIGHTS, WSAvailable.FlightDetails[].class));
        a = Robolectric.buildActivity(FlightSearchResultActivity.class, in).setup().get();
        // Idling the main looper runs work the activity posted during setup, so the rows are
        // present when the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View row(int i) {
        return Ui.row(a, R.id.listFlight, i);
    }

    String order() {
        StringBuilder b = new StringBuilder();
        // Only the first four rows are read, one per flight.
        for (int i = 0; i < 4; i++) b.append(i == 0 ? "" : ",").append(Ui.text(row(i), R.id.number_flight));
        return b.toString();
    }

    /** Taps row i, picks the counts and presses OK; returns the passengers screen's searchparam or null. */
    String[] book(int i, int adult, int child, int infant) {
        row(i).findViewById(R.id.btnFlight).performClick();
        // The dialog read is the most recent one shown, the passenger picker opened by the tap.
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.npAdult)).setValue(adult);
        ((NumberPicker) d.findViewById(R.id.npChild)).setValue(child);
        ((NumberPicker) d.findViewById(R.id.npInfant)).setValue(infant);
        d.findViewById(R.id.btnDialogPickPassengerOK).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // A null result means the counts were refused and nothing was started.
        return next == null ? null : next.getStringArrayExtra("searchparam");
    }

    @Test
    public void rowsShowAlarmWheelchairAndFullMarkers() {
        View ok = row(0);
        // Each tag is the row's position, with "closed" added for a full row, as row 3's "3closed"
        // shows.
        assertEquals("0", ok.getTag());
        assertEquals(View.VISIBLE, ok.findViewById(R.id.txtAlarmOk).getVisibility());
        assertEquals(View.GONE, ok.findViewById(R.id.llWheelchair).getVisibility());
        View plain = row(1);
        assertEquals(View.GONE, plain.findViewById(R.id.txtAlarmOk).getVisibility());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.llWheelchair).getVisibility());
        // IR457's carrier "unknown" shows as empty text.
        assertEquals("", Ui.text(row(2), R.id.carrier));
        View full = row(3);
        assertEquals("3closed", full.getTag());
        // The full row shows fixed text in price_toman instead of a price, and a tap on it opens
        // no dialog.
        assertEquals("تکمیل", Ui.text(full, R.id.price_toman));
        assertEquals(View.GONE, full.findViewById(R.id.price_final).getVisibility());
        full.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachSortOrderReordersTheList() {
        Spinner sort = (Spinner) a.findViewById(R.id.spSort);
        String[] expected = {"W51051,IR455,IR457,EP3701", "EP3701,IR457,IR455,W51051", "IR455,W51051,EP3701,IR457",
                "EP3701,IR455,IR457,W51051", "EP3701,IR457,W51051,IR455"};
        // Index 0 is picked last, so the loop ends with the rows back in their opening order,
        // which expected[0] holds.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            sort.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i], order());
            // With order 1 in place, row 1 is IR457, and searchparam[4] confirms the tap used the
            // reordered list.
            if (i == 1) assertEquals("IR457", book(1, 1, 0, 0)[4]);   // the row tapped is the flight booked
        }
    }

    @Test
    public void passengerCountsAreCheckedAndFaresTotalled() {
        // 5 + 3 + 2 = 10 passengers is over the limit of 9, so the counts are refused with a
        // toast.
        assertNull(book(1, 5, 3, 2));
        assertEquals(a.getString(R.string.pick_passenger_maximum_9), ShadowToast.getTextOfLatestToast());
        // Two infants with one adult are refused.
        assertNull(book(1, 1, 0, 2));
        assertEquals(a.getString(R.string.pick_passenger_wrong_infant_number), ShadowToast.getTextOfLatestToast());
        String[] p = book(1, 2, 1, 1);
        assertArrayEquals(new String[]{"IR455", "2,1,1"}, new String[]{p[4], p[8]});
        // IR455 is a system flight: 2 adults at 18500000, one child at 14000000 and one infant at
        // 1850000 give 52850000.
        assertEquals(2 * 18500000 + 14000000 + 1850000, Double.parseDouble(p[9]), 0);
        // a charter flight charges everyone the adult fare and sends all as adults
        p = book(0, 2, 1, 0);
        // W51051 is a charter flight: 2 adults and 1 child become "3,0,0", and 3 × 7500000 =
        // 22500000.
        assertEquals("3,0,0", p[8]);
        assertEquals(3 * 7500000, Double.parseDouble(p[9]), 0);
    }

    @Test
    public void alarmRunsBetweenTheFlightsWithSeatsAndIsStored() {
        View alarm = a.findViewById(R.id.imgbtnAlarm);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        alarm.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) d.findViewById(R.id.seekBar1);
        // The bar shows values in units of 10000 with an offset of 10. IR457's 19800000 is shown
        // as 1980, so the max is 1970, and the start shows 750 for W51051's 7500000.
        assertEquals(1980 - 10, bar.getMax());   // the full flight's stand-in price is left out
        assertEquals("750", Ui.text(d.getWindow().getDecorView(), R.id.mtvAlarmFeeDown));
        bar.setProgress(100);
        // Progress 100 shows 100 + 10 = 110, which is saved below as 110 × 10000 = 1100000.0.
        assertEquals("110", Ui.text(d.getWindow().getDecorView(), R.id.mtvAlarmFeeDown));
        d.findViewById(R.id.btnOkDialogAlarm).performClick();
        SharedPreferences p = a.getSharedPreferences(FlightSearchResultActivity.USER_ALARM, 0);
        assertEquals("1100000.0", p.getString("flight_fee", ""));
        // The due date stays the one saved in setUp.
        assertEquals(DATE, p.getString("alarm_due", ""));
        assertFalse(d.isShowing());
    }
}
