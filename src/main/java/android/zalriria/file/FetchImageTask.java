package android.zalriria.file;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.commons.lang.ClassUtils;

/***************************************************************************************************
 * This class downloads an image from the server and hands it to the delegate as a Drawable.
 * <P><P>
 * Purpose: When a file name is given, the image is also stored to a local file of the
 * application.
 * <P>
 * 
 **************************************************************************************************/
public class FetchImageTask extends AsyncTask<String, Void, Drawable> {


	// =============================================================================================
	// S E T T I N G S
	// =============================================================================================
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());


	// =============================================================================================
	// P R O T E C T E D
	// =============================================================================================	
	FetchImageDelegate mDelegate;
	Context mContext=null;
	String mFileName;
	String mErrorMsg=null;
	
	
	// =============================================================================================
	// C O N S T R U C T O R S
	// =============================================================================================
	// -----------------------------------------------------------------------------
	/** <BR>
	 * @param    aContext
	 * @param    aFileName
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public FetchImageTask(final Context aContext, final String aFileName) {
		this.mContext = aContext;
		this.mFileName = aFileName;
	}

	// =============================================================================================
	// P U B L I C   M E T H O D S
	// =============================================================================================
	// -----------------------------------------------------------------------------
	/** <BR>
	 * @param    aDelegate
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public void setDelegate(FetchImageDelegate aDelegate) {
		this.mDelegate = aDelegate;
	}
	
	// -----------------------------------------------------------------------------
	/** Encodes the url into a name usable as a local file name.<BR>
	 * @param    url
	 * @return   the encoded name, null on error
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public static String localFilename(final String url) {
		String retval = null;
		try {
			retval = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return retval;
	}
	
	
	// =============================================================================================
	// S U P E R   O V E R R I D E S
	// =============================================================================================
	/***************************************************************************************************
	 * The actual download of the image via a separate thread. 
	 * <BR>
	 * @param    aParams [0] = URL of the image
	 * @return   the image, null on error
	 * @internal	
	 **************************************************************************************************/
	@Override
	protected Drawable doInBackground(String... aParams) {
		Thread.currentThread().setName("FetchImage");
	      try {
	          ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	          ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
	          long mem = mi.availMem;
	         InputStream in = null;
	
	         // Do we save this to a file?
	         if (mFileName != null) {
	
	             // Make sure the URL is valid (contains a proper MIME-type)
	             URL url = new URL(aParams[0]);
	             URLConnection connection = url.openConnection();
	             String contentType = connection.getContentType();
	             int contentLength = connection.getContentLength();
	            
	             // Check if we have enough memory for this image. 
	             if ((long) contentLength * 550 >= mem) {
	                System.gc();
	                Log.d(TAG, "Image is larger than the available memory");
	                mErrorMsg = "Image is larger than the available memory";
	                return null;
	             }
	             
	             // Do we have a contentType back from the URL
	             if (contentType == null) {
	                Log.d(TAG, "URL [" + aParams[0] + "] not reporting contentType");
	                throw new IOException("URL [" + aParams[0] + "] not reporting content type.");
	             }
	             
	             // Only images and html are accepted
	             if (contentType.startsWith("image/") == false && contentType.startsWith("text/html") == false) {
	                Log.d(TAG, "URL [" + aParams[0] + "] is not an image [" + contentType + "]");
	                throw new IOException("URL [" + aParams[0] + "] is not an image.");
	             }
	             
	             // Check the content length
	             if (contentLength == -1) {
	                Log.d(TAG, "URL [" + aParams[0] + "] contains no content [" + contentLength + "]");
	                throw new IOException("URL [" + aParams[0] + "] contains no content.");
	             }
	
	             // Start the download.
	             InputStream raw = connection.getInputStream();
	             InputStream buffer = new BufferedInputStream(raw);
	             byte[] data = new byte[contentLength];
	             int bytesRead = 0;
	             int offset = 0;
	             try {
	                while (offset < contentLength) {
	                   bytesRead = buffer.read(data, offset, data.length - offset);
	                   if (bytesRead == -1)
	                      break;
	                   offset += bytesRead;
	                }
	             } finally {
	                buffer.close();
	             }
		
	             // Check if the file was truncated
	             if (offset != contentLength) {
	                throw new IOException("URL [" + aParams[0] + "] content was truncated.");
	             } 
	             
	             FileOutputStream out = mContext.openFileOutput(localFilename(mFileName), Context.MODE_PRIVATE);
	             try {
	                out.write(data);
	                out.flush();
	             } finally {
	                out.close();
	             }
	
	             in = new ByteArrayInputStream(data);
	
	         } else {    
	            in = (InputStream) new URL(aParams[0]).getContent();
	         }        
	         Drawable d = Drawable.createFromStream(in, "");
	         in.close();
	         return d;
	      } catch (OutOfMemoryError e) {
             Log.d(TAG, "There was a out of memory error retrieving [" + aParams[0] + "]");
             mErrorMsg = "There was a out of memory error retrieving [" + aParams[0] + "]";
	      } catch (FileNotFoundException f) {
	         // A missing image (HTTP 404) is reported as an error, not as a success without one
	         mErrorMsg = "Not found [" + aParams[0] + "]";
	         return null;
	      } catch (Exception e) {
	         mErrorMsg = e.getMessage() + "\nFile [" + mFileName + "]";
	         e.printStackTrace();
	      }
	      return null;
	}

	
	// -----------------------------------------------------------------------------
	/**  <BR>
	 * @param    aResult
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	@Override
	protected void onPostExecute(Drawable aResult) {
		
		super.onPostExecute(aResult);
		if (mErrorMsg == null) {
			if (mDelegate != null) {
				mDelegate.onFetchImageSuccess(this, aResult);
			}
		} else {
			if (mDelegate != null) {
				mDelegate.onFetchImageError(this, aResult);
			}
		}
	}
	
}
