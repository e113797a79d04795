package mobile.mancharter.charterflight.cursor_adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import mobile.mancharter.charterflight.R;

/**
 * Day rows of FlightSearchResultActivity15: each "from" column goes to the "to" view at the same
 * index. The id column ("3", "3closed") becomes the tag of the row that goFlightSearch reads; a
 * "closed" day shows full instead of its lowest price.
 */
public class MyCursorAdapter15 extends SimpleCursorAdapter {

    public MyCursorAdapter15(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < mTo.length; i++) {
            View v = view.findViewById(mTo[i]);
            String value = cursor.getString(mFrom[i]);
            boolean closed = value.contains("closed");
            switch (mTo[i]) {
                case R.id.flight15day:
                    v.setBackgroundColor(ContextCompat.getColor(context, closed ? R.color.results_row_full : R.color.results_row_normal));
                    v.setTag(value);
                    break;
                case R.id.txt15_price_final:
                    MyCursorAdapter.bindPrice((TextView) v, value, closed);
                    break;
                case R.id.txt15_price_toman:
                    MyCursorAdapter.bindUnit((TextView) v, context, closed);
                    break;
                default:
                    ((TextView) v).setText(value);
            }
        }
    }
}
