/*
 * Shows the stored messages in a list and lets the user open or delete one, rebuilding the list
 * after each change. fillMessageList copies the rows returned by the database helper into the
 * messagesListArray field, and displayListView turns that array into a MatrixCursor for the list
 * adapter, so every refresh runs these two in that order. The clicked row views carry the table id
 * as their tag, and the click handlers parse it to delete the row or to pass it to ShowMessages.
 * One DBHelper is opened in onCreate and closed in onDestroy, and every method in between uses it.
 */
package mobile.mancharter.charterflight;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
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

import mobile.mancharter.charterflight.cursor_adapters.CursorAdapterMessagesList;
import mobile.mancharter.charterflight.my_extendeds.MyFancyButton;

public class MessagesListActivity extends ActionBarActivity {

    /**
     * Plain holder for one message row; every column, including id, seen and timestamp, is kept as
     * the string read from the cursor.
     */
    public class MessageList {
        public String id;
        public String id_message;
        public String sender;
        public String title;
        public String context;
        public String content;
        public String date;
        public String type;
        public String type_body;
        public String timestamp;
        public String seen;
    }

    /**
     * Written only by fillMessageList and read by displayListView; it is null when the last query
     * returned no rows.
     */
    MessageList[] messagesListArray;
    /**
     * Created in onCreate and closed in onDestroy; the dialog handlers and list refreshes all use
     * this one instance.
     */
    DBHelper mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_list);

        mydb = new DBHelper(this);

        displayListView();

    }

    /**
     * Click handler for a row's delete button; the view's tag must hold a numeric table id,
     * because Integer.valueOf parses it when OK is pressed. Nothing is removed until OK is
     * pressed, and Cancel only closes the dialog.
     */
    public void MyDia_delete_messages(View param) {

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
                // The delete runs before the list is rebuilt from the database, so the redrawn
                // list no longer holds the removed row.
                mydb.MessagesDelete(Integer.valueOf(_id));
                displayListView();
                dialog.cancel();
            }
        });

        // Any exception from show is only logged, so a failed dialog does not end the activity.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.w("Error", e.toString());
        }
    }

    /**
     * Passes the row's table id as the "message_id" extra and starts ShowMessages for a result, so
     * onActivityResult can redraw the list when that screen returns.
     */
    public void gotoShowMessagesActivity(View param) {

        String _id = param.getTag().toString();
        Intent goToActivity = new Intent(this, ShowMessages.class);
        goToActivity.putExtra("message_id", _id);
        startActivityForResult(goToActivity, 1);

    }

    /**
     * Copies every row from MessagesSelectByType("-hidden") into messagesListArray, indexing by
     * cursor position so that array slot i always matches row i. A row that throws is reported
     * with a fixed toast, and the loop still moves to the next row, so one bad row does not stop
     * the rest. The cursor is closed once the loop is done.
     */
    private void fillMessageList() {
        Cursor cursorMessages = mydb.MessagesSelectByType("-hidden");
        int totalRows = cursorMessages.getCount();
        // Drop the previous rows so an emptied table is not shown as stale data
        messagesListArray = null;
        if (totalRows > 0) {

            messagesListArray = new MessageList[totalRows];
            cursorMessages.moveToFirst();
            while (!cursorMessages.isAfterLast()) {
                try {
                    messagesListArray[cursorMessages.getPosition()] = new MessageList();
                    // Columns are looked up by name, so the query must return columns with exactly
                    // these names.
                    messagesListArray[cursorMessages.getPosition()].id = cursorMessages.getString(cursorMessages.getColumnIndex("id")); //id of table
                    messagesListArray[cursorMessages.getPosition()].id_message = cursorMessages.getString(cursorMessages.getColumnIndex("id_message"));
                    messagesListArray[cursorMessages.getPosition()].sender = cursorMessages.getString(cursorMessages.getColumnIndex("sender"));
                    messagesListArray[cursorMessages.getPosition()].title = cursorMessages.getString(cursorMessages.getColumnIndex("title"));
                    messagesListArray[cursorMessages.getPosition()].context = cursorMessages.getString(cursorMessages.getColumnIndex("context"));
                    messagesListArray[cursorMessages.getPosition()].content = cursorMessages.getString(cursorMessages.getColumnIndex("content"));
                    messagesListArray[cursorMessages.getPosition()].date = cursorMessages.getString(cursorMessages.getColumnIndex("date"));
                    messagesListArray[cursorMessages.getPosition()].type = cursorMessages.getString(cursorMessages.getColumnIndex("type"));
                    messagesListArray[cursorMessages.getPosition()].type_body = cursorMessages.getString(cursorMessages.getColumnIndex("type_body"));
                    messagesListArray[cursorMessages.getPosition()].timestamp = cursorMessages.getString(cursorMessages.getColumnIndex("timestamp"));
                    messagesListArray[cursorMessages.getPosition()].seen = cursorMessages.getString(cursorMessages.getColumnIndex("seen"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "عملیات بازنشانی اطلاعات با خطا مواجه شد!",
                            Toast.LENGTH_SHORT).show();
                }
                cursorMessages.moveToNext();
            }
        }
        cursorMessages.close();
    }

    /**
     * Reloads the array, then shows a toast when nothing was found or binds a new adapter over a
     * MatrixCursor built from the array.
     */
    private void displayListView() {
        // call fill listview with data from sqlite
        fillMessageList();
        try
        {
            if ((messagesListArray == null) || (messagesListArray.length == 0)) {
                Toast.makeText(getApplicationContext(), R.string.no_message_found,
                        Toast.LENGTH_SHORT).show();
                ((ListView) findViewById(R.id.listMessages)).setAdapter(null); // a list emptied by a delete must not keep its last row
            } else {

                ListView listView = (ListView) findViewById(R.id.listMessages);

                // The first four columns are bound in order to the four view ids in "to"; "_id"
                // holds the row position i, because cursor adapters need an _id column.
                final String[] columnsList = {"seenunseen", "id_show", "title",
                        "id_del", "_id"};
                MatrixCursor matrixCursor = new MatrixCursor(columnsList);
                for (int i = 0; i <= messagesListArray.length - 1; i++) {
                    // Two checks build the status value: an unseen system message gives "oksys",
                    // an unseen ordinary one "ok", a seen system one "sys" and a seen ordinary one
                    // "".
                    String seenState = messagesListArray[i].seen.equalsIgnoreCase("unseen") ? "ok" : "";
                    seenState += messagesListArray[i].type.equalsIgnoreCase("sys") ? "sys" : "";
                    // The table id goes into both id_show and id_del, which are the two values the
                    // open and delete handlers parse from view tags.
                    String[] temp = new String[]{seenState, messagesListArray[i].id, messagesListArray[i].title,
                            messagesListArray[i].id, String.valueOf(i)};
                    matrixCursor.addRow(temp);
                }

                int[] to = new int[]{R.id.llMasterMessage, R.id.llMessagesList, R.id.mtvMessagesListTitle, R.id.imgbtnDeleteMessages};

                try {

                    CursorAdapterMessagesList messages = new CursorAdapterMessagesList(this, R.layout.messages_list, matrixCursor, columnsList, to, 0);
                    listView.setAdapter(messages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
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

        // The return item closes this activity instead of falling through to the default handling.
        if (id == R.id.action_return) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is closed only after super.onDestroy, and no method of this activity uses it
        // afterwards.
        mydb.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this activity's class name as the current one; onPause resets the name to an
        // empty string.
        ApplicationRoboFlight.activityResumed();// On Resume notify the Application
        ApplicationRoboFlight.activityName = this.getLocalClassName();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ApplicationRoboFlight.activityPaused();// On Pause notify the Application
        ApplicationRoboFlight.activityName = "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refresh the list when coming back from the message screen
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws from the database for any requestCode and resultCode.
        displayListView();
    }
}
