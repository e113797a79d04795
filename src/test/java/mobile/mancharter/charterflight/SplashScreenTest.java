/*
 * Runs SplashScreen under Robolectric against the servers StandIns starts, with the bank switch of
 * the version answer overridden. It then checks that the run filled SplashScreen's static
 * webserviceURL and haveBank and opened MainActivity.
 */
package mobile.mancharter.charterflight;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobile.mancharter.charterflight.ws_job.AgancyInfo;
import standins.StandIns;

/** The splash screen checks the version and opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // The answer overrides are static on the server side, so clearing them here gives later
        // tests the version answer built from settings.json alone.
        StandIns.setVersionAnswer(null, null);
    }

    @Test
    public void opensSearchWithAddressAndBankFromTheVersionAnswer() throws Exception {
        // Preset to a value the run must replace, so the assertion below proves SplashScreen wrote
        // the field.
        SplashScreen.webserviceURL = "http://unset";
        // A null conflicted list keeps settings.json's value, so only the bank switch differs from
        // the default answer.
        StandIns.setVersionAnswer(null, "false");
        Intent next = Ui.nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AgancyInfo.WSURL, SplashScreen.webserviceURL);
        assertEquals("false", SplashScreen.haveBank);
    }
}
