package android.zalriria.api;

import android.net.Uri;
import android.os.AsyncTask;
import android.zalriria.HttpAnchor;
import android.zalriria.SSLClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.lang.ClassUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/***************************************************************************************************
 * The Task is the class which is used by an Activity (delegate) to send off server
 * API requests (POST or GET) which are using the JSON encoding.
 **************************************************************************************************/
public class ApiRequestTask <Context> extends AsyncTask<Object, Void, String> {
	// =============================================================================================
	// D E C L A R A T I O N S
	// =============================================================================================
    private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	public static boolean DEBUG = false;
	
	// -----------------------------------------------------------------------------
	// Protected
	// -----------------------------------------------------------------------------
	ApiRequestDelegate mDelegate;
	Context mContext = null;
	HttpResponse httpResponse = null;
	
	public ApiRequestTask(Context aContext) {
		this.mContext = aContext;
	}
	
	// =============================================================================================
	// P U B L I C   M E T H O D S
	// =============================================================================================
	// -----------------------------------------------------------------------------
	/**Set the delegate who will receive the execute() callbacks.<BR>
	 * @param    aDelegate
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public void setDelegate(ApiRequestDelegate aDelegate) {
		this.mDelegate = aDelegate;
	}	
	
	
	// =============================================================================================
	// S U P E R   O V E R R I D E S
	// =============================================================================================
	// -----------------------------------------------------------------------------
	/** Called from within super.execute() to perform the task in background.<BR>
	 * The parameters are used as follows:
	 * [0] = URL; [1] = GET|POST; then either [2] = JSON and [3] = JSON string (POST only),
	 * or key/value params starting at [2].
	 * @param    aParams
	 * @return  raw JSON result.
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	@Override
	public String doInBackground(Object... aParams) {
		Thread.currentThread().setName("ServerAPI");
		try {

			HttpRequestBase httpRequest=null;

	         // =============================================================================================
	         // Build the server request
	         // =============================================================================================
	         String URL_STRING = aParams[0].toString();
	
	         // If this is a POST request, then..
	         if (aParams[1].toString().equalsIgnoreCase("POST")) {
	
	            httpRequest = new HttpPost(URL_STRING);
	
	            // If using a JSON string as the post, then build the entity accordingly
	            //   $(0) - URL
	            //   $(1) - POST
	            //   $(2) - JSON
	            //   $(3) - JSON string
	            if (aParams[2].toString().equalsIgnoreCase("JSON")) {
	               // Wrap the JSON string into the body
	               StringEntity se = new StringEntity(aParams[3].toString(), "UTF-8");
	               se.setContentType("application/json");

	               // Attach the body to the request
	               ((HttpPost)httpRequest).setEntity(se);	
	               
	               
	            } 
	            
	            // Otherwise, send the key/value params as a url-encoded form
	            else {
	
	               // Build the parameters. We add one extra for the format=JSON
	               List <NameValuePair> params = new ArrayList<NameValuePair>(aParams.length/2-1);
	               params.add(new BasicNameValuePair("format", "json"));
	               for (int x=2; x<aParams.length-1; x+=2) {
	                  if (DEBUG) {
	                     final String KEY    = aParams[x]==null? "NULL" : aParams[x].toString();
	                     final String VALUE  = aParams[x+1]==null? "NULL" : aParams[x+1].toString();
	                     Log.d(TAG, "PARAM = [" + KEY + "] ::: [" + VALUE + "]");
	                  }
	                  params.add(new BasicNameValuePair(aParams[x]==null? null : aParams[x].toString() , aParams[x+1]==null? null : aParams[x+1].toString()));
	               }

	               // Post the parameters to the server 
	               ((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(params));
	               
	            }
	         }
	
	         // If this is a GET, then add the parameters to the query string
	         if (aParams[1].toString().equalsIgnoreCase("GET")) {

	        	 
	        	 // Do all of the parameters
	 	        Uri.Builder uri_builder = Uri.parse(URL_STRING).buildUpon();
	 	        uri_builder.appendQueryParameter("format", "json");
	 	        for (int x=2; x<aParams.length-1; x+=2) {
                  if (DEBUG)  Log.d(TAG, "PARAM = " + aParams[x] + " ::: " + aParams[x+1]);
	 	           uri_builder.appendQueryParameter(aParams[x].toString(), aParams[x+1].toString());
	 	        }

	 	        
		 		       
	            // Build the final URL and the request
		        URL_STRING = uri_builder.build().toString();
	            httpRequest = new HttpGet(URL_STRING);
	
	         }
	
	         // Get the shared HTTP client
	         HttpClient httpClient = HttpAnchor.httpClient;

	         if (URL_STRING != null) {

	            // If we got an HTTPS url then convert the client into one which supports SSL
	            if (httpClient != null && httpRequest.getURI().getScheme().equalsIgnoreCase("https")) {
	               Log.d(TAG, "~~~~~~~ Using SSL");
	               SSLClient sslClient = new SSLClient();
	               httpClient = sslClient.convert(HttpAnchor.httpClient);
	            }
	
	            if (httpClient == null) {
                  Log.e(TAG, "Could not get an HTTP or HTTPS socket");
	               return null;
	            }
	
	            // Execute the request, with the shared HTTP context if there is one
	            if (HttpAnchor.mHttpContext != null) {
	               httpResponse = httpClient.execute(httpRequest, HttpAnchor.mHttpContext);
	            } else {
	               httpResponse = httpClient.execute(httpRequest);
	            }

	            // Now process the server response, and if thrown an error, we will catch it and go to the exception code
	            return processResponse();
	            
	         } else {
	            Log.e(TAG, "URL for request is null");
	            return null;
	         }

	      } catch (ClientProtocolException e) {
	         e.printStackTrace();
	      } catch (SSLPeerUnverifiedException exception) {
	         Log.v(TAG, "~~~~~~~ SSLPeerUnverified");
	         return processResponse();
	      } catch (IOException e) {
               Log.d(TAG, "IOException " + e.toString());
	         e.printStackTrace();

	      }
   
      Log.e(TAG, "~~~~~~~~~~~~  API Task is returning NULL");
      return null;

	}

	/**
	 * Reads the body of a successful (200) response.
	 * @return   the body as a string, null if there was no response or it was not successful
	 * @internal	
	 */
	private String processResponse() {
	   ByteArrayOutputStream content = null;

	      // If no response back from the server, then treat as null
	      if (httpResponse != null) {

	         StatusLine statusLine = httpResponse.getStatusLine();

	         // The request was processed properly
	         if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
	            content = new ByteArrayOutputStream();
	            try {
	               httpResponse.getEntity().writeTo(content);
	            } catch (IOException e) {
	               Log.e(TAG, "IOException reading response body " + e.toString());
	               return null;
	            } finally {
	               try {
	                  content.close();
	               } catch (IOException e) {
	               }
	            }
	         } else {
	            //Closes the connection.
	            try {
	               httpResponse.getEntity().getContent().close();
                  Log.e(TAG, "Server Comm Error [" + statusLine.getReasonPhrase() + "]");
	               throw new IOException(statusLine.getReasonPhrase());
	            } catch (IOException e) {

	            }
	         }
	      }
	      
	      return content != null? content.toString() : null;
	      
	}

	   

	// -----------------------------------------------------------------------------
	/**The result of the async doInBackground() task is made available to the delegate and then returned to
	 * the delegate via the onApiRequestResult() callback.
	 * @param    aResult
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	@Override
	protected void onPostExecute(String aResult) {
		String json = aResult;
		try {
			if (mDelegate != null) {
				mDelegate.onApiRequestResult(this, json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onPostExecute(aResult);
	}
	

}
