package android.zalriria.file;

import android.graphics.drawable.Drawable;

/***************************************************************************************************
 * Implement this delegate to receive the results of a FetchImageTask.
 * @Description <BR>
 **************************************************************************************************/
public interface FetchImageDelegate {

	// -----------------------------------------------------------------------------
	/**<BR>
	 * @param    mFetchImageTask
	 * @param    mDrawable
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public abstract void onFetchImageSuccess(final FetchImageTask mFetchImageTask, final Drawable mDrawable);

	// -----------------------------------------------------------------------------
	/**<BR>
	 * @param    mFetchImageTask
	 * @param    mDrawable
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public abstract void onFetchImageError(final FetchImageTask mFetchImageTask, final Drawable mDrawable);
	
	
}
