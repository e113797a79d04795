/*
 * Drives a booking through the real activities under Robolectric. book runs the search, picks the
 * single Shiraz flight, sets the passenger counts, then fills and submits the passenger forms.
 * reserveScreen opens the reservation screen with that intent and waits for its captcha. reserve
 * and code then submit a wrong or right captcha, so each test can check the toast, the new
 * captcha, the bank page intent, the stored reservation row or the price-rise dialog. book and
 * reserveScreen are static and reuse helpers from ResultsTest and PassengersTest.
 */
package mobile.mancharter.charterflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mobile.mancharter.charterflight.ws_job.AgancyInfo;
import standins.StandIns;

/** The reservation, from the flight results through the passengers to the bank page. */
@RunWith(RobolectricTestRunner.class)
public class ReservationTest {

    @Before
    public void setUp() {
        StandIns.start();
        SplashScreen.haveBank = "true";   // a test before may have left the version answer's "false"
    }

    /** Searches Tehran → Shiraz (one flight today), picks it and fills and submits the passengers. */
    static Intent book(int adults, int children) throws Exception {
        FlightSearchResultActivity r = ResultsTest.open(FlightSearchResultActivity.class,
                ResultsTest.search("شیراز", "syz", false), R.id.listFlight);
        // The single row asserted here is the one tapped at index 0 below, so the booking always
        // targets that flight; a second result fails the test here instead of booking the wrong
        // flight.
        assertEquals(1, ((ListView) r.findViewById(R.id.listFlight)).getAdapter().getCount());
        Dialog pick = ResultsTest.tap(r, 0);
        ((NumberPicker) pick.findViewById(R.id.npAdult)).setValue(adults);
        ((NumberPicker) pick.findViewById(R.id.npChild)).setValue(children);
        pick.findViewById(R.id.btnDialogPickPassengerOK).performClick();
        // The passengers screen is built from the searchparam extra of the intent the results
        // screen started, not from that intent itself.
        InsertPassengersActivity p = PassengersTest.open(shadowOf(r).getNextStartedActivity().getStringArrayExtra("searchparam"));
        // There is one form per passenger, adults and children counted together. For i = 0 the
        // values end in "10" and "1369/1/1", and for i = 1 in "11" and "1369/1/2", so no two
        // passengers share them.
        for (int i = 0; i < adults + children; i++)
            PassengersTest.fill(PassengersTest.form(p, i), "مسافر", "00123456" + (10 + i), "1369/1/" + (i + 1));
        return PassengersTest.submit(p);
    }

    static ReserveActivity reserveScreen(Intent in) throws Exception {
        ReserveActivity a = Robolectric.buildActivity(ReserveActivity.class, in).setup().get();
        // The wait ends only once the captcha view holds a bitmap, so the text fields are set on a
        // screen whose captcha has arrived.
        Ui.until(() -> captchaShown(a));
        a.txtMobile.setText("09121234567");
        a.txtEmail.setText("ali@example.com");
        return a;
    }

    static boolean captchaShown(ReserveActivity a) {
        // Both checks are needed: the view may hold no drawable or a non-bitmap one, and the
        // bitmap may be null. reserve sets the drawable to null, so this stays false until a new
        // image is loaded.
        return a.imgCaptcha.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) a.imgCaptcha.getDrawable()).getBitmap() != null;
    }

    /** Clears the captcha image, types the code, taps reserve and waits for the answer. */
    static void reserve(ReserveActivity a, String captcha) throws Exception {
        // Clearing the image first means a later captchaShown wait can only pass once a fresh
        // captcha replaces it, never on the old one.
        a.imgCaptcha.setImageDrawable(null);
        a.txtCaptcha.setText(captcha);
        a.findViewById(R.id.btnReserve).performClick();
        // Waiting for the button to be enabled again marks the answer as handled before the test
        // reads toasts or started intents.
        Ui.until(() -> a.findViewById(R.id.btnReserve).isEnabled());
    }

    static String code(ReserveActivity a) {
        // The code is looked up by the screen's id_request, so after a new captcha is loaded the
        // same call gives the new code.
        return StandIns.captchaCode(a.id_request);
    }

    @Test
    public void reservesWithTheRightCaptchaAndOpensTheBankPage() throws Exception {
        Intent in = book(2, 1);
        ReserveActivity a = reserveScreen(in);
        TextView clock = (TextView) a.findViewById(R.id.tvTimeCount);
        // The countdown starts at 15:00, or 14:5x if a second has passed; idling the main looper
        // 14 minutes moves it to 01:00 or 00:5x.
        assertTrue(clock.getText().toString().matches("15:00|14:5\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(clock.getText().toString().matches("01:00|00:5\\d"));

        String first = code(a);
        // "1" is a wrong code. The answer is the errorcode_407 toast and a new captcha with a
        // different code.
        reserve(a, "1");
        assertEquals(a.getString(R.string.errorcode_407), ShadowToast.getTextOfLatestToast());
        Ui.until(() -> captchaShown(a));
        assertNotEquals(first, code(a));

        // Here code(a) reads the code of the captcha loaded after the wrong attempt.
        reserve(a, code(a));
        Intent bank = shadowOf(a).getNextStartedActivity();
        String[] ids = bank.getStringArrayExtra("reserve_param");
        // Exactly one reservation row is stored by the successful reserve.
        assertEquals(1, new DBHelper(a).MyReserveListSelectCount());
        GoBankActivity page = Robolectric.buildActivity(GoBankActivity.class, bank).setup().get();
        // The bank address carries the request id as ReqId and the first reserve_param entry as
        // ReqFact, then VerId=1.0.0.
        assertEquals("https://" + AgancyInfo.ServerIP + "/PassengerTicketReview.aspx?ReqId=" + a.id_request + "&ReqFact=" + ids[0]
                + "&VerId=1.0.0", shadowOf((WebView) page.findViewById(R.id.wvBank)).getLastLoadedUrl());

        // mobile and e-mail are offered again on the next reservation
        ReserveActivity again = Robolectric.buildActivity(ReserveActivity.class, in).setup().get();
        assertEquals("09121234567 ali@example.com", again.txtMobile.getText() + " " + again.txtEmail.getText());
    }

    @Test
    public void aPriceRaisedSinceTheSearchIsAskedFirst() throws Exception {
        ReserveActivity a = reserveScreen(book(1, 0));
        // W51082 gets 500000 added before the reserve. The finally sets it back to 0 even when
        // reserve throws, so later tests see the unraised price.
        StandIns.raisePrice("W51082", 500000);
        try {
            reserve(a, code(a));
        } finally {
            StandIns.raisePrice("W51082", 0);
        }
        Dialog rise = ShadowDialog.getLatestDialog();
        // The dialog shows 1690000.0 while the row checked below stores 16900000, ten times the
        // shown figure.
        assertEquals(a.getString(R.string.price_up_delay_text) + " 1690000.0 تومان " + a.getString(R.string.price_up_delay_text2),
                ((TextView) rise.findViewById(R.id.mtvPriceUpDelay)).getHint().toString());
        // Nothing is started until the dialog's OK is pressed.
        assertNull(shadowOf(a).getNextStartedActivity());
        rise.findViewById(R.id.btnDialogPriceUpDelayOK).performClick();
        assertEquals(GoBankActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // try-with-resources closes the cursor once the checks are done.
        try (Cursor row = new DBHelper(a).MyReserveListSelect(-1)) {   // the row keeps the total accepted
            assertTrue(row.moveToFirst() && row.getCount() == 1);
            assertEquals(16900000, Double.parseDouble(row.getString(row.getColumnIndex(DBHelper.TABLE_MY_RESERVE_LIST_TOTAL_PRICE))), 0);
        }
    }

    @Test
    public void reservationErrorsAreToldWithAFreshCaptcha() throws Exception {
        ReserveActivity a = reserveScreen(book(1, 0));
        // An empty code is refused on the field itself with field_is_empty, not with a toast.
        reserve(a, "");
        assertEquals(a.getString(R.string.field_is_empty), a.txtCaptcha.getError());
        a.txtMobile.setText("0912");
        // With the mobile cut to "0912" the answer is the errorcode_414 toast, and a new captcha
        // is waited for before the next try.
        reserve(a, code(a));
        assertEquals(a.getString(R.string.errorcode_414), ShadowToast.getTextOfLatestToast());
        Ui.until(() -> captchaShown(a));
        a.txtMobile.setText("09121234567");
        a.txtEmail.setText("ali@");
        // The mobile is restored first, so only the e-mail "ali@" is wrong and errorcode_415 is
        // shown.
        reserve(a, code(a));
        assertEquals(a.getString(R.string.errorcode_415), ShadowToast.getTextOfLatestToast());
        a.txtEmail.setText("ali@example.com");
        reserve(a, code(a));
        // The same valid details are reserved twice; the toast after the second attempt is
        // errorcode_426.
        reserve(a, code(a));
        assertEquals(a.getString(R.string.errorcode_426), ShadowToast.getTextOfLatestToast());

        // a full flight gets no captcha
        Intent full = new Intent(a, ReserveActivity.class).putExtra("searchparam", new String[]{"THR", "MHD",
                java.time.LocalDate.now().toString(), "13:40", "EP3701", "7103", "Y", "آسمان", "1,0,0", "1.48E7"});
        // The intent is built by hand for EP3701 with "1,0,0" at index 8 and total "1.48E7" at
        // index 9, the slots book's searchparam uses. Since no captcha is loaded, the wait is on
        // the re-enabled button, and the toast is errorcode_303.
        ReserveActivity b = Robolectric.buildActivity(ReserveActivity.class, full).setup().get();
        Ui.until(() -> b.findViewById(R.id.btnReserve).isEnabled());
        assertEquals(a.getString(R.string.errorcode_303), ShadowToast.getTextOfLatestToast());
    }
}
