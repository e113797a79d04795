/*
 * Posts a route's origin and destination as JSON with a bearer token to the Available15Days
 * endpoint, and defines the Gson shape of the reply. doInBackground reads a token, an origin, a
 * destination and a fourth value, in that order, and passes them to getAvailable. getAvailable
 * returns the raw reply text, or null if anything fails. The reply maps to AccessFlights, whose
 * FlightDetails carries a ROW_NUM2 field alongside the usual flight fields.
 */
package mobile.mancharter.charterflight.ws_job;

import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import mobile.mancharter.charterflight.SplashScreen;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WSAvailable15 extends AsyncTask<String, Void, String> {

	public static final String MY_URL =SplashScreen.webserviceURL+ "/APi/WebService/Available15Days";
	public static final String KEY_From = "from";
	public static final String KEY_To = "to";
	public static final String KEY_DateFlight = "date_flight";
	public static final String KEY_AirLine = "airline";
	public static final String KEY_Carrier = "carrier";
	public static final String KEY_NumberFlight = "number_flight";
	public static final String KEY_CabinClass = "cabinclass";
	public static final String KEY_PriceFinal = "price_final";
	public static final String KEY_AgencyOnlineID = "ajency_online_ID";
	public static final String KEY_Type = "type";
	public static final String KEY_Capacity = "capacity";
	public static final String KEY_TimeFlight = "time_flight";
	/**
	 * Like the other KEY_ constants, this matches a FlightDetails field name, here ROW_NUM2.
	 */
	public static final String KEY_ROW_NUM2="ROW_NUM2";

	public String getAvailable(String token, String from, String to, String dateFlight){
		String NSResult=null;
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// No timeouts are set on these parameters, so the library defaults apply to connecting and
		// reading.
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(MY_URL);
		httpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0");
		httpPost.setHeader("ProtocolVersion", "HttpVersion.Version10");
		httpPost.setHeader("KeepAlive","false");
		httpPost.setHeader("Timeout","60000");
		httpPost.setHeader("SendChunked","false");
		httpPost.setHeader("Method","Post");
		httpPost.setHeader("Content-Encoding","utf-8");
		httpPost.setHeader("Content-type","text/json; charset=utf-8");
		httpPost.setHeader("Authorization","Bearer "+token);

		// Add your data
		String jsonStr="";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("from_flight", from);
			jsonObj.put("to_flight", to);
			// Only from_flight and to_flight go into the body. A null argument leaves its key out,
			// because JSONObject.put removes the mapping for null.
			jsonStr = jsonObj.toString();
		} catch (JSONException e) {
			// On failure jsonStr stays empty, and an empty body is still posted.
			e.printStackTrace();
		}
		try {  
			// ByteArrayEntity has a fixed length, so the body is sent with Content-Length rather
			// than chunked.
			httpPost.setEntity(new ByteArrayEntity(jsonStr.getBytes("UTF-8")));   
			HttpResponse response = httpClient.execute(httpPost);
			NSResult=EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This is null when the request or the read failed; otherwise it is the body text,
		// whatever the status code.
		return NSResult;

	}
	@Override
	protected String doInBackground(String... params) {
		try {
			// With fewer than four arguments this throws, and the result is null.
			return getAvailable(params[0], params[1], params[2], params[3]);
		} catch (Exception e) {
			return null;
		}
	}
	protected void onPostExecute(String result) {
	}
	/**
	 * Gson binds Result to avl_result and Data to an array of FlightDetails; a reply whose Data is
	 * not an array cannot be parsed into this type.
	 */
	public class AccessFlights{
		@SerializedName("Result")
		public String avl_result;
		@SerializedName("Data")
		public FlightDetails[] data;
	}
	/**
	 * All fields are strings bound by their exact names, so price_final and capacity need parsing
	 * before any arithmetic.
	 */
	public class FlightDetails  implements Serializable {
		public String from;
		public String to;
		public String date_flight;
		public String airline;
		public String carrier;
		public String number_flight;
		public String time_flight;
		public String type;
		public String cabinclass;
		public String capacity;
		public String price_final;
		public String ajency_online_ID;
		public String ROW_NUM2;

	}

}
