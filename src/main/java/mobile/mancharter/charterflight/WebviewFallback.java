package mobile.mancharter.charterflight;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Fallback of CustomTabActivityHelper: the ticket-review/bank page (ReqId and ReqFact in its query)
 * opens in GoBankActivity's WebView, any other page in whatever handles ACTION_VIEW.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        String reqId = uri.getQueryParameter("ReqId");
        String reqFact = uri.getQueryParameter("ReqFact");
        if (reqId != null && reqFact != null) {
            Intent intent = new Intent(activity, GoBankActivity.class);
            // GoBankActivity reads {ReqFact, ReqId}
            intent.putExtra("reserve_param", new String[]{reqFact, reqId});
            activity.startActivity(intent);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
