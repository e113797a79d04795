/*
 * Requests an access token by POSTing the agency id as the raw body to the login page, and returns
 * the reply text. Callers parse that text into AccessToken and its TokenDetails. getToken reports
 * failures as marker strings: "myerrorServer" when connecting times out, and "myerror" for any
 * other failure. doInBackground returns null only when getToken throws, for example when fewer
 * than two arguments are passed.
 */
package mobile.mancharter.charterflight.ws_job;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WSLogin extends AsyncTask<String, Void, String> {
	public static final String MY_URL = "http://"+AgancyInfo.ServerIP+"/magoyan.aspx";
	/**
	 * This evaluates to 21599.
	 */
	public static final int TOKEN_EXPIRE_DURATION=28799-7200;

	public String getToken(String username, String pass){
		// Starts empty rather than null. The final return is reached only after a successful
		// request, so it returns the body text then.
		String NSResult="";
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(MY_URL);
		httpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0");
		httpPost.setHeader("ProtocolVersion", "HttpVersion.Version10");
		httpPost.setHeader("KeepAlive","false");
		httpPost.setHeader("Timeout","60000");
		httpPost.setHeader("ReadWriteTimeout","60000");
		httpPost.setHeader("SendChunked","false");
		httpPost.setHeader("Method","Post");
		httpPost.setHeader("Content-Encoding","utf-8");
		httpPost.setHeader("resulttype", "json");
		httpPost.setHeader("Content-type","text/json; charset=utf-8");
		// Sets a 10000 ms connect timeout on the client's own parameter object after construction.
		// No read timeout is set, so only connection setup is bounded, and the ReadWriteTimeout
		// header configures nothing.
		HttpConnectionParams.setConnectionTimeout(httpClient
				.getParams(), 10000);
		String userPass=(username+":"+pass);
		try{
			byte[] data = null;
			try {
				data = userPass.getBytes("UTF-8");
			} catch (Exception e) {
				Log.e("errorWS","WSLogin: "+e.toString());
				e.printStackTrace();
				// An encoding failure here is reported with the same "myerror" as a failed
				// request.
				return "myerror";
			}

			LoginInfo loginInfo=new LoginInfo();
			loginInfo.setUserPassBase64("Basic "+Base64.encodeToString(data, Base64.DEFAULT));

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("UserPassBase64", loginInfo.getUserPassBase64());
			try {  
				// the request body carries only the agency id
				httpPost.setEntity(new ByteArrayEntity(AgancyInfo.AgancyID.getBytes("UTF-8")));
				HttpResponse response = httpClient.execute(httpPost);
				NSResult=EntityUtils.toString(response.getEntity());
			} catch (ConnectTimeoutException e) {
				Log.e("errorWS","WSLoginEx: "+e.toString());
				e.printStackTrace();
				return "myerrorServer";

			} catch (Exception e) {
				Log.e("errorWS","WSLoginEx: "+e.toString());
				e.printStackTrace();
				return "myerror";
			}
			

		} catch (Exception e) {
			Log.e("errorWS","WSLogin: "+e.toString());
			e.printStackTrace();
			return "myerror";
		}
		// Here the body comes back whatever the status code, so callers must tell it apart from
		// the two marker strings.
		return NSResult;

	}
	@Override
	protected String doInBackground(String... params) {
		try {
			// With fewer than two arguments this throws, and the catch below turns that into null.
			return getToken(params[0], params[1]);
		} catch (Exception e) {
				// The inner try only guards the logging call; both paths return null.
				try {
					Log.e("getToken",e.toString());
					return null;
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("getToken",e1.toString());
					return null;
				}
		}

	}
	@Override
	public void onPostExecute(String result) {
	}
	/**
	 * Gson binds the top-level Result key to access_token and Data to the private data field,
	 * which Gson fills by reflection whatever its access modifier.
	 */
	public class AccessToken{
		@SerializedName("Result")
		public String access_token;
		@SerializedName("Data")
	    private TokenDetails data;
		
			public String getAccess_token() {
				return access_token;
			}
			public void setAccess_token(String access_token) {
				this.access_token = access_token;
			}
			public TokenDetails getData() {
				return data;
			}
			public void setData(TokenDetails data) {
				this.data = data;
			}
		

	}
	/**
	 * The fields bind by their exact names. expires_in is a string, so any time arithmetic needs
	 * parsing first.
	 */
	public class TokenDetails {
		private String access_token;
		private String token_type;
		private String expires_in;
		public String getAccess_token() {
			return access_token;
		}
		public void setAccess_token(String access_token) {
			this.access_token = access_token;
		}
		public String getToken_type() {
			return token_type;
		}
		public void setToken_type(String token_type) {
			this.token_type = token_type;
		}
		public String getExpires_in() {
			return expires_in;
		}
		public void setExpires_in(String expires_in) {
			this.expires_in = expires_in;
		}
	}

}
