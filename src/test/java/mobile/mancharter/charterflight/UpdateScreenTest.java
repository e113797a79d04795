/*
 * Forces an update by putting the running version into the conflicted list, so SplashScreen opens
 * UpdateNewVersionActivity. The test then checks the update screen's notes and both of its
 * buttons.
 */
package mobile.mancharter.charterflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobile.mancharter.charterflight.ws_job.AgancyInfo;
import mobile.mancharter.charterflight.ws_job.WSCheckVersion;
import standins.StandIns;

/** A forced update opens the update screen, which shows the notes and downloads or closes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {

    @Test
    public void forcedUpdateShowsNotesAndDownloadsOrCloses() throws Exception {
        StandIns.start();
        StandIns.setVersionAnswer("0.9, 1.0", null);   // the running version is 1.0
        Intent update;
        // The reset runs in finally because the override is static server state. A timeout here
        // would otherwise leave every later test in the JVM facing a forced update.
        try {
            update = Ui.nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
        } finally {
            StandIns.setVersionAnswer(null, null);
        }
        assertEquals(UpdateNewVersionActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(WSCheckVersion.MY_URL.startsWith("https://" + AgancyInfo.ServerIP + "/"));   // the answer came over TLS

        UpdateNewVersionActivity u = Robolectric.buildActivity(UpdateNewVersionActivity.class, update).setup().get();
        WebView notes = (WebView) u.findViewById(R.id.webviewUpdate);
        // The shadow records the last loadDataWithBaseURL call, so the notes' HTML can be read
        // without rendering it.
        assertTrue(shadowOf(notes).getLastLoadDataWithBaseURL().data.contains("<body><h3>نسخه ۱.۱</h3>"));
        u.findViewById(R.id.btnDownloadLastVersion).performClick();
        // The download button starts an activity whose data is the server's download page, and it
        // finishes the update screen.
        assertEquals("http://" + AgancyInfo.ServerIP + "/Download.aspx", shadowOf(u).getNextStartedActivity().getDataString());
        assertTrue(u.isFinishing());

        // A fresh activity is built from the same intent because the first one is already
        // finishing; this one exercises the close button alone.
        UpdateNewVersionActivity again = Robolectric.buildActivity(UpdateNewVersionActivity.class, update).setup().get();
        again.findViewById(R.id.btnCloseApp).performClick();
        assertTrue(again.isFinishing());
    }
}
