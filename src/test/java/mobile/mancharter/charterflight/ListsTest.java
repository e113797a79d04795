/*
 * Drives ReserveListActivity, the message badge of MainActivity with MessagesListActivity and
 * ShowMessages, and DBHelper itself. Rows are written with the same insert calls the app uses,
 * then each screen is built with Robolectric, its rows read through the Ui helpers and its buttons
 * and dialog buttons clicked. Deletes and result callbacks run on the main looper, so it is idled
 * before their effects are checked.
 */
package mobile.mancharter.charterflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobile.mancharter.charterflight.ws_job.AgancyInfo;
import standins.StandIns;

/** The reserve list and the messages list, and the DBHelper rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Built on the test application, so it opens the same database the activities read and its
     * inserts show up on their screens.
     */
    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        StandIns.start(); // the search screen talks to the agency's servers
    }

    /**
     * Clicks row 0's delete button, confirms in the latest dialog, then idles the main looper so
     * the delete and the list refresh finish before the caller asserts.
     */
    private static void deleteFirstRow(Activity a, int list, int button) {
        Ui.row(a, list, 0).findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogDeleteOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reserveListShowsNewestFirstOpensTicketPageAndDeletes() {
        // as ReserveActivity.InsertToDB stores a reservation
        String today = new CalendarTool().getIranianDate();
        db.MyReserveListInsert("11", "21", "5000.0", today, "تهران - مشهد", "");
        db.MyReserveListInsert("12", "22", "7000.0", today, "تهران - کیش", "");
        ReserveListActivity a = Robolectric.buildActivity(ReserveListActivity.class).setup().get();

        // Row 0 holds the later insert: the list runs newest first and numbers its rows from 1.
        View first = Ui.row(a, R.id.listReserve, 0);
        assertEquals("1", Ui.text(first, R.id.mtvResereveListRadif));
        assertEquals("تهران - کیش", Ui.text(first, R.id.mtvResereveListDepDes));
        assertEquals(today, Ui.text(first, R.id.mtvResereveListDate));

        // Clicking the row opens the ticket review page in a browser, its query built from the
        // row's two ids and its price.
        first.findViewById(R.id.llReserveList).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://" + AgancyInfo.ServerIP + "/PassengerTicketReview.aspx?ReqId=12&ReqFact=22&price=7000.0&VerId=1.0.0",
                page.getDataString());

        // Cancelling the confirmation dialog must leave both rows stored.
        first.findViewById(R.id.imgbtnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogDeleteCancel).performClick();
        assertEquals(2, db.MyReserveListSelectCount());

        deleteFirstRow(a, R.id.listReserve, R.id.imgbtnDelete);
        assertEquals(1, ((ListView) a.findViewById(R.id.listReserve)).getAdapter().getCount());
        assertEquals("تهران - مشهد", Ui.text(Ui.row(a, R.id.listReserve, 0), R.id.mtvResereveListDepDes));
        // Deleting the last row removes the adapter altogether and shows a toast instead of an
        // empty list.
        deleteFirstRow(a, R.id.listReserve, R.id.imgbtnDelete);
        assertEquals(0, db.MyReserveListSelectCount());
        assertEquals(null, ((ListView) a.findViewById(R.id.listReserve)).getAdapter());
        assertEquals(a.getString(R.string.recent_reserves_not_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Background colour of a message row, which tells seen from unseen.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.llMasterMessage).getBackground()).getColor();
    }

    @Test
    public void messagesListOpensMessageMarksItSeenAndDeletes() {
        // as CometService stores pushed messages
        db.MessagesInsert("1", "5", "تخفیف", "متن تخفیف", "", "", "ads", "text", "unseen");
        db.MessagesInsert("2", "5", "به‌روزرسانی", "متن سیستمی", "", "", "sys", "text", "unseen");
        // Idling the looper after setup lets the badge load the unseen count, here 2 for the two
        // inserted messages.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", m.badge.getText().toString());
        assertEquals(View.VISIBLE, m.badge.getVisibility());
        // The list is opened for a result, so MainActivity can recount unseen messages when it
        // returns, as checked after RESULT_OK below.
        m.cart_badge.performClick();
        ShadowActivity.IntentForResult list = shadowOf(m).getNextStartedActivityForResult();
        MessagesListActivity a = Robolectric.buildActivity(MessagesListActivity.class, list.intent).setup().get();

        View first = Ui.row(a, R.id.listMessages, 0);
        // Row 0 is message id 2, the higher id; its title takes the sys colour and row 1's the ads
        // colour.
        assertEquals("به‌روزرسانی", Ui.text(first, R.id.mtvMessagesListTitle));
        assertEquals(a.getColor(R.color.lists_message_unseen), background(first));
        assertEquals(a.getColor(R.color.lists_message_sys), ((TextView) first.findViewById(R.id.mtvMessagesListTitle)).getCurrentTextColor());
        assertEquals(a.getColor(R.color.lists_message_ads),
                ((TextView) Ui.row(a, R.id.listMessages, 1).findViewById(R.id.mtvMessagesListTitle)).getCurrentTextColor());

        // After a message is opened and its page returns, even with RESULT_CANCELED, row 0 shows
        // the seen colour; once the list returns RESULT_OK the badge falls to 1.
        first.findViewById(R.id.llMessagesList).performClick();
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        ShowMessages show = Robolectric.buildActivity(ShowMessages.class, open.intent).setup().get();
        assertEquals("به‌روزرسانی", ((TextView) show.findViewById(R.id.mtvShowMessagesTitle)).getText().toString());
        assertEquals("متن سیستمی", ((TextView) show.findViewById(R.id.mtvShowMessagesBody)).getText().toString());
        show.finish();
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        assertEquals(a.getColor(R.color.lists_message_seen), background(Ui.row(a, R.id.listMessages, 0)));
        shadowOf(m).receiveResult(list.intent, Activity.RESULT_OK, null);
        assertEquals("1", m.badge.getText().toString());

        deleteFirstRow(a, R.id.listMessages, R.id.imgbtnDeleteMessages);
        assertEquals("تخفیف", Ui.text(Ui.row(a, R.id.listMessages, 0), R.id.mtvMessagesListTitle));
        deleteFirstRow(a, R.id.listMessages, R.id.imgbtnDeleteMessages);
        assertEquals(0, db.MessagesSelectCount());
        assertEquals(null, ((ListView) a.findViewById(R.id.listMessages)).getAdapter());
        assertEquals(a.getString(R.string.no_message_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dbHelperRules() {
        // ten passengers at most: once ten are kept, an insert drops the lowest-ranked instead
        for (int i = 1; i <= 11; i++) {
            // Trace: inserts 1 to 10 fill the table, the eleventh finds ten rows, deletes nid1 and
            // does not store nid11, leaving 9.
            db.PassengersInsert("نام", "خانوادگی", "Name", "Family", "nid" + i, "1370/01/01", "male", "IR", "", i);
        }
        assertEquals(9, db.PassengersSelectCount());
        assertFalse(db.PassengersSelectByNID("nid1"));
        assertFalse(db.PassengersSelectByNID("nid11"));
        assertTrue(db.PassengersSelectByNID("nid2"));

        // a message id is stored once
        assertTrue(db.MessagesInsert("7", "5", "a", "b", "", "", "ads", "text", "unseen"));
        // The repeated id 7 returns false and is not stored again, so the -hidden query below
        // finds two rows, ids 9 and 7.
        assertFalse(db.MessagesInsert("7", "5", "a2", "b2", "", "", "sys", "text", "unseen"));
        db.MessagesInsert("8", "5", "h", "h", "", "", "hidden", "text", "unseen");
        db.MessagesInsert("9", "5", "s", "s", "", "", "sys", "text", "unseen");

        // "-type" leaves that type out; newest message id first
        Cursor c = db.MessagesSelectByType("-hidden");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("9", c.getString(c.getColumnIndex("id_message")));
        c.moveToNext();
        assertEquals("7", c.getString(c.getColumnIndex("id_message")));
        // id is the table's own row key, not id_message, and it is this key that
        // MessagesUpdateSeen takes.
        String tableId = c.getString(c.getColumnIndex("id"));
        c.close();
        assertEquals(1, db.MessagesSelectByType("hidden").getCount());

        // the search screen's badge count
        assertEquals(3, db.MessagesSelectUnseenCount());
        // The count of 3 includes hidden message 8; marking message 7 seen by its row key brings
        // it down to 2.
        db.MessagesUpdateSeen(tableId);
        assertEquals(2, db.MessagesSelectUnseenCount());
    }
}
