/*
 * Wraps one SharedPreferences file as a typed settings store for the app. Every setter writes a
 * string through one private helper that commits at once, and the getters parse it back into
 * booleans, ints, longs or JSON, with defaults when the key is absent. Beyond plain accessors, it
 * keeps counters and timestamps that callers use to detect rapid restarts or repeated logouts. It
 * also stores the child list as a JSON array and keeps per-child use counts in a single JSON
 * object. A password is stored as hex DES ciphertext together with two lengths, which decryption
 * and matching read back later.
 */
package com.zalriria.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalriria.android.monsters.R;
import com.zalriria.common.child.Child;
import com.zalriria.common.child.ChildVector;

import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {
	/**
	 * Built from the runtime class's short name, so a subclass logs under its own name.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	/**
	 * Static and mutable; when true, both uniqueID methods log the stored ID at error level.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * Opened once in the constructor; every getter reads it and every setter writes it through
	 * saveValue.
	 */
	private SharedPreferences prefs = null;
	private Context mContext = null;
	/**
	 * Name of the SharedPreferences file itself; the other PREFS_ strings below are keys inside
	 * that one file.
	 */
	public static final String PREFS = "Prefs";
	public static final String PREFS_LOGIN = "LoginPrefs";
	public static final String PREFS_CHILDREN = "ChildrenPrefs";
	public static final String PREFS_CHILD_VECTOR = "ChildVector";
	public static final String PREFS_PLAYGROUND = "PlaygroundPrefs";
	public static final String PREFS_USERNAME = "UsernamePrefs";
	public static final String PREFS_USE_BUTTONS = "UseButtons"; //buttons = T or F. not cool I know.
	public static final String PREFS_CURRENT_USERID = "CurrentUserId";
	public static final String PREFS_PW = "EncryptedPW";
	public static final String PREFS_PW_PLAIN_TXT_LENGTH = "PWPlainTxtLen";
	public static final String PREFS_PW_ENC_LENGTH = "PWEncLen";
	public static final String PREFS_LOGIN_TOKEN = "LoginToken";
	public static final String PREFS_CURRENT_CHILDID = "CurrentChildId";
	public static final String PREFS_CURRENT_CHILDAGE = "CurrentChildAge";
	public static final String PREFS_AppIsRunning = "AppIsRunning";
	public static final String PREFS_UNSUCCESSFUL_LOGOUTS = "UnsuccessfulLogouts";
	public static final String PREFS_MAX_APPS_PER_PLAYGROUND = "MaxAppsPlayground";
	public static final String PREFS_INFINITE_LOOP_COUNTER = "InfiniteLoopCounter";
	public static final String PREFS_RUNNING_CHILD_APP_NAME = "RunningChildAppName";
	public static final String PREFS_INFINITE_LOOP_GUARD = "InfiniteLoopGuard";
	public static final String PREFS_GALLERY_ENABLED = "GalleryEnabled";
	public static final String PREFS_VERSION = "RunningVersion";
	public static final String PREFS_LAST_VIEWID = "LastViewId";
	public static final String PREFS_PLAYGROUND_STATE = "PlaygroundState";
	public static final String PREFS_SERVER_SESSION_STATE = "ServerSessionState";
	public static final String PREFS_REFERRER = "Referrer";
	public static final String PREFS_XID = "Xid";
	public static final String PREFS_UNIQID = "UniQID";
	public static final String PREFS_SITE = "Site";
	public static final String PREFS_MEDIA_FEED = "MediaFeed";
	public static final String PREFS_PLAYGROUND_BACKGROUND = "PlaygroundBackground";
	public static final String PREFS_PARENT_MONTH = "ParentBirthMonth";
	public static final String PREFS_PARENT_YEAR = "ParentBirthYear";
	public static final String PREFS_INSIDE_OF_ANOTHER_APP = "InsideOfAnotherApp";
	public static final String PREFS_MAX_CACHE_BYTES = "MaxCacheBytes";
	public static final String PREFS_FOLDER_ID = "FolderId";
	public static final String PREFS_CHILD_USE_COUNTER = "ChildUseCounter";
	/**
	 * Field name inside each child's record in the use-counter JSON, which looks like
	 * {"<childId>":{"UseCount":n}}.
	 */
	public static final String KEY_CHILD_USE_COUNT = "UseCount";
	public static final String PREFS_NET_SPEED = "NetSpeed";
	public static final String PREFS_SYSTEM_LAUNCHER_PACKAGE = "SystemLauncherPackage";
	public static final String PREFS_SYSTEM_LAUNCHER_NAME = "SystemLauncherName";
	public static final String PREFS_ACTIVE_BASE_URL = "ActiveBaseUrl";
	public static final String PREFS_PRUNE_RAGGED_PLAYGROUNDS = "PrunePlaygrounds";
	public static final String PREFS_INCLUDE_LOCAL_APPS = "IncludeLocalApps";
	public static final String PREFS_INCLUDE_ALL_LOCAL_APPS = "IncludeAllApps";
	public static final String PREFS_COMM_ERROR = "CommError";
	public static final String PREFS_SHOW_SYSTEM_LAUNCHER = "ShowSystemLauncher";
	public static final String PREFS_SHOWING_PROMO_SCREEN = "ShowingPromo";
	public static final String PREFS_HAS_FLASH_PLAYER = "HasFlashPlayer";
	public static final String PREFS_FLASH_BEEN_WARNED = "FlashBeenWarned";
	public static final String PREFS_INCLUDE_SEARCH = "IncludeSearch";
	public static final String PREFS_SETTINGS_ENABLED = "SettingsEnabled";
	public static final String PREFS_USE_PASSWORD_LOCK = "UsePasswordLock";
	public static final String PREFS_DEVICE_KEY = "Device_Key";
	public static final String PREFS_REMEMBER_MY_PASSWORD = "RememberMyPassword";
	public static final String PREFS_PLAYA_STATE = "PlayaState";
	
	
	private ChildVector childVector = null;

	
	/**
	 * The constructor seeds UseButtons with "F" on first run, so that key always holds an explicit
	 * value afterwards.
	 */
	public Preferences(Context aContext) {
		mContext = aContext;
		// Mode 0 is Context.MODE_PRIVATE.
		prefs = mContext.getSharedPreferences(PREFS, 0);
		if (!prefs.contains(PREFS_USE_BUTTONS))
			useButtons("F");
	}

	/**
	 * commit writes synchronously before returning. Its result is ignored, so every setter that
	 * returns this boolean returns true. A null value makes putString remove the key, which
	 * resetChildUseCounter, clearGenericUser and logout rely on.
	 */
	private boolean saveValue(String aName, String aValue) {
		SharedPreferences.Editor settings;
		settings = prefs.edit();
		settings.putString(aName, aValue);
		settings.commit();
		return true;
	}

	/**
	 * Exposes the raw store for callers that need keys or listeners not wrapped here.
	 */
	public SharedPreferences getPref() {
		return prefs;
	}
	
	public String version(){
		return prefs.getString(PREFS_VERSION, null);
	}
	
	public void version(String v){
		saveValue(PREFS_VERSION, v);
	}
	
	/**
	 * Stored as a string; a missing key gives 0, and a non-numeric stored value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public int parentYear(){
		int year = 0;
		String val = prefs.getString(PREFS_PARENT_YEAR, null);
		if (val != null)
			year = Integer.valueOf(val).intValue();
		return year;
	}

	/**
	 * Unlike parentMonth, this takes the string as given and stores it without checking that it
	 * parses.
	 */
	public void parentYear(String val){
		saveValue(PREFS_PARENT_YEAR, val);
		return;
	}	
	
	public int parentMonth(){
		int mo = 0;
		String val = prefs.getString(PREFS_PARENT_MONTH, null);
		if (val != null)
			mo = Integer.valueOf(val).intValue();
		return mo;
	}
	
	public void parentMonth(int val){
		saveValue(PREFS_PARENT_MONTH, String.valueOf(val));
		return;
	}
	
	public void folderId(String val){
		saveValue(PREFS_FOLDER_ID, val);
		return;
	}
	
	public String folderId(){
		return prefs.getString(PREFS_FOLDER_ID, null);
	}
	
	public String deviceKey(){
		return prefs.getString(PREFS_DEVICE_KEY, null);
	}
	
	public void deviceKey(String deviceKey) {
		saveValue(PREFS_DEVICE_KEY, deviceKey);
	}
	
	public boolean pruneRaggedPlaygrounds(){
		// new Boolean(String) is true only for a case-insensitive "true". A missing key (null) or
		// any other text gives false, so this flag and every similar flag below default to false.
		Boolean by_state = new Boolean(prefs.getString(PREFS_PRUNE_RAGGED_PLAYGROUNDS, null));
		return by_state;
	}
	
	public void pruneRaggedPlaygrounds(boolean enabled){
		// Stores "true" or "false", which the matching getter's Boolean parse reads back.
		saveValue(PREFS_PRUNE_RAGGED_PLAYGROUNDS, new Boolean(enabled).toString());
	}
	
	public boolean includeLocalApps(){
		Boolean by_state = new Boolean(prefs.getString(PREFS_INCLUDE_LOCAL_APPS, null));
		return by_state;
	}
	
	public void includeLocalApps(boolean enabled){
		saveValue(PREFS_INCLUDE_LOCAL_APPS, new Boolean(enabled).toString());
	}
	
	public boolean includeSearch(){
		Boolean by_state = new Boolean(prefs.getString(PREFS_INCLUDE_SEARCH, null));
		return by_state;
	}
	
	public void includeSearch(boolean enabled){
		saveValue(PREFS_INCLUDE_SEARCH, new Boolean(enabled).toString());
	}
	
	public boolean includeAllLocalApps(){
		Boolean by_state = new Boolean(prefs.getString(PREFS_INCLUDE_ALL_LOCAL_APPS, null));
		return by_state;
	}
	
	public void includeAllLocalApps(boolean enabled){
		saveValue(PREFS_INCLUDE_ALL_LOCAL_APPS, new Boolean(enabled).toString());
	}
	
	public boolean serverCommError(){
		Boolean by_state = new Boolean(prefs.getString(PREFS_COMM_ERROR, null));
		return by_state;
	}
	
	public void serverCommError(boolean enabled){
		saveValue(PREFS_COMM_ERROR, new Boolean(enabled).toString());
	}
	
	public boolean showSystemLauncherOnHomeIntent(){
		Boolean by_state = new Boolean(prefs.getString(PREFS_SHOW_SYSTEM_LAUNCHER, null));
		return by_state;
	}
	
	public void showSystemLauncherOnHomeIntent(boolean enabled){
		saveValue(PREFS_SHOW_SYSTEM_LAUNCHER, new Boolean(enabled).toString());
	}
	
	public boolean showingPromoScreen(){
		Boolean by_state = new Boolean(prefs.getString(PREFS_SHOWING_PROMO_SCREEN, null));
		return by_state;
	}
	
	public void showingPromoScreen(boolean enabled){
		saveValue(PREFS_SHOWING_PROMO_SCREEN, new Boolean(enabled).toString());
	}
	
	public boolean hasFlashPlayer(){
		Boolean by_state = new Boolean(prefs.getString(PREFS_HAS_FLASH_PLAYER, null));
		return by_state;
	}
	
	public void hasFlashPlayer(boolean enabled){
		saveValue(PREFS_HAS_FLASH_PLAYER, new Boolean(enabled).toString());
	}
	
	public boolean flashBeenWarned(){
		Boolean by_state = new Boolean(prefs.getString(PREFS_FLASH_BEEN_WARNED, null));
		return by_state;
	}
	
	public void flashBeenWarned(boolean enabled){
		saveValue(PREFS_FLASH_BEEN_WARNED, new Boolean(enabled).toString());
	}
	
	public boolean insideOfAnotherApp(){
		Boolean by_state = new Boolean(prefs.getString(PREFS_INSIDE_OF_ANOTHER_APP, null));
		return by_state;
	}
	
	public void insideOfAnotherApp(boolean enabled){
		saveValue(PREFS_INSIDE_OF_ANOTHER_APP, new Boolean(enabled).toString());
	}
	
	public boolean hasGallery(){
		Boolean gal_state = new Boolean(prefs.getString(PREFS_GALLERY_ENABLED,null));
		return gal_state;
	}
	
	public void hasGallery(boolean enabled){
		saveValue(PREFS_GALLERY_ENABLED, new Boolean(enabled).toString());
	}
	
	public boolean hasSettings(){
		Boolean settings_state = new Boolean(prefs.getString(PREFS_SETTINGS_ENABLED,null));
		return settings_state;
	}
	
	public void hasSettings(boolean enabled){
		saveValue(PREFS_SETTINGS_ENABLED, new Boolean(enabled).toString());
	}
	
	public boolean usePasswordLock(){
		Boolean settings_state = new Boolean(prefs.getString(PREFS_USE_PASSWORD_LOCK,null));
		return settings_state;
	}
	
	public void usePasswordLock(boolean enabled){
		saveValue(PREFS_USE_PASSWORD_LOCK, new Boolean(enabled).toString());
	}
	
    /**
     * The current version is formatted as the name, three spaces, then the code in parentheses. If
     * the package lookup fails, the string is "?   (0)". On a mismatch or first run the new string
     * is stored, so only the first call after an install or upgrade returns true.
     */
    public boolean didVersionChange() {
    	boolean result = false;
    	String ver = prefs.getString(PREFS_VERSION, null);
    	String latestVer = versionName() + "   (" + versionCode() + ")";
		
    	if (latestVer != null && latestVer.equals(ver))  {
    		// versions match, app restart most likely
    		result = false;
    	} else {
    		// versions don't match (or are null)
    		// looks like someone downloaded a new version of zalriria...
    		saveValue(PREFS_VERSION, latestVer);
    		result = true;
    	}
		return result;
    }
    
    public void appIsRunning(boolean state) {
		saveValue(PREFS_AppIsRunning, new Boolean(state).toString());
	}
    
	/**
	 * Reads the flag that logout sets to false; it is false when the key was never written.
	 */
	public boolean appIsRunning() {
		Boolean rep_state = new Boolean(prefs.getString(PREFS_AppIsRunning, null));
		return rep_state;
	}
	
	public void networkSpeed(String  value) {
		saveValue(PREFS_NET_SPEED, value);
	} 
	
	
	public String networkSpeed() {
		String state = prefs.getString(PREFS_NET_SPEED, null);
		return state;
	}
	
	public void systemLauncherPackage(String  value) {
		saveValue(PREFS_SYSTEM_LAUNCHER_PACKAGE, value);
	} 
	
	
	public String systemLauncherPackage() {
		String state = prefs.getString(PREFS_SYSTEM_LAUNCHER_PACKAGE, null);
		return state;
	}
	
	public void systemLauncherName(String  value) {
		saveValue(PREFS_SYSTEM_LAUNCHER_NAME, value);
	} 
	
	
	public String systemLauncherName() {
		String state = prefs.getString(PREFS_SYSTEM_LAUNCHER_NAME, null);
		return state;
	}
	
	public void referrer(String  value) {
		saveValue(PREFS_REFERRER, value);
	} 
	
	
	public String referrer() {
		String ref = prefs.getString(PREFS_REFERRER, null);
		return ref;
	}
	
	public void xid(String  value) {
		saveValue(PREFS_XID, value);
	} 
	
	
	public String xid() {
		String state = prefs.getString(PREFS_XID, null);
		return state;
	}
	
	public void site(String  value) {
		saveValue(PREFS_SITE, value);
	} 
	
	
	public String site() {
		String state = prefs.getString(PREFS_SITE, null);
		return state;
	}
	
	public void playgroundBackground(String  value) {
		saveValue(PREFS_PLAYGROUND_BACKGROUND, value);
	} 
	
	/**
	 * Falls back to "rainbow" without writing it, so the key stays absent until the setter runs.
	 */
	public String playgroundBackground() {
		String state = prefs.getString(PREFS_PLAYGROUND_BACKGROUND, null);
		if (state == null)
			state = "rainbow";
		return state;
	}
	
	public void playgroundState(String  value) {
		saveValue(PREFS_PLAYGROUND_STATE, value);
	}
	
	//TODO maybe make an enum instead of strings
	public String playgroundState() {
		String state = prefs.getString(PREFS_PLAYGROUND_STATE, null);
		// The fallback is returned but not saved, so every read keeps returning it until
		// playgroundState(String) is called.
		if(state == null) {
			// highly infectious state that will spread 
			// in all of playa. it better not happen.
			state = "stateUninitialized";
		}
		
		return state;
	}
	
	public void activeBaseUrl(String value) {
		saveValue(PREFS_ACTIVE_BASE_URL, value);
	}
	
	public String activeBaseUrl() {
		String baseUrl = prefs.getString(PREFS_ACTIVE_BASE_URL, null);
		if (baseUrl == null) {
			// The fallback comes from a string resource and is not persisted, so a stored value
			// always wins over the resource.
			baseUrl = mContext.getString(R.string._base_url);
		}
		return baseUrl;
	}
	
	public void serverSessionState(String value) {
		saveValue(PREFS_SERVER_SESSION_STATE, value);
	}
	
	//TODO maybe make an enum instead of strings
	public String serverSessionState() {
		return prefs.getString(PREFS_SERVER_SESSION_STATE, null);
	}
	
	public void mediaFeed(String value) {
		saveValue(PREFS_MEDIA_FEED, value);
	}
	
	public String mediaFeed() {
		return prefs.getString(PREFS_MEDIA_FEED, null);
	}
	
	public boolean serverStateDoingForeplay() {
		// these are the game-playing states that are 'foreplay' and the child app 
		// hasn't even been loaded yet.  if the app needs any of these states, it 
		// needs to go through splash first in case those states are active right 
		// before a crash or Android helping itself to some memory.
		boolean mbCurrently = false;
		String mState = serverSessionState();
		// The match is case-insensitive, and a null state (nothing saved yet) counts as not being
		// in any of these states.
		if (mState != null) {
			if (	(mState.equalsIgnoreCase("stateRemoteConfig")) ||
					(mState.equalsIgnoreCase("stateLogin")) ||
					(mState.equalsIgnoreCase("stateLogout")) ||
					(mState.equalsIgnoreCase("stateRegister")) ||
					(mState.equalsIgnoreCase("stateChildren")) ||
					(mState.equalsIgnoreCase("stateLoginError")) ) {
				mbCurrently = true;
			}
		}
		return mbCurrently;
	}

	public boolean saveLoginJson(String aValue) {
		return saveValue(PREFS_LOGIN, aValue);
	}

	public boolean saveChildrenJson(String aValue) {
		return saveValue(PREFS_CHILDREN, aValue);
	}

	/**
	 * Each Child's key set becomes one JSONObject in an array; an empty vector gives "[]". Calling
	 * accumulate on a fresh object acts like put. A JSONException only prints the stack trace, and
	 * that attribute is left out of the output.
	 */
	public String childVectorToStr(ChildVector vec){
		JSONArray json_arr = new JSONArray();

		for(Iterator<Child> cItr=vec.iterator(); cItr.hasNext();) {
			Child child = cItr.next();
			JSONObject json_vec = new JSONObject();

			// add each child attribute to the json vector
			for(Iterator<String>aItr=child.keySet().iterator(); aItr.hasNext();) {
				// add the attribute (key/value) pair to the array of
				// attributes
				String val = aItr.next();
				try {
					json_vec.accumulate(val, child.get(val));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// now add the child to the array
			json_arr.put(json_vec);
		}
		return json_arr.toString();
	}

	
	public void childVector(ChildVector vec) {
		saveValue(PREFS_CHILD_VECTOR, childVectorToStr(vec));
	}

	
	/**
	 * Reverses childVectorToStr. Every attribute is read back with getString, so values return as
	 * strings whatever type was saved. A missing key gives an empty vector, while malformed stored
	 * JSON throws JSONException to the caller.
	 */
	public ChildVector childVector() throws JSONException {
		ChildVector ret = new ChildVector();

		String json_vector = prefs.getString(PREFS_CHILD_VECTOR, null);
		
		if (json_vector == null) 
			return new ChildVector();
		
		JSONArray jdata = new JSONArray(json_vector);
		for (int j=0; j<jdata.length(); j++) {
			// get the child
			JSONObject targ = new JSONObject(jdata.get(j).toString());
			//now pull out the attributes
			Iterator<String> nameItr = targ.keys();
			Child child = new Child();
			while( nameItr.hasNext() ) {
				String attr = nameItr.next();
				child.put(attr, targ.getString(attr));
			}
			ret.add(child);
		}
		
		return ret;
		
	}
	
	public boolean playgroundJson(String aValue) {
		return saveValue(PREFS_PLAYGROUND, aValue);
	}

	public boolean saveUsername(String aValue) {
		return saveValue(PREFS_USERNAME, aValue);
	}

	//if the parent selects T then we run in button mode.
	public boolean useButtons(String aValue) {
		// The match is case-insensitive, so "t" is stored as "T" and anything else as "F". A null
		// argument throws NullPointerException.
		if (aValue.equalsIgnoreCase("T"))
			return saveValue(PREFS_USE_BUTTONS, "T");
		else
			return saveValue(PREFS_USE_BUTTONS, "F");
	}

	public String getLoginJson() {
		return prefs.getString(PREFS_LOGIN, null);
	}

	public String getChildrenJson() {
		return prefs.getString(PREFS_CHILDREN, null);
	}

	public String playgroundJson() {
		return prefs.getString(PREFS_PLAYGROUND, null);
	}

	/**
	 * Defaults to an empty string rather than null.
	 */
	public String getUsername() {
		String rep;
		rep = prefs.getString(PREFS_USERNAME, "");
		return rep;
	}
	
	public boolean rememberMyPassword(boolean v) {
		// Stores the literal "true" or "false".
		return saveValue(PREFS_REMEMBER_MY_PASSWORD, (v == true ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
	}
	
	public boolean rememberMyPassword() {
		String val = prefs.getString(PREFS_REMEMBER_MY_PASSWORD, "");
		// The "" default means a missing key reads as false.
		return (val != null && val.equalsIgnoreCase(Boolean.TRUE.toString())? true : false);
	}
	
	public boolean useButtons() {
		String val = prefs.getString(PREFS_USE_BUTTONS, "");
		return ( val != null && val.equalsIgnoreCase("T") ? true : false);
	}
	
	/**
	 * Blanks the values with empty strings rather than removing them; haveValidLoginToken then
	 * returns false because the token length is 0.
	 */
	public void clear() {
		saveValue(PREFS_USERNAME, "");
		saveValue(PREFS_LOGIN_TOKEN, "");
	}

	//------------------------------------------------------------------------------------------------
	// Password encryption and decryption
	// 	TODO  algorithms had better change before PlayR gets famous!
	private static final String  kBytesStr  = "MIIEogIB";
    /**
     * Both strings encode as UTF-8 to 8 bytes each, the size DES needs for its key and CBC needs
     * for its IV. encryptPW and decryptPW share them, so stored ciphertext decrypts only while
     * they stay unchanged.
     */
    private static final String  ivBytesStr = "ivBytes?";

	/**
	 * Encrypts the UTF-8 bytes of pw and hex-encodes the whole output buffer. As a side effect it
	 * stores the ciphertext byte count and the plaintext character count, which decryptPW needs.
	 * Any exception is printed and null is returned.
	 */
	private String encryptPW(String pw) {

		String result = null;
		try {
			byte[] keyBytes = kBytesStr.getBytes("UTF8");
			byte[] ivBytes = ivBytesStr.getBytes("UTF8");
			SecretKeySpec key = new SecretKeySpec(keyBytes, "DES");
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding"); 
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);			
			// PKCS5 padding always adds 1 to 8 bytes, rounding up to a multiple of 8. For example,
			// a 5-byte password gives 8 bytes and an 8-byte password gives 16.
			byte[] encrypted = new byte[cipher.getOutputSize(pw.getBytes("UTF8").length)];
			int enc_len = cipher.update(pw.getBytes("UTF8"), 0, pw.getBytes("UTF8").length, encrypted, 0 );
			enc_len += cipher.doFinal(encrypted, enc_len);
			//should always be a multiple of 8
			encPwLength(enc_len);
			// Counts chars, not UTF-8 bytes; the two are equal only for ASCII passwords.
			plainTxtPwLength(pw.length());
			StringBuffer hexString = new StringBuffer();
	        for (int i=0; i < encrypted.length; i++) {
	            String hex = Integer.toHexString(0xff & encrypted[i]);
	            // Left-pads single digits, so byte 0x0a becomes "0a". Every byte is then exactly
	            // two characters, which lets decryptPW split the string in pairs.
	            if(hex.length() == 1) hexString.append('0');
	            hexString.append(hex);
	        }
	        result = hexString.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reverses encryptPW with the same key and IV. It sizes the ciphertext buffer from
	 * encPwLength(), so the stored length must belong to this same ciphertext. Any exception is
	 * printed and null is returned.
	 */
	private String decryptPW(String pw) {

		String result = null;
		try {
			byte[] keyBytes = kBytesStr.getBytes("UTF8");
			byte[] ivBytes = ivBytesStr.getBytes("UTF8");
			SecretKeySpec key = new SecretKeySpec(keyBytes, "DES");
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding"); 
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);	
 
			byte []pwBytes = pw.getBytes();
			// convert to byte value
			byte cipherText[] = new byte[encPwLength()];
			// Walks the hex text two characters at a time; for example "0aff" becomes the bytes
			// 0x0a and 0xff.
			for(int i=0, j=0; i < pwBytes.length; i+=2) {
				String hex = pw.substring(i,i+2);
				Integer val = Integer.valueOf(hex.toString(),16);
				cipherText[j++] = val.byteValue();
			}
			byte plainText[] = new byte[cipher.getOutputSize(encPwLength())];
			// Decrypts exactly encPwLength() bytes; doFinal strips the padding and adds any last
			// block to the count.
			int ptLength = cipher.update(cipherText, 0, encPwLength(), plainText, 0 );
			int decryptedLength = ptLength + cipher.doFinal(plainText, ptLength);
			String ret = new String(plainText);
			// Keeps the first plainTxtPwLength() characters only when that count is positive and
			// below the encrypted length; otherwise substring(0, 0) gives "". For example, a
			// 5-character password with 8 encrypted bytes keeps 5 characters.
			result = ret.substring(0, (plainTxtPwLength() > 0 && plainTxtPwLength() < encPwLength() ) ?  plainTxtPwLength() : 0);
			// Removes every whitespace character, including any inside the text, not only at the
			// ends.
			result = result.replaceAll("\\s", "");
		} catch(Exception e) {
			e.printStackTrace();
			
		}
		return result;
	}
	


	/**
	 * A null argument stores "", which password() reports as null.
	 */
	public boolean password(String aValue) {
        String val = "";
        if (aValue != null) 
        	val = encryptPW(aValue);
        
		return saveValue(PREFS_PW, val);
	}

	/**
	 * Maps the empty default to null, so callers only need a null check for "no password stored".
	 */
	public String password() {
		String val =  prefs.getString(PREFS_PW, "");
		if(val.equals(""))
			val = null;
		return val;
	}
	
	/**
	 * Returns null when nothing is stored; otherwise it returns decryptPW's result, which is
	 * itself null if decryption throws.
	 */
	public String plainTextPassword() {
		String cipherPw = password();
		String ret = null;	
		if(cipherPw != null) {
			ret =  decryptPW(password());
		}
		return ret;
	}

	public boolean plainTxtPwLength(int val){
	    // Kept as a decimal string like the other numeric settings.
	    return saveValue(PREFS_PW_PLAIN_TXT_LENGTH, new Integer(val).toString());
	}
	
	public int plainTxtPwLength(){
	    String ret = prefs.getString(PREFS_PW_PLAIN_TXT_LENGTH, "");
	    // A missing key gives 0, and a non-numeric value makes parseInt throw.
	    return (ret != null && ret.length() >= 1? Integer.parseInt(ret) : 0);
	}
	
	public boolean encPwLength(int val){
	    return saveValue(PREFS_PW_ENC_LENGTH, new Integer(val).toString());
	}
	
	public int encPwLength(){
	    String ret = prefs.getString(PREFS_PW_ENC_LENGTH,"");
	    return (ret != null  &&  ret.length() >= 1? Integer.parseInt(ret) : 0);
	}
	
	
	/**
	 * Encrypts the candidate with the same fixed key and IV and compares the hex strings. Because
	 * of this, equal passwords always give equal text. A null candidate returns false.
	 */
	public boolean passwordMatches(String aValue) {
		boolean result = false;
		if (aValue != null) {
	        String encrypted = prefs.getString(PREFS_PW, "");
	        if (encrypted != null) {
	        	// encryptPW overwrites both stored lengths, so they are saved first and written
	        	// back afterwards. This keeps decryptPW working on the stored password even when
	        	// the check fails.
	        	int storedEncLen = encPwLength();
	        	int storedPlainLen = plainTxtPwLength();
	        	String val = encryptPW(aValue);
	        	encPwLength(storedEncLen);
	        	plainTxtPwLength(storedPlainLen);
	        	if (encrypted.equals(val)) {
	        		result = true;
	        	}
	        }
		}
		return result;
	}
	
	public String loginToken() {
		return prefs.getString(PREFS_LOGIN_TOKEN, "");
	}

	public boolean loginToken(String value) {
		return saveValue(PREFS_LOGIN_TOKEN, value);
	}

	/**
	 * Valid here just means non-empty; a missing key reads as "" and so gives false.
	 */
	public boolean haveValidLoginToken() {
		return (loginToken() != null && loginToken().length() > 0);
	}

	public boolean currentUserId(String value) {
		return saveValue(PREFS_CURRENT_USERID, value);
	}

	public String currentUserId() {
		return prefs.getString(PREFS_CURRENT_USERID, "");
	}

	public boolean currentChildId(String value) {
		return saveValue(PREFS_CURRENT_CHILDID, value);
	}

	public String currentChildId() {
		return prefs.getString(PREFS_CURRENT_CHILDID, "");
	}
	
	public boolean currentChildAge(String value) {
		return saveValue(PREFS_CURRENT_CHILDAGE, value);
	}

	public String currentChildAge() {
		// Defaults to "1" when no age has been stored.
		return prefs.getString(PREFS_CURRENT_CHILDAGE, "1");
	}
	
	
	
	/**
	 * Acts only when the current user id equals the generic_user_id resource, compared
	 * case-insensitively. Passing null removes each key, so later reads return their defaults (""
	 * for the ids and the token). Returns whether anything was cleared.
	 */
	public boolean clearGenericUser() {
		boolean result = false;
		String c_uid = currentUserId();
		if (c_uid != null && c_uid.equalsIgnoreCase(mContext.getString(R.string.generic_user_id))) {
			saveLoginJson(null);
			currentUserId(null);
			currentChildId(null);
			loginToken(null);
			result = true;
		}
		return result;
	}

	public void logout() {
		// Null removes the token, so haveValidLoginToken returns false afterwards.
		loginToken(null);
		playgroundState("stateUninitialized");
		serverSessionState("stateSplash");  //last used server state.
		// set this false so that playground activity goes through
		// splash logic when launching child.  there may have been
		// some in-process states that we want to replay 
		// once remote config gets established.
		appIsRunning(false);
	}

	public boolean unsuccessfulLogoutAttempts(int count){
	    return saveValue(PREFS_UNSUCCESSFUL_LOGOUTS, new Integer(count).toString());
	}
	
	/**
	 * Counter read by maxLogoutsReached; a missing key gives 0.
	 */
	public int  unsuccessfulLogoutAttempts(){
	    String ret = prefs.getString(PREFS_UNSUCCESSFUL_LOGOUTS, "");
	    return (ret != null && ret.length() >= 1? Integer.parseInt(ret) : 0);
	}
	

	public boolean maxAppsPerPlayground(int count){
	    return saveValue(PREFS_MAX_APPS_PER_PLAYGROUND, new Integer(count).toString());
	}
	
	public int  maxAppsPerPlayground(){
	    String ret = prefs.getString(PREFS_MAX_APPS_PER_PLAYGROUND, "");
	    return (ret != null && ret.length() >= 1? Integer.parseInt(ret) : 0);
	}
	
	

	public boolean infiniteLoopAttempts(int count){
	    return saveValue(PREFS_INFINITE_LOOP_COUNTER, new Integer(count).toString());
	}
	
	public int  infiniteLoopAttempts(){
	    String ret = prefs.getString(PREFS_INFINITE_LOOP_COUNTER, "");
	    return (ret != null && ret.length() >= 1? Integer.parseInt(ret) : 0);
	}
	
	/**
	 * Each call below the limit stores the count plus one. Starting from 0, the first five calls
	 * return false (storing 1 through 5) and the sixth returns true. Nothing here resets the
	 * counter; infiniteLoopAttempts(int) does that.
	 */
	public boolean infiniteLoopAttemptsReached(){
		boolean result = false;
		int loopCount = infiniteLoopAttempts();
		// TODO - Magic number here.  Change this to something smarter.
		if(loopCount > 4) {
			result = true;
		} else{
			infiniteLoopAttempts(++loopCount);
		}
		return result;
	}
	
    public boolean childAppName(String name) {
    	return saveValue(PREFS_RUNNING_CHILD_APP_NAME, name);
    }
    
    public String childAppName() {
    	return prefs.getString(PREFS_RUNNING_CHILD_APP_NAME, "");
	}
	
	
	/**
	 * Stores the current wall-clock time in milliseconds as the reference point for stuckInLoop.
	 */
	public void infiniteLoopGuardTime () {
		long now = System.currentTimeMillis();
		saveValue(PREFS_INFINITE_LOOP_GUARD, new Long(now).toString());
	}
	
	public void resetLoop() {
		// A guard of 0 makes the next elapsed time very large, so the next stuckInLoop call
		// returns false.
		saveValue(PREFS_INFINITE_LOOP_GUARD, "0");
	}
	
	
	/**
	 * Returns true when less than 2000 ms have passed since the stored guard time; otherwise it
	 * stores now as the new guard. On true the guard is not refreshed. For example, with a guard
	 * at t, a call at t+1500 returns true, and a call at t+2500 returns false and moves the guard
	 * to t+2500.
	 */
	public boolean stuckInLoop () {
		boolean result = false;
		long now = System.currentTimeMillis();
		long before;
		try {
		// The "" default for a missing key makes the Long constructor throw, so the first call
		// ever stores now and returns false.
		before = new Long(prefs.getString(PREFS_INFINITE_LOOP_GUARD, ""));
		Log.d(TAG, "Before time is [" + before + "]");
		} catch (Exception e) {
			Log.d(TAG, "Trouble parsing the before time [" + e + "]");
			infiniteLoopGuardTime();
			return result;
		}
		if((now-before) < 2000) {
			Log.d(TAG, "TRUE --  Elapsed is [" + (now-before) + "]");
			result = true;
		}
		else {
			infiniteLoopGuardTime();
			Log.d(TAG, "FALSE -- Elapsed is [" + (now-before) + "]");
		}
		return result;
	}
	
	/**
	 * Starting from 0, the first call stores 1 and the second stores 2, both returning false. The
	 * third call sees 2, resets the count to 0 and returns true, so every third consecutive call
	 * reports the limit.
	 */
	public boolean maxLogoutsReached () {
		boolean result = true;
		int tries = unsuccessfulLogoutAttempts();
		Log.d(TAG, "MaxLogoutsReached ====> [" + tries + "]");
		if(tries > 1) {
			unsuccessfulLogoutAttempts(0);
		}
		else {
			unsuccessfulLogoutAttempts(++tries);
			result = false;
		}	
		
		return result;
	}
	
	/**
	 * Falls back to "?" when the package lookup fails; versionCode falls back to 0 in the same
	 * case.
	 */
	public String versionName(){
		String versionName;
		try {
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "?";
		}
		return versionName;
	}
	
	public int versionCode(){
		int versionCode = 0;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public boolean lastViewId(int id) {
		return saveValue(PREFS_LAST_VIEWID, new Integer(id).toString());
	}

	public int lastViewId() {
		String ret = prefs.getString(PREFS_LAST_VIEWID, "");
		return (ret != null && ret.length() >= 1? Integer.parseInt(ret) : 0);
	}
	
	
	
	public long maxCacheBytes(){
	    String ret = prefs.getString(PREFS_MAX_CACHE_BYTES, "");
	    // Parsed as a long, so values above the int range survive; a missing key gives 0.
	    return (ret != null && ret.length() >= 1 ? Long.parseLong(ret) : 0);
	}
	
	public boolean maxCacheBytes(long bytes) {
		return saveValue(PREFS_MAX_CACHE_BYTES, new Long(bytes).toString());
	}

	//playaState is like extra global to all the states of server and playground.
	public boolean playaState(int state) {
		return saveValue(PREFS_PLAYA_STATE, new Integer(state).toString());
	}

	/**
	 * A missing key gives 0.
	 */
	public int playaState() {
	    String ret = prefs.getString(PREFS_PLAYA_STATE, "");
	    return (ret != null && ret.length() >= 1? Integer.parseInt(ret) : 0);
	}
	
	/**
	 * Static, so it uses the passed Context rather than the instance field. Prefixing with ""
	 * turns a null id into the text "null" before hashCode is taken. The UUID's high 64 bits come
	 * from the ANDROID_ID hash. Its low 64 bits put the device id hash in the upper half, ORed
	 * with the SIM serial hash.
	 */
	public static String deviceXid(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + Settings.Secure.getString(mContext.getContentResolver(), 
								Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId;
	}
	
	/**
	 * Write-once: it sets the ID only when none is stored and xID is non-null. The ID is Unix time
	 * in seconds followed by the last four characters of xID; for example, 1000 seconds and an xID
	 * ending "ab12" give "1000ab12". An xID shorter than four characters makes substring throw.
	 */
	public void uniqueID(String xID) {
		String uniQCheck = prefs.getString(PREFS_UNIQID, null);
		if (uniQCheck == null && xID != null) {
			// have to create the unique xID
			// timestamp + last digits of xID = unique ID
			Long tsLong = System.currentTimeMillis()/1000;
			String ts = tsLong.toString();
			// grab the last 4 digits of the deviceID (serial number)
			String deviceID_last_four = xID.substring(xID.length() - 4);
			String uniqID = ts.concat(deviceID_last_four);
			saveValue(PREFS_UNIQID, uniqID.toString());
			if(DEBUG){Log.e("DEBUG--Preferences", "UniQID Set[" + uniqID + "]");}
		}
	}
	
	public String uniqueID() {
		String uniQID = prefs.getString(PREFS_UNIQID, null);
		if(DEBUG){Log.e("DEBUG--Preferences", "UniQID Get[" + uniQID + "]");}
		return uniQID;
	}
	
	/**
	 * Does nothing for a null id. The counters are read, changed and written back as one JSON
	 * string, so each increment rewrites every child's record.
	 */
	public void incrementChildUseCounter(String childId) {
		if (childId != null) {
			JSONObject current = getChildUseCounterObj();
			if (current != null) {
				// Make sure we have a record for this child
				try {
					// A missing child key makes getJSONObject throw, and the catch block then
					// creates the record with a count of 1.
					JSONObject child = current.getJSONObject(childId);
					if (child == null) {
						child = new JSONObject();
						child.put(KEY_CHILD_USE_COUNT, 1);
						current.put(childId, child);
					}
					else {
						// Adds one to the stored count, so 3 becomes 4. A record without UseCount
						// makes getInt throw, and the catch block then replaces that record with a
						// count of 1.
						child.put(KEY_CHILD_USE_COUNT, (child.getInt(KEY_CHILD_USE_COUNT) + 1));
						current.put(childId, child);
					}
				}
				catch (JSONException e) {
					// Something is wrong with this child counter
					try {
						// No entry exists for this particular child
						JSONObject child = new JSONObject();
						child.put(KEY_CHILD_USE_COUNT, 1);
						current.put(childId, child);
					}
					catch (JSONException e1) {
						// There has been some error creating the JSON object
						// so reset the entire use counter
						Log.e(TAG, "Error with creating additional child");
						resetChildUseCounter();
						return;
					}
					Log.e(TAG, "Skipping malformed child counter record");
				}
			}
			else {
				// For some reason there are no child counters at all
				Log.v(TAG, "No child counters yet at all");
				// With no stored counters, starts a new object holding only this child, at a count
				// of 1.
				try {
					current = new JSONObject();
					JSONObject child = new JSONObject();
					child.put(KEY_CHILD_USE_COUNT, 1);
					current.put(childId, child);
				}
				catch (JSONException e) {
					// something went wrong in creating the JSON object
					// so reset the entire use counter
					Log.e(TAG, "Malformed JSON resetting child use counters [" + e + "]");
					resetChildUseCounter();
					return;
				}
			}
			// Persists the whole updated object; the early returns above skip this after resetting
			// the counters.
			saveValue(PREFS_CHILD_USE_COUNTER, current.toString());
		}
	}
	
	/**
	 * Returns -1 for a null id, 0 when the child has no record or nothing is stored, and the
	 * stored count otherwise.
	 */
	public int getChildUseCounter(String childId) {
		int count;
		if (childId == null) {
			// no child id can be retrieved
			count = -1;
		}
		else {
			count = 0;
			JSONObject obj = getChildUseCounterObj();
			if (obj != null) {
				try {
					JSONObject child = obj.getJSONObject(childId);
					if (child != null) {
						count = child.getInt(KEY_CHILD_USE_COUNT);
					}
				}
				catch (JSONException e) {
					// no entry exists for this particular child
					Log.e(TAG, "Did not find entry for [" + childId + "]");
				}
			}
		}
		return count;
	}
	
	/**
	 * Number of children with a record; 0 when nothing is stored or the stored JSON was
	 * unreadable.
	 */
	public int getChildUseCounterSize() {
		JSONObject obj = getChildUseCounterObj();
		if (obj == null) {
			return 0;
		}
		return obj.length();
	}
	
	/**
	 * Removes one child's record; nothing happens when no counters are stored.
	 */
	public void resetChildUseCounter(String childId) {
		if (childId != null) {
			JSONObject current = getChildUseCounterObj();
			if (current != null) {
				current.remove(childId);
				saveValue(PREFS_CHILD_USE_COUNTER, current.toString());
			}
		}
	}
	
	public void resetChildUseCounter() {
		// A null value removes the key, so getChildUseCounterObj returns null on the next read.
		saveValue(PREFS_CHILD_USE_COUNTER, null);
	}
	
	/**
	 * On a parse error it clears all stored counters and returns null. Callers therefore treat
	 * corrupt data the same as absent data, and the next increment starts fresh.
	 */
	private JSONObject getChildUseCounterObj() {
		JSONObject object = null;
		String json = prefs.getString(PREFS_CHILD_USE_COUNTER, null);
		if (json == null) {
			return null;
		}
		try {
			object = new JSONObject(json);
		}
		catch (JSONException e) {
			// There must have been a JSON formatting error, so reset
			// the entire counter
			resetChildUseCounter();
		}
		return object;
	}

}
