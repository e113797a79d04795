package mobile.mancharter.charterflight.cursor_adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Rows of ReserveListActivity: each "from" column goes to the "to" view at the same index; a text
 * view shows it, any other view (the row's layout, the delete button) keeps it as its tag, which the
 * activity's click handlers read.
 */
public class MyCursorAdapterReserveList extends SimpleCursorAdapter {

    public MyCursorAdapterReserveList(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < mTo.length; i++) {
            View v = view.findViewById(mTo[i]);
            String value = cursor.getString(mFrom[i]);
            if (v instanceof TextView) {
                ((TextView) v).setText(value);
            } else {
                v.setTag(value);
            }
        }
    }
}
