/*
 * Reads a raw resource as text and returns it with every line ended by a newline. The constructor
 * writes the context and resource id into static fields that fetch() reads. So fetch() uses
 * whichever instance was constructed last, and calling it before any construction throws on the
 * null context.
 */
package android.zalriria;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.ClassUtils;

public class StringResourceReader {

	// --------------------------------------------------------------------
	// ----- Local Variables
	// --------------------------------------------------------------------
	static Context mContext = null;
	static int mResId = 0;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	// --------------------------------------------------------------------
	// -- Constructor
	// --------------------------------------------------------------------
	public StringResourceReader(Context aContext, int resId) {
	
		mContext = aContext;
		mResId = resId;
	}
	
	// --------------------------------------------------------------------
	// -- Reader, returns read in string
	// --------------------------------------------------------------------
	public static String fetch() {
	
		String s = null;
				
	    StringBuilder body = new StringBuilder();
	    BufferedReader mBuffer;
		InputStream mStream = null;
		InputStreamReader mReader;

	    try {
	    	
			// A missing id throws Resources.NotFoundException, which is handled below with a toast
			// and a null return.
			mStream = mContext.getResources().openRawResource(mResId);
			// No charset is given, so the platform default is used, which is UTF-8 on Android.
			mReader = new InputStreamReader(mStream);
			mBuffer = new BufferedReader(mReader);
	    
	        String nextLine;
	        while ((nextLine = mBuffer.readLine()) != null) {
	            body.append(nextLine);
	            // readLine strips terminators, so CRLF lines come back ending in a plain newline,
	            // and a last line without a newline gains one; for example, "a\r\nb" yields
	            // "a\nb\n".
	            body.append('\n');
	        }

	    } catch (IOException e) {
	    	
	        Toast.makeText(mContext, "Cannot read string resource [" + e + "]", Toast.LENGTH_LONG).show();
	        // Errors show a long toast with the exception text and return null, so callers must
	        // handle null; an empty resource returns an empty string instead.
	        return null;

	    } catch (Resources.NotFoundException e) {
	    	
	    	Toast.makeText(mContext, "Cannot read string resource [" + e + "]", Toast.LENGTH_LONG).show();
	    	return null;
	    } finally {
	    	// Closing the raw stream is enough for the wrapping readers, and this runs before
	    	// either early return completes.
	    	if (mStream != null) {
	    		try { mStream.close(); } catch (IOException e) { }
	    	}
	    }

	    s =body.toString();
	    
	    return s;
	}

}
