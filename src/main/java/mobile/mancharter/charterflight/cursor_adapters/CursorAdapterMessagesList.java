package mobile.mancharter.charterflight.cursor_adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import mobile.mancharter.charterflight.R;

/**
 * Rows of MessagesListActivity: each "from" column goes to the "to" view at the same index. The
 * seenunseen column ("ok" for unseen, then "sys" for a system message) colours the row and its
 * title; a text view shows its column; any other view keeps its column (the table id) as its tag
 * for the open and delete handlers.
 */
public class CursorAdapterMessagesList extends SimpleCursorAdapter {

    public CursorAdapterMessagesList(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < mTo.length; i++) {
            View v = view.findViewById(mTo[i]);
            String value = cursor.getString(mFrom[i]);
            if (mTo[i] == R.id.llMasterMessage) {
                v.setBackgroundColor(context.getResources().getColor(
                        value.startsWith("ok") ? R.color.lists_message_unseen : R.color.lists_message_seen));
                ((TextView) view.findViewById(R.id.mtvMessagesListTitle)).setTextColor(context.getResources().getColor(
                        value.endsWith("sys") ? R.color.lists_message_sys : R.color.lists_message_ads));
            } else if (v instanceof TextView) {
                ((TextView) v).setText(value);
            } else {
                v.setTag(value);
            }
        }
    }
}
