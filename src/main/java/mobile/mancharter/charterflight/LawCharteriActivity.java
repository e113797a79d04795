/*
 * Shows a fixed HTML page in a WebView with JavaScript and zoom buttons enabled, keeps followed
 * links inside it, and reports resume and pause to ApplicationRoboFlight.
 */
package mobile.mancharter.charterflight;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LawCharteriActivity extends ActionBarActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationRoboFlight.activityResumed();
        ApplicationRoboFlight.activityName = this.getLocalClassName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationRoboFlight.activityPaused();
        ApplicationRoboFlight.activityName = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_charteri);
        // Setup failures are only printed, which leaves the page blank.
        try {
            WebView myWebView = (WebView) findViewById(R.id.webview);
            myWebView.setWebViewClient( new CustomWebViewClient());
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDisplayZoomControls(true);
            myWebView.loadUrl("https://charter-agency.example/LawCharteri.html");

        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Loads each followed URL in the same WebView and returns true, so no other app is
            // opened.
            view.loadUrl(url);
            return true;
        }
    }
}
