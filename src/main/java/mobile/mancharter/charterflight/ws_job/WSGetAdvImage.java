/*
 * POSTs with an empty body to advSearch.aspx, passing the agency id as the idA query value, and
 * returns the raw reply text. That text is parsed into GetAdvImageResult, whose Data is an array
 * of entries. Each entry holds image and link URLs plus the urlPageName, urlShow, Id_agency and
 * urlDescri strings. doInBackground takes no arguments and gives null on any failure.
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

public class WSGetAdvImage extends AsyncTask<Void, Void, String> {
	/**
	 * Fixed when the class initialises, from AgancyInfo fields that are not final, so later
	 * reassignments do not reach it. This request uses plain http.
	 */
	public static final String MY_URL = "http://"+AgancyInfo.ServerIP+"/ResponsePage/advSearch.aspx?idA="+AgancyInfo.AgancyID;

	public String getAdvImage(){
		String NSResult=null;
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// No timeouts are set, so the library defaults decide how long a stalled server can hold
		// this call.
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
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
			// The body is returned whatever the status code; a transport failure leaves NSResult
			// null.
			NSResult=EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NSResult;

	}
	@Override
	protected String doInBackground(Void... v) {
		try {
			// Any exception also yields null, so null covers every kind of failure.
			return getAdvImage();
		} catch (Exception e) {
			return null;
		}
	}
	public class GetAdvImageResult{
		@SerializedName("Data")
		public GetAdvImageData[] Data;

		@SerializedName("Msg")
		public String Msg;


		@SerializedName("Result")
		public String Result;
	}
	/**
	 * Each SerializedName equals its field name, so the binding already matches. The annotations
	 * keep the JSON key unchanged if a field is renamed.
	 */
	public class GetAdvImageData {
		@SerializedName("urlImage")
		public String urlImage;
		@SerializedName("urlLink")
		public String urlLink;
		@SerializedName("urlPageName")
		public String urlPageName;
		@SerializedName("urlShow")
		public String urlShow;
		@SerializedName("Id_agency")
		public String Id_agency;
		@SerializedName("urlDescri")
		public String urlDescri;

	}

}
