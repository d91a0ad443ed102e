package android.zalriria.file;

/***************************************************************************************************
 * This delegate is the contract between the FetchFileTask and the recipient of the fetched files.
 * @Description <BR>
 **************************************************************************************************/
public interface FetchFileTaskDelegate {

	// =============================================================================================
	// C A L L B A C K S
	// =============================================================================================
	// -----------------------------------------------------------------------------
	/** <BR>
	 * @param    aLocalFileName
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public abstract void onFetchFileTaskSuccess(final String aLocalFileName);


	// -----------------------------------------------------------------------------
	/** <BR>
	 * @param    mErrorMsg
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public abstract void onFetchFileTaskError(final String mErrorMsg);

	
}
