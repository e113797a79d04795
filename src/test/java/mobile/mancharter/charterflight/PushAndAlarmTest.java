package mobile.mancharter.charterflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CursorAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Set;
import java.util.TreeSet;

import mobile.mancharter.charterflight.broadcast_receivers.CometService;
import mobile.mancharter.charterflight.broadcast_receivers.NotificationEventReceiver;
import mobile.mancharter.charterflight.notifications.NotificationIntentService;
import mobile.mancharter.charterflight.util.HttpRequestParser;
import standins.StandIns;

/** Push messages and the price alarm, and the reply parser the push client rests on. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAlarmTest {

    private Application app;
    private DBHelper db;   // one for the test: a helper per poll would leave a connection open each time

    @Before
    public void setUp() {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        db = new DBHelper(app);
    }

    /** The seen state of the stored message idMessage, or null when it is not stored. */
    private String seenState(String idMessage) {
        try (Cursor c = db.MessagesSelect(-1)) {
            while (c.moveToNext())
                if (idMessage.equals(c.getString(c.getColumnIndex(DBHelper.TABLE_MESSAGES_ID_MESSAGES))))
                    return c.getString(c.getColumnIndex(DBHelper.TABLE_MESSAGES_SEEN));
        }
        return null;
    }

    private boolean notified(String text) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (text.equals(shadowOf(n).getContentText().toString())) return true;
        return false;
    }

    @Test
    public void pushServiceRegistersStoresAcknowledgesAndNotifies() throws Exception {
        // queued while the app was away: it arrives once the device has registered, without the phone-state permission too
        final String away = StandIns.queuePushMessage("sys", "Away", "پیام زمان خاموشی");
        ServiceController<CometService> service = Robolectric.buildService(CometService.class).create();
        Ui.until(() -> StandIns.pushSeen(away) && seenState(away) != null);
        assertTrue(Integer.parseInt(app.getSharedPreferences(CometService.COMET_SETTINGS, 0).getString("id_user", "-1")) > 0);
        assertEquals("unseen", seenState(away));

        // pushed while the app runs: the keepalive answer. First the start's Getunread round ends (in
        // moments; it would take the message too and notify only a count), so the service is only polling.
        waitMillis(1000);
        final String pushed = StandIns.queuePushMessage("ads", "Offer", "تخفیف پرواز کیش");
        Ui.until(() -> StandIns.pushSeen(pushed) && seenState(pushed) != null && notified("Offer"));
        assertEquals("unseen", seenState(pushed));
        try (Cursor c = db.MessagesSelectByType("ads")) {
            assertTrue(c.moveToFirst());
            assertEquals("تخفیف پرواز کیش", c.getString(c.getColumnIndex(DBHelper.TABLE_MESSAGES_CONTEXT)));
        }

        // once the service is destroyed it polls no more (a round under way ends first)
        service.destroy();
        waitMillis(1500);
        String late = StandIns.queuePushMessage("ads", "Late", "پس از توقف");
        waitMillis(3000);
        assertFalse(StandIns.pushSeen(late));
    }

    private static void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        Ui.until(() -> System.currentTimeMillis() > end);
    }

    /** As DialogAlarmFee stores an alarm: THR-MHD, tomorrow or yesterday, slider value 1600. */
    private SharedPreferences setAlarm(boolean tomorrow) {
        CalendarTool cal = new CalendarTool();
        if (tomorrow) cal.nextDay(); else cal.previousDay();
        SharedPreferences alarm = app.getSharedPreferences(FlightSearchResultActivity.USER_ALARM, Context.MODE_PRIVATE);
        alarm.edit().putString("dep_name", "THR").putString("dep_title", "تهران").putString("des_name", "MHD")
                .putString("des_title", "مشهد").putString("alarm_due", cal.getGregorianDate().replace("/", "-"))
                .putString("flight_fee", "16000000.0").putString("passenger_count", "1,0,0").commit();
        return alarm;
    }

    @Test
    public void priceAlarmNotifiesAndOpensResultsWithCheaperFlightsMarked() throws Exception {
        setAlarm(true);   // tomorrow W51051 costs 7500000, EP3703 13500000
        NotificationEventReceiver.setupAlarm(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.createIntentStartNotificationService(app).getComponent(), start.getComponent());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();   // the receiver's
        assertTrue(wakeLock.isHeld());
        Robolectric.buildService(NotificationIntentService.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Ui.until(() -> !wakeLock.isHeld());
        assertEquals(1, shadowOf(nm).size());   // posted before the device may sleep again
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("پرواز تهران-مشهد با قیمت پایین تر پیدا شد!", shadowOf(n).getContentText().toString());

        FlightSearchResultActivity results = Robolectric.buildActivity(FlightSearchResultActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Cursor rows = ((CursorAdapter) ((ListView) results.findViewById(R.id.listFlight)).getAdapter()).getCursor();
        Set<String> marked = new TreeSet<>();
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext())
            if (rows.getString(rows.getColumnIndex("myID")).contains("ok"))
                marked.add(rows.getString(rows.getColumnIndex("number_flight")));
        // EP3701 (14800000) is full, IR455 dearer
        assertEquals("[EP3703, W51051]", marked.toString());

        // swiping the notification away goes through the receiver to the service's delete action
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationIntentService.createIntentDeleteNotification(app).getAction(),
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void alarmWhoseDateHasPassedIsCleared() throws Exception {
        final SharedPreferences alarm = setAlarm(false);
        Robolectric.buildService(NotificationIntentService.class,
                NotificationIntentService.createIntentStartNotificationService(app)).create().startCommand(0, 1);
        Ui.until(() -> alarm.getAll().isEmpty());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    private static String body(String reply) throws HttpRequestParser.HttpFormatException {
        HttpRequestParser parser = new HttpRequestParser();
        parser.parseRequest(reply);
        return parser.getMessageBody();
    }

    @Test
    public void parserKeepsTheBodyAndRejectsMalformedReplies() throws Exception {
        // as clientcomet hands it over: every line ended with CRLF, the <<EOF>> marker taken out
        assertEquals("{\"type_message\":\"seen_ok\"}",
                body("HTTP/1.0 200 OK\r\nContent-Type: text/json; charset=utf-8\r\n\r\n{\"type_message\":\"seen_ok\"}\r\n"));
        assertEquals("", body("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n\r\n"));
        String[] malformed = {"", "{\"type_message\":\"seen_ok\"}\r\n", "HTTP/1.0 OK\r\n\r\nbody",
                "HTTP/1.0 200 OK\r\nno colon here\r\n\r\nbody", "HTTP/1.0 200 OK\r\nContent-Length: 4\r\n"};
        for (String reply : malformed) {
            try {
                body(reply);
                fail("accepted: " + reply);
            } catch (HttpRequestParser.HttpFormatException expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }
}
