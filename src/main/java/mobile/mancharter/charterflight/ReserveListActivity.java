/*
 * Lists recent reservations from the local database and lets the user delete one or open a ticket
 * review page for one in the browser. fillReserveList copies the rows into reserveListArray, and
 * displayListView turns that array into a MatrixCursor for the adapter, so every refresh runs both
 * in that order. The click handlers read the clicked view's tag: the table id for a delete, or the
 * comma-joined request_id, faktor_id and total_price for the browser link. One DBHelper lives from
 * onCreate to onDestroy and is shared by all of these.
 */
package mobile.mancharter.charterflight;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import mobile.mancharter.charterflight.cursor_adapters.MyCursorAdapterReserveList;
import mobile.mancharter.charterflight.my_extendeds.MyFancyButton;
import mobile.mancharter.charterflight.ws_job.AgancyInfo;

public class ReserveListActivity extends ActionBarActivity {

    /**
     * Holder for one reservation row, with every column kept as the string read from the cursor.
     */
    public class ReserveList {
        public String id;
        public String request_id;
        public String faktor_id;
        public String total_price;
        public String reserve_date;
        public String dep_des;
        public String ticket_link;
    }

    DBHelper mydb;
    /**
     * It is null when the last query had no rows; otherwise it has one entry per row, in cursor
     * order.
     */
    ReserveList[] reserveListArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve_list);

        mydb = new DBHelper(this);

        displayListView();

    }

    @Override
    protected void onResume() {
        super.onResume();

        ApplicationRoboFlight.activityResumed();// On Resume notify the Application
        // Records this class name as the current activity; onPause clears it to an empty string.
        ApplicationRoboFlight.activityName = this.getLocalClassName();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ApplicationRoboFlight.activityPaused();// On Pause notify the Application
        ApplicationRoboFlight.activityName = "";
    }

    /**
     * Delete handler; the tag must be a numeric table id, which Integer.valueOf parses only when
     * OK is pressed, and the list is rebuilt right after the delete.
     */
    public void MyDia_delete(View param) {

        final String _id = param.getTag().toString();

        final Dialog dialog = new Dialog(this, R.style.myDialog);

        dialog.setTitle(getApplicationContext().getString(R.string.delete));

        dialog.setContentView(R.layout.dialog_delete);
        final MyFancyButton btnCancel = (MyFancyButton) dialog.findViewById(R.id.btnDialogDeleteCancel);
        final MyFancyButton btnOK = (MyFancyButton) dialog.findViewById(R.id.btnDialogDeleteOK);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mydb.MyReserveListDelete(Integer.valueOf(_id));
                displayListView();
                dialog.cancel();
            }
        });

        // Failures from show are only logged, so the activity keeps running without the dialog.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.w("Error", e.toString());
        }
    }

    /**
     * Expects a tag of the form request_id,faktor_id,total_price, the same value written to the
     * req_fak_pri column. For example, the tag "12,34,5000" gives the query
     * ReqId=12&ReqFact=34&price=5000&VerId=1.0.0 on the page at AgancyInfo.ServerIP.
     */
    public void gotoBankActivity(View param) {

        String _link = param.getTag().toString();
        // The tag must split into at least three comma-separated parts; only the first three are
        // used.
        String[] tagList = _link.split(",");
        String reqId = tagList[0];
        String reqFact = tagList[1];
        String amount = tagList[2];

        String link = "https://" + AgancyInfo.ServerIP + "/PassengerTicketReview.aspx?ReqId=" + reqId + "&ReqFact=" + reqFact + "&price=" + amount + "&VerId=1.0.0";

        // Sent as a browsable VIEW intent, so another installed app opens the page and this
        // activity stays underneath.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Copies every row from MyReserveListSelect(-1) into reserveListArray, with slot i matching
     * cursor row i. A row that throws raises a fixed toast and the loop moves on to the next row.
     * The cursor is closed once all rows are read.
     */
    private void fillReserveList() {
        Cursor cursorReserve = mydb.MyReserveListSelect(-1);
        int totalRows = cursorReserve.getCount();
        // Drop the previous rows so an emptied table is not shown as stale data
        reserveListArray = null;
        if (totalRows > 0) {

            reserveListArray = new ReserveList[totalRows];
            cursorReserve.moveToFirst();
            while (!cursorReserve.isAfterLast()) {
                try {
                    reserveListArray[cursorReserve.getPosition()] = new ReserveList();
                    // Columns are read by name, so the query must return columns with exactly
                    // these names.
                    reserveListArray[cursorReserve.getPosition()].id = cursorReserve.getString(cursorReserve.getColumnIndex("id")); //id of table
                    reserveListArray[cursorReserve.getPosition()].request_id = cursorReserve.getString(cursorReserve.getColumnIndex("request_id"));
                    reserveListArray[cursorReserve.getPosition()].faktor_id = cursorReserve.getString(cursorReserve.getColumnIndex("faktor_id"));
                    reserveListArray[cursorReserve.getPosition()].total_price = cursorReserve.getString(cursorReserve.getColumnIndex("total_price"));
                    reserveListArray[cursorReserve.getPosition()].reserve_date = cursorReserve.getString(cursorReserve.getColumnIndex("reserve_date"));
                    reserveListArray[cursorReserve.getPosition()].dep_des = cursorReserve.getString(cursorReserve.getColumnIndex("dep_des"));
                    reserveListArray[cursorReserve.getPosition()].ticket_link = cursorReserve.getString(cursorReserve.getColumnIndex("ticket_link"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "عملیات بازنشانی اطلاعات با خطا مواجه شد!",
                            Toast.LENGTH_SHORT).show();
                }
                cursorReserve.moveToNext();
            }
        }
        cursorReserve.close();
    }

    /**
     * Reloads the array, then shows a toast when nothing was found or binds a new adapter over a
     * MatrixCursor built from the array.
     */
    private void displayListView() {

        fillReserveList();
        try {
            if ((reserveListArray == null) || (reserveListArray.length == 0)) {
                Toast.makeText(getApplicationContext(), R.string.recent_reserves_not_found,
                        Toast.LENGTH_SHORT).show();
                ((ListView) findViewById(R.id.listReserve)).setAdapter(null); // a list emptied by a delete must not keep its last row
            } else {

                ListView listView = (ListView) findViewById(R.id.listReserve);

                // The first five columns are bound in order to the five view ids in "to"; "_id"
                // holds the 0-based position that cursor adapters require.
                final String[] columnsList = {"radif", "req_fak_pri", "dep_des",
                        "reserve_date", "id_del", "_id"};
                MatrixCursor matrixCursor = new MatrixCursor(columnsList);
                for (int i = 0; i <= reserveListArray.length - 1; i++) {
                    // For the first row, radif gets "1" and _id gets "0"; req_fak_pri joins three
                    // fields with commas in the order gotoBankActivity splits them.
                    matrixCursor.addRow(new String[]{String.valueOf(i + 1), reserveListArray[i].request_id + "," + reserveListArray[i].faktor_id +
                            "," + reserveListArray[i].total_price, reserveListArray[i].dep_des, reserveListArray[i].reserve_date, reserveListArray[i].id, String.valueOf(i)});
                }

                int[] to = new int[]{R.id.mtvResereveListRadif, R.id.llReserveList, R.id.mtvResereveListDepDes, R.id.mtvResereveListDate, R.id.imgbtnDelete};

                try {
                    listView.setAdapter(new MyCursorAdapterReserveList(
                            this,
                            R.layout.reserve_list,
                            matrixCursor,
                            columnsList,
                            to,
                            0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_us, menu);
        //-----------------------------------------
        MenuItem backToMainActivityMenuItem = menu.findItem(R.id.action_return);
        // Puts a left-arrow icon, sized for the action bar, on the return item of the shared
        // menu_contact_us menu.
        backToMainActivityMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_arrow_left)
                .colorRes(R.color.actionBarColor)
                .actionBarSize());
        //-----------------------------------------
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The return item closes this activity instead of using the default handling.
        if (id == R.id.action_return) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy; this activity makes no more database calls after this.
        mydb.close();
    }

}
