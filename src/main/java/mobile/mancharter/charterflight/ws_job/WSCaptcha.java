/*
 * Requests a captcha for one chosen flight. It POSTs the flight's route, date, time, number,
 * agency id, cabin class and airline as JSON with a bearer token, and defines the Gson shapes of
 * the reply. doInBackground forwards nine positional arguments to getCaptcha, which returns the
 * raw reply text, or null on failure. A successful reply parses as AccessCaptcha, whose
 * CaptchaDetails holds a request id and a captcha link; AccessCaptchaFalse reads Data as text
 * instead.
 */
package mobile.mancharter.charterflight.ws_job;

import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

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

public class WSCaptcha extends AsyncTask<String, Void, String> {
	public static final String MY_URL =SplashScreen.webserviceURL+ "/APi/WebService/GetCaptcha";


	/**
	 * Argument order is fixed: 0 from, 1 to, 2 date, 3 time, 4 flight number, 5 agency online id,
	 * 6 cabin class, 7 airline and 8 token. The token comes last here, while the other request
	 * classes take it first.
	 */
	public String getCaptcha(String... params){
		String NSResult=null;
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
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
		// params[8] is read outside any try, so fewer than nine arguments throws out of this
		// method; when called through doInBackground, that becomes null.
		httpPost.setHeader("Authorization","Bearer "+params[8]);

		// Add your data
		String jsonStr="";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("from_flight", params[0]);
			jsonObj.put("to_flight", params[1]);
			jsonObj.put("date_flight", params[2]);
			jsonObj.put("time_flight", params[3]);
			jsonObj.put("number_flight", params[4]);
			jsonObj.put("ajency_online_ID", params[5]);
			jsonObj.put("cabinclass", params[6]);
			jsonObj.put("airline", params[7]);
			// A null element leaves its key out of the body, because JSONObject.put removes the
			// mapping for null. If building fails, an empty body is posted.
			jsonStr = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {  
			httpPost.setEntity(new ByteArrayEntity(jsonStr.getBytes("UTF-8")));   
			HttpResponse response = httpClient.execute(httpPost);
			// The body is returned whatever the status code, so the caller tells success from
			// failure only by parsing Result.
			NSResult=EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NSResult;

	}
	@Override
	protected String doInBackground(String... params) {
		try {
			// Exactly the first nine arguments are passed on, and any extra ones are ignored.
			return getCaptcha(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8]);
		} catch (Exception e) {
			return null;
		}
	}
	protected void onPostExecute(String result) {
	}
	/**
	 * Data is parsed as an object here, so a reply whose Data is a string fails with this type and
	 * needs AccessCaptchaFalse.
	 */
	public class AccessCaptcha{
		@SerializedName("Result")
		public String cpt_result;
		@SerializedName("Data")
		public CaptchaDetails data;
		@SerializedName("Msg")
		public String cpt_msg;

	}
	public class AccessCaptchaFalse{
		@SerializedName("Result")
		public String cpt_result;
		@SerializedName("Msg")
		public String cpt_msg;
		@SerializedName("Data")
		public String data;
	}
	/**
	 * Both fields bind to JSON keys of the same name.
	 */
	public class CaptchaDetails {
		public String id_request;
		public String link_captcha;

	}

}
