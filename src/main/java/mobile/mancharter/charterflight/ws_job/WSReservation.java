/*
 * Posts a reservation payload with a bearer token to the reservation web service on a background
 * thread and returns the raw response body. doInBackground takes the token and the content from
 * its parameters and hands them to getReservation, which builds a new HTTP/1.1 client for each
 * call and returns null on any failure. onPostExecute is empty, so the result is not delivered
 * through that callback. The nested classes are Gson-annotated shapes of the reply: one where Data
 * is a plain string, and one where Data is an object with request ids, a price and a passenger
 * list.
 */
package mobile.mancharter.charterflight.ws_job;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import mobile.mancharter.charterflight.SplashScreen;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class WSReservation extends AsyncTask<String, Void, String> {

    /**
     * Built once when the class is initialized, so a later change to SplashScreen.webserviceURL
     * does not change this address.
     */
    public static final String MY_URL = SplashScreen.webserviceURL + "/APi/WebService/Reservation";

    public String getReservation(String token,String content) {
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpPost httppost = new HttpPost(MY_URL);
        httppost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0");
        httppost.setHeader("ProtocolVersion", "HttpVersion.Version10");
        httppost.setHeader("KeepAlive", "false");
        httppost.setHeader("Timeout", "60000");
        httppost.setHeader("SendChunked", "false");
        httppost.setHeader("Method", "Post");
        httppost.setHeader("Content-Encoding", "utf-8");
        httppost.setHeader("Content-type", "text/json; charset=utf-8");
        httppost.setHeader("Authorization", "Bearer " + token);
        try {
            // The body is sent as UTF-8 bytes; a null content throws here and is caught below,
            // giving null.
            httppost.setEntity(new ByteArrayEntity(content.getBytes("UTF-8")));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity httpEntity = response.getEntity();
            return EntityUtils.toString(httpEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so network, encoding and read failures all come back as
        // null rather than as an error text.
        return null;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // params must hold the token at index 0 and the JSON body at index 1; fewer items
            // throw, which is logged and returns null.
            String token = params[0];
            String content = params[1];
            return getReservation(token,content);
        }
        catch (Exception e) {
            try {
                Log.e("Error", "getReservation ==>>" + e.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
    }

    /**
     * Shape whose Data is read as a plain string.
     */
    public class ReservationFlightsFalse {

        @SerializedName("Result")
        public String rsrv_result;

        @SerializedName("Msg")
        public String rsrv_msg;

        @SerializedName("Data")
        public String data;
    }

    /**
     * Shape whose Data is read as a structured object.
     */
    public class ReservationFlightsTrue {

        @SerializedName("Result")
        public String rsrv_result;

        @SerializedName("Msg")
        public String rsrv_msg;

        @SerializedName("Data")
        public DataInfoTrue data;
    }

    public class DataInfoTrue {
        public String id_request;
        public String totalprice_request;
        public String id_faktor;
        public String msg;
        @SerializedName("passenger_info")
        public PassengerInfo[] passenger_info;
    }

    public class PassengerInfo {
        public String fname;
        public String lname;
        public String fare;
        public String type;
    }
}
