package android.zalriria;

import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.apache.commons.lang.ClassUtils;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Holds one process-wide HttpClient and cookie session in static fields. The fields are replaced
 * on a background thread, so callers read them only after that thread has run. Until then they get
 * the old values or null.
 */
public class HttpAnchor {

	public static HttpClient httpClient;
	
	// Session Caching Attributes ... 
	public static BasicHttpContext mHttpContext;
	public static CookieStore mCookieStore;
	
	// Thread Interface
	public static ThreadSafeClientConnManager mManager;
	public static SchemeRegistry mRegistry;
	public static BasicHttpParams mParams;

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	// --------------------------------------------------------------------------------------
	// ---- External Methods to Start the Thread
	// --------------------------------------------------------------------------------------
	public void start() {
		
		APIAnchorThread apiAnchor = new APIAnchorThread();

		Log.d(TAG, "Starting Anchor Thread Parent [" + Thread.currentThread().getId() + "]  Child [" + apiAnchor.getId() + "]");
		
		// Returns at once. The client is built asynchronously in APIAnchorThread.run().
		apiAnchor.start();
	}
	
	// --------------------------------------------------------------------------------------
	// ---- initCookies
	// --------------------------------------------------------------------------------------
	public void initCookies() {
		
		// Create/Re-set the Session Caching Attributes ...
		mHttpContext = new BasicHttpContext();
		mCookieStore = new BasicCookieStore();
		// "http.cookie-store" is the context attribute HttpClient reads cookies from. Requests
		// must pass mHttpContext to share this store. Each call starts an empty store, which drops
		// the earlier session's cookies.
		mHttpContext.setAttribute("http.cookie-store", mCookieStore);
		
		// Set the Cookie Handler
		CookieHandler.setDefault( new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}
	
	// --------------------------------------------------------------------------------------
	// ---- Background Thread that creates the HttpClient Instance ...
	// --------------------------------------------------------------------------------------
	private class APIAnchorThread extends Thread {
		
		// Constructor    
		public APIAnchorThread () {
		}
		
	    /******************************
	     * Set up the shared HttpClient in the background thread ...
	     ******************************/
	    @Override
	    public void run () {

	        // Set the unique identifier for the thread ...
			Thread.currentThread().setName("API-Anchor");

			Log.i(TAG, "Started API Anchor, httpClient is [" + httpClient + "]");
			
			// Move all generic to static variables
			mParams = new BasicHttpParams();
			mRegistry = new SchemeRegistry();
			
			Log.i(TAG, "Starting API Anchor Thread");
			
			// Dispose of the old connection manager if not yet terminated ...
			if (mManager != null) mManager.shutdown();
			
			// Create a new Connection Manager ...
			mManager = new ThreadSafeClientConnManager(mParams, mRegistry);
			
			// Create the HttpClient Instance ...
			httpClient = new DefaultHttpClient(mManager, mParams);

			/* *********************
			 * Common parameters for all connexions
			 * *********************/
			// Prepare parameters
			HttpProtocolParams.setVersion(mParams, HttpVersion.HTTP_1_1);
			// These params and the registry below are filled after the manager and client were
			// built. They take effect because both were handed these same objects, so setup must
			// finish before the first request.
			HttpProtocolParams.setContentCharset(mParams, "utf-8");

			// Prevent any Expect: 100 Handshaking
			mParams.setBooleanParameter("http.protocol.expect-continue", false);
			
			// Register the supported schemes
			mRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)
			);
			
			// Re-set the Cookie Handling mechanism ...
			initCookies();
	    }    		
	}
	
}
