package mobile.mancharter.charterflight;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * Shows one stored message, found by its table id in the "message_id" extra, and marks it seen;
 * MessagesListActivity started it for a result and redraws its list when this screen closes.
 */
public class ShowMessages extends ActionBarActivity {

    DBHelper mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_messages);

        mydb = new DBHelper(this);

        String _id = getIntent().getStringExtra("message_id");
        Cursor cursorMessage = mydb.MessagesSelect(Integer.valueOf(_id));
        if (cursorMessage.moveToFirst()) {
            // the push service stores the message's body in the "context" column
            ((TextView) findViewById(R.id.mtvShowMessagesTitle)).setText(cursorMessage.getString(cursorMessage.getColumnIndex("title")));
            ((TextView) findViewById(R.id.mtvShowMessagesBody)).setText(cursorMessage.getString(cursorMessage.getColumnIndex("context")));
        }
        cursorMessage.close();

        mydb.MessagesUpdateSeen(_id);
    }

    @Override
    protected void onResume() {
        super.onResume();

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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_us, menu);
        MenuItem backToMainActivityMenuItem = menu.findItem(R.id.action_return);
        backToMainActivityMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_arrow_left)
                .colorRes(R.color.actionBarColor)
                .actionBarSize());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The return item goes back to the message list.
        if (item.getItemId() == R.id.action_return) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mydb.close();
    }
}
