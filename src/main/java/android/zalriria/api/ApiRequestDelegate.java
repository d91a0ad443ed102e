package android.zalriria.api;

/***************************************************************************************************
 * This delegate is the contract between the ApiRequestTask and the recipient of the responses from
 * the server. 
 * @Description <BR>
 **************************************************************************************************/
public interface ApiRequestDelegate {

	// =============================================================================================
	// D E L E G A T E S
	// =============================================================================================
	// -----------------------------------------------------------------------------
	/** <BR>
	 * @param    json
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public abstract void onApiRequestResult(ApiRequestTask task, String json);

	// -----------------------------------------------------------------------------
	/** <BR>
	 * @param    json
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public abstract void onApiErrorResult(ApiRequestTask task, String json);
}
