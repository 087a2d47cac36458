/*
 * Runs HTTP GET and POST requests on AsyncTask background threads through one shared Apache
 * HttpClient and reports results to an HTTPListener. init must run before any request, because
 * executeRequest uses the static client and pref that it sets. Each httpPost or httpGet builds a
 * RequestTask whose constructor picks the request kind: with no body it sends a GET carrying a
 * profile header built from usage counters, a string gives a JSON POST and PostData a form POST.
 * The body is read into a string in the background. onPostExecute then reports success for 2xx
 * codes or failure with the code, where -1 marks an exception, followed by onFinish.
 */
package tormevan.android.anysend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HTTPLoader {

	private static String TAG = "HTTPLoader";
	private static DefaultHttpClient client = null;
	private static SharedPreferences pref;
	
	/**
	 * Only the first call builds the client; later calls do nothing. The thread-safe connection
	 * manager lets concurrent tasks share the client.
	 */
	public static void init(Context context) {
		if(client == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);			
			BasicHttpParams params = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			client = new DefaultHttpClient(cm, params);
			
			// The user agent carries the OS release, the manufacturer and the device name.
			String userAgent = String.format("AnySend/1.0 (Android %s) (%s %s) AnySend_Android/1.0"
												, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.DEVICE);
			HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
			Log.v("USERAGENT", userAgent);
		}
	}
	
	/**
	 * Form fields for a POST, sent URL-encoded.
	 */
	static class PostData {
		
		public List<NameValuePair> nameValuePairs;
		
		public PostData() {
			this.nameValuePairs = new ArrayList<NameValuePair>();
		}
		
		public void add(String name, String content) {
			this.nameValuePairs.add(new BasicNameValuePair(name, content));
		}
	}
	
	public static void httpPost(String requestUrl, PostData data, HTTPListener listener) {	
		RequestTask task = new RequestTask(data, listener);
		task.execute(requestUrl);	
	}
	
	public static void httpPost(String requestUrl, String data, HTTPListener listener) {	
		RequestTask task = new RequestTask(data, listener);
		task.execute(requestUrl);	
	}
	
	public static void httpGet(String requestUrl, HTTPListener listener) {
		RequestTask task = new RequestTask(listener);
		task.execute(requestUrl);
	}
	
	private static class RequestTask extends AsyncTask<String, Void, String> {

    	PostData data = null;
    	String content = null;
    	private HTTPListener listener;
    	/**
    	 * Set on the background thread in executeRequest and read in onPostExecute, which
    	 * AsyncTask runs after doInBackground returns.
    	 */
    	private int statusCode;
    	
    	public RequestTask(HTTPListener listener) {
    		this.listener = listener;
    	}
    	
    	public RequestTask(PostData data, HTTPListener listener) {
    		this.listener = listener;
    		this.data = data;
    	}
    	
    	public RequestTask(String content, HTTPListener listener) {
    		this.listener = listener;
    		this.content = content;
    	}
    	
		@Override
		protected String doInBackground(String... urls) {
			// Only the first URL passed to execute is used.
			return executeRequest(urls[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A 2xx code goes to onSuccess with the body; any other code, such as 404 or -1 after
			// an exception, goes to onFailure. onFinish follows either, and a null listener gets
			// no call.
			if(this.listener != null) {
				if(this.statusCode >= 200 && this.statusCode < 300)
					this.listener.onSuccess(result, this.statusCode);
				else
					this.listener.onFailure(this.statusCode);
				this.listener.onFinish();
			}
		}
		
		/**
		 * Returns the body with each line, the last one included, followed by the platform line
		 * separator; after an exception it returns whatever was read before it.
		 */
		public String executeRequest(String url) {

			BufferedReader in = null;

			StringBuffer sb = new StringBuffer("");
			
			Log.v(TAG, "Started");

			try {

				HttpUriRequest req;
				if(this.data == null && this.content == null) {
					HttpGet get = new HttpGet();
					get.setURI(new URI(url));
					JSONObject obj = new JSONObject();
					// Counters missing from preferences are sent as 0.
					obj.put("nb_starts", pref.getInt("pref_nb_starts", 0));
					obj.put("files_received", pref.getInt("pref_files_received", 0));
					obj.put("files_sent", pref.getInt("pref_files_sent", 0));
					JSONObject objPrincipals = new JSONObject();
					objPrincipals.put("count", obj);
					String value = objPrincipals.toString();
					// The header value is a JSON object whose count member holds the three
					// counters.
					get.setHeader("X-User-Profile", value);
					Log.v("UserProfile", value);
					req = get;
				} else {
					HttpPost post = new HttpPost(url);
					// A string body takes precedence over form data. It is JSON in UTF-8; form
					// data keeps the type of its own entity.
					if(this.content != null) {
						post.setHeader("Content-Type", "application/json");
						post.setEntity(new StringEntity(this.content, "UTF-8"));
					} else {
						post.setEntity(new UrlEncodedFormEntity(this.data.nameValuePairs));
					}
					req = post;
				}
				HttpResponse response = client.execute(req);
				this.statusCode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream is = entity.getContent();

					// The reader uses the platform default charset, not one taken from the
					// response.
					InputStreamReader inreader = new InputStreamReader(is);
					in = new BufferedReader(inreader);

					String NL = System.getProperty("line.separator");
					String line = "";
					while ((line = in.readLine()) != null) {
						sb.append(line + NL);
					}
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();	
				// -1 lies outside 200 to 299, so onPostExecute reports it through onFailure.
				this.statusCode = -1;
			} finally {
				// Closing again in finally covers an exception in mid-read; closing an already
				// closed BufferedReader has no effect.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			Log.v(TAG, "response " + sb.toString());
			
			return sb.toString();
		}
	}
}
