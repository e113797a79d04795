/*
 * Fills the contact screen once in onCreate from the static AgancyInfo fields, putting each link
 * in its view's tag so the tap handlers can read it back later. The dialer intent builds the
 * number again from the same two fields instead of reading the phone view. Resume and pause report
 * this screen to ApplicationRoboFlight, and the action bar's return item closes the screen.
 */
package mobile.mancharter.charterflight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import mobile.mancharter.charterflight.my_extendeds.MyTextView;
import mobile.mancharter.charterflight.ws_job.AgancyInfo;

/**
 * Shows the agency's phone (with the country code), Instagram, Telegram and web site from
 * AgancyInfo. A tap on the phone opens the dialer; a tap on the others opens its link, kept in
 * the view's tag.
 */
public class ContactUs extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        ((MyTextView) findViewById(R.id.txtContactPhone)).setText(AgancyInfo.CountryPhoneCode + AgancyInfo.Phone1);
        // Instagram and Telegram show the id with a leading @ but link to the bare id; the web
        // site shows and links the same address.
        setLink(R.id.txtContactInstagram, "@" + AgancyInfo.InstagramID, "https://instagram.com/" + AgancyInfo.InstagramID);
        setLink(R.id.txtContactTelegram, "@" + AgancyInfo.TelegramID, "https://t.me/" + AgancyInfo.TelegramID);
        setLink(R.id.txtContactWebsite, AgancyInfo.WebSiteURL, AgancyInfo.WebSiteURL);
    }

    private void setLink(int id, String text, String link) {
        MyTextView view = (MyTextView) findViewById(id);
        view.setText(text);
        // openLink reads the address back from this tag, so the shown text and the opened link can
        // differ.
        view.setTag(link);
    }

    public void callPhone(View view) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AgancyInfo.CountryPhoneCode + AgancyInfo.Phone1)));
    }

    public void openLink(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(view.getTag().toString())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationRoboFlight.activityResumed();
        // The push service reads this name; clearing it in onPause leaves it empty while no screen
        // of the app is in front.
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
        getMenuInflater().inflate(R.menu.menu_contact_us, menu);
        // The arrow is a FontAwesome glyph, which needs the module registered in
        // ApplicationRoboFlight.onCreate.
        menu.findItem(R.id.action_return).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_arrow_left)
                .colorRes(R.color.actionBarColor)
                .actionBarSize());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_return) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
