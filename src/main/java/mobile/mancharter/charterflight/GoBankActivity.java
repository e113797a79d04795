/*
 * Shows a reservation's ticket review page from the agency server inside a WebView. onCreate reads
 * the "reserve_param" string array from the launching Intent and builds the page request on
 * AgancyInfo.ServerIP, using element 1 as ReqId and element 0 as ReqFact. CustomWebViewClient
 * keeps every followed link inside the same WebView and sets the title according to which host the
 * page is on. Downloads are handed to another app through an ACTION_VIEW intent. The options menu
 * offers return and home.
 */
package mobile.mancharter.charterflight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import mobile.mancharter.charterflight.ws_job.AgancyInfo;

public class GoBankActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_bank);
        Bundle res = getIntent().getExtras();
        // The launching Intent must carry this array with at least two elements; a missing extra
        // throws here, before the try block.
        String[] reserve_param=res.getStringArray("reserve_param");

        try {
            WebView myWebView = (WebView) findViewById(R.id.wvBank);
            myWebView.setWebViewClient( new CustomWebViewClient() );
            // Any URL the page starts to download is passed to an ACTION_VIEW intent, so another
            // app handles it instead of the WebView.
            myWebView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {

                    Intent hrefIntent = new Intent(Intent.ACTION_VIEW);
                    hrefIntent.setData(Uri.parse(url));
                    startActivity(hrefIntent);
                }

            });
            WebSettings webSettings = myWebView.getSettings();
            // JavaScript runs in the loaded pages; zooming uses the built-in controls with the
            // on-screen buttons shown.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDisplayZoomControls(true);
            myWebView.getSettings().setBuiltInZoomControls(true);
            myWebView.loadUrl("https://"+AgancyInfo.ServerIP+"/PassengerTicketReview.aspx?ReqId="+reserve_param[1]+"&ReqFact="+reserve_param[0]+"&VerId=1.0.0");

        }  catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در بارگذاری صفحه! دوباره تلاش نمایید!", Toast.LENGTH_SHORT).show();
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url,  Bitmap favicon) {
            // Pages on the agency server get an empty title; any other page shows its full URL as
            // the title.
            if(url.startsWith("https://"+ AgancyInfo.ServerIP))
            { setTitle("");}
            else
            {setTitle(url);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the resume to ApplicationRoboFlight with this screen's class name; onPause
        // reports the pause and clears the name.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_v2, menu);
        menu.findItem(R.id.action_return)
                .setIcon(new IconDrawable(this, FontAwesomeIcons.fa_arrow_left).colorRes(R.color.actionBarColor).actionBarSize());
        menu.findItem(R.id.action_home)
                .setIcon(new IconDrawable(this, FontAwesomeIcons.fa_home).colorRes(R.color.actionBarColor).actionBarSize());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Return closes this screen; home brings MainActivity forward with CLEAR_TOP, which
        // finishes the screens above an existing instance.
        switch (item.getItemId()) {
            case R.id.action_return:
                finish();
                return true;

            case R.id.action_home:
                Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
