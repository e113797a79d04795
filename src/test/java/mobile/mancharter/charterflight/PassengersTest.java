/*
 * Builds InsertPassengersActivity with the search parameters the results screen sends, fills the
 * forms it lays out and submits them to reach ReserveActivity. The ninth parameter, "2,1,0", gives
 * three forms; a form turns foreign by picking the second nationality entry and a country in a
 * dialog, which shows its passport fields. The submitted passengers are read back through
 * ReserveActivity's JSON and offered in a spinner on the next booking. Form events run on the main
 * looper, so settle advances it before results are checked.
 */
package mobile.mancharter.charterflight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The passengers screen, its field checks, the saved passengers and how they are sent. */
@RunWith(RobolectricTestRunner.class)
public class PassengersTest {

    /** As FlightSearchResultActivity.goInsertPassengers puts it. */
    static final String[] PARAMS = {"THR", "MHD", "2026-12-20", "07:30", "IR455", "7101", "Y", "ایران ایر", "2,1,0", "5.1E7"};

    /**
     * Passes the array under the searchparam extra, runs the activity through its full start and
     * then lets its posted work run.
     */
    static InsertPassengersActivity open(String[] params) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), InsertPassengersActivity.class).putExtra("searchparam", params);
        InsertPassengersActivity a = Robolectric.buildActivity(InsertPassengersActivity.class, in).setup().get();
        settle();
        return a;
    }

    /**
     * Advances the main looper's clock by 300 ms so posted and delayed work, such as spinner
     * selection callbacks, runs before the next check.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static View form(InsertPassengersActivity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.listPassengers)).getChildAt(i);
    }

    static TextView field(View form, int id) {
        return form.findViewById(id);
    }

    /** An Iranian passenger: names, national code, Persian birth date "y/m/d". */
    static void fill(View form, String name, String nid, String birth) {
        // The ids follow the order of the slash-split values: first name, a fixed last name, two
        // Latin names, the code, then birth year, month and day; an empty name still fills an
        // empty first value, since split keeps leading empty strings.
        int[] ids = {R.id.evFirstName, R.id.evLastName, R.id.evFirstNameEn, R.id.evLastNameEn, R.id.evNID,
                R.id.evBirthDateY, R.id.evBirthDateM, R.id.evBirthDateD};
        String[] values = (name + "/رضایی/Ali/Rezaei/" + nid + "/" + birth).split("/");
        for (int i = 0; i < ids.length; i++) field(form, ids[i]).setText(values[i]);
    }

    /** A foreign passenger of the country at that list position. */
    static void foreign(View form, int country) {
        ((Spinner) form.findViewById(R.id.spNationality)).setSelection(1);
        // The second nationality entry is what shows the country field, and settle lets its
        // selection callback run before the click.
        settle();
        form.findViewById(R.id.evNationality).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        // Clicks the country at that position in the latest dialog; position 2 reads as Turkey
        // with code TUR, as asserted below.
        list.performItemClick(list.getAdapter().getView(country, null, list), country, country);
        // Passport expiry 2028/6/30, which the reservation sends as 2028-6-30.
        field(form, R.id.evPassportExpireDateY).setText("2028");
        field(form, R.id.evPassportExpireDateM).setText("6");
        field(form, R.id.evPassportExpireDateD).setText("30");
    }

    /**
     * Returns the next started activity, or null when a field check stopped the submit.
     */
    static Intent submit(InsertPassengersActivity a) {
        a.findViewById(R.id.btnGotoReserve).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void formsAreFilledSavedAndOfferedInTheNextBooking() throws Exception {
        InsertPassengersActivity a = open(PARAMS);
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.listPassengers)).getChildCount());
        fill(form(a, 0), "علی", "0012345678", "1369/1/1");
        fill(form(a, 1), "مریم", "0012345679", "1372/5/9");
        ((RadioButton) form(a, 1).findViewById(R.id.rbFemale)).setChecked(true);
        // The third form starts without the nationality fields.
        View child = form(a, 2);
        assertEquals(View.GONE, child.findViewById(R.id.relNationality).getVisibility());
        fill(child, "Sara", "P1234567", "2018/3/4");
        foreign(child, 2);
        assertEquals(View.VISIBLE, child.findViewById(R.id.relNationality).getVisibility());
        assertEquals("ترکیه (Turkey),TUR", field(child, R.id.evNationality).getText().toString());

        // The second passenger picks country 21 as well, which the reservation sends below as
        // nationality 1 with code IRI and an expiry date.
        foreign(form(a, 1), 21);
        Intent next = submit(a);
        assertEquals(ReserveActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(PARAMS, next.getStringArrayExtra("searchparam"));
        // what the reservation sends: gender, nationality, code, passport date, Gregorian birthday
        ReserveActivity r = Robolectric.buildActivity(ReserveActivity.class).get();
        r.classPassengers = InsertPassengersActivity.getPassengersList();
        // Each entry reads gender, nationality, code, expiry, birthday: a female gives 2, the
        // Persian birth date 1369/1/1 becomes 1990-3-21, a foreign form's date stays as typed, and
        // the first passenger has no expiry, hence the double space.
        String[] sent = {"1 1 IRI  1990-3-21", "2 1 IRI 2028-6-30 1993-7-31", "1 2 TUR 2028-6-30 2018-3-4"};
        for (int i = 0; i < sent.length; i++) {
            JSONObject p = r.setJSONArray().getJSONObject(i);
            assertEquals(sent[i], p.get("gender") + " " + p.get("nationality") + " " + p.get("nationalitycode") + " "
                    + p.get("expdate") + " " + p.get("birthday"));
        }

        // the next booking offers them; picking one fills the form
        View f = form(open(PARAMS), 0);
        Spinner saved = f.findViewById(R.id.spPassengers);
        saved.setSelection(3);
        settle();
        assertEquals("Sara P1234567 30", field(f, R.id.evFirstName).getText() + " " + field(f, R.id.evNID).getText()
                + " " + field(f, R.id.evPassportExpireDateD).getText());
        assertEquals(View.VISIBLE, f.findViewById(R.id.relNationality).getVisibility());
        saved.setSelection(2);
        settle();
        assertTrue(((RadioButton) f.findViewById(R.id.rbFemale)).isChecked());
        saved.setSelection(1);
        settle();
        assertEquals(View.GONE, f.findViewById(R.id.relNationality).getVisibility());
    }

    @Test
    public void emptyOrOutOfRangeFieldsStopTheSubmit() {
        // clone keeps PARAMS unchanged for the other tests; "1,0,0" gives a single form.
        String[] one = PARAMS.clone();
        one[8] = "1,0,0";
        InsertPassengersActivity a = open(one);
        View f = form(a, 0);
        fill(f, "", "0012345678", "1369/1/1");
        assertNull(submit(a));
        assertEquals(a.getString(R.string.field_is_empty), field(f, R.id.evFirstName).getError());
        // Each date is out of range in one part: month 13, month 0, day 32, year 1295, year 2101;
        // the error checked after the loop comes from the last one.
        for (String birth : new String[]{"1369/13/1", "1369/0/1", "1369/1/32", "1295/1/1", "2101/1/1"}) {
            fill(f, "علی", "0012345678", birth);
            assertNull(submit(a));
        }
        assertEquals(a.getString(R.string.field_has_invalid_data), field(f, R.id.evBirthDateY).getError());
        // a foreign passenger's passport date is checked only while its fields show
        fill(f, "علی", "0012345678", "2100/12/31");
        foreign(f, 0);
        assertEquals(InputType.TYPE_CLASS_TEXT, field(f, R.id.evNID).getInputType());   // a passport number can be typed
        field(f, R.id.evPassportExpireDateY).setText("");
        assertNull(submit(a));
        assertEquals(a.getString(R.string.field_is_empty), field(f, R.id.evPassportExpireDateY).getError());
        ((Spinner) f.findViewById(R.id.spNationality)).setSelection(0);
        settle();
        // The first nationality entry hides the passport fields, so the emptied year is no longer
        // checked, and the birth date 2100/12/31 passes, so the submit goes through.
        assertEquals(ReserveActivity.class.getName(), submit(a).getComponent().getClassName());
    }

    @Test
    public void helpDialogAndLawPagesOpen() {
        InsertPassengersActivity a = open(PARAMS);
        a.findViewById(R.id.btnGotoHelp).performClick();
        // The law button inside the help dialog opens a browser view, and the dialog is shut only
        // by its close button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShowLaw).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCloseDialog).performClick();
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        TextView warning = (TextView) a.findViewById(R.id.tvWarning);
        Spanned text = (Spanned) warning.getText();
        // The warning text holds a clickable span; calling its onClick opens LawCharteriActivity,
        // whose web view then loads the law page.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(warning);
        LawCharteriActivity page = Robolectric.buildActivity(LawCharteriActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("https://charter-agency.example/LawCharteri.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
