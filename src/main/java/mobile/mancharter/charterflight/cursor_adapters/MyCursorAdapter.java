package mobile.mancharter.charterflight.cursor_adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import mobile.mancharter.charterflight.R;

/**
 * Flight rows of FlightSearchResultActivity: each "from" column goes to the "to" view at the same
 * index. The id columns ("2", "2ok", "2closed") become the tags that DialogPickPassengers reads,
 * without the "ok" marker, which only marks the row as within the price alarm; a "closed" row
 * shows full instead of its price. The image column names the airline's drawable, and the
 * wheelchair column shows its mark when "true".
 */
public class MyCursorAdapter extends SimpleCursorAdapter {

    public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < mTo.length; i++) {
            View v = view.findViewById(mTo[i]);
            String value = cursor.getString(mFrom[i]);
            boolean closed = value.contains("closed");
            switch (mTo[i]) {
                case R.id.flight:
                    boolean ok = value.replace("closed", "").endsWith("ok");
                    v.setBackgroundColor(ContextCompat.getColor(context, closed ? R.color.results_row_full
                            : ok ? R.color.results_row_ok : R.color.results_row_normal));
                    view.findViewById(R.id.txtAlarmOk).setVisibility(ok && !closed ? View.VISIBLE : View.GONE);
                    v.setTag(value.replace("ok", ""));
                    break;
                case R.id.btnFlight:
                    v.setTag(value.replace("ok", ""));
                    break;
                case R.id.price_final:
                    bindPrice((TextView) v, value, closed);
                    break;
                case R.id.price_toman:
                    bindUnit((TextView) v, context, closed);
                    break;
                case R.id.airlineIMG:
                    int logo = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
                    if (logo != 0) {
                        ((ImageView) v).setImageResource(logo);
                    } else {
                        ((ImageView) v).setImageDrawable(null);
                    }
                    break;
                case R.id.llWheelchair:
                    v.setVisibility(value.equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
                    break;
                default:
                    ((TextView) v).setText(value);
            }
        }
    }

    /** A price without its "closed" marker, hidden on a full row. */
    static void bindPrice(TextView price, String value, boolean closed) {
        price.setText(value.replace("closed", ""));
        price.setVisibility(closed ? View.GONE : View.VISIBLE);
    }

    /** "toman" after a price, or "full" in its place on a full row. */
    static void bindUnit(TextView unit, Context context, boolean closed) {
        unit.setText(closed ? R.string.results_full : R.string.results_toman);
        unit.setTextColor(ContextCompat.getColor(context, closed ? R.color.results_full_text : R.color.textblack));
    }
}
