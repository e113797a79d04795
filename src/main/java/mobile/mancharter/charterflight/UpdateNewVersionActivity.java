/*
 * Shows a required-update screen built from the launching intent's "params" string array: entry 0
 * is HTML wrapped into a right-to-left page in a WebView, and entry 1 is the download address kept
 * in uri. downloadApp opens that address in an external viewer. Then downloadApp, closeApp and the
 * back key close the app's activities through finishAffinity.
 */
package mobile.mancharter.charterflight;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobile.mancharter.charterflight.my_extendeds.MyButton;

public class UpdateNewVersionActivity extends ActionBarActivity {
    String uri = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_new_version);

        Bundle extras = getIntent().getExtras();
        // Needs extras holding a "params" array with at least two entries; a missing extra or a
        // shorter array throws here, outside the try below.
        String [] params= extras.getStringArray("params");
        uri=params[1];

        MyButton btnDownloadLastVersion = (MyButton) findViewById(R.id.btnDownloadLastVersion);
        setTitle("بروزرسانی ضروری نرم افزار");
        try
        {
            WebView  webview = (WebView) findViewById(R.id.webviewUpdate);
            webview.setWebViewClient(new CustomWebViewClient());

            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDisplayZoomControls(true);

            StringBuilder content = new StringBuilder();
            // e.g. params[0] "<p>x</p>" becomes <html dir="rtl"
            // lang=""><body><p>x</p></body></html>, so right-to-left text lays out correctly.
            content.append("<html dir=\"rtl\" lang=\"\">")
                    .append("<body>")
                    .append(params[0])
                    .append("</body>")
                    .append("</html>");

            webview.loadDataWithBaseURL(null, content.toString(), "text/html", "UTF-8", null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void downloadApp(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // A parse failure is swallowed, and startActivity still runs with an intent that has no
        // data.
        try { i.setData(Uri.parse(uri)); } catch (Exception e) { }
        startActivity(i);
        try  {if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {finishAffinity(); }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void closeApp(View view) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {finishAffinity();    }
        } catch (Exception e) {   finish();   e.printStackTrace(); }
    }
    @Override
    public void onBackPressed() {
        // Back never just pops this screen: on API 16 and up the activities close, and below that
        // the key press has no effect.
        try {if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {finishAffinity();   } }
        catch (Exception e) { e.printStackTrace(); }
    }
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links in the update text load in this same WebView; returning true marks the load as
            // handled here.
            view.loadUrl(url);
            return true;
        }
    }
}
