/*
 * POSTs with no body and no authorization to CheckVersion.aspx, passing the agency id as the idA
 * query value, and returns the raw reply text. The text is meant to be parsed into
 * CheckVersionInfo, whose Data holds one ResultDetails record. doInBackground takes no arguments
 * and returns null when anything fails.
 */
package mobile.mancharter.charterflight.ws_job;

import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WSCheckVersion extends AsyncTask<Void, Void, String> {
	/**
	 * Evaluated once when the class initialises, from AgancyInfo fields that are not final, so
	 * reassigning ServerIP or AgancyID later does not change it. This request goes over HTTPS,
	 * unlike the login and image requests.
	 */
	public static final String MY_URL = "https://"+AgancyInfo.ServerIP+"/ResponsePage/CheckVersion.aspx?idA="+AgancyInfo.AgancyID;

	public String getCheckVersion(){
		String NSResult=null;
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		// No entity is set on this POST, so the request carries no body; the Method header is only
		// a header and does not change the verb.
		HttpPost httpPost = new HttpPost(MY_URL);
		httpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0");
		httpPost.setHeader("ProtocolVersion", "HttpVersion.Version10");
		httpPost.setHeader("KeepAlive","false");
		httpPost.setHeader("Timeout","60000");
		httpPost.setHeader("SendChunked","false");
		httpPost.setHeader("Method","Get");
		httpPost.setHeader("Content-Encoding","utf-8");
		httpPost.setHeader("Content-type","text/json; charset=utf-8");

		try {  
			HttpResponse response = httpClient.execute(httpPost);
			// The body is read whatever the status code; a transport failure leaves NSResult null.
			NSResult=EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NSResult;

	}
	@Override
	protected String doInBackground(Void... v) {
		try {
			// Any exception here also becomes null, so the caller gets null for every kind of
			// failure.
			return getCheckVersion();
		} catch (Exception e) {
			return null;
		}
	}
	public class CheckVersionInfo{
		@SerializedName("Data")
		public ResultDetails Data;

		@SerializedName("Msg")
		public String Msg;


		@SerializedName("Result")
		public String Result;
	}
	/**
	 * Every field is a string, version and download_count included, so comparing or counting is
	 * left to whoever reads them.
	 */
	public class ResultDetails {
		public String Id_apk;
		public String Id_agency;
		public String WSURL;
		public String apk_name;
		public String bank;
		public String version;
		public String link;
		public String conflicted_versions;
		public String release_date;
		public String update_notes;
		public String download_count;

	}

}
