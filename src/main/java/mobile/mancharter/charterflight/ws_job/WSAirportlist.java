/*
 * Fetches the airport list over HTTP GET with a bearer token on a background thread, and defines
 * the Gson models for the JSON reply. doInBackground hands params[0] to getAirportlist, which
 * builds a new client, sends the request, reads the whole body as a string and then shuts the
 * client down. The caller parses that string into Airportlist. Any failure along the way comes
 * back as null rather than as an exception.
 */
package mobile.mancharter.charterflight.ws_job;

import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import mobile.mancharter.charterflight.SplashScreen;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WSAirportlist extends AsyncTask<String, Void, String> {
	/**
	 * Computed once when the class initialises, so a later change to SplashScreen.webserviceURL
	 * does not reach it.
	 */
	public static final String MY_URL =SplashScreen.webserviceURL+"/APi/WebService/Airportlist";

	public String getAirportlist(String token){
		String NSResult=null;
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(MY_URL);
		// These go out as ordinary request headers, and HttpClient reads none of them as settings.
		httpget.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0");
		httpget.setHeader("ProtocolVersion", "HttpVersion.Version10");
		httpget.setHeader("KeepAlive","false");
		httpget.setHeader("Timeout","60000");
		httpget.setHeader("SendChunked","false");
		httpget.setHeader("Method","Get");
		httpget.setHeader("Content-Encoding","utf-8");
		httpget.setHeader("Content-type","text/json; charset=utf-8");
		httpget.setHeader("Authorization","Bearer "+token);
		try {
			HttpResponse response = httpClient.execute(httpget);
			// The body is read whatever the status code, so an error page comes back as text just
			// like a normal reply.
			NSResult=EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		// This runs after success and after failure alike, because the catch above swallows every
		// exception, so the client's connections are released either way.
		httpClient.getConnectionManager().shutdown();

		return NSResult;

	}
	@Override
	protected String doInBackground(String... params) {
		try {
			// A call with no arguments throws ArrayIndexOutOfBoundsException here, and that
			// becomes a null result.
			return getAirportlist(params[0]);
		} catch (Exception e) {
			return null;
		}
	}
	@Override
	protected void onPostExecute(String result) {
	}
	public class Airportlist{
		@SerializedName("Data")
		public AirportDetails[] data;

		@SerializedName("Msg")
		public String message;

		@SerializedName("Result")
		public String result;

	}

	/**
	 * These fields have no SerializedName, so Gson binds them to JSON keys that match the field
	 * names exactly.
	 */
	public class AirportDetails implements Serializable{
		public String name_en;
		public String name_fa;
		public String code_int;
		public String IATA_airport;

	}


}
