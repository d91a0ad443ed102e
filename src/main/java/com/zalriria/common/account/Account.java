package com.zalriria.common.account;

import com.zalriria.common.child.Child;
import com.zalriria.common.user.User;

import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;

/**
 * A HashMap keyed by the constants below. The typed getters cast the stored values, so putting a
 * value of another type through the raw map makes the getter throw ClassCastException.
 */
public class Account extends HashMap<String, Object> {

	/////////////////////////////////////////////////////////
	// Store the tag, to be used in the debug statements 
	private final String TAG = "DEBUG -- "
			+ ClassUtils.getShortClassName(getClass());

	////////////////////////////////////////////////////////////////////////////
	// These are the keys for the Data objects
	public static final String KEY_ACCOUNT_USER				="user";
	public static final String KEY_ACCOUNT_CHILDREN			="children";
	
	//These are the keys for the actual account API 
	public static final String KEY_API_ACCOUNT				="account";
	public static final String KEY_API_ACCOUNT_USERID		="user_id";
	public static final String KEY_API_ACCOUNT_XID			="xid";
	public static final String KEY_API_ACCOUNT_SITE			="site";
	public static final String KEY_API_ACCOUNT_EMAIL		="email";
	public static final String KEY_API_ACCOUNT_PASSWORD		="password";
	
	// Here is the key specific to the API call which allows us to access the
	// debugging functions
	public static final String KEY_API_ADMIN_USERNAME		="adminUsername";
	public static final String KEY_API_ADMIN_PASSWORD		="adminPassword";

	// These are API specific calls that are different from account
	public static final String KEY_API_CREATE_ACCOUNT		="createAccount";
	public static final String KEY_API_DELETE_ACCOUNT		="deleteAccount";
	public static final String KEY_API_SYNC_ACCOUNT			="syncAccount";
	public static final String KEY_API_DELETE_ALL_TEST_ACCOUNTS	="deleteAllTestAccounts";
	
	////////////////////////////////////////////////////////////////////////////
	// These are the methods used to allow the user to look field
	
	/**
	 * The constructor for the object takes, in order, the user, the children,
	 * the xid and the site; missing or null values are skipped
	 * 
	 * @param parms
	 */
	public Account(Object... parms) {
		
		// Arguments are positional: user, children, xid, site. The map is still empty here, so
		// each remove() before put() changes nothing. Types are not checked until a getter casts
		// them.
		if(parms.length>0 && parms[0] != null) {
			remove(KEY_ACCOUNT_USER);

			put(KEY_ACCOUNT_USER, parms[0]);
		}	
		
		if(parms.length>1 && parms[1] != null) {
			remove(KEY_ACCOUNT_CHILDREN);

			put(KEY_ACCOUNT_CHILDREN, parms[1]);
		}		

		if(parms.length>2 && parms[2] != null) {
			remove(KEY_API_ACCOUNT_XID);

			put(KEY_API_ACCOUNT_XID, parms[2]);
		}	
		
		if(parms.length>3 && parms[3] != null) {
			remove(KEY_API_ACCOUNT_SITE);

			put(KEY_API_ACCOUNT_SITE, parms[3]);
		}
	}
	
	/**
	 * This is a get to get the user portion of the object
	 *  
	 * @return User
	 */
	public User user() {
		User ret = new User();
		//If the imported data has no user type, then we will make an object for it and fill it with data
		if((get(KEY_ACCOUNT_USER) instanceof HashMap) == true) {
			ret.username((String)((HashMap<String, Object>)get(KEY_ACCOUNT_USER)).get("username"));
			ret.email((String)((HashMap<String, Object>)get(KEY_ACCOUNT_USER)).get("email"));
			
			ret.user_id((String)((HashMap<String, Object>)get(KEY_ACCOUNT_USER)).get("user_id"));
			ret.hash((String)((HashMap<String, Object>)get(KEY_ACCOUNT_USER)).get("hash"));
			ret.admin((Boolean)((HashMap<String, Object>)get(KEY_ACCOUNT_USER)).get("admin"));
			ret.password((String)((HashMap<String, Object>)get(KEY_ACCOUNT_USER)).get("password"));

		}	
		//else it is properly set up so let's cast it...
		else {
			// Returns null when no user is stored, not the empty User made above.
			ret = (User) get(KEY_ACCOUNT_USER);
		}
		return ret;	
	}
	
	/**
	 * This is a get to get the children portion of the object
	 *  
	 * @return child array
	 */
	public Child[] children() {
		// Returns null when absent. Throws ClassCastException if something other than a Child[]
		// was stored.
		return (Child[]) get(KEY_ACCOUNT_CHILDREN);
	}
	
	/**
	 * This gets the xid
	 * TBD - IDEALLY, THIS WILL NOT BE PUBLIC
	 * 
	 * @return String
	 */
	public String xid() {
		return (String) get(KEY_API_ACCOUNT_XID);
	}

	/**
	 * This gets the site
	 * TBD - IDEALLY, THIS WILL NOT BE PUBLIC
	 * 
	 * @return String
	 */
	public String site() {
		return (String) get(KEY_API_ACCOUNT_SITE);
	}
	
	/**
	 * This is a set to set the user portion of the object
	 * 
	 * @param val
	 */
	public void user(User val) {
		// HashMap accepts null, so passing null stores a null value and user() then returns null.
		put(KEY_ACCOUNT_USER,val);
	}
	
	/**
	 * This is a set to set the children portion of the object
	 * 
	 * @param val
	 */
	public void children(Child[] val) {
		put(KEY_ACCOUNT_CHILDREN,val);
	}
	
	/**
	 * This sets the xid
	 * TBD - IDEALLY, THIS WILL NOT BE PUBLIC
	 * 
	 * @param val
	 */
	public void xid(String val) {
		put(KEY_API_ACCOUNT_XID, val);
	}

	/**
	 * This sets the site
	 * TBD - IDEALLY, THIS WILL NOT BE PUBLIC
	 * 
	 * @param val
	 */
	public void site(String val) {
		put(KEY_API_ACCOUNT_SITE, val);
	}
	
	///////////////////////////////////////////////////////////////////////////
	//API Related calls

	/**
	 * Always reports success
	 * 
	 * @return true
	 */
	public boolean syncCreateAccount() {
		boolean ret = true;
		return ret;
	}
	
	
	
}
