package mobile.mancharter.charterflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobile.mancharter.charterflight.ws_job.AgancyInfo;
import standins.StandIns;

/** Job 1: the splash screen checks the version and opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        StandIns.setVersionAnswer(null, null);
    }

    private static Intent runSplash() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash screen opened no screen", next);
        return next;
    }

    @Test
    public void opensSearchWithAddressAndBankFromTheVersionAnswer() throws Exception {
        SplashScreen.webserviceURL = "http://unset";
        StandIns.setVersionAnswer(null, "false");
        Intent next = runSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AgancyInfo.WSURL, SplashScreen.webserviceURL);
        assertEquals("false", SplashScreen.haveBank);
    }

    @Test
    public void opensUpdateScreenWhenTheRunningVersionIsConflicted() throws Exception {
        StandIns.setVersionAnswer("0.9, 1.0", null);
        Intent next = runSplash();
        assertEquals(UpdateNewVersionActivity.class.getName(), next.getComponent().getClassName());
        String[] params = next.getStringArrayExtra("params");
        assertTrue(params[0].contains("نسخه"));
        assertTrue(params[1].endsWith("Download.aspx"));
    }
}
