/*
 * Background service that keeps a polling loop with a server through clientcomet requests. listen
 * sends one JSON message per round, either register_device (while id_user is not positive) or
 * keepalive, and times the next round from the reply or from the network wait. Replies are parsed
 * by Gson into ClassMessageField and routed by Selectact: Getid_user stores the assigned id, while
 * ads and sys messages are stored through DBHelper, notified and acknowledged by
 * send_ok_to_server. On the first connected round, and after each outage, get_unread pulls queued
 * messages in batches. The destroyed flag set in onDestroy stops new rounds, fetches and
 * acknowledgements.
 */
package mobile.mancharter.charterflight.broadcast_receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import mobile.mancharter.charterflight.ApplicationRoboFlight;
import mobile.mancharter.charterflight.DBHelper;
import mobile.mancharter.charterflight.MainActivity;
import mobile.mancharter.charterflight.MessagesListActivity;
import mobile.mancharter.charterflight.R;
import mobile.mancharter.charterflight.SplashScreen;
import mobile.mancharter.charterflight.ws_job.AgancyInfo;
import mobile.mancharter.charterflight.ws_job.clientcomet;

import org.json.JSONException;
import org.json.JSONObject;

public class CometService extends Service {
    /**
     * Name of the private preferences file holding "id_user" as a string.
     */
    public static final String COMET_SETTINGS="UserSettings";
    /**
     * Bound to the looper of the thread that constructs the service, which for a service is the
     * main thread, so work posted in listen runs there.
     */
    private final Handler mHandler = new Handler();
    private Intent intent;
    /**
     * Messages stored during the current get_unread chain; reported in one notification and reset
     * to 0 when the server returns an empty batch.
     */
    int unread_count=0;
    private DBHelper mydb;
    /**
     * Seconds to wait before the next check while the network is down; any server reply resets it
     * to 1.
     */
    private int  waitforattempted=1;
    /**
     * Device identifier sent in register_device; it is read only in onCreate when id_user is below
     * zero, and otherwise keeps this initial value.
     */
    private String IMIE="test";
    /**
     * Server-assigned user id; values above zero count as registered and switch listen from
     * register_device to keepalive.
     */
    private int id_user =-1;
    /**
     * Starts true so the first connected round fetches unread messages, and is set again on every
     * failed network check so each reconnection fetches them too.
     */
    private boolean network_unavail=true;
    private boolean destroyed=false;   // set by onDestroy: the polling and its retries stop
    /**
     * Used as both notification id and PendingIntent request code, then incremented, so each
     * notification gets its own id and does not replace the previous one.
     */
    private int  NOTIFICATION_ID =1;
    /**
     * Wire format for every message sent and received: MakeJSON writes these names and Gson fills
     * them by name from replies. body_message is an Object and is read through toString().
     */
    public class ClassMessageField {
        public String Id_agency=AgancyInfo.AgancyID;
        public String id_message="0";
        public String id_sender="0";
        /**
         * The default receiver is the text "null", not a null reference.
         */
        public String  id_reciver="null";
        public String datetime_message ="";
        public String datetime_exp_message ="";
        public String type_message ="";
        public String titel_message ="";
        public String body_type_message="text";
        public Object body_message="";
        public String seen_state_message="0";
        public String seen_datetime_message="";
        public String added_messages="";

    }

    /**
     * Local time as yyyy-MM-dd HH:mm:ss on a 24-hour clock; a new formatter per call keeps the
     * handler and timer threads that call this from sharing one SimpleDateFormat.
     */
    public  static String  getCurrentTimeStamp(){
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
        String currentTimeStamp = dateFormat.format(new Date());
        return currentTimeStamp;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        mydb = new DBHelper(this);
        try {
            SharedPreferences settings = getSharedPreferences(COMET_SETTINGS, Context.MODE_PRIVATE);
            if (settings != null) {
                // A missing key yields "-1", so an unregistered device keeps id_user negative; a
                // non-numeric stored value throws, is only logged, and leaves -1.
                id_user =Integer.parseInt( settings.getString("id_user","-1"));
            }
        }
        catch (Exception e) {
            Log.e("comet settings", "saving Preferences:" + e.toString());
        }
        if (id_user<0) {
            TelephonyManager tmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            try {
                // Without READ_PHONE_STATE granted, getDeviceId is not called.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    IMIE="000";   // registers without the device id, as when reading it fails
                } else {
                    IMIE=tmanager.getDeviceId();
                }}
            catch (Exception ex){
                IMIE="000";
            }


        }
        // listen posts its work after a 100 ms wait on another thread, so the first round runs
        // only after onCreate has returned.
        listen();
        intent = new Intent(getPackageName() + ".receiver");
    }

    @Override
    public IBinder onBind(Intent arg0) {

        // The service is only started, never bound, so binding returns null.
        return null;
    }

    /**
     * Writes all thirteen fields under fixed keys; a JSONException yields the empty string, which
     * callers pass to clientcomet unchanged.
     */
    public String MakeJSON(ClassMessageField clm){
        String serializedobj="";
        try {
            JSONObject json = new JSONObject();
            json.put("type_message",clm.type_message );
            json.put("body_type_message", clm.body_type_message );
            json.put("body_message",clm.body_message );
            json.put("datetime_message", clm.datetime_message );
            json.put("id_sender",  clm.id_sender );
            json.put("Id_agency",  clm.Id_agency );
            json.put("id_message", clm.id_message );
            json.put("id_reciver",clm.id_reciver);
            json.put("datetime_exp_message",clm.datetime_exp_message);
            json.put("titel_message",clm.titel_message);
            json.put("seen_state_message",clm.seen_state_message);
            json.put("seen_datetime_message",clm.seen_datetime_message);
            json.put("added_messages",clm.added_messages);
            serializedobj =json.toString();

        }
        catch (JSONException ee){
            ee.printStackTrace();
            Log.e("error_ws:",ee.toString());
        }
        return serializedobj;
    }

    /**
     * True only when an active network reports connected; any exception while asking counts as no
     * network.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // listen, get_unread and send_ok_to_server check this first, so pending timers end their
        // loops instead of starting new requests.
        destroyed = true;
        mydb.close();
        Log.e("Service finish" , "Finish");
    }

    private void processStartNotification(String textmessage) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(CometService.this);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentText(textmessage)
                .setSound(notificationSound)
                .setSmallIcon(R.mipmap.iclunch);
        Intent intentservice= new Intent(CometService.this, SplashScreen.class);
        try {

            Intent notificationIntent;
            // A non-empty ApplicationRoboFlight.activityName makes the tap open
            // MessagesListActivity, otherwise MainActivity; NEW_TASK is needed because a service
            // context starts the activity.
            if (ApplicationRoboFlight.activityName!=null && !ApplicationRoboFlight.activityName.equalsIgnoreCase("")) {
                 notificationIntent = new Intent(this, MessagesListActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else{
                notificationIntent = new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // FLAG_CANCEL_CURRENT with the per-notification request code replaces any earlier
            // PendingIntent that has the same code.
            PendingIntent intent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(intent);
            builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));
        }catch (Exception e){
            e.printStackTrace();
            // If building the activity intents throws, tapping the notification opens SplashScreen
            // instead.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(CometService.this, NOTIFICATION_ID, intentservice,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));
        }
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        manager.notify(NOTIFICATION_ID , builder.build());
        NOTIFICATION_ID = NOTIFICATION_ID+1;
    }

    /**
     * One polling round: a new thread waits 100 ms, then posts the round to mHandler, so the
     * network check, request start and Selectact handling all run on the handler's thread. Every
     * path below ends by scheduling the next round on a Timer: 1 s after a reply or an exception,
     * or waitforattempted seconds while offline.
     */
    public void listen(){
        if (destroyed) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    Log.e("Ex04", e.toString());

                    e.printStackTrace();
                }

                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            if (isNetworkAvailable()) {
                                ClassMessageField datasend = new ClassMessageField();
                                // A registered user on the first connected round, or on the first
                                // round after an outage, triggers a fetch of the messages queued
                                // on the server.
                                if (network_unavail && id_user>0){
                                    network_unavail =false;
                                    get_unread(true);
                                }
                                // e.g. an unregistered device whose identifier could not be read
                                // sends the body cellphone,000,android<release>#1.0.0.
                                if (id_user>0) {
                                    datasend.type_message = "keepalive";
                                    datasend.body_message = "hello";
                                }else{
                                    datasend.type_message = "register_device";
                                    datasend.body_message ="cellphone,"+IMIE+",android"+Build.VERSION.RELEASE+"#1.0.0";
                                }
                                datasend.datetime_message = getCurrentTimeStamp();
                                datasend.id_sender = String.valueOf(id_user);

                                String datasend_serial = MakeJSON(datasend);
                                new clientcomet(AgancyInfo.ServerIP, AgancyInfo.ServerPort, 37000) {
                                    @Override
                                    public void onPostExecute(String response) {
                                        try {
                                            // Any reply, even an error one, resets the offline
                                            // wait to 1 second.
                                            waitforattempted = 1;
                                            // Replies that are null, empty or start with "err" are
                                            // skipped, but they still lead to the next round.
                                            if (response != null && !response.equalsIgnoreCase("") && !response.startsWith("err")) {

                                                Gson gson = new Gson();
                                                ClassMessageField message = gson.fromJson(response, ClassMessageField.class);
                                                if (message != null) {
                                                    // Selectact runs here on the handler thread, so a
                                                    // slow database insert delays the next round.
                                                    Selectact(message, message.type_message, URLDecoder.decode(message.body_message.toString(),"utf-8"));
                                                }
                                            }
                                            new Timer().schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    Log.i("clientcomet", "recurs1");
                                                    listen();
                                                }
                                            }, 1000);
                                        } catch (Exception e) {
                                            Log.e("Ex01", e.toString());
                                            new Timer().schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    Log.i("clientcomet", "recurs2");
                                                    listen();
                                                }
                                            }, 1000);
                                        }
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, datasend_serial);
                            } else {
                                // Marks the outage so the next connected round calls get_unread.
                                network_unavail =true;
                                Log.i("Ex03", "else01");
                                // The wait grows one second per failed check and drops back to 5
                                // after passing 10, so waits run 1, 2 … 10 s, then 5 … 10 s
                                // repeatedly until a reply resets it.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        waitforattempted++;
                                        if (waitforattempted>10){
                                            waitforattempted=5;
                                        }
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                Log.i("error connection server", "اتصال با مرکز قطع میباشد ");
                                            }
                                        });
                                        Log.i("clientcomet", "recurs3");
                                        listen();
                                    }
                                }, waitforattempted * 1000);
                            }
                        } catch (Exception e) {
                            Log.e("Ex02", e.toString());
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Log.i("clientcomet", "recurs4");
                                    listen();
                                }
                            }, 1000);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Routes one server message by type, ignoring case; any type other than Getid_user, ads or sys
     * does nothing.
     */
    public void Selectact(ClassMessageField message, String action_type, String data){
        Log.i("Selectact", "type:"+action_type +" id sender:"+message.id_sender + " id agancy:"+message.Id_agency) ;

        if (action_type.equalsIgnoreCase("Getid_user")){
            SharedPreferences settings = getSharedPreferences(COMET_SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            try {
                // The decoded body is committed before it is parsed; a non-numeric body throws
                // NumberFormatException out of this method, and listen catches and logs it.
                editor.putString("id_user", URLDecoder.decode(message.body_message.toString(),"utf-8"));
                editor.commit();
                id_user =Integer.parseInt( URLDecoder.decode(message.body_message.toString(),"utf-8"));
                // Only a positive id sends an immediate keepalive through sendtoserver, apart from
                // the polling loop's timing.
                if (Integer.parseInt( URLDecoder.decode(message.body_message.toString(),"utf-8"))>0){
                    ClassMessageField datasend = new ClassMessageField();
                    datasend.type_message = "keepalive";
                    datasend.body_message = "hello";
                    datasend.datetime_message=  getCurrentTimeStamp();
                    datasend.id_sender = String.valueOf(id_user);
                    sendtoserver(datasend);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return;
        }

        // The acknowledgement names the original sender as receiver and echoes the message id and
        // agency, so the server can mark that message seen.
        if (action_type.equalsIgnoreCase("ads") || action_type.equalsIgnoreCase("sys")){
            boolean inserted = false;
            ClassMessageField datasend = new ClassMessageField();
            datasend.Id_agency = message.Id_agency;
            datasend.id_message = message.id_message;
            datasend.type_message = "seen";
            datasend.id_sender = String.valueOf(id_user);
            datasend.seen_datetime_message = getCurrentTimeStamp();
            datasend.id_reciver = message.id_sender;
            datasend.body_message = "ok";

            try {

                inserted = mydb.MessagesInsert(message.id_message, message.id_sender,
                        message.titel_message, URLDecoder.decode(message.body_message.toString(),"utf-8"),
                        message.added_messages, message.datetime_exp_message, message.type_message, message.body_type_message, "unseen");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (inserted)
                processStartNotification(message.titel_message);
            // The seen acknowledgement goes out whether or not the insert succeeded.
            send_ok_to_server(datasend);
        }
    }

    /**
     * Sends one message outside the polling loop; a reply that parses to a message is stored and
     * notified like a pushed one. While offline nothing is sent and nothing is retried.
     */
    public void  sendtoserver(ClassMessageField datasend){
        String datasend_serial = MakeJSON(datasend);
        try {
        if (isNetworkAvailable()) {
            new clientcomet(AgancyInfo.ServerIP, AgancyInfo.ServerPort, 20000) {
                @Override
                public void onPostExecute(String response) {
                    try {
                        if (response != null && !response.equalsIgnoreCase("") && !response.startsWith("err")) {

                            Gson gson = new Gson();
                            ClassMessageField message = gson.fromJson(response, ClassMessageField.class);
                            if (message != null) {

                                boolean inserted = mydb.MessagesInsert(message.id_message, message.id_sender,
                                        message.titel_message, URLDecoder.decode(message.body_message.toString(),"utf-8"),
                                        message.added_messages, message.datetime_exp_message, message.type_message, message.body_type_message, "unseen");
                                if (inserted)
                                    processStartNotification(message.titel_message);

                            }
                        }
                    } catch (Exception ex) {
                        Log.e("sendtoserver:catch", ex.toString());
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, datasend_serial);
        }
        }catch (Exception e){
            Log.e("sendtoserver:topcatch", e.toString());
        }
    }

    /**
     * With false, returns true and does nothing; a chain that has finished ends this way. With
     * true, it sends Getunread and returns false at once, and the reply handler stores and
     * acknowledges each entry of a non-null batch, then calls itself again for the next batch. An
     * empty batch ends the chain and, if unread_count is positive, posts one summary notification.
     */
    public boolean get_unread(boolean get_unread_read){
        if (get_unread_read==false)return true;
        if (destroyed) return false;
        ClassMessageField datasend = new ClassMessageField();
        datasend.type_message = "Getunread";
        try {
            datasend.body_message = URLEncoder.encode("hello","utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        datasend.id_sender = String.valueOf(id_user);
        String datasend_serial = MakeJSON(datasend);
        try {
        if (isNetworkAvailable()) {
            new clientcomet(AgancyInfo.ServerIP, AgancyInfo.ServerPort, 20000) {
                @Override
                public void onPostExecute(String response) {
                    try {
                        if (response != null && !response.equalsIgnoreCase("") && !response.startsWith("err")) {

                            // A plain text match on the raw reply: only this exact spelling, with
                            // no spaces, counts as the empty batch.
                            if (response.contains("\"body_message\":\"[]\"")){
                                if (unread_count>0){
                                    String str_mess ="شما "+String.valueOf(unread_count)+" پیام دیده نشده دارید!";
                                    unread_count=0;
                                    processStartNotification(str_mess);
                                }
                                return ;
                            }
                            Gson gson = new Gson();
                            ClassMessageField message = gson.fromJson(response, ClassMessageField.class);
                            // body_message carries the batch as JSON text, which is parsed a
                            // second time into an array.
                            String body_data =   message.body_message.toString();
                            ClassMessageField[] msgs=gson.fromJson(body_data,ClassMessageField[].class);
                            if (msgs!=null) {

                                // e.g. a batch of 3 with 2 successful inserts adds 2 to
                                // unread_count, sends 3 seen replies, then asks for the next
                                // batch.
                                for (int i = 0; i < msgs.length; i++) {
                                    ClassMessageField msg =msgs[i];
                                    ClassMessageField datasend = new ClassMessageField();
                                    datasend.Id_agency = msg.Id_agency;
                                    datasend.id_message = msg.id_message;
                                    datasend.type_message = "seen";
                                    datasend.id_sender = String.valueOf(id_user);
                                    datasend.seen_datetime_message = getCurrentTimeStamp();
                                    datasend.id_reciver = msg.id_sender;
                                    datasend.body_message = "ok";
                                    boolean inserted;
                                    inserted = mydb.MessagesInsert(
                                            msg.id_message, msg.id_sender,
                                            msg.titel_message, URLDecoder.decode(msg.body_message.toString(),"utf-8"),
                                            msg.added_messages, msg.datetime_exp_message, msg.type_message,
                                            msg.body_type_message, "unseen");
                                    if (inserted){
                                        unread_count++;
                                    }
                                    send_ok_to_server(datasend);
                                }
                                get_unread(true);
                            }
                            else{
                                get_unread(false);
                            }
                        }
                        else{
                            get_unread(false);
                        }
                    } catch (Exception ex) {
                        Log.e("get_unread:catch", ex.toString());
                        // If handling the reply throws, the fetch is tried again after 5 seconds,
                        // and only when the network is up; otherwise the chain waits for listen's
                        // next reconnection.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (isNetworkAvailable())
                                    get_unread(true);
                            }
                        }, 5000);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, datasend_serial);
        }
        }catch (Exception e){
            Log.e("get_unread:top_catch", e.toString());
        }
        return false;
    }

    /**
     * Sends one seen acknowledgement. If handling the reply throws, or starting the request fails,
     * retry_ok_to_server schedules another attempt; while offline, nothing is sent and nothing is
     * retried.
     */
    public void  send_ok_to_server(final ClassMessageField datasend){
        if (destroyed) return;
        String datasend_serial = MakeJSON(datasend);
        try {
        if (isNetworkAvailable()) {
            new clientcomet(AgancyInfo.ServerIP, AgancyInfo.ServerPort, 20000) {
                @Override
                public void onPostExecute(String response) {
                    try {
                        if (response != null && !response.equalsIgnoreCase("") && !response.startsWith("err")) {
                            Gson gson = new Gson();
                            ClassMessageField message = gson.fromJson(response, ClassMessageField.class);
                            // A seen_ok reply needs no further action; a reply without
                            // type_message throws here and leads to a retry.
                            if (message.type_message.equalsIgnoreCase("seen_ok")){

                            }
                        }
                    } catch (Exception ex) {
                        Log.e("send_ok_to_server:catch", ex.toString());
                        retry_ok_to_server(datasend);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, datasend_serial);
        }
        }catch (Exception e){
            retry_ok_to_server(datasend);
            Log.e("sendoktoserver:topcatch", e.toString());
        }
    }

    /* A failed "seen" is sent again after 5 seconds, as get_unread retries. */
    private void retry_ok_to_server(final ClassMessageField datasend){
        // Each retry runs on a new Timer thread and ends once destroyed is set, because
        // send_ok_to_server checks that flag first.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                send_ok_to_server(datasend);
            }
        }, 5000);
    }
}
