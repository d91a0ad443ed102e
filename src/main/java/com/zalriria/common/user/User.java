/*
 * Stores a user's login details as map entries under fixed keys. The varargs constructor fills
 * them by position, and typed setters and getters write and read them later. Admin is kept as a
 * Boolean, and the other fields are kept as strings.
 */
package com.zalriria.common.user;

import java.util.HashMap;

public class User extends HashMap<String, Object> {

	// LOGIN INFO
	public static final String KEY_LOGIN_USERNAME = "username";
	public static final String KEY_LOGIN_EMAIL = "email";
	public static final String KEY_LOGIN_RESPONSE_USERNAME = "login";
	public static final String KEY_LOGIN_USERID = "user_id";
	public static final String KEY_LOGIN_HASH = "hash";
	public static final String KEY_LOGIN_ADMIN = "admin";
	public static final String KEY_LOGIN_PASSWORD = "password";

	// ///////////////////////////////////////////////////////////////////////////
	public String username() {
		return (String) get(User.KEY_LOGIN_USERNAME);
	}

	public String email() {
		return (String) get(User.KEY_LOGIN_EMAIL);
	}

	public String user_id() {
		return (String) get(User.KEY_LOGIN_USERID);
	}

	public String hash() {
		return (String) get(User.KEY_LOGIN_HASH);
	}

	/**
	 * Returns null when admin was never set, so unboxing the result to boolean throws
	 * NullPointerException.
	 */
	public Boolean admin() {
		return (Boolean) get(User.KEY_LOGIN_ADMIN);
	}

	public String password() {
		return (String) get(User.KEY_LOGIN_PASSWORD);
	}

	// ////
	public void username(String val) {
		put(User.KEY_LOGIN_USERNAME, val);
	}

	public void email(String val) {
		put(User.KEY_LOGIN_EMAIL, val);
	}

	public void user_id(String val) {
		put(User.KEY_LOGIN_USERID, val);
	}

	public void hash(String val) {
		put(User.KEY_LOGIN_HASH, val);
	}

	public void admin(Boolean val) {

		put(User.KEY_LOGIN_ADMIN, val);
	}

	public void admin(String val) {
		// The Boolean(String) constructor yields true only for "true" in any case; null, "yes" or
		// "1" give false.
		Boolean admin = new Boolean(val);

		put(User.KEY_LOGIN_ADMIN, admin.booleanValue());
	}

	public void password(String val) {

		put(User.KEY_LOGIN_PASSWORD, val);
	}

	public User(String... parms) {

		// Positions are username, email, user id, hash, admin and password in that order; a null
		// or absent position leaves its key unset, so its getter returns null.
		if (parms.length > 0 && parms[0] != null) {
			remove(User.KEY_LOGIN_USERNAME);
			put(User.KEY_LOGIN_USERNAME, parms[0]);
		}

		if (parms.length > 1 && parms[1] != null) {
			remove(User.KEY_LOGIN_EMAIL);
			put(User.KEY_LOGIN_EMAIL, parms[1]);
		}

		if (parms.length > 2 && parms[2] != null) {
			remove(User.KEY_LOGIN_USERID);
			put(User.KEY_LOGIN_USERID, parms[2]);
		}

		if (parms.length > 3 && parms[3] != null) {
			remove(User.KEY_LOGIN_HASH);
			put(User.KEY_LOGIN_HASH, parms[3]);
		}
		if (parms.length > 4 && parms[4] != null) {
			remove(User.KEY_LOGIN_ADMIN);

			Boolean b = Boolean.FALSE;

			// Uses the same rule as admin(String): "TRUE" stores true, while "yes" or "1" store
			// false.
			if (parms[4].equalsIgnoreCase("true")) {
				b = Boolean.TRUE;
			}

			remove(User.KEY_LOGIN_ADMIN);
			put(User.KEY_LOGIN_ADMIN, b);
		}

		if (parms.length > 5 && parms[5] != null) {
			remove(User.KEY_LOGIN_PASSWORD);
			put(User.KEY_LOGIN_PASSWORD, parms[5]);
		}

	}

}
