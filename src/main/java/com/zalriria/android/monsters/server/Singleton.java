/*
 * Sends requests to the server API and turns the replies into calls on a
 * ServerSessionSingletonDelegate. Most public actions first check their preconditions
 * (initialization, credentials, network). Each then records the running function in
 * mCurrentFunction and creates a fresh ApiRequestTask through setupTask, and a private worker
 * issues one request made of a URL, a method and key/value pairs. The task reports back through
 * onApiRequestResult or onApiErrorResult, which choose the follow-up by mCurrentFunction, store
 * tokens, ids and URLs in Preferences, and usually clear mIsWorking. Because mCurrentFunction and
 * mTask are shared by every action, a request should finish, for example via awaitCompletion,
 * before another starts.
 */
package com.zalriria.android.monsters.server;

import android.content.Context;
import android.content.Intent;
import android.zalriria.api.ApiRequestDelegate;
import android.zalriria.api.ApiRequestTask;
import android.util.Log;
import android.widget.Toast;

import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.report.PageViewHandler;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.child.Child;
import com.zalriria.common.child.ChildVector;
import com.zalriria.common.photo.PhotoBucket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**********************************************************************************
 * An generalized interface into the servers API
 ***********************************************************************************/
public class Singleton implements ApiRequestDelegate {
  /**
   * Function codes: the running one is kept in mCurrentFunction, chooses the branch in
   * onApiRequestResult, and is passed back to the delegate's onSuccess so it can tell which
   * request finished.
   */
  final public static int			        FUNCTION_REMOTE_CONFIG = 0;
  final public static int			        FUNCTION_CREATE_ACCOUNT = 1;
  final public static int			        FUNCTION_LOGIN = 2;
  final public static int			        FUNCTION_FETCH_CHILDREN = 3;
  final public static int			        FUNCTION_ADD_CHILD = 4;
  final public static int			        FUNCTION_UPDATE_CHILD = 5;
  final public static int			        FUNCTION_DELETE_CHILD = 6;
  final public static int			        FUNCTION_CREATE_ACCOUNT_SYNC = 7;
  /**
   * DEBUG gates the verbose logs, including those that print usernames, URLs and full server
   * responses; being a mutable static, it applies to every instance at once.
   */
  final public static int			        FUNCTION_DELETE_ACCOUNT = 8;	public static boolean DEBUG = false;
  final public static int			        FUNCTION_FETCH_PHOTO_FEED = 9;
  final public static int			        FUNCTION_RATE_PHOTO = 10;
  final public static int			        FUNCTION_MARK_PHOTO_VIEWED = 11;
  final public static int			        FUNCTION_AUTOCOMPLETE_TERMS = 12;
  final public static int			        FUNCTION_SEARCH = 13;
  final public static int			        FUNCTION_PLAYPACK_COLLECTIONS = 14;
  final public static int			        FUNCTION_PLAYPACK_DEMO_CONTENTS = 15;
  final public static int			        FUNCTION_PINNING = 16;
  /**
   * Page-view sending has its own code because onApiRequestResult handles it before the delegate
   * check, so it completes even when no delegate is set.
   */
  final public static int		           FUNCTION_SEND_PAGE_VIEWS = 100;
  /**
   * Static, so it is shared by all instances. It is set when a photo feed request is dispatched
   * and read back in onApiRequestResult, both to name the stored bucket and, parsed as an Integer,
   * as the value reported to the delegate.
   */
  private static String mPhotoBucketId;
  private final String TAG = "DEBUG -- "+ ClassUtils.getShortClassName(getClass());
  /**
   * Starts as remote config and is rewritten by each action before its task is created, so that
   * the reply is routed to the matching follow-up.
   */
  private int 					   mCurrentFunction = FUNCTION_REMOTE_CONFIG;
  private Preferences       	mPrefs = null;
  private Context			       mContext=null;
  private ServerSessionSingletonDelegate	mDelegate = null;
  private ApiRequestTask 		mTask=null;
  /**
   * True from setupTask until a result or error callback clears it; awaitCompletion polls it.
   */
  private boolean 				 mIsWorking =  false;
  /**
   * Set by the constructor, and again after remote config or account creation succeed; preflight
   * and checkLoggedIn refuse to start work while it is false.
   */
  private boolean				    mIsInitialized =  false;
  /**
   * Child given to updateChild, kept so that after the delete reply the same record can be added
   * again.
   */
  private Child 					  mChild = null;
  /**********************************************************************************
   * Generic constructor
   * <p>
   * <br><b>Parameters:</b><br>
   *   @param aContext: the calling context
   ***********************************************************************************/
  public Singleton (Context aContext) {
    // Preferences is built from this context, so the context must be usable before any action
    // runs.
    mContext=aContext;
    mPrefs = new Preferences(mContext);
    mIsInitialized = true;
  }

  /**
   * Fetches the server config. The stored username and password are needed only to pass preflight,
   * which also requires a delegate. Returns true once the request is dispatched; the new base URL
   * is stored later by followUpRemoteConfig.
   */
  public boolean remoteConfig() {
    boolean ok = false;
    String uid = mPrefs.getUsername();
    String pw = mPrefs.plainTextPassword();
    if (preflight(uid, pw) && checkNetwork()) {
      mCurrentFunction = FUNCTION_REMOTE_CONFIG;
      if (setupTask()) {
        Log.d(TAG, "Starting the Remote Config Worker");
        remoteConfigWorker();
        Log.d(TAG, "Remote Config Worker Completed");
        ok = true;
      }
    }
    return ok;
  }
  /**
   * Logs in with the stored username and plain-text password; the token and user id are saved by
   * followUpLogin when the reply arrives.
   */
  public boolean login() {
    boolean ok = false;
    String uid = mPrefs.getUsername();
    String pw = mPrefs.plainTextPassword();
    if (preflight(uid, pw) && checkNetwork()) {
      mCurrentFunction = FUNCTION_LOGIN;
      if (setupTask()) {
        Log.d(TAG, "Starting the Login Worker");
        loginWorker(uid,pw);
        Log.d(TAG, "Loging Worker Completed");
        ok = true;
      }
    }
    return ok;
  }

  /**
   * Creates an account. Unlike login, it takes the credentials as arguments, and
   * createAccountWorker saves them into preferences before sending.
   */
  public boolean createAccount(String email,String pw) {
    boolean ok = false;
    if (preflight(email, pw) && checkNetwork()) {
      mCurrentFunction = FUNCTION_CREATE_ACCOUNT;
      if (setupTask()) {
        Log.d(TAG, "Starting the Account Creator Worker");
        // The referrer is set in preferences before the request, while the request body itself
        // sends an empty referrer.
        mPrefs.referrer("studio-example");
        createAccountWorker(email,pw);
        Log.d(TAG, "Account Creator Worker Completed");
        ok = true;
      }
    }
    return ok;
  }

  /**
   * Syncs account creation using the stored xid, site and username. It skips preflight, so no
   * delegate check happens here.
   */
  public boolean createAccountSync() {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      Log.v(TAG, "Fetching children");
      mCurrentFunction = FUNCTION_CREATE_ACCOUNT_SYNC;
      if (setupTask()) {
        Log.d(TAG, "Starting the Create Account (Sync) Worker");
        createAccountSyncWorker();
        Log.d(TAG, "Create Account (Sync) Worker Completed");
        ok = true;
      }
    }
    return ok;
  }

  public boolean deleteAccount() {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      if (DEBUG) Log.v(TAG, "Deleting Account [" + mPrefs.getUsername() + "]");
      mCurrentFunction = FUNCTION_DELETE_ACCOUNT;
      if (setupTask()) {
        Log.d(TAG, "Starting the Delete Account Worker");
        deleteAccountWorker();
        Log.d(TAG, "Delete Account Worker Completed");
        ok = true;
      }
    }
    return ok;
  }

  public boolean fetchChildren() {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      Log.v(TAG, "Fetching children");
      mCurrentFunction = FUNCTION_FETCH_CHILDREN;
      if (setupTask()) {
        Log.d(TAG, "Starting the Children Fetcher Worker");
        fetchChildrenWorker();
        Log.d(TAG, "Children Fetcher Worker Completed");
        ok = true;
      }
    }
    return ok;
  }
  /**
   * Returns false without a request if the child is null, the network is down or the task cannot
   * be set up. Returns true only if the worker could URL-encode the fields and dispatched the
   * request.
   */
  public boolean addNewChild (Child aChild) {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      if (aChild == null) Log.e(TAG, "Cannot add child, the record is null");
      else {
        Log.v(TAG, "Adding Child");
        mCurrentFunction = FUNCTION_ADD_CHILD;
        if (setupTask()) {
          Log.d(TAG, "Starting the Add Child Worker");
          if (addChildWorker(aChild)){
	           Log.d(TAG, "Add Child Worker Completed");
	           ok = true;
	          }
        }
      }
    }
    return ok;
  }
  /**
   * Used after an update: the child stored by updateChild is sent again as a new child.
   */
  public boolean reAddChild () {
    boolean ok;
    if (mChild == null) {
      Log.e(TAG, "Lost track of what child we were updating, cannot add a null");
      ok = false;
    } else ok = addNewChild(mChild);
    return ok;
  }

  public boolean deleteChild (Child aChild) {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      if (aChild == null) Log.e(TAG, "Cannot delete child, the record is null");
      else {
        // A null or empty child id stops here, so the request never carries a blank childId.
        if (aChild.childId() == null || aChild.childId().length() < 1) Log.e(TAG, "Invalid or null child id, cannot modify");
        else {
          Log.v(TAG, "Deleting Child");
          if (DEBUG) Log.v(TAG, "  Base URL is [" + mPrefs.activeBaseUrl() + "]");
          mCurrentFunction = FUNCTION_DELETE_CHILD;
          if (setupTask()) {
            Log.d(TAG, "Starting the Delete Child Worker");
            if (deleteChildWorker(aChild)){
             Log.d(TAG, "Delete Child Worker Completed");
             ok = true;
            }
          }
        }
      }
    }
    return ok;
  }

  /**
   * An update takes two requests. This one deletes the child under FUNCTION_UPDATE_CHILD, and when
   * that succeeds onApiRequestResult calls reAddChild to add the stored record again. mChild is
   * set before the checks, so reAddChild has it even when this call fails.
   */
  public boolean updateChild (Child aChild) {
    boolean ok = false;
    mChild = aChild;
    if (checkNetwork() && checkLoggedIn()) {
      if (aChild == null) Log.e(TAG, "Cannot update child, the record is null");
      else {
        if (DEBUG) Log.v(TAG, "Updating Child [" + aChild.name() + "]");
        mCurrentFunction = FUNCTION_UPDATE_CHILD;
        if (setupTask()) {
          Log.d(TAG, "Starting the Delete Child Worker");
          if (DEBUG) Log.v(TAG, "  Base URL is [" + mPrefs.activeBaseUrl() + "]");
          if (deleteChildWorker(aChild)){
           Log.d(TAG, "Delete Child Worker Completed");
           ok = true;
          }
        }
      }
    }
    return ok;
  }

  /**
   * Both ids must be non-empty. feed_id is stored as the bucket id only after dispatch and is
   * later parsed as an Integer, so it needs to be a decimal number string.
   */
  public boolean fetchPhotoFeed (String media_id,String feed_id) {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      if (media_id == null || media_id.length() < 1 || feed_id == null || feed_id.length() < 1) Log.e(TAG, "Cannot update child, the record is null");
      else {
        if (DEBUG) Log.v(TAG, "Fetching Photo Feed [" + media_id + "]  ["+feed_id+"]");
        mCurrentFunction = FUNCTION_FETCH_PHOTO_FEED;
        if (setupTask()) {
          Log.d(TAG, "Starting the Fetching Photo Feed Worker");
          if (fetchPhotoFeedWorker(media_id,feed_id)){
           mPhotoBucketId = feed_id;
           Log.d(TAG, "Fetching Photo Feed Completed");
           ok = true;
          }
        }
      }
    }
    return ok;
  }

  /**
   * Sends the locally recorded page views; the reply is handled by followUpSendPageViews rather
   * than by the delegate.
   */
  public boolean sendPageViews () {
    boolean ok=false;
    if (checkNetwork() && checkLoggedIn()) {
        if (DEBUG) Log.v(TAG, "Sending Page Views");
        mCurrentFunction = FUNCTION_SEND_PAGE_VIEWS;
        if (setupTask()) {
          Log.d(TAG, "Starting the Page Views Worker");
          if (sendPageViewsWorker()){
           Log.d(TAG, "Page Views  Completed");
           ok = true;
          }
        }
       }
    return ok;
  }
  public boolean ratePhoto(int mediaId,int rating) {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      mCurrentFunction = FUNCTION_RATE_PHOTO;
      if (setupTask()) {
        Log.d(TAG, "Starting the Rate Photo Worker");
        if (ratePhotoWorker(mediaId,rating)) {
          Log.d(TAG, "Rate Photo Completed");
          ok = true;
        }
      }
    }
    return ok;
  }

  public boolean markPhotoViewed(int mediaId) {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      mCurrentFunction = FUNCTION_MARK_PHOTO_VIEWED;
      if (setupTask()) {
        Log.d(TAG, "Starting the Mark Photo Viewed Worker");
        if (markPhotoViewedWorker(mediaId)) {
          Log.d(TAG, "Mark Photo Viewed Completed");
          ok = true;
        }
      }
    }
    return ok;
  }

  /**
   * Pins or unpins a media item: status 0 unpins, and any other value pins at a position. A null
   * playpack is sent as "0".
   */
  public boolean setPinning(String playpack, String id, int status, int position) {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      mCurrentFunction = FUNCTION_PINNING;
      if (setupTask()) {
        Log.d(TAG, "Starting the Pinning Media Worker");
        // When the playground's page vector exists, the slot number becomes an absolute position:
        // on page 2, slot 3 becomes 3 + 2*6 = 15.
        if(PlaygroundActivity.mPageVector!=null) {
           Log.d(TAG,"Current Playground Page ["+ PlaygroundActivity.mPageVector.currentPage()+"]" );
           // six slots per playground page
           position += PlaygroundActivity.mPageVector.currentPage() * 6;
        }
        if(playpack == null) {playpack = "0";}
        if(status == 0) {if (unPinMediaWorker(playpack, id, status)) {
          Log.d(TAG, "Pinning meida Completed");
          ok = true;
        }
        } else {
          if (pinMediaWorker(playpack, id, status, position)) {
          Log.d(TAG, "Pinning meida Completed");
          ok = true;
        }
        }
      }
    }
    return ok;
  }

  private boolean pinMediaWorker(String playpack,String id, int status, int position) {
      Log.v(TAG, "~~~~~Pinning Media~~~~~");
      // The absolute position is sent for pinning. Status itself is not sent; it only chooses
      // between pin and unpin.
      mTask.execute (mPrefs.activeBaseUrl() + "/pin_media", "GET", "userId",mPrefs.currentUserId(), "childId", mPrefs.currentChildId(), "platform", mContext.getResources().getString(R.string._platformId),"playpackId",playpack,"mediaId",id,"position", position);
      return true;
  }
  private boolean unPinMediaWorker(String playpack,String id, int status) {
      Log.v(TAG, "~~~~~Unpinning Media~~~~~");
      // Unpinning sends no position, only the playpack and media ids.
      mTask.execute (mPrefs.activeBaseUrl() + "/unpin_media", "GET", "userId",mPrefs.currentUserId(), "childId", mPrefs.currentChildId(), "platform", mContext.getResources().getString(R.string._platformId),"playpackId",playpack,"mediaId",id,"format", "json");
      return true;
  }

  /**
   * The terms reach the delegate's onSuccess as raw JSON.
   */
  public boolean getAutocompleteTerms() {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      mCurrentFunction = FUNCTION_AUTOCOMPLETE_TERMS;
      if (setupTask()) {
        if (getAutoCompleteTermsWorker()) {
          ok = true;
        }
      }
    }
    return ok;
  }

  public boolean getPlaypackCollections() {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      mCurrentFunction = FUNCTION_PLAYPACK_COLLECTIONS;
      if (setupTask()) {
        if (getPlaypackCollectionsWorker()) {
          ok = true;
        }
      }
    }
    return ok;
  }

  /**
   * Fetches the contents of one playpack, sent as playpack_id; the reply JSON goes to the delegate
   * unchanged.
   */
  public boolean getPlaypackDemoContent(String id) {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      mCurrentFunction = FUNCTION_PLAYPACK_DEMO_CONTENTS;
      if (setupTask()) {
        if (getPlaypackDemoContentsWorker(id)) {
          ok = true;
        }
      }
    }
    return ok;
  }

  public boolean getSearchResults(String term) {
    boolean ok = false;
    if (checkNetwork() && checkLoggedIn()) {
      mCurrentFunction = FUNCTION_SEARCH;
      if (setupTask()) {
        if (getSearchResultsWorker(term)) {
          ok = true;
        }
      }
    }
    return ok;
  }

  private void remoteConfigWorker(){
     if (DEBUG) Log.v(TAG,	"Requesting remote config on thread ["+Thread.currentThread().getId()+"]");
     // Sends the platform id from resources and the app version. The reply holds the base URL that
     // every later request uses.
     mTask.execute (mPrefs.activeBaseUrl()+ "/sync", "GET", "platformId",mContext.getResources().getString(R.string._platformId), "version", mPrefs.versionName());
  }

  private void createAccountWorker(String email,String pw){
    if (DEBUG) Log.v(TAG, "Creating Account ["+email+"]");
    // The credentials are saved before sending, so they stay stored even if the server rejects the
    // account.
    if (mPrefs != null) {
        mPrefs.saveUsername(email);
        mPrefs.password(pw);
    }
    // The password is sent twice, as reg_password and confirm_password; the parent's birth month
    // and year come from preferences.
    mTask.execute (mPrefs.activeBaseUrl()+ "/create_account_dob", "POST",
        "email",email,"reg_password",pw, "platformId",mContext.getResources().getString(R.string._platformId),"confirm_password",pw, "month",mPrefs.parentMonth(), "year", mPrefs.parentYear(), "referrer", "", "format","json");
  }

  private void createAccountSyncWorker(){
    if (DEBUG) {
        Log.v(TAG, "Create Account (Sync) [" + mPrefs.getUsername() + "]");
        Log.v(TAG, "  Base URL is [" + mPrefs.activeBaseUrl() + "]");
    }
    mTask.execute (mPrefs.activeBaseUrl()+ "/sync_create_account", "POST",
        "xid",mPrefs.xid(),"site",mPrefs.site(),"email", mPrefs.getUsername(), "format", "json");
  }

  private void deleteAccountWorker(){
    if (DEBUG) Log.v(TAG, "Deleting Account ["+mPrefs.getUsername()+"]");
    // Deleting the account sends the login token together with the plain-text password.
    mTask.execute (mPrefs.activeBaseUrl()+ "/delete_account", "POST",
        "hash",mPrefs.loginToken(),"email",mPrefs.getUsername(), "password", mPrefs.plainTextPassword(), "format","json");
  }
  private void loginWorker(String uid,String pw){
     if (DEBUG) Log.v(TAG,	"Loggin in ["+uid+"]");
     mTask.execute (mPrefs.activeBaseUrl()+ "/login", "POST",
         "login",uid,"password", pw, "platformId",mContext.getResources().getString(R.string._platformId), "format","json");
  }
  private void fetchChildrenWorker(){
    if (DEBUG) Log.v(TAG,	"Fetching Children ["+mPrefs.getUsername()+"]");
    // Sends only the format; no account is named among the parameters.
    mTask.execute (mPrefs.activeBaseUrl()+ "/get_children", "GET", "format","json");
  }

  private boolean addChildWorker (Child aChild){
    boolean ok = true;
    if (DEBUG) Log.v(TAG, "Adding Child ["+aChild.name()+"]");
    try {
        // Name, gender and image path are URL-encoded as UTF-8 before being handed to the task;
        // dob and the numeric fastFill are passed as they are.
        mTask.execute (mPrefs.activeBaseUrl()+ "/child_add", "POST",
            "childName",URLEncoder.encode(aChild.name(),"utf-8"),
            "gender",URLEncoder.encode(aChild.gender(),"utf-8"),
            "dob", aChild.dob(),
            "childimage",URLEncoder.encode(aChild.profile_image().full_image_path(),"utf-8"),
            "fastFill", 1,
            "platformId",mContext.getResources().getString(R.string._platformId),
            "format","json");
      }
    catch (UnsupportedEncodingException e){
      // An encoding failure means nothing was sent, and the caller reports false.
      Log.e(TAG, "Could not URL encode one of the arguments ["+e+"]");
      ok = false;
    }
    return ok;
  }

  private boolean deleteChildWorker (Child aChild){
    boolean ok = true;
    if (DEBUG) Log.v(TAG, "Deleting Child ["+aChild.name()+"] ["+ aChild.childId()+"]");
    try {
        mTask.execute (mPrefs.activeBaseUrl()+ "/child_delete", "POST",
            "hash", 		        mPrefs.loginToken(),
            "childId",		URLEncoder.encode(aChild.childId(),"utf-8"),
            "format","json"
        );
      }
    catch (UnsupportedEncodingException e){
      Log.e(TAG, "Could not URL encode one of the arguments ["+e+"]");
      ok = false;
    }
    return ok;
  }

  private boolean fetchPhotoFeedWorker (String media_id,String feed_id){
      // A media_id containing "-1", such as "-1", asks for the default feed with only the user and
      // child ids. Otherwise both the feed id and the basket id go to the server.
      if(media_id.contains("-1")) {
          mTask.execute(mPrefs.activeBaseUrl() + "/media_feed", "GET", "userId", mPrefs.currentUserId(), "childId", mPrefs.currentChildId(), "format", "json");
      } else {
          mTask.execute(mPrefs.activeBaseUrl() + "/media_feed", "GET", "userId", mPrefs.currentUserId(), "childId", mPrefs.currentChildId(), "feedId", media_id, "photobasket_id", feed_id, "format", "json");
      }
      return true;
  }

  /**
   * Sends all stored page views up to the newest id. With none stored, it closes the handler and
   * returns true without a request.
   */
  private boolean sendPageViewsWorker() {
      boolean ok =true;
      PageViewHandler pvh = new PageViewHandler(mContext);
      if (pvh.count() < 1) {pvh.close();}
      else {int lastId = pvh.lastViewId();
      // The last id is saved before sending. On success, followUpSendPageViews then deletes
      // exactly the views that were sent, and views recorded in the meantime stay.
      mPrefs.lastViewId(lastId);
      JSONArray views = pvh.jsonThroughViewId(lastId);
      pvh.close();
      String hash = mPrefs.loginToken();
      JSONObject json;
      try {
          // formPageViewsJSON parses the platform id as an integer; any exception while forming
          // the JSON aborts without a request.
          json = formPageViewsJSON(hash, views);
      } catch (Exception e) {
          Log.e(TAG, "Problem forming JSON [" + e + "]");
          return false;
      }
      // The whole batch goes as one POST parameter named JSON.
      mTask.execute(mPrefs.activeBaseUrl() + "/page_views", "POST", "JSON", json);
  }
      return ok;
  }

  private boolean ratePhotoWorker (int mediaId, int rating) {
      // Ids and ratings are sent as decimal strings: mediaId 42 becomes "42".
      mTask.execute(mPrefs.activeBaseUrl() + "/rate_media_item", "POST", "hash", mPrefs.loginToken(), "childId", mPrefs.currentChildId(), "mediaItemId", mediaId + "", "rating", rating + "", "format", "json");
      return true;
  }

  private boolean markPhotoViewedWorker (int mediaId) {
      mTask.execute (mPrefs.activeBaseUrl()+ "/mark_viewed", "POST", "hash", mPrefs.loginToken(),"childId", mPrefs.currentChildId(),"mediaItemId",mediaId+"", "format","json" );
      return true;
  }

  /**
   * Skips the network, login and preflight checks and does not set mCurrentFunction, so its reply
   * is routed by whichever function ran last.
   */
  public boolean getPromoMessage() {
      Log.v(TAG, "~~~~~Getting promo message~~~~~");
      if (!setupTask()) {return false;}
      mTask.execute(mPrefs.activeBaseUrl() + "/promo_message", "GET", "account", 0);
      return true;
  }

  private boolean getAutoCompleteTermsWorker() {
      if (DEBUG) Log.v(TAG,mPrefs.activeBaseUrl()+ "/get_search_autocomplete_terms");
      mTask.execute (mPrefs.activeBaseUrl()+ "/get_search_autocomplete_terms", "GET", "format","json");
      return true;
  }

  private boolean getPlaypackCollectionsWorker() {
      if (DEBUG) Log.v(TAG,mPrefs.activeBaseUrl()+ "/playpack_collections");
      mTask.execute (mPrefs.activeBaseUrl()+ "/playpack_collections", "GET", "format","json");
      return true;
  }

  private boolean getPlaypackDemoContentsWorker(String id) {
      if (DEBUG) Log.v(TAG,mPrefs.activeBaseUrl()+ "/playpack_demo");
      mTask.execute (mPrefs.activeBaseUrl()+ "/playpack", "GET", "playpack_id", id, "format","json");
      return true;
  }

  private boolean getSearchResultsWorker(String term) {
      if (DEBUG) Log.v(TAG,mPrefs.activeBaseUrl()+ "/search");
      mTask.execute (mPrefs.activeBaseUrl()+ "/search", "GET", "term", term, "format","json");
      return true;
  }

  /**********************************************************************************
   * Got a successful result from the API call.
   * <p>
   * <br><b>Parameters:</b><br>
   *   @param aTask:			The task that made the call
   *   @param aJson:			The data returned by the server
   ***********************************************************************************/
  @Override
  public void onApiRequestResult (ApiRequestTask aTask,String aJson) {
    // Every reply passes through here. A null body is reported to the delegate with the resource
    // error phrase and ends the work.
    if (DEBUG) Log.v(TAG, "Return from server is ["+aJson +"]");
    if (aJson == null) {
      Log.e(TAG, "Received NULL from server");
      if (mDelegate != null) mDelegate.onError(mContext.getResources().getString(R.string._error_phrase_418));
      mIsWorking =  false;
    }
    else {
      if (DEBUG) Log.v(TAG,"State ["+ mCurrentFunction +"]  Delegate ["+mDelegate+"]");
	  // Page views are settled before the delegate check. A clean status deletes the sent views;
	  // any status error resets the saved last id to 0, so the next send starts over.
	  if (mCurrentFunction == FUNCTION_SEND_PAGE_VIEWS ) {
		if (DEBUG) Log.v(TAG, "Send Page Views Complete");
	    if (ServerSessionActivity.checkOverallStatus(aJson, mContext) == null) followUpSendPageViews(aJson);
	    else mPrefs.lastViewId(0);
	  }
	  else if (mDelegate != null) {
        // checkOverallStatus returns null when the server reports success and an error message
        // otherwise; that message goes to onError.
        String ret = ServerSessionActivity.checkOverallStatus(aJson, mContext);
        if (ret == null) {
        	switch (mCurrentFunction) {
            case FUNCTION_ADD_CHILD:
            	Log.v(TAG, "Adding Child Complete");
            	mDelegate.onSuccess(FUNCTION_ADD_CHILD, followUpAddChild(aJson));
            	break;
            // The sync reply is passed to the delegate as raw JSON.
            case FUNCTION_CREATE_ACCOUNT_SYNC : mDelegate.onSuccess(FUNCTION_CREATE_ACCOUNT_SYNC,aJson);
                                                break;
            // followUpAccountCreation reports to the delegate itself, after storing the token and
            // user id.
            case FUNCTION_CREATE_ACCOUNT : followUpAccountCreation(aJson);
                                             break;
        	case FUNCTION_DELETE_CHILD:
        		mDelegate.onSuccess(FUNCTION_DELETE_CHILD, null);
        		break;
            case FUNCTION_DELETE_ACCOUNT:
                mDelegate.onSuccess(FUNCTION_DELETE_ACCOUNT, null);
                break;
        	case FUNCTION_LOGIN:
        		mDelegate.onSuccess(FUNCTION_LOGIN, followUpLogin(aJson));
        		break;
        	case FUNCTION_FETCH_CHILDREN:
        		mDelegate.onSuccess(FUNCTION_FETCH_CHILDREN, followUpFetchChildren(aJson));
        		break;
        	case FUNCTION_REMOTE_CONFIG:
        		followUpRemoteConfig(aJson);
        		mDelegate.onSuccess(FUNCTION_REMOTE_CONFIG, null);
        		break;
        	case FUNCTION_UPDATE_CHILD:
        		// When the delete half of an update succeeds, reAddChild starts the add request.
        		// Returning here keeps mIsWorking true while that request is in flight, and its
        		// reply arrives under FUNCTION_ADD_CHILD. If re-adding cannot start, the break
        		// clears mIsWorking without telling the delegate.
        		if (followUpUdateChild()) return;
            	break;
            case FUNCTION_FETCH_PHOTO_FEED:
              // The reply is first saved under the bucket id. Success, with the bucket id as an
              // Integer, is reported only when that save works.
              String err_msg = followUpFetchPhotoFeed(mPhotoBucketId, aJson);
              if(err_msg == null) {
                mDelegate.onSuccess(mCurrentFunction, new Integer(mPhotoBucketId));
              } else {
                mDelegate.onError(err_msg);
                break;
              } break;
            case FUNCTION_RATE_PHOTO:
              mDelegate.onSuccess(mCurrentFunction, null);
              break;
            case FUNCTION_MARK_PHOTO_VIEWED:
              mDelegate.onSuccess(mCurrentFunction, null);
            break;
            case FUNCTION_AUTOCOMPLETE_TERMS:
              mDelegate.onSuccess(mCurrentFunction, aJson);
              break;
            case FUNCTION_SEARCH:
              mDelegate.onSuccess(mCurrentFunction, aJson);
              break;
            case FUNCTION_PLAYPACK_COLLECTIONS:
              mDelegate.onSuccess(mCurrentFunction, aJson);
              break;
            case FUNCTION_PLAYPACK_DEMO_CONTENTS:
              mDelegate.onSuccess(mCurrentFunction, aJson);
              break;
            // Pinning makes two success calls: one under FUNCTION_PINNING with no data, then one
            // under FUNCTION_AUTOCOMPLETE_TERMS carrying the reply.
            case FUNCTION_PINNING:
              mDelegate.onSuccess(mCurrentFunction, null);
              mDelegate.onSuccess(FUNCTION_AUTOCOMPLETE_TERMS, aJson);
            break;
        	// An unknown function code is reported as an error with a null message.
        	default: mDelegate.onError(null);
        	}
        }
        else {mDelegate.onError(ret);}
      }
      // Reached for every non-null reply except a started re-add, even when no delegate is set.
      mIsWorking =  false;
    }
  }

  /**********************************************************************************
   * Got an error result from the API call.
   * <p>
   * <br><b>Parameters:</b><br>
   *   @param aTask:			The task that made the call
   *   @param msg:			The error message
   ***********************************************************************************/
  @Override
  public void onApiErrorResult (ApiRequestTask aTask,String msg) {
	// A failed page-view send resets the saved last id, so nothing is deleted and the views are
	// sent again later. Preflight also calls this method, passing a null task.
	if(mCurrentFunction == FUNCTION_SEND_PAGE_VIEWS ) mPrefs.lastViewId(0);
    if (msg == null) {Log.e(TAG, "Received NULL error message from server");}
    if (mDelegate != null) {mDelegate.onError(msg);}
    mIsWorking =  false;
  }
  
  /**
   * Reads data.base_api_url from the reply. Because data is re-parsed from its text form, it may
   * be either an object or a string holding JSON. On a decode error, the old base URL stays.
   */
  private void followUpRemoteConfig (String aJson) {
    String base;
	try {
		String data = (new JSONObject(aJson)).get("data").toString();
		if (DEBUG) Log.v(TAG,"Data is ["+data+"]");
		base = (new JSONObject(data)).get("base_api_url").toString();
		if (DEBUG) Log.v(TAG,"BaseURL is ["+base+"]");
	} catch (JSONException e) {
		Log.e(TAG, "Could not decode the json returned by the server ["+aJson+"]");
        return;
	}
	if (base == null) Log.e(TAG,"Got back a null baseURL from the server");
	else {
			mPrefs.activeBaseUrl(base);
			mIsInitialized = true;
	}
  }
  
  /**
   * Stores the hash as the login token and user_id as the current user, then always tells the
   * delegate success; only a decode failure reports an error instead. mDelegate is used here
   * without a null check, and onApiRequestResult reaches this method only when a delegate is set.
   */
  private void followUpAccountCreation (String aJson) {
	    String hash, uid;
		try {
			String data = (new JSONObject(aJson)).get("data").toString();
			if (DEBUG) Log.v(TAG,"Data is ["+data+"]");
            JSONObject jsonData = new JSONObject(data);
			hash =  jsonData.get("hash").toString();
			if (DEBUG) Log.v(TAG,"Hash received");
			uid =  jsonData.get("user_id").toString();
		    if (DEBUG) Log.v(TAG,"UserId is ["+uid+"]");
		} catch (JSONException e) {
			Log.e(TAG, "Could not decode the json returned by the server ["+aJson+"]");
			if (mDelegate != null) mDelegate.onError(null);
	        return;
		}
		if (hash == null) Log.e(TAG,"Got back a null hash from the server");
		else {
				mPrefs.loginToken(hash);
                mPrefs.currentUserId(uid);
                mIsInitialized = true;
		}
		mDelegate.onSuccess(FUNCTION_CREATE_ACCOUNT,null);
 	  }

	/**
	 * Builds a new ChildVector from the whole reply; the delegate receives it as the fetch result.
	 */
	private ChildVector followUpFetchChildren (String aJson) {
        ChildVector mChildVector = new ChildVector();
        mChildVector.parse(aJson);
        return mChildVector; 
	}

    /**
     * Saves the user id, the token and the full login reply into preferences, and returns the
     * token read back from preferences. On a decode error it returns null, which is still passed
     * to the delegate's onSuccess.
     */
    private String followUpLogin (String aJson){
		String mLoginToken;
        String mUserId;
        try {
			  JSONObject jsonObject = new JSONObject(aJson).getJSONObject("data");
          mLoginToken = jsonObject.getString("hash");
          mUserId = jsonObject.getString("user_id");
          mPrefs.currentUserId(mUserId);
          mPrefs.loginToken(mLoginToken);
          mPrefs.saveLoginJson(aJson);
        } catch (JSONException e) {
			Log.e(TAG, "Could not decode the json returned by the server ["+aJson+"]");
            return null; 
        }
		return mPrefs.loginToken();  
	}

    private boolean followUpAddChild( String aJson ){
        boolean ok = true;
        return ok; 
	}

	/**
	 * Relies on mChild set by updateChild; the boolean tells onApiRequestResult whether a new add
	 * request is now running.
	 */
	private boolean followUpUdateChild () {
		if (DEBUG) Log.v(TAG, "Re-Adding the Child now ["+mChild.name()+"]");
	    if (!reAddChild()){return false;} 
	    return true;
	}

  /**
   * Returns null on success, or an error message when PhotoBucket cannot save the JSON under the
   * id.
   */
  private String followUpFetchPhotoFeed (String id, String aJson) {
    Log.v(TAG, "Following up on photo feed fetch" );
    if (DEBUG) Log.v(TAG, "Got a server response ["+aJson.length() +"]");
    PhotoBucket pb = new PhotoBucket(mContext);
    if(pb.saveJson(id, aJson) == false) {return "Could not save the JSON to storage id ["+id+"]";}
    return null;
  }

  private boolean followUpSendPageViews (String aJson) {
      if (DEBUG) {Log.v(TAG, "Following up on send page views");
	      Log.v(TAG, "Got a server response [" + aJson + "]");
      }
	 // Uses the id saved by sendPageViewsWorker, so views recorded after the send are kept; the id
	 // is then reset to 0.
	 int lastId = mPrefs.lastViewId();
     PageViewHandler pvh = new PageViewHandler (mContext);
	 pvh.deleteThroughViewId(lastId);
	 pvh.close();
      Intent data = new Intent();
      data.putExtra("action", "pageViews");
      mPrefs.lastViewId(0);
	 return true;
  }
  
  /**
   * Checks in order: initialized, email, password, delegate. Each failure is reported through
   * onApiErrorResult, which forwards to the delegate when one exists and clears mIsWorking.
   */
  private boolean preflight (String email, String pw) {
	  boolean ok = false;
      if (!mIsInitialized) { Log.e(TAG, "Not initialized yet, cannot call an action method"); onApiErrorResult(null,"Error in Preflight");}
      else if (email == null) { Log.e(TAG, "Email cannot be null"); onApiErrorResult(null,mContext.getResources().getString(R.string._error_phrase_106));}
      else if (pw == null) { Log.e(TAG, "Password cannot be null"); onApiErrorResult(null,mContext.getResources().getString(R.string._error_phrase_106));}
      else {
        if (mDelegate == null) {Log.e(TAG, "Delegate must be set before calling this method"); onApiErrorResult(null,"Error in Preflight");}
        else {ok = true;}
      }
	  return ok;
  }
  
  public boolean isWorking () { return mIsWorking;}

    /**
     * A null or "none" network speed in preferences means offline: the user sees a toast and the
     * action returns false.
     */
    public boolean checkNetwork() {
        boolean ok = true;
        if (mPrefs.networkSpeed() == null || mPrefs.networkSpeed().equals("none")) {
            Log.e(TAG, "No network");
            Toast.makeText(mContext, mContext.getResources().getString(R.string._video_phrase_1005), Toast.LENGTH_LONG).show();
            ok = false;
        }
        return ok;
    }

    /**
     * Builds an object holding hash, platformId and views. platformId is parsed from the string
     * resource, so a non-numeric value throws NumberFormatException to the caller. On a
     * JSONException, the partly filled object is returned.
     */
    JSONObject formPageViewsJSON (String hash,JSONArray views) {
        JSONObject json = new JSONObject();
        try {
            json.put("hash", hash);
            json.put("platformId",Integer.parseInt(mContext.getString(R.string._platformId)));
            json.put("views", views);
        } catch( JSONException e ) {
            return json;
        }
        return json;
    }

   /**
    * Polls mIsWorking every 100 ms, seconds*10 times: 5 seconds gives 50 checks, about 5 seconds
    * in all. Zero or a negative value returns false at once without checking, and an interrupt
    * also returns false.
    */
   public boolean awaitCompletion(int seconds) {
	  int count = seconds*10;
	  if (DEBUG) Log.d (TAG, "  --> Waiting for background task to complete on Thread ["+Thread.currentThread().getId()+"]");
      while (count > 0)
     {
        if(!mIsWorking) { return true; }
        count--;
        try	{ Thread.sleep(100);
        } catch(InterruptedException e) {
        	 Log.e (TAG,"Got interrupted during sleep, waiting for Server Session SingleFunction ["+mCurrentFunction+"]");
        	 e.printStackTrace();
            return false; 
        }
     }
     Log.e(TAG, "Timed out waiting for Server Session Singleton");
     return false; 
   }

  /**
   * Returns the current function code, the same value as currentFunction().
   */
  public int context     () {return   mCurrentFunction;}
  public void context     (Context aContext) {	  mContext = aContext;    }
  public ServerSessionSingletonDelegate delegate    () {return mDelegate;}
  public void delegate    (ServerSessionSingletonDelegate aDelegate) { mDelegate = aDelegate;   }
  public int currentFunction () { return mCurrentFunction; }
  public void currentFunction (int function ) { mCurrentFunction = function; }

  /**
   * Only checks mIsInitialized, which the constructor sets, so it passes for any constructed
   * instance.
   */
  private boolean checkLoggedIn () {
    boolean ok = true;
    if (!mIsInitialized) {
      Log.v(TAG, "Need to log in");
      ok=false;
    }
    return ok;
  }
  /**
   * A new task is made for every request and replaces the previous one. It is pointed back at this
   * object so that its result and error callbacks arrive here, and mIsWorking is raised before the
   * worker sends.
   */
  private boolean setupTask () {
    boolean ok = true;
    mTask = new ApiRequestTask(mContext);
    if (mTask == null) {
      Log.e(TAG, "Could not create Task . . . ");
      ok = false;
    } else {
      mTask.setDelegate(this);
      mIsWorking =  true;
    }
    return ok;
  }
  }
